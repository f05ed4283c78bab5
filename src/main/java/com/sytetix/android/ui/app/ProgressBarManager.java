package com.sytetix.android.ui.app;

/**
 * Displays and dismisses progress bars on behalf of activities and fragments.
 */
public interface ProgressBarManager
{
    /**
     * Display an indeterminate progress bar
     */
    public void showProgress();

    /**
     * Display an indeterminate progress with an attached message
     * 
     * @param messageResource the resource id of the message to be displayed to the user
     */
    public void showProgress(int messageResource);

    /**
     * Display an indeterminate progress with an message displayed after a certain amount of time
     * 
     * @param messageResource the resource id of the message to be displayed to the user
     * @param avgDuration the average duration of the operation in millisecond; the message is displayed to the user only
     * if this duration elapsed and the progress is still running
     */
    public void showProgress(int messageResource, long avgDuration);

    /**
     * Dismiss the progress window
     */
    public void dismissProgress();

    /**
     * Is the progress bar currently displayed to the user
     * 
     * @return true if the progress bar is displayed, false otherwise
     */
    public boolean isProgressShowing();
}
