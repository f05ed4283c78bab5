/*
 * Holds a WCTP choice as a four-element string list, with named index constants and typed getters
 * over it. The four-argument constructor fills slots 0 to 3 in order, and the two-argument one
 * fills the action slots with empty strings. get checks that the size is exactly four before any
 * read, so every getter and toString throw on a list of any other size.
 */
package com.sytetix.protocol.vap.datamodel;

import java.util.ArrayList;

/**
 * A WCTP choice, stored as a list of exactly four strings: display text, reply text, action URI and action MIME type
 */
public class WctpChoiceType extends ArrayList<String> {

    public final static int DISPLAY_TEXT_INDEX = 0;
    public final static int REPLY_TEXT_INDEX = 1;
    public final static int ACTION_URI_INDEX = 2;
    public final static int ACTION_MIME_TYPE_INDEX = 3;
    
    public static final int CHOICE_ARRAY_SIZE = 4;

    /**
     * Leaves the list empty, so getters and toString throw until four elements are added.
     */
    public WctpChoiceType() {}

    public WctpChoiceType(String displayString, String replyText) {
        this(displayString, replyText, "", "");
    }

    public WctpChoiceType(String displayText, String replyText, String actionUri, String actionMimeType) {
        // add(index, value) only accepts an index up to the current size, so these calls must run
        // in slot order; adding index 1 first on an empty list throws.
        add(DISPLAY_TEXT_INDEX, displayText);
        add(REPLY_TEXT_INDEX, replyText);
        add(ACTION_URI_INDEX, actionUri);
        add(ACTION_MIME_TYPE_INDEX, actionMimeType);
    }

    @Override
    public String toString() {

        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("  {\n");

            buffer.append("    display text: ").append(getDisplayText()).append("\n");
            buffer.append("    reply text: ").append(getReplyText()).append("\n");
            buffer.append("    action URI: ").append(getActionUri()).append("\n");
            buffer.append("    action MIME type: ").append(getActionMimeType()).append("\n");

        buffer.append("  }");
        return buffer.toString();
    }

    @Override
    public String get(int index) {
        // For example, a list of three elements fails here with "not exactly 4, but rather 3".
        if (this.size() != CHOICE_ARRAY_SIZE) {
            throw new RuntimeException("WCTP Choice array length is not exactly " + CHOICE_ARRAY_SIZE + ", but rather " + this.size());
        }
        // A negative index passes this check and is rejected by ArrayList.get instead.
        if (index >= CHOICE_ARRAY_SIZE) {
            throw new RuntimeException("Invalid index " + index + ": WCTP choices have only " + CHOICE_ARRAY_SIZE + " properties");
        }
        return super.get(index);
    }

    public String getDisplayText() {
        return get(DISPLAY_TEXT_INDEX);
    }

    public void setDisplayText(String displayText) {
        set(DISPLAY_TEXT_INDEX, displayText);
    }

    public String getReplyText() {
        return get(REPLY_TEXT_INDEX);
    }

    public String getActionUri() {
        return get(ACTION_URI_INDEX);
    }

    public String getActionMimeType() {
        return get(ACTION_MIME_TYPE_INDEX);
    }
}
