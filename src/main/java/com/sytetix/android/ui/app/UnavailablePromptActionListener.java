package com.sytetix.android.ui.app;

/**
 * Receives the user's answer from the prompt shown by UnavailablePresenceManager.
 */
public interface UnavailablePromptActionListener
{
    /**
     * User dismissed the put me available prompt.
     */
    void unavailablePromptDialogCanceled();

    /**
     * User made himself available
     */
    void loggedInUserMadeAvailable();
}
