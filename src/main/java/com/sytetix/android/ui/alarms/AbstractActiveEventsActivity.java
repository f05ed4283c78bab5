/*
 * Shows a full-screen list of active alarms, each row carrying choice sliders, with a dismiss
 * slider in the action bar that sends read receipts for every listed alarm, cancels reminders and
 * closes the screen. The screen listens to AlarmStorage only between onResume and onPause, and
 * every change goes through updateUi, which reloads the active alarms into the adapter, recolours
 * the header and closes the screen once the list is empty. A slid choice is answered at once,
 * unless group message mode is on and the choice has an action URI; then a two-button dialog asks
 * first, and its positive action turns group message mode off before answering. Every close runs
 * through the overridden finish, which cancels the alarm notifications.
 */
package com.sytetix.android.ui.alarms;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.type.SytetixIpcAlarmMessageType;
import com.sytetix.android.lib.storage.alarm.Alarm;
import com.sytetix.android.lib.storage.alarm.AlarmChangeListener;
import com.sytetix.android.lib.storage.alarm.AlarmStorage;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.directory.GroupMessageAction;
import com.sytetix.android.ui.notification.SytetixNotification;
import com.sytetix.android.ui.notification.reminder.ReminderManager;
import com.sytetix.android.ui.util.ApplicationUtil;
import com.sytetix.android.ui.widgets.ActivationArea;
import com.sytetix.android.ui.widgets.Slider;
import com.sytetix.android.ui.widgets.TwoButtonDialogFragment;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.message.WctpReply;
import com.sytetix.protocol.vap.message.WctpStatus;

import java.util.List;

public abstract class AbstractActiveEventsActivity extends AbstractSytetixActivity implements AlarmChangeListener,
                                                                                             Slider.ActivationListener<EventUtil.ChoiceInfo>,
                                                                                             TwoButtonDialogFragment.TwoButtonMessageDialogListener
{

    /**
     * Lets onDialogPositiveAction act only on the dialog opened by showContinueGroupMessageDialog.
     */
    private static final String CONTINUE_ACTION_DIALOG_TAG = "CONTINUE_ACTION_DIALOG_TAG";
    private TextView            mHeaderTextView;
    private ActiveEventsAdapter mAdapter;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only checks that an unread alarm exists; finish does not stop this method, so initialize
        // still runs and builds the views either way.
        final Alarm alarm = AlarmStorage.getInstance().getNewestUnreadAlarm();
        if (alarm == null && !isFinishing())
        {
            finish();
        }
        canDisplayLockScreen = false;
        initialize();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The list is refreshed before the listener is added, so changes made while paused are
        // picked up; updateUi may already close the screen here.
        updateUi();
        AlarmStorage.getInstance().addListener(this);
        // The screen is turned on each time this activity resumes, tagged with the concrete
        // subclass name.
        ApplicationUtil.turnScreenOn(this, getClass().getSimpleName());
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // After this, alarm changes are not seen until the next onResume calls updateUi.
        AlarmStorage.getInstance().removeListener(this);
    }

    private void initialize()
    {
        setContentView(R.layout.activity_active_events);
        final ListView listView = (ListView) findViewById(R.id.lv_active_events);
        mHeaderTextView = (TextView) findViewById(R.id.tv_active_events_header);
        // The activity is passed both as context and as the slider listener, so every row's choice
        // slider reports to onActivate below.
        mAdapter = new ActiveEventsAdapter(this, this, getAlarms());
        listView.setAdapter(mAdapter);
        initializeActionBar();
    }

    private void initializeActionBar()
    {
        final ActionBar actionBar = getActionBar();
        // Without an action bar the dismiss slider is never created, leaving only per-alarm
        // choices.
        if (actionBar == null)
        {
            return;
        }
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        final View layout = getLayoutInflater().inflate(R.layout.action_bar_active_events_activity, null);
        actionBar.setCustomView(layout);

        // The dismiss slider carries no data; it is tied to a separate activation area view
        // inflated in the same layout.
        final Slider<Void> mDismissSlider = (Slider<Void>) layout.findViewById(R.id.cv_action_bar_active_events_dismiss);
        mDismissSlider.setLabel(getString(R.string.active_events_dismiss));
        final ActivationArea mActivationArea = (ActivationArea) layout.findViewById(R.id.cv_activation_area);
        mDismissSlider.setActivationArea(mActivationArea);
        final Slider.ActivationListener<Void> activationListener = new Slider.ActivationListener<Void>()
        {
            @Override
            public void onActivate(final Slider<Void> slider)
            {
                // Read receipts go out for every alarm the adapter holds at this moment, taken
                // from a copy of its list, before the screen closes.
                EventUtil.sendReadReceiptForAlarms(mAdapter.getActiveEvents());
                dismissAlarmsAndFinish();
            }
        };
        mDismissSlider.setActivationListener(activationListener);
    }

    private void dismissAlarmsAndFinish()
    {
        ReminderManager.disableAndCancelReminders();
        // The listener is removed before finish, so a storage change arriving while the screen is
        // closing does not run updateUi again.
        removeListeners();
        finish();
    }

    private List<Alarm> getAlarms()
    {
        return AlarmStorage.getInstance().getActiveAlarms();
    }

    private void updateUi()
    {
        final List<Alarm> alarms = getAlarms();
        // Replaces the adapter content rather than merging, so alarms removed from storage
        // disappear from the list.
        mAdapter.updateActiveEvents(alarms);
        updateHeaderLayout();
        if (mAdapter.isEmpty())
        {
            finish();
        }
    }

    private void updateHeaderLayout()
    {
        // The header colour depends only on whether any listed alarm is high priority.
        EventUtil.setEventHeaderBackgroundColor(this, mHeaderTextView, mAdapter.hasHighPriorityEvent());
    }

    @Override
    public void onActivate(final Slider<EventUtil.ChoiceInfo> slider)
    {
        final EventUtil.ChoiceInfo choiceInfo = slider.getData();
        final String actionUri = choiceInfo.mChoice.getActionUri();
        // Both conditions must hold to ask first; with no action URI, or with group message mode
        // off, the choice is answered straight away.
        if (GroupMessageAction.getInstance().isGroupMessageMode() && !StringUtil.isNullOrEmpty(actionUri))
        {
            showContinueGroupMessageDialog(choiceInfo, this);
        }
        else
        {
            respondToAlarm(choiceInfo);
            updateUi();
        }
    }

    private void respondToAlarm(final EventUtil.ChoiceInfo choiceInfo)
    {
        // The row is removed before handleChoice, so the emptiness check below sees the list
        // without it; for example, with two alarms and handleChoice returning false, one row
        // remains and the screen stays open.
        mAdapter.remove(choiceInfo.mAlarm);
        EventUtil.sendReadReceiptForAlarm(choiceInfo.mAlarm);
        // A true result closes the whole screen with reminders cancelled, whatever other alarms
        // are still listed.
        if (EventUtil.handleChoice(this, choiceInfo))
        {
            dismissAlarmsAndFinish();
        }
        else if (mAdapter.isEmpty())
        {
            finish();
        }
    }

    @Override
    public void alarmUpdated(final Alarm alarm)
    {
        // Any alarm change, whichever alarm it is, reloads the full active list from storage.
        updateUi();
    }

    @Override
    public boolean shouldDisableReminders()
    {
        return false;
    }

    @Override
    public void finish()
    {
        // Every close path, including those from updateUi and respondToAlarm, passes through here
        // and cancels the existing alarm notifications first.
        SytetixNotification.cancelExistingAlarmNotifications(this);
        super.finish();
    }

    @Override
    public void onDialogPositiveAction(final String dialogTag, final Object data)
    {
        if (dialogTag.equals(CONTINUE_ACTION_DIALOG_TAG))
        {
            final GroupMessageAction groupMessageAction = GroupMessageAction.getInstance();
            // Group message mode is cleared before respondToAlarm runs, and the choice comes back
            // as the dialog data given when it was shown.
            groupMessageAction.setGroupMessageMode(false);
            respondToAlarm((EventUtil.ChoiceInfo) data);
            updateUi();
        }
    }

    @Override
    public void onDialogNegativeAction(final String dialogTag, final Object data)
    {
        // Nothing to do
    }

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(final String nextActivity)
    {
        return null;
    }

    public void removeListeners()
    {
        AlarmStorage.getInstance().removeListener(this);
    }

    @Override
    public void onCallFinished(final String message)
    {
        // Redraws the rows from the current adapter list without reloading from storage.
        mAdapter.notifyDataSetChanged();
        super.onCallFinished(message);
    }

    @Override
    public boolean canDisplayActiveEventsOnResume()
    {
        return false;
    }

    public boolean alreadyShowingAlarm(final Alarm alarm)
    {
        // Matches by the Alarm's equals against the alarms currently shown in the adapter.
        return CollectionUtil.safeList(mAdapter.getActiveEvents()).contains(alarm);
    }

    @Override
    public void handleVapMessage(final int tag, final Object payload)
    {
        super.handleVapMessage(tag, payload);
        if (shouldUpdateUI(tag, payload))
        {
            updateUi();
        }
    }

    private boolean shouldUpdateUI(final int tag, final Object payload)
    {
        // Only error reports whose extra info is a WCTP reply or status cause a refresh; other
        // error payloads fall through to the tag check.
        if (payload instanceof ErrorReport)
        {
            final ErrorReport errorReport = (ErrorReport) payload;
            final Object extraInfo = errorReport.getExtraInfo();
            if (extraInfo instanceof WctpReply || extraInfo instanceof WctpStatus)
            {
                return true;
            }
        }
        // Message type 304 also refreshes the list
        return tag == SytetixIpcAlarmMessageType.ALARM_CHOICE;
    }
}
