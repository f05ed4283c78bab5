/*
 * Keeps an expandable list of active and inactive alarms in step with AlarmStorage. Each refresh
 * rereads both lists into the adapter, may send read receipts, then updates the clear button and
 * the list's visibility. A refresh runs on resume, on every storage change while resumed, on
 * alarm-history IPC messages and on error reports carrying a WCTP reply or status. Row actions
 * return through EventActionListener: selection navigates onward, choices go to EventUtil, and
 * removals delete from storage.
 */
package com.sytetix.android.ui.alarms.history;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.type.SytetixIpcAlarmMessageType;
import com.sytetix.android.lib.storage.alarm.Alarm;
import com.sytetix.android.lib.storage.alarm.AlarmChangeListener;
import com.sytetix.android.lib.storage.alarm.AlarmStorage;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.ui.alarms.EventUtil;
import com.sytetix.android.ui.app.RequestRetryManager;
import com.sytetix.android.ui.navigation.AbstractHistoryFragment;
import com.sytetix.android.ui.notification.SytetixNotification;
import com.sytetix.protocol.vap.message.WctpReply;
import com.sytetix.protocol.vap.message.WctpStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the history of active and inactive events.
 */
public class EventHistoryFragment extends AbstractHistoryFragment implements AlarmChangeListener, EventActionListener {

	/**
	 * Read receipts for active events are sent automatically on the first update
	 * while the UI is unlocked; after that only if the alert banner setting is on.
	 */
	private boolean sendReadReceipts = true;
	
	private ExpandableListView mEventHistoryExpandableListView;

	private EventHistoryAdapter mEventHistoryAdapter;

	private TextView mClearTextView;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		
		final View view = inflater.inflate(R.layout.fragment_event_history, container, false);
		
		mEventHistoryExpandableListView = (ExpandableListView) view.findViewById(R.id.history_list);
		// The adapter edits these lists in place, so fresh mutable lists are passed.
		mEventHistoryAdapter = new EventHistoryAdapter(this, navigationActivity, new ArrayList<Alarm>(), new ArrayList<Alarm>());
		mEventHistoryExpandableListView.setAdapter(mEventHistoryAdapter);

		if (getSytetixApp().useActiveEventScreen()) {
			SytetixNotification.cancelExistingAlarmNotifications(getActivity(), false);
		}

		setupViews(inflater, (FrameLayout) view.findViewById(R.id.fl_event_list), false);
		
		return view;
	}

	@Override
	public EventHistoryFragment newInstance() {

		return new EventHistoryFragment();
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The action bar setup creates the clear button that each later refresh enables or
		// disables.
		initializeActionBar();
		initializeExpandableListView();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregistering while paused stops storage changes from refreshing a hidden screen;
		// onResume catches up with a full refresh.
		AlarmStorage.getInstance().removeListener(this);

		dismissTwoButtonMessageDialog();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshing before registering shows current data at once rather than waiting for the
		// next storage change.
		refresh();
		AlarmStorage.getInstance().addListener(this);
	}

	@Override
	public void alarmUpdated(final Alarm alarm) {

		refresh();
	}

	private void refresh() {

		updateEvents();
		updateUi();
	}

	@Override
	public void onEventSelected(final Alarm alarm) {

		navigationActivity.startNextActivity("EVENT_HISTORY_EVENT_SELECTED", alarm);
	}

	@Override
	public void handleVapMessage(final int messageId, final Object object) {

		super.handleVapMessage(messageId, object);

		if (messageId == SytetixIpcAlarmMessageType.ALARM_HISTORY) {
			refresh();
		}

		if (object instanceof ErrorReport) {

			ErrorReport errorReport = (ErrorReport) object;

			// An error report whose extra info is a WCTP reply or status also rereads storage.
			if ((errorReport.getExtraInfo() instanceof WctpReply) || (errorReport.getExtraInfo() instanceof WctpStatus)) {
				refresh();
			}
		}
	}

	@Override
	public void onEventChoiceSelected(final EventUtil.ChoiceInfo choiceInfo) {

		// The adapter has already dropped the alarm from its active list; navigationListener hears
		// of the change only when EventUtil.handleChoice returns true.
		if (EventUtil.handleChoice(navigationActivity, choiceInfo)) {
			
			navigationListener.alarmUpdated(choiceInfo.getAlarm());
		}
	}

	private List<Alarm> getActiveEvents() {

		return AlarmStorage.getInstance().getActiveAlarms();
	}

	private List<Alarm> getInactiveEvents() {

		return AlarmStorage.getInstance().getInactiveAlarms();
	}

	private void initializeActionBar() {

		final ActionBar actionBar = navigationActivity.getActionBar();

		// Without an action bar no clear button is created.
		if (actionBar == null) { return; }

		final View customActionBarView = navigationActivity.getLayoutInflater().inflate(R.layout.action_bar_event_history_fragment, null);

		// Replaces all display options with the custom view alone, so the default title is not
		// shown.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(customActionBarView);

		mClearTextView = (TextView) customActionBarView.findViewById(R.id.tv_action_bar_event_history_clear);
		mClearTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				
				// The positive action of this confirmation dialog runs clearInactiveEvents.
				showTwoButtonMessageDialog(getString(R.string.dialog_clear_confirmation_text), getString(R.string.clear_all_text), getString(R.string.cancel));
			}
		});
	}

	@Override
	public void onInactiveEventRemoved(final Alarm alarm) {

		AlarmStorage.getInstance().removeAlarm(alarm);
		EventUtil.clearAlarm(alarm);
	}

	private void clearInactiveEvents() {

		// The list is read once so storage and EventUtil act on the same alarms.
		List<Alarm> events = getInactiveEvents();
		AlarmStorage.getInstance().removeAll(events);
		EventUtil.clearAlarms(events);
	}

	private void updateEvents() {

		final List<Alarm> activeEvents = getActiveEvents();
		mEventHistoryAdapter.updateEvents(activeEvents, getInactiveEvents());

		// Read receipts go out only when the PIN lock will not show and the screen is not locked.
		final boolean isUiUnlocked = (!navigationActivity.willDisplayPinLock() && !getSytetixApp().isScreenLocked());

		if (isUiUnlocked) {

			// With the flag initially true, the first unlocked update sends receipts for every
			// active event; afterwards the flag follows useAlertBanner, so with the banner off
			// later updates send none. Locked updates leave the flag untouched, so receipts wait
			// for the first unlocked one.
			if (sendReadReceipts) {
				EventUtil.sendReadReceiptForAlarms(activeEvents);
			}
			sendReadReceipts = getSytetixApp().useAlertBanner();
		}
	}

	private void updateUi() {

		updateClearTextView();

		// The list is hidden when storage holds neither active nor inactive alarms.
		mEventHistoryExpandableListView.setVisibility(hasItemsInList() ? View.VISIBLE : View.GONE);

		checkToDisplayProgressOrEmpty();
	}

	private void updateClearTextView() {

		final boolean enabled = mEventHistoryAdapter.haveInactiveEvents();
		// The button is greyed and disabled unless there is an inactive event to clear.
		final int colorId = enabled ? R.color.header_refresh_background : R.color.light_gray;

		mClearTextView.setEnabled(enabled);
		mClearTextView.setTextColor(getResources().getColor(colorId));
	}

	private void initializeExpandableListView() {

		mEventHistoryExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(final ExpandableListView parent, final View view, final int groupPosition, final long id) {

				// Consuming every header click keeps groups from collapsing; getGroupView also
				// re-expands them on each bind.
				return true;
			}
		});
	}

	@Override
	public void onDialogPositiveAction(final String dialogTag, final Object object) {

		// The dialog tag and object are ignored, so any positive dialog action clears the inactive
		// events.
		clearInactiveEvents();
	}

	@Override
	protected boolean isLoadingInitialData() {

		return RequestRetryManager.INSTANCE.isHandlingInitialAlarmHistory();
	}

	@Override
	protected boolean hasItemsInList() {
		// Counts are read fresh from AlarmStorage, not from the adapter.
		return ( getActiveEvents().size() + getInactiveEvents().size()) > 0;
	}
}
