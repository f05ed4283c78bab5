/*
 * Holds the unsent state of a message composer: the text, the selection range given by cursorBegin
 * and cursorEnd, an attached Drawable with its photo path, and a priority flag that may be null.
 * Only the text can change after construction; everything else is fixed by the constructor and
 * read back through getters.
 */
package com.sytetix.android.lib.storage.text;

import android.graphics.drawable.Drawable;

public class Draft {
    String text;
    Drawable attachment;
    String photoPath;
    Boolean isMessagePriority;
    int cursorBegin;
    int cursorEnd;

    public Draft(String text, int cursorBegin, int cursorEnd, Drawable attachment, String photoPath, Boolean isMessagePriority){
        this.text = text;
        this.photoPath = photoPath;
        this.cursorBegin = cursorBegin;
        this.cursorEnd = cursorEnd;
        this.attachment = attachment;
        this.isMessagePriority = isMessagePriority;
    }

    public Boolean isMessagePriority() {
        return isMessagePriority;
    }

    public String getPhotoPath(){
        return photoPath;
    }

    public String getText(){
        return text;
    }

    public void setText(String text){
        this.text = text;
    }

    public int getCursorBegin(){
        return cursorBegin;
    }

    public int getCursorEnd(){
        return cursorEnd;
    }



    public Drawable getAttachment() {
        return attachment;
    }
}
