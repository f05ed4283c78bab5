/*
 * Link helpers for the UI. linkifyWebAddresses marks web addresses with a custom scheme prefix,
 * removeSytetixSchema turns such a link back into an ordinary URL, and removeUrlSchema strips a
 * scheme for display. The phone-number regex used by LinkEnabledTextView is built once, when the
 * class loads.
 */
package com.sytetix.android.ui.util;

import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

public class LinkifyUtil {
    public static final String SYTETIX_URI_SCHEMA    = "com.sytetix.android.ui.web:";
    protected static final String URI_HTTP             = "http://";
    protected static final String URI_PROTOCOL_PREFIX  = "://";
    private static final String PHONE_NUMBER_PATTERN = initializePhoneNumberPattern();
    public static void linkifyWebAddresses(TextView messageView) {
        // Linkify prepends SYTETIX_URI_SCHEMA to matched addresses that don't already start with
        // it. removeSytetixSchema reverses this.
        Linkify.addLinks(messageView, Patterns.WEB_URL, SYTETIX_URI_SCHEMA);
    }
    public static String getPhoneNumberPattern() {
        return PHONE_NUMBER_PATTERN;
    }
    private static String initializePhoneNumberPattern() {
        // Alternatives, tried in order: 8–15 digits in a row; 10 digits; 3-3-4 digit groups split
        // by dash, dot or whitespace; several forms with a parenthesised three-digit area code;
        // 3-4 digit groups; and finally 3–7 digits in a row. Every alternative except the first
        // and the two ungrouped short forms allows a leading +1. Each may end with an extension
        // (x, ext, #, commas or ;) of up to 15 digits. Lookbehinds reject a start right after a
        // digit or "+". Lookaheads reject a following digit or a 16-digit tail. The last
        // alternative also rejects a following ".digit".
        return "(?<!((\\+?\\d{1,30})|\\+))"
                + "(?<!(\\()|\\)|-|(\\(\\d{3}\\)\\s?)|(\\d{3}\\.))" + "\\d{8,15}"
                + "((\\s?(x|(ext)|#|,+|;)\\s?\\d{1,15})|(,+|;))?"
                + "(?!\\d{1})(?!\\s?(x|(ext)|#|,+|;)?\\s?\\d{16})" + "|"
                + "(?<!((\\+?\\d{1,30})|\\+))" + "(\\+1\\s?)?" + "\\d{10}"
                + "((\\s?(x|(ext)|#|,+|;)\\s?\\d{1,15})|(,+|;))?"
                + "(?!\\d{1})(?!\\s?(x|(ext)|#|,+|;)?\\s?\\d{16})" + "|"
                + "(?<!((\\+?\\d{1,30})|\\+))" + "(\\+1\\s?)?"
                + "\\d{3}[-\\.\\s]\\d{3}[-\\.\\s]\\d{4}"
                + "((\\s?(x|(ext)|#|,+|;)\\s?\\d{1,15})|(,+|;))?"
                + "(?!\\d{1})(?!\\s?(x|(ext)|#|,+|;)?\\s?\\d{16})" + "|"
                + "(?<!((\\+?\\d{1,30})|\\+))" + "(\\+1\\s?)?"
                + "\\(\\d{3}\\)\\s\\d{3}\\s\\d{4}"
                + "((\\s?(x|(ext)|#|,+|;)\\s?\\d{1,15})|(,+|;))?"
                + "(?!\\d{1})(?!\\s?(x|(ext)|#|,+|;)?\\s?\\d{16})" + "|"
                + "(?<!((\\+?\\d{1,30})|\\+))" + "(\\+1\\s?)?"
                + "\\(\\d{3}\\)\\d{7}"
                + "((\\s?(x|(ext)|#|,+|;)\\s?\\d{1,15})|(,+|;))?"
                + "(?!\\d{1})(?!\\s?(x|(ext)|#|,+|;)?\\s?\\d{16})" + "|"
                + "(?<!((\\+?\\d{1,30})|\\+))" + "(\\+1\\s?)?"
                + "\\(\\d{3}\\)-\\d{3}-\\d{4}"
                + "((\\s?(x|(ext)|#|,+|;)\\s?\\d{1,15})|(,+|;))?"
                + "(?!\\d{1})(?!\\s?(x|(ext)|#|,+|;)?\\s?\\d{16})" + "|"
                + "(?<!((\\+?\\d{1,30})|\\+))" + "(\\+1\\s?)?"
                + "\\(\\d{3}\\)\\s?\\d{3}-\\d{4}"
                + "((\\s?(x|(ext)|#|,+|;)\\s?\\d{1,15})|(,+|;))?"
                + "(?!\\d{1})(?!\\s?(x|(ext)|#|,+|;)?\\s?\\d{16})" + "|"
                + "(?<!((\\+?\\d{1,30})|\\+))"
                + "\\d{3}[-\\.\\s\\-]\\d{4}"
                + "((\\s?(x|(ext)|#|,+|;)\\s?\\d{1,15})|(,+|;))?"
                + "(?!\\d{1})(?!\\s?(x|(ext)|#|,+|;)?\\s?\\d{16})" + "|"
                + "(?<!((\\+?\\d{1,30})|\\+))"
                + "(?<!(\\()|\\)|-|(\\(\\d{3}\\)\\s?)|(\\d{3}\\.))"
                + "\\d{3,7}"
                + "((\\s?(x|(ext)|#|,+|;)\\s?\\d{1,15})|(,+|;))?"
                + "(?!\\d{1})(?!\\s?(x|(ext)|#|,+|;)?\\s?\\d{16})" + "(?!(\\.\\d{1})+)";
    }
    /**
     * Remove the SYTETIX link scheme from the given URL.
     */
    public static String removeSytetixSchema(String url) {
        // Only links that carry the custom prefix are rewritten; any other string is returned
        // unchanged.
        if (url.startsWith(SYTETIX_URI_SCHEMA)) {
            url = TextUtils.substring(url,
                                      SYTETIX_URI_SCHEMA.length(),
                                      url.length());
            // When "://" is absent, indexOf gives -1 and max turns it into 0, so nothing gets
            // lowercased.
            int schemeEnd = Math.max(url.indexOf(URI_PROTOCOL_PREFIX), 0);
            url = url.substring(0, schemeEnd).toLowerCase() + url.substring(schemeEnd);
            if (!url.contains(URI_PROTOCOL_PREFIX)) {
                //Add default scheme when none is present
                url = URI_HTTP +url;
            }
        }
        return url;
    }

    /**
     * Removes scheme and everything left to "//" from url.
     */
    public static String removeUrlSchema(String replacedUrl) {
        //Clear url schema like "com.sytetix.android.ui.web:" and "http://"
        int start = replacedUrl.indexOf(URI_PROTOCOL_PREFIX);
        if (start > 0) {
            replacedUrl = TextUtils.substring(replacedUrl,
                                              start + URI_PROTOCOL_PREFIX.length(),
                                              replacedUrl.length());
        }
        return replacedUrl;
    }
}
