package com.sytetix.android.ui.app;

/**
 * Implemented by components that can show the unavailable prompt and report the user's answer
 * through the listener.
 */
public interface UnavailablePresenceManager
{
    /**
     * Display a "user is not available, are you sure..." dialog box prompting the user
     * @param listener listen to the user pressing the "yes" and "no" dialog buttons
     */
    void displayUnavailablePrompt(UnavailablePromptActionListener listener);
}
