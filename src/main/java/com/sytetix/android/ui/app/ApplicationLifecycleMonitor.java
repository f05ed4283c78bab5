/*
 * Receives every activity lifecycle callback for the app and sorts activities into two groups:
 * AbstractSytetixActivity instances go into a resume-ordered stack and a set of
 * resumed-but-not-stopped activities, and all other activities go into a separate set.
 * onActivityCreated pushes opted-in activities onto the stack. onActivityResumed moves them to the
 * top and clears the backgrounded flag, and onActivityStopped drops them from the set and may
 * raise the flag. onActivityDestroyed removes them from the stack and repairs the application's
 * home screen, web view and current activity references. Registered listeners hear of creation, of
 * each resume and of the switch into the background.
 */
package com.sytetix.android.ui.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.sytetix.android.ui.notification.BackgroundDialog;
import com.sytetix.android.util.AndroidOsUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Tracks activity lifecycle callbacks to keep a stack of AbstractSytetixActivity instances in
 * resume order, and decides when the app counts as backgrounded. That happens once no tracked
 * Sytetix activity and no other activity remains started while the device is interactive.
 */
public class ApplicationLifecycleMonitor implements Application.ActivityLifecycleCallbacks {

    /**
     * Logs foreground and background switches at info level and each destroyed Sytetix activity at
     * fine level.
     */
    protected static final Logger log = Logger.getLogger(ApplicationLifecycleMonitor.class.getName());

    /**
     * Starts false, so the app counts as foregrounded until the first qualifying stop; it only
     * becomes true from false inside removeActivity or removeIntercomActivity.
     */
    private boolean backgrounded;

    /**
     * mActivities holds Sytetix activities that are resumed and not yet stopped.
     * mIntercomActivities does the same for non-Sytetix activities. Both must be empty before the
     * app counts as backgrounded.
     */
    protected final HashSet<AbstractSytetixActivity> mActivities = new HashSet();
    protected final HashSet<Activity> mIntercomActivities = new HashSet<>();
    /**
     * Ordered oldest first, so the last element is the top. Unlike mActivities it keeps stopped
     * activities, because entries leave only through removeActivityFromStack in
     * onActivityDestroyed.
     */
    private final LinkedList<AbstractSytetixActivity> mActivitiesStack = new LinkedList();

    /**
     * Iterated with fail-fast iterators during notifications, so a listener that adds or removes
     * listeners from inside a callback causes ConcurrentModificationException; adding the same
     * listener twice makes it hear each event twice.
     */
    private final List<Listener> listeners = new ArrayList();

    /**
     * Walks down from the entry just below the top and returns the first activity whose exact
     * class differs from the argument, so subclasses do not match. Example: for stack [A, B, C],
     * ignoring B returns A and ignoring C returns B. It returns null for an empty or one-element
     * stack, or when every lower entry matches.
     */
    public Activity getPrevStackedActivity(Class<? extends Activity> activityClass2Ignore)
    {
        if (!mActivitiesStack.isEmpty()) {
            if (mActivitiesStack.size() == 1) {
                return null;
            }
            for (int i = mActivitiesStack.size() - 2; i >= 0; i--) {
                Activity activity = mActivitiesStack.get(i);
                if (!activity.getClass().equals(activityClass2Ignore)) {
                    return activity;
                }

            }
        }
        return null;
    }

    public void removeActivityFromStack(AbstractSytetixActivity activity)
    {
        this.mActivitiesStack.remove(activity);
    }

    /**
     * Scans from the bottom with an exact class match, so when several instances of one class are
     * stacked the oldest is returned.
     */
    public AbstractSytetixActivity getActivityFromStack(Class activity)
    {
        if (this.mActivitiesStack.isEmpty()) {
            return null;
        }
        for (AbstractSytetixActivity stackedActivity : this.mActivitiesStack) {
            if (stackedActivity.getClass().equals(activity)) {
                return stackedActivity;
            }
        }
        return null;
    }

    /**
     * Does nothing on an empty stack. Otherwise remove plus addLast moves the activity to the top,
     * and an activity that was not stacked yet is simply appended.
     */
    public void reorderActivityOnTop(AbstractSytetixActivity activity)
    {
        if ((!this.mActivitiesStack.isEmpty()) && (this.mActivitiesStack.getLast() != activity)) {
            this.mActivitiesStack.remove(activity);
            this.mActivitiesStack.addLast(activity);
        }
    }

    /**
     * Appends to the top with no duplicate check.
     */
    public void addActivityToStack(AbstractSytetixActivity activity)
    {
        this.mActivitiesStack.add(activity);
    }

    /**
     * Only asks each stacked activity to finish; the stack keeps its entries until each
     * onActivityDestroyed removes them.
     */
    public void finishAllActivitiesFromStack()
    {
        for (int i = 0; i < this.mActivitiesStack.size(); i++) {
            if ((this.mActivitiesStack.get(i) != null) && (!this.mActivitiesStack.get(i).isFinishing())) {
                this.mActivitiesStack.get(i).finish();
            }
        }
    }

    /**
     * The first listener is registered here, so it receives callbacks from the first lifecycle
     * event on.
     */
    public ApplicationLifecycleMonitor(ApplicationLifecycleMonitor.Listener listener) {
        this.listeners.add(listener);
    }

    public void addListener(ApplicationLifecycleMonitor.Listener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(ApplicationLifecycleMonitor.Listener listener) {
        this.listeners.remove(listener);
    }

    public boolean isBackgrounded() {
        return this.backgrounded;
    }

    /**
     * Logs and stores only on a real change. It never notifies listeners; the two removal methods
     * call notifyAppBackgrounded themselves after setting true.
     */
    public void setBackgrounded(boolean backgrounded) {
        if (this.backgrounded != backgrounded) {
            log.info("App is now " + (backgrounded ? "backgrounded" : "foregrounded"));
            this.backgrounded = backgrounded;
        }
    }

    private void notifyNewActivityInForeground(AbstractSytetixActivity activity) {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ApplicationLifecycleMonitor.Listener listener = (ApplicationLifecycleMonitor.Listener)iterator.next();
            listener.onNewActivityInForeground(activity);
        }

    }

    protected void notifyAppBackgrounded() {
        Iterator iterator = this.listeners.iterator();

        while(iterator.hasNext()) {
            ApplicationLifecycleMonitor.Listener listener = (ApplicationLifecycleMonitor.Listener)iterator.next();
            listener.onAppBackgrounded();
        }

    }

    /**
     * Home screen and web view references are set before the stack push and listener calls, so
     * listeners already see them. Non-Sytetix activities are not tracked at creation, only from
     * resume.
     */
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Read before the instanceof check, so the application instance must already exist when
        // any activity is created.
        Class homeScreenActivityClass = AbstractSytetixApplication.getInstance().getHomeScreenActivityClass();
        if (!(activity instanceof AbstractSytetixActivity)) {
            return;
        }
        AbstractSytetixActivity abstractSytetixActivity = (AbstractSytetixActivity) activity;
        if (homeScreenActivityClass != null && activity.getClass().equals(homeScreenActivityClass)) {
            AbstractSytetixApplication.getInstance().setHomeScreenActivity(abstractSytetixActivity);
        }
        Class webViewActivity = AbstractSytetixApplication.getInstance().getWebViewActivityClass();
        if (webViewActivity != null && activity.getClass().equals(webViewActivity)) {
            AbstractSytetixApplication.getInstance().setWebViewActivity(abstractSytetixActivity);
        }
        // Activities that opt out stay off the stack, but listeners still get onActivityCreated
        // for them.
        if (abstractSytetixActivity.canBeAddedToLifecycle()) {
            addActivityToStack(abstractSytetixActivity);
        }
        Iterator iterator = this.listeners.iterator();
        while(iterator.hasNext()) {
            ApplicationLifecycleMonitor.Listener listener = (ApplicationLifecycleMonitor.Listener)iterator.next();
            listener.onActivityCreated(abstractSytetixActivity);
        }

    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
        if (!(activity instanceof AbstractSytetixActivity)) {
            // Non-Sytetix activities only enter the side set; they never join the stack, and
            // listeners are not told of them.
            addIntercomActivity(activity);
            return;
        }
        AbstractSytetixActivity abstractSytetixActivity = (AbstractSytetixActivity)activity;
        // Tested before setBackgrounded(false) below, so the background dialog is hidden only on
        // the first Sytetix resume after backgrounding.
        if(backgrounded) {
            final BackgroundDialog backgroundDialog = AbstractSytetixApplication.getInstance().getBackgroundDialog();
            if(backgroundDialog!=null) {
                backgroundDialog.hideDialog();
            }
        }
        if (abstractSytetixActivity.canBeAddedToLifecycle()) {
            mActivities.add(abstractSytetixActivity);
            setBackgrounded(false);
            reorderActivityOnTop(abstractSytetixActivity);

        }
        // Listeners hear about every resumed Sytetix activity, including ones kept out of the
        // stack.
        notifyNewActivityInForeground(abstractSytetixActivity);
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
        if (!(activity instanceof AbstractSytetixActivity)) {
            removeIntercomActivity(activity);
            return;
        }
        removeActivity((AbstractSytetixActivity) activity);
    }

    protected void removeActivity(AbstractSytetixActivity activity) {
        if (activity.canBeAddedToLifecycle()) {
            mActivities.remove(activity);
            // Raises the flag once. The backgrounded check stops repeat notifications, and
            // isChangingConfigurations skips the stop that comes with a configuration change, when
            // the activity is recreated rather than left.
            if (!backgrounded && mActivities.isEmpty() && AndroidOsUtil.isInteractive(activity.getApplicationContext()) && mIntercomActivities.isEmpty() && !activity.isChangingConfigurations()) {
                setBackgrounded(true);
                notifyAppBackgrounded();
            }
        }
    }

    protected void removeIntercomActivity(Activity activity) {
        mIntercomActivities.remove(activity);
            // Same test as removeActivity but with no configuration-change check. It runs on both
            // stop and destroy, and removing an absent activity does nothing, so the later call
            // only re-evaluates.
            if (!backgrounded && mActivities.isEmpty() && mIntercomActivities.isEmpty() && AndroidOsUtil.isInteractive(activity.getApplicationContext())) {
                setBackgrounded(true);
                notifyAppBackgrounded();
            }
    }

    /**
     * A resumed non-Sytetix activity also counts as the app being in the foreground.
     */
    protected void addIntercomActivity(Activity activity) {
        mIntercomActivities.add(activity);
        setBackgrounded(false);
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onActivityDestroyed(Activity activity) {
        if (!(activity instanceof AbstractSytetixActivity)) {
            removeIntercomActivity(activity);
            return;
        }
        AbstractSytetixActivity abstractSytetixActivity = (AbstractSytetixActivity)activity;
        log.fine("onActivityDestroyed " + activity.getClass().getName());
        // Runs again after onActivityStopped already ran; set removal is idempotent and the flag
        // is then usually already true, so no second notification normally follows.
        removeActivity(abstractSytetixActivity);
        removeActivityFromStack(abstractSytetixActivity);
        Class homeScreenActivityClass = AbstractSytetixApplication.getInstance().getHomeScreenActivityClass();
        // Cleared only when the stored home screen is this very instance, so destroying an old
        // instance after a newer one was created keeps the newer reference.
        if (homeScreenActivityClass != null && abstractSytetixActivity.getClass().equals(homeScreenActivityClass) && AbstractSytetixApplication.getInstance().getHomeScreenActivity() == activity)
        {
            AbstractSytetixApplication.getInstance().setHomeScreenActivity(null);
        }
        Class webViewActivity = AbstractSytetixApplication.getInstance().getWebViewActivityClass();
        if (webViewActivity != null && abstractSytetixActivity.getClass().equals(webViewActivity)) {
            AbstractSytetixApplication.getInstance().setWebViewActivity(null);
        }
        // The stack removal above must come first, so the new current activity is the remaining
        // top and never the dying instance.
        if ((!this.mActivitiesStack.isEmpty()) && (abstractSytetixActivity.equals(AbstractSytetixApplication.getInstance().getCurrentActivity()))) {
            AbstractSytetixActivity last = this.mActivitiesStack.get(this.mActivitiesStack.size() - 1);
            AbstractSytetixApplication.getInstance().setCurrentActivity(last);
        }
    }

    /**
     * Top of the stack, or null when it is empty.
     */
    public AbstractSytetixActivity getLastActivityFromStack()
    {
        if (!this.mActivitiesStack.isEmpty()) {
            return this.mActivitiesStack.get(this.mActivitiesStack.size() - 1);
        }
        return null;
    }
    /**
     * Callbacks run inside the lifecycle callback, in registration order.
     */
    public interface Listener {
        void onNewActivityInForeground(AbstractSytetixActivity activity);

        void onActivityCreated(AbstractSytetixActivity activity);

        void onAppBackgrounded();
    }
}
