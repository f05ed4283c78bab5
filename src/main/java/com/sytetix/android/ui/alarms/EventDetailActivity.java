/*
 * Shows one alarm's full details and lets the user step through all stored alarms with arrows in
 * the action bar. The first alarm comes from the intent extra; on each resume the alarm list and
 * index are reloaded, the current alarm is fetched again by id, a read receipt is sent and the
 * view is rebuilt, and storage changes are followed only between resume and pause. The index moves
 * down for "next" and up for "previous", and updateUi enables each arrow only when a step in that
 * direction exists. Phone numbers in the message can be shown as links when the preference is on,
 * and tapping one opens a call confirmation dialog.
 */
package com.sytetix.android.ui.alarms;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.alarm.Alarm;
import com.sytetix.android.lib.storage.alarm.AlarmChangeListener;
import com.sytetix.android.lib.storage.alarm.AlarmStorage;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.util.LinkEnabledTextView;
import com.sytetix.android.ui.util.TextLinkClickListener;
import com.sytetix.android.ui.widgets.ConfirmCallDialogFragment;
import com.sytetix.android.ui.widgets.Slider;
import com.sytetix.protocol.util.DateUtil;
import com.sytetix.protocol.vap.datamodel.WctpChoiceType;

import java.util.List;

/**
 * Activity to allow inspection of all alarms.
 */
public class EventDetailActivity extends AbstractSytetixActivity implements View.OnClickListener, AlarmChangeListener,
                                                                           Slider.ActivationListener<EventUtil.ChoiceInfo>, TextLinkClickListener
{
    /**
     * Means the current alarm was not found in mAlarms; hasNext and hasPrevious are then both
     * false.
     */
    private static final int INVALID_ALARM_INDEX = -1;

    /**
     * Position of mCurrentAlarm within mAlarms, recomputed by updateIndex after every reload of
     * the list.
     */
    private int                     mIndex;
    private List<Alarm>             mAlarms;
    private Alarm                   mCurrentAlarm;
    private TextView                mHeaderTextView;
    private LinearLayout            mActionsLayout;
    private LinearLayout            mChoicesLayout;
    private LinkEnabledTextView     mMessageTextView;
    private TextView                mLocationTextView;
    private TextView                mSeverityTextView;
    private TextView                mReceivedTextView;
    private TextView                mResponseTextView;
    private TableRow                mResponseTableRow;
    private ImageView               mPreviousAlarmImageView;
    private ImageView               mNextAlarmImageView;
    private ScrollView              mScrollView;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);
        // After onResume only this alarm's id is used, since updateCurrentAlarm replaces it with
        // the copy from storage.
        mCurrentAlarm = (Alarm) super.getExtraSerializableData();
        initialize();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AlarmStorage.getInstance().removeListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // updateAlarms locates the current alarm by id first; the alarm is then re-fetched so the
        // read receipt and the UI use its stored state.
        updateAlarms();
        updateCurrentAlarm();
        EventUtil.sendReadReceiptForAlarm(mCurrentAlarm);
        AlarmStorage.getInstance().addListener(this);
        updateUi();
    }

    @Override
    public void onClick(final View view)
    {
        final int id = view.getId();
        if (id == R.id.iv_action_bar_event_detail_next)
        {
            // Both arrows are disabled by updateButton when no step exists, so a click only
            // arrives here when the index can move.
            mCurrentAlarm = getNext();
            updateUi();
            EventUtil.sendReadReceiptForAlarm(mCurrentAlarm);
        }
        else if (id == R.id.iv_action_bar_event_detail_previous)
        {
            mCurrentAlarm = getPrevious();
            updateUi();
            EventUtil.sendReadReceiptForAlarm(mCurrentAlarm);
        }
        else
        {
            // Besides the two arrows, only the action bar back button is registered with this
            // listener, so it leads up.
            navigateUp();
        }
    }

    @Override
    public void alarmUpdated(final Alarm alarm)
    {
        // The same alarm is replaced in place, keeping the list and index; any other alarm reloads
        // the list and index so the arrows reflect additions and removals.
        if (alarm.getId().equals(mCurrentAlarm.getId()))
        {
            mCurrentAlarm = alarm;
        }
        else
        {
            updateAlarms();
        }
        updateUi();
    }

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(final String nextActivity)
    {
        return null;
    }

    private void updateAlarms()
    {
        mAlarms = AlarmStorage.getInstance().getAllAlarms();
        updateIndex();
    }

    private void updateIndex()
    {
        // Linear search by id; the first match wins, and no match leaves the invalid index.
        int index = INVALID_ALARM_INDEX;
        for (int i = 0; i < mAlarms.size(); i++)
        {
            final Alarm alarm = mAlarms.get(i);
            final String alarmId = alarm.getId();
            final String currentAlarmId = mCurrentAlarm.getId();
            if (alarmId.equals(currentAlarmId))
            {
                index = i;
                break;
            }
        }
        mIndex = index;
    }

    private boolean hasNext()
    {
        // "Next" means a lower index: with three alarms and mIndex 1, next goes to 0; at index 0
        // there is no next.
        return (mIndex != INVALID_ALARM_INDEX && mIndex - 1 >= 0);
    }

    private boolean hasPrevious()
    {
        // "Previous" means a higher index: with three alarms and mIndex 1, previous goes to 2; at
        // index 2 there is no previous.
        return (mIndex != INVALID_ALARM_INDEX && mIndex + 1 < mAlarms.size());
    }

    private Alarm getNext()
    {
        // The index changes before the read, so it stays in step with the alarm returned; callers
        // rely on hasNext having been true.
        mIndex--;
        return mAlarms.get(mIndex);
    }

    private Alarm getPrevious()
    {
        mIndex++;
        return mAlarms.get(mIndex);
    }

    private void initialize()
    {
        initializeActionBar();
        mHeaderTextView = (TextView) findViewById(R.id.tv_event_detail_header);
        mMessageTextView = (LinkEnabledTextView) findViewById(R.id.tv_event_detail_message);
        mMessageTextView.setOnTextLinkClickListener(this);
        mLocationTextView = (TextView) findViewById(R.id.tv_event_detail_location);
        mSeverityTextView = (TextView) findViewById(R.id.tv_event_detail_severity);
        mReceivedTextView = (TextView) findViewById(R.id.tv_event_detail_received);
        mResponseTextView = (TextView) findViewById(R.id.tv_event_detail_response);
        mResponseTableRow = (TableRow) findViewById(R.id.tr_event_detail_response);
        mActionsLayout = (LinearLayout) findViewById(R.id.ll_event_detail_actions);
        mChoicesLayout = (LinearLayout) findViewById(R.id.ll_event_detail_choices);
        mScrollView = (ScrollView) findViewById(R.id.sv_event_detail);
        // The choices container is set up once here; updateUi only fills it for each alarm.
        EventUtil.initializeChoicesLayout(mChoicesLayout);
    }

    private void initializeActionBar()
    {
        final ActionBar actionBar = getActionBar();
        if (actionBar == null)
        {
            return;
        }
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        final View layout = getLayoutInflater().inflate(R.layout.action_bar_event_detail_activity, null);
        actionBar.setCustomView(layout);
        mPreviousAlarmImageView = (ImageView) layout.findViewById(R.id.iv_action_bar_event_detail_previous);
        mNextAlarmImageView = (ImageView) layout.findViewById(R.id.iv_action_bar_event_detail_next);
        final View backButton = layout.findViewById(R.id.action_bar_event_detail_back_button);
        backButton.setOnClickListener(this);
        mPreviousAlarmImageView.setOnClickListener(this);
        mNextAlarmImageView.setOnClickListener(this);
    }

    private void updateCurrentAlarm()
    {
        mCurrentAlarm = AlarmStorage.getInstance().getAlarm(mCurrentAlarm.getId());
    }

    private void updateUi()
    {
        // the type (title) is optional in a WCTP request, as the banner also allows
        final String header = mCurrentAlarm.getType() == null ? "" : mCurrentAlarm.getType().toUpperCase();
        final int colorResId;
        // HIGH maps to red, NORMAL to orange, and any other priority falls to yellow.
        switch (mCurrentAlarm.getPriority())
        {
        case HIGH:
            colorResId = R.color.header_red;
            break;
        case NORMAL:
            colorResId = R.color.header_orange;
            break;
        default:
            colorResId = R.color.header_yellow;
            break;
        }
        mHeaderTextView.setText(header);
        mHeaderTextView.setBackgroundColor(getResources().getColor(colorResId));
        // Links from the previously shown alarm are cleared first; link colour and movement method
        // are applied only when gatherLinksForText reports links.
        mMessageTextView.clearLinks();
        if (getSytetixApp().getSharedPrefs().isDisplayLinkedPhoneNumbers())
        {
            if (mMessageTextView.gatherLinksForText(mCurrentAlarm.getText()))
            {
                mMessageTextView.setLinkTextColor(getResources().getColor(R.color.link_blue));
                mMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        else
        {
            mMessageTextView.setText(mCurrentAlarm.getText());
        }

        mLocationTextView.setText(mCurrentAlarm.getLocation());
        mSeverityTextView.setText(mCurrentAlarm.getDisplayPriority());
        final String time = DateUtil.getSimplifiedDateStringUsingDeviceFormat(mCurrentAlarm.getTime(), this);
        mReceivedTextView.setText(time);

        // The response row appears only for answered alarms, showing the response string, two
        // spaces, then the formatted response time.
        if (mCurrentAlarm.hasReply())
        {
            final String responseTime = DateUtil.getSimplifiedDateStringUsingDeviceFormat(mCurrentAlarm.getResponseTime(), this);
            final String response = mCurrentAlarm.getResponseString() + "  " + responseTime;
            mResponseTextView.setText(response);
            mResponseTableRow.setVisibility(View.VISIBLE);
        }
        else
        {
            mResponseTableRow.setVisibility(View.GONE);
        }

        // The previous arrow uses the down icons and the next arrow the up icons; the second
        // drawable of each pair is the disabled look.
        updateButton(mPreviousAlarmImageView, hasPrevious(),
                    R.drawable.vcom_alarms_profile_arrowdwn_a, R.drawable.vcom_alarms_profile_arrowdwng_a);
        updateButton(mNextAlarmImageView, hasNext(),
                    R.drawable.vcom_alarms_profile_arrowup_a, R.drawable.vcom_alarms_profile_arrowupg_a);

        // The choices depend on whether the app has voice support; with none, the whole actions
        // area is hidden.
        final List<WctpChoiceType> choices = EventUtil.getChoices(this, getSytetixApp().hasVoiceSupport(), mCurrentAlarm);
        if (choices.isEmpty())
        {
            mActionsLayout.setVisibility(View.GONE);
        }
        else
        {
            EventUtil.updateChoicesLayout(mChoicesLayout, choices, mCurrentAlarm, this);
            mActionsLayout.setVisibility(View.VISIBLE);
        }
        // Scrolls back to the top so each alarm is shown from its start after any navigation or
        // update.
        mScrollView.scrollTo(0, 0);
    }

    private void updateButton(final ImageView imageView, final boolean enabled, final int enabledId, final int disabledId)
    {
        final int imageResourceId = enabled ? enabledId : disabledId;
        // The alpha values are constants from the base activity; disabling also blocks clicks
        // through setEnabled.
        final float opacity = enabled ? ENABLED_ALPHA_VAL : DISABLE_ALPHA_VAL;
        imageView.setImageResource(imageResourceId);
        imageView.setAlpha(opacity);
        imageView.setEnabled(enabled);
    }

    @Override
    public void onActivate(final Slider<EventUtil.ChoiceInfo> slider)
    {
        final EventUtil.ChoiceInfo choiceInfo = slider.getData();
        // The result of handleChoice is ignored here, so unlike the active events screen this one
        // stays open after a choice.
        EventUtil.handleChoice(this, choiceInfo);
    }

    @Override
    public void onTextLinkClick(final View textView, final String clickedString)
    {
        // The clicked link text goes straight to the call confirmation dialog, shown with an empty
        // tag.
        ConfirmCallDialogFragment.newInstance(this, clickedString).show(getFragmentManager(), "");
    }
}
