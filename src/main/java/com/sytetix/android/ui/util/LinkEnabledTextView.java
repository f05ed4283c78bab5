/*
 * A TextView that finds phone-number-like runs in its text and makes each one clickable, using the
 * regex string from LinkifyUtil. gatherLinksForText fills listOfLinks through gatherLinks,
 * attaches each entry's InternalURLSpan to a SpannableString and then sets that as the text. A
 * click passes the matched characters to the TextLinkClickListener, and the showUnderline
 * attribute decides whether links are underlined.
 */
package com.sytetix.android.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.protocol.util.StringUtil;

import java.util.ArrayList;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkEnabledTextView extends TextView {

    private static Logger log = Logger.getLogger(LinkEnabledTextView.class.getName());
    /**
     * One match: its characters, the span to attach and its bounds, where end is exclusive as
     * given by Matcher.end().
     */
    class Hyperlink {
        CharSequence   textSpan;
        InternalURLSpan span;
        int            start;
        int            end;

    }

    SpannableString                linkableText;


    /**
     * Compiled once per view from the shared pattern string and reused on every gatherLinksForText
     * call.
     */
    Pattern phoneNumberPattern = Pattern.compile(LinkifyUtil.getPhoneNumberPattern());
    TextLinkClickListener          mListener;

    /*
     * Controls whether links are drawn with flat underlines in the HTML-style
     * way ( _______ ). Default to true
     */
    private boolean                showUnderline = true;
    private ArrayList<Hyperlink>   listOfLinks   = new ArrayList<Hyperlink>();

    public LinkEnabledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a =
            context.obtainStyledAttributes(attrs,
                                           R.styleable.LinkEnabledTextView);
        // Links are underlined when the attribute is unset.
        showUnderline = a.getBoolean(R.styleable.LinkEnabledTextView_showUnderline,
                                     true);
        a.recycle();
    }

    public boolean gatherLinksForText(String text) {
        // Null or empty text returns false and leaves the current text and links as they are.
        if (StringUtil.isNullOrEmpty(text)) {
            return false;
        }
        linkableText = new SpannableString(text);
        // Entries from previous calls are dropped, so only matches in this text are applied.
        listOfLinks.clear();
        gatherLinks(listOfLinks, linkableText, phoneNumberPattern);
        for (int i = 0; i < listOfLinks.size(); i++) {
            // Converts it to a clickable span
            Hyperlink linkSpec = listOfLinks.get(i);
            log.info("listOfLinks : " + linkSpec.textSpan);
            // EXCLUSIVE_EXCLUSIVE keeps characters later inserted at either edge out of the link.
            linkableText.setSpan(linkSpec.span,
                                 linkSpec.start,
                                 linkSpec.end,
                                 Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(linkableText);
        // True only when at least one match was found.
        return listOfLinks.size() > 0;
    }

    public void setOnTextLinkClickListener(TextLinkClickListener newListener) {
        mListener = newListener;
    }

    private final void gatherLinks(ArrayList<Hyperlink> links,
                                   Spannable s,
                                   Pattern pattern) {
        // Matcher matching the pattern
        Matcher m = pattern.matcher(s);

        // Each find() resumes after the previous match, so entries never overlap. Example: "call
        // 555-123-4567 x12" gives one entry, "555-123-4567 x12", at 5..21.
        while (m.find()) {
            int start = m.start();
            int end = m.end();

            Hyperlink spec = new Hyperlink();
            spec.textSpan = s.subSequence(start, end);
            spec.span = new InternalURLSpan(spec.textSpan.toString());
            spec.start = start;
            spec.end = end;

            links.add(spec);
        }
    }

    public class InternalURLSpan extends ClickableSpan {
        private String clickedSpan;

        public InternalURLSpan(String span) {
            clickedSpan = span;
        }

        @Override
        public void onClick(View widget) {
            log.info("On click");
            // mListener is used without a null check, so setOnTextLinkClickListener must have been
            // called before any link is clicked.
            mListener.onTextLinkClick(widget, clickedSpan);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // super applies the default link styling first, and the underline is then overridden
            // by showUnderline.
            super.updateDrawState(ds);
            ds.setUnderlineText(showUnderline);
        }
    }

    /**
     * Only empties the list; spans already set on the displayed text stay clickable.
     */
    public void clearLinks() {
        listOfLinks.clear();
    }
}
