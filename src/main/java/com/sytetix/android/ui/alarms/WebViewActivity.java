/*
 * Shows web pages in an in-app browser and decides when to re-show active events by comparing the
 * current active alarm count with a baseline. The baseline is taken in onCreate and onNewIntent;
 * displayActiveEvents sets it to zero, so the next onResume takes a fresh baseline.
 */
package com.sytetix.android.ui.alarms;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.sytetix.android.ui.app.WebActivity;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.LinkifyUtil;

import java.util.logging.Logger;

/**
 * Activity for the webview (integrated browser)
 * 
 */
public class WebViewActivity extends WebActivity implements View.OnClickListener {

	protected static final Logger log = Logger.getLogger(WebViewActivity.class.getName());
	/**
	 * Active alarm count taken as the baseline; zero means onResume should take it again.
	 */
	int unreadAlarmsWhenOpened;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		unreadAlarmsWhenOpened = getSytetixApp().getAlarmStorage().getActiveAlarmCount();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		log.info("Unread alarms count is " + unreadAlarmsWhenOpened);
		// Example: after displayActiveEvents the baseline is zero; if 3 alarms are active at
		// resume, the baseline becomes 3.
		if (unreadAlarmsWhenOpened == 0) {
			unreadAlarmsWhenOpened = getSytetixApp().getAlarmStorage().getActiveAlarmCount();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A reorder-to-front intent keeps the current page unless ignoreReorderFlag is set.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 && !ignoreReorderFlag) {
			// keep the current page when the activity is only reordered to front
		} else {
			sytetixWebView.stopLoading();
			sytetixWebView.loadUrl(BLANK_PAGE_URL);
			final String url = getUrl(intent);
			clearHistory = true;
			urlTextView.setText(LinkifyUtil.removeUrlSchema(url));
			sytetixWebView.loadUrl(url);
			setIntent(intent);
			ignoreReorderFlag = false;
			AnalyticsUtil.trackExternalDeepLinkOpened(url);
		}
		// Runs in both branches, so even a kept page gets a new baseline.
		unreadAlarmsWhenOpened = getSytetixApp().getAlarmStorage().getActiveAlarmCount();
	}

	@Override
	public boolean canDisplayActiveEventsOnResume() {
		// only show active events on resume if new events came in since the page was opened
		int unreadAlarmCount = getSytetixApp().getAlarmStorage().getActiveAlarmCount();
		// Strictly greater: with a baseline of 3, only a fourth active alarm allows display.
		return unreadAlarmCount > unreadAlarmsWhenOpened;
	}

	@Override
	public void displayActiveEvents() {
		log.info("Display active events again because new alarm");
		unreadAlarmsWhenOpened = 0;
		super.displayActiveEvents();
	}

}
