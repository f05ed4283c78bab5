package com.sytetix.android.ui.chat;

/**
 * Activities which open up {@link AdvancedMessageOptionsDialog} must implement this interface in order to receive the
 * callback when the user finishes editing the entries in the dialog.
 */
public interface AdvancedMessageOptionsDialogListener {
    /*
     * Callback invoked when dialog is completed.
     * 
     * @param advancedMessageSubject the subject of the message string.
     * 
     * @param replyAll whether the reply-all switch is on.
     */
    void onFinishedAdvancedMessageDialog(String advancedMessageSubject, boolean replyAll);
}
