package com.sytetix.android.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.sytetix.android.R;

/**
 * Text view that auto adjusts text size to fit within the view. If the text
 * size equals the minimum text size and still does not fit, append with an
 * ellipsis.
 *
 */
public class AutoResizeTextView extends FontTextView {
    /**
     * In pixels, like every size this class compares. Also the fallback when the styled attribute
     * is absent.
     */
    public static final float MIN_TEXT_SIZE = 5;

    private static final String mEllipsis = "...";
    private boolean mNeedsResize = false;
    private float mTextSize;
    /**
     * 0 means no upper limit. It keeps the value the caller set across text changes.
     */
    private float mMaxTextSize = 0;
    private float mMinTextSize = MIN_TEXT_SIZE;
    private float mSpacingMult = 1.0f;
    private float mSpacingAdd = 0.0f;
    private boolean mAddEllipsis = true;
    private OnTextResizeListener mTextResizeListener;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configureAttrs(context, attrs);
        // Base size in pixels that each resize starts from. It is read after the superclass
        // constructor has applied the XML text size.
        mTextSize = getTextSize();
    }

    private void configureAttrs(Context context, AttributeSet attrs) {
        final TypedArray style = context.obtainStyledAttributes(attrs, R.styleable.AutoResizeTextView);
        // getDimension returns it in pixels.
        mMinTextSize = style.getDimension(R.styleable.AutoResizeTextView_minTextSize,  MIN_TEXT_SIZE);
        style.recycle();
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before,
                                 final int after) {

        // If this runs during the superclass constructor, the field initialiser later sets
        // mNeedsResize back to false.
        mNeedsResize = true;
        // Since this view may be reused, it is good to reset the text size
        resetTextSize();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        if (w != oldw || h != oldh) {
            mNeedsResize = true;

        }
    }

    /**
     * Set the listener for the text resize event.
     *
     * @param listener text resize listener.
     */
    public void setOnResizeListener(OnTextResizeListener listener) {
        mTextResizeListener = listener;
    }

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
        mTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // resizeText bypasses this override, so only sizes set by callers become the base size for
        // later resets.
        mTextSize = getTextSize();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        // Stored so the off-screen StaticLayouts measure with the same spacing as the view.
        super.setLineSpacing(add, mult);
        mSpacingMult = mult;
        mSpacingAdd = add;
    }

    /**
     * Set the upper text size limit and invalidate the view.
     *
     * @param maxTextSize text size.
     */
    public void setMaxTextSize(float maxTextSize) {
        mMaxTextSize = maxTextSize;
        requestLayout();
        invalidate();
    }

    /**
     * Return upper text size limit.
     *
     * @return text size.
     */
    public float getMaxTextSize() {
        return mMaxTextSize;
    }

    /**
     * Set the lower text size limit and invalidate the view.
     *
     * @param minTextSize text size.
     */
    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
        requestLayout();
        invalidate();
    }

    /**
     * Return lower text size limit.
     *
     * @return text size.
     */
    public float getMinTextSize() {
        return mMinTextSize;
    }

    /**
     * Set flag to add ellipsis to text that overflows at the smallest text
     * size. To enable ellipsis, set this flag to true, false otherwise. The
     * default value is true (enabled).
     *
     * @param addEllipsis true to enable, false to disable.
     */
    public void setAddEllipsis(boolean addEllipsis) {
        mAddEllipsis = addEllipsis;
    }

    /**
     * Get flag indicating if ellipsis should be added to text that overflows at
     * the smallest text size. A return value of true means ellipsis is enabled,
     * disabled otherwise.
     *
     * @return true if enabled, false otherwise.
     */
    public boolean getAddEllipsis() {
        return mAddEllipsis;
    }

    /**
     * Reset the text to the original size
     */
    public void resetTextSize() {
        // mTextSize is still 0 when this runs from the superclass constructor, so the check skips
        // the reset then.
        if (mTextSize > 0) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        }
    }

    /**
     * Resize text after measuring if the layout changed or a resize is pending
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed || mNeedsResize) {
            // Uses compound padding, which includes drawable space. resizeText() without arguments
            // uses plain padding instead.
            int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
            int heightLimit = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
            resizeText(widthLimit, heightLimit);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Resize the text size with default width and height
     */
    public void resizeText() {
        // Before the first layout, getHeight and getWidth are 0, so the call returns without
        // resizing.
        final int heightLimit = getHeight() - getPaddingBottom() - getPaddingTop();
        final int widthLimit = getWidth() - getPaddingLeft() - getPaddingRight();
        resizeText(widthLimit, heightLimit);
    }

    /**
     * Resize the text size with specified width and height
     * @param widthLimit
     * @param heightLimit
     */
    public void resizeText(int widthLimit, int heightLimit) {
        final CharSequence text = getText();
        // Do not resize if the view does not have dimensions or there is no
        // text or if mTextSize has not been initialized
        if (text == null || text.length() == 0 || heightLimit <= 0 || widthLimit <= 0
                || mTextSize == 0) {
            return;
        }

        // Get the text view's paint object
        TextPaint textPaint = getPaint();

        // Store the current text size
        final float oldTextSize = textPaint.getTextSize();

        // If there is a max text size set, use the lesser of that and the
        // default text size
        float targetTextSize = mMaxTextSize > 0 ? Math.min(mTextSize, mMaxTextSize) : mTextSize;
        // Measures the text as drawn, after any transformation method such as all caps or password
        // dots.
        CharSequence transformedText = text;
        if (getTransformationMethod() != null) {
            transformedText = getTransformationMethod().getTransformation(text, this);
        }
        // Get the required text height
        int textHeight = getTextHeight(transformedText, textPaint, widthLimit, targetTextSize);
        // Until we either fit within our text view or we had reached our min
        // text size, incrementally try smaller sizes
        while (((textHeight > heightLimit)) && targetTextSize > mMinTextSize) {
            // Shrinks in 2 px steps, clamped to the minimum: from 10 with a minimum of 5 it tries
            // 8, 6, then 5. The start is the lesser of mTextSize and a positive mMaxTextSize, e.g.
            // 40 and 30 give 30.
            targetTextSize = Math.max(targetTextSize - 2, mMinTextSize);
            textHeight = getTextHeight(transformedText, textPaint, widthLimit, targetTextSize);
        }

        // If we had reached our minimum text size and still don't fit, append
        // with ellipsis
        if (mAddEllipsis && targetTextSize == mMinTextSize && textHeight > heightLimit) {
            TextPaint ellipsisPaint = new TextPaint(textPaint);
            ellipsisPaint.setTextSize(targetTextSize);
            // Draw using a static layout
            StaticLayout layout = new StaticLayout(transformedText, ellipsisPaint,
                    widthLimit, Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, false);
            // Check that we have a least one line of rendered text
            if (layout.getLineCount() > 0) {
                // Since the line at the specific vertical position would be cut off,
                // we must trim up to the previous line
                final int lastLine = layout.getLineForVertical(heightLimit) - 1;
                // If the text would not even fit on a single line, clear it
                if (lastLine < 0) {
                    setText("");
                }
                // Otherwise, trim to the previous line and add an ellipsis
                else {
                    // The kept text ends where this last fitting line ends. Everything after it is
                    // dropped before the ellipsis is added.
                    final int start = layout.getLineStart(lastLine);
                    int end = layout.getLineEnd(lastLine);
                    float lineWidth = layout.getLineWidth(lastLine);
                    float ellipseWidth = ellipsisPaint.measureText(mEllipsis);
                    // Trim characters off until we have enough room to draw the
                    // ellipsis
                    try {
                        // Drops one character at a time until the line plus the ellipsis fits
                        // within widthLimit.
                        while ((widthLimit < lineWidth + ellipseWidth)) {
                            --end;
                            lineWidth = ellipsisPaint.measureText(transformedText.subSequence(start,
                                    end + 1).toString());
                        }
                        // setText re-enters onTextChanged, which resets the size and flags a
                        // resize. The size set and the flag cleared below overwrite both.
                        setText(transformedText.subSequence(0, end) + mEllipsis);
                    }
                    catch (java.lang.StringIndexOutOfBoundsException e) {
                        // A String throws this once end+1 falls below start, which happens when
                        // even the ellipsis alone is wider than widthLimit. The text is then
                        // cleared.
                        e.printStackTrace();
                        setText("");
                    }
                }
            }
        }
        // Set the text size to the newly calculated size
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
        setLineSpacing(mSpacingAdd, mSpacingMult);
        // Notify the listener if registered
        if (mTextResizeListener != null) {
            // oldTextSize is the paint size before this pass. After a text change, that is the
            // reset base size.
            mTextResizeListener.onTextResize(this, oldTextSize, targetTextSize);
        }
        // Reset force resize flag
        mNeedsResize = false;
    }

    /**
     * Set the text size of the text paint object and use a static layout to
     * render text off screen before measuring
     *
     * @param text
     *            the text
     *
     * @param textPaint
     *            the text paint object
     *
     * @param widthLimit
     *            the width limit
     *
     * @param textSize
     *            the text size to set
     *
     * @return the height of the text when placed in a view with the specified
     *         width and when the text has the specified size
     */
    private int getTextHeight(CharSequence text, TextPaint paint, int widthLimit, float textSize) {
        // Measures on a copy so that trying sizes leaves the view's paint untouched.
        TextPaint paintCopy = new TextPaint(paint);
        paintCopy.setTextSize(textSize);
        // includepad is true here but false in the ellipsis layout, so the two heights can differ
        // by the font padding.
        StaticLayout layout = new StaticLayout(text, paintCopy, widthLimit, Alignment.ALIGN_NORMAL, mSpacingMult,
                mSpacingAdd, true);
        return layout.getHeight();
    }

    /**
     * Interface definition for a callback to be invoked when the text size is
     * resized
     *
     */
    public interface OnTextResizeListener {
        /**
         * Called when size of text has changed
         *
         * @param textView
         *            The textView instance whose text has been measured
         * @param oldSize
         *            The size of text before resizing
         * @param newSize
         *            The size after resizing
         */
        public void onTextResize(TextView textView, float oldSize, float newSize);
    }
}
