package com.sytetix.android.me.session;

import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.ApplicationLifecycleMonitor;

/**
 * Class used to monitor the lifecycle of the application; reports when the application is backgrounded.
 */
public class SytetixMeApplicationLifecycleMonitor extends ApplicationLifecycleMonitor {

	/**
	 * Instantiates a new Sytetix me application lifecycle monitor.
	 * 
	 * @param backgroundEnteredListener the background entered listener
	 */
	public SytetixMeApplicationLifecycleMonitor(Listener backgroundEnteredListener) {
		super(backgroundEnteredListener);
	}

	/**
	 * Removes the activity.
	 * 
	 * @param activity the activity
	 */
	@Override
	protected void removeActivity(AbstractSytetixActivity activity) {
		if (activity.canBeAddedToLifecycle()) {
			mActivities.remove(activity);
			if (!isBackgrounded() && mActivities.isEmpty() && mIntercomActivities.isEmpty() && !activity.isChangingConfigurations()) {
				setBackgrounded(true);
				notifyAppBackgrounded();
			}
		}
	}
}
