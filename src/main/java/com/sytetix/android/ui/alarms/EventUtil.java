package com.sytetix.android.ui.alarms;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.alarm.Alarm;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.interapp.actions.VoiceActionInfo;
import com.sytetix.android.ui.notification.SytetixNotification;
import com.sytetix.android.ui.notification.reminder.ReminderManager;
import com.sytetix.android.ui.widgets.ActivationArea;
import com.sytetix.android.ui.widgets.Slider;
import com.sytetix.protocol.util.DateUtil;
import com.sytetix.protocol.util.LangUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.WctpChoiceType;
import com.sytetix.protocol.vap.message.AbstractWctpMessage;
import com.sytetix.protocol.vap.message.Ack;
import com.sytetix.protocol.vap.message.WctpReply;
import com.sytetix.protocol.vap.message.WctpRequest;
import com.sytetix.protocol.vap.message.WctpStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class EventUtil {

	private static final Logger log = Logger.getLogger(EventUtil.class.getName());

	static final String CALLBACK_CHOICE_REPLY_TEXT = "*ACKN";

	private static final String URI_SCHEMA_HTTP = "http";
	private static final String URI_SCHEMA_HTTPS = "https";

	/** The number of alarm ids to include on a log line when sending read receipts for alarms **/
	private static final int MAX_ALARM_IDS_PER_LOG_LINE = 20;

	/**
	 * Map containing those alarm choices that have been sent to the server and not yet acknowledged.
	 */

	private static final Map<String, WctpReply> waitingForServerResponseMap = new HashMap<String, WctpReply>();

	public static class ChoiceInfo {

		final Alarm mAlarm;
		final WctpChoiceType mChoice;

		ChoiceInfo(Alarm alarm, WctpChoiceType choice) {
			mAlarm = alarm;
			mChoice = choice;
		}

		public Alarm getAlarm() {
			return mAlarm;
		}
	}

	/**
	 * When the server responds that an alarm response was successfully set, this function removes it from the map of alarm responses that the server has not yet confirmed
	 * 
	 * @param msg
	 */
	public static void handleAlarmChoiceServerResponse(Object msg) {
		// The response is stored only when the Ack matches a pending reply. Acks for unknown keys
		// are ignored.
		if (msg instanceof Ack) {
			Ack ack = (Ack) msg;
			WctpReply reply = waitingForServerResponseMap.get(ack.getMsgKey());
			if (reply != null) {
				AbstractSytetixApplication app = AbstractSytetixApplication.getInstance();
				app.getAlarmStorage().setResponse(reply);
				waitingForServerResponseMap.remove(ack.getMsgKey());
				if (app.useAlertBanner()) {
					Alarm alarm = app.getAlarmStorage().getAlarm(reply.getMessageId());
					if (alarm != null) {
						app.getActiveEventsNotificationManager().onAlarmChoiceAcked(alarm);
					}
				}
			}
		} else if (msg instanceof ErrorReport) {
			ErrorReport errorReport = (ErrorReport) msg;
			if (errorReport.getExtraInfo() instanceof WctpReply) {
				WctpReply reply = (WctpReply) errorReport.getExtraInfo();
				waitingForServerResponseMap.remove(reply.getMsgKey());
			}
		}
	}

	/**
	 * Set up the number of sliders in a choices layout with references to their corresponding activation areas.
	 * 
	 * @param choicesLayout
	 */
	public static void initializeChoicesLayout(final LinearLayout choicesLayout) {
		// Every child must be a FrameLayout holding cv_activation_area and cv_slider, or the casts
		// fail.
		for (int childIx = 0; childIx < choicesLayout.getChildCount(); ++childIx) {
			FrameLayout choiceSlot = (FrameLayout) choicesLayout.getChildAt(childIx);
			ActivationArea area = (ActivationArea) choiceSlot.findViewById(R.id.cv_activation_area);
			Slider slider = (Slider) choiceSlot.findViewById(R.id.cv_slider);
			slider.setActivationArea(area);
		}
	}

	/**
	 * Update the layout of an event by replacing the values in the various elements based on the given {@link Alarm}
	 *
	 * @param alarm the alarm object
	 */
	public static void updateEventLayout(final Alarm alarm, final ViewGroup layout, Slider.ActivationListener<ChoiceInfo> onActivation, boolean hideChoices) {

		AbstractSytetixApplication app = AbstractSytetixApplication.getInstance();
		final Alarm.Priority priority = alarm.getPriority();
		final int icons[];
		switch (priority) {
			case HIGH:
				icons = new int[] { R.drawable.vcom_alarms_cellicon_alert_hi_a, R.drawable.vcom_alarms_cellicon_alertg_hi_a };
				break;
			case NORMAL:
				icons = new int[] { R.drawable.vcom_alarms_cellicon_alert_med_a, R.drawable.vcom_alarms_cellicon_alert_medg_a };
				break;
			default:
				icons = new int[] { R.drawable.vcom_alarms_cellicon_alert_lo_a, R.drawable.vcom_alarms_cellicon_alertg_lo_a };
				break;
		}
		// icons[0] is used for active alarms and icons[1] for inactive ones. Any priority other
		// than HIGH or NORMAL uses the low set.
		final int iconId = (alarm.isActive()) ? icons[0] : icons[1];

		// set the text color
		int textColor;
		// Red text only for an active HIGH alarm. Inactive HIGH alarms are black.
		if (alarm.isActive() && (priority == Alarm.Priority.HIGH)) {
			textColor = app.getResources().getColor(R.color.red);
		} else {
			textColor = app.getResources().getColor(R.color.black);
		}

		// get the data fields to display
		final Date alarmTime = alarm.getTime();
		final String date = DateUtil.getMonthDayYear(alarmTime);
		final String time = DateUtil.getHoursAndMinutesSingleDigitUsingDeviceFormat(alarmTime, app);
		final String type = alarm.getType();
		final String loc = alarm.getLocation();
		final String msg = alarm.getText();

		// get the widgets
		final ImageView iconIV = (ImageView) layout.findViewById(R.id.iv_layout_event_icon);
		final TextView dateTV = (TextView) layout.findViewById(R.id.tv_layout_event_date);
		final TextView timeTV = (TextView) layout.findViewById(R.id.tv_layout_event_time);
		final TextView typeTV = (TextView) layout.findViewById(R.id.tv_layout_event_type);
		final TextView locTV = (TextView) layout.findViewById(R.id.tv_layout_event_location);
		final TextView msgTV = (TextView) layout.findViewById(R.id.tv_layout_event_message);

		// populate the widgets
		iconIV.setImageResource(iconId);
		dateTV.setText(date);
		timeTV.setText(time);
		typeTV.setText(type);
		locTV.setText(loc);
		msgTV.setText(msg);

		// set the text color on the widgets
		dateTV.setTextColor(textColor);
		timeTV.setTextColor(textColor);
		typeTV.setTextColor(textColor);
		locTV.setTextColor(textColor);
		msgTV.setTextColor(textColor);

		final LinearLayout choicesLayout = (LinearLayout) layout.findViewById(R.id.ll_layout_event_choices);

		// populate the choices
		List<WctpChoiceType> choices = getChoices(app, app.hasVoiceSupport(), alarm);
		// The whole choices row is hidden when choices are suppressed or none survive filtering.
		if (hideChoices || choices.isEmpty()) {
			choicesLayout.setVisibility(View.GONE);
		} else {
			updateChoicesLayout(choicesLayout, choices, alarm, onActivation);
			choicesLayout.setVisibility(View.VISIBLE);
		}
	}

	public static boolean handleChoiceUri(final AbstractSytetixActivity activity, final String actionUri) {
		// Stays false for an empty URI and when the page opens in the in-app web view. Only
		// openUri can make it true.
		boolean active = false;
		if (!StringUtil.isNullOrEmpty(actionUri)) {
			final Uri uri = Uri.parse(actionUri);
			final boolean useInAppBrowser = activity.getSytetixApp().getSharedPrefs().getAlarmUseInappBrowser();
			// The scheme comparison is case-sensitive. Other schemes, or a disabled preference, go
			// to openUri.
			if (useInAppBrowser && uri.getScheme() != null
					&& (uri.getScheme().equals(URI_SCHEMA_HTTP) || uri.getScheme().equals(URI_SCHEMA_HTTPS))) {
				activity.openActiveEventsWebView(actionUri);
			} else {
				active = activity.openUri(Uri.parse(actionUri), false);
			}
		}
		return active;

	}

	/**
	 * The URI is opened first, then the response is sent whatever the URI result was.
	 */
	public static boolean handleChoice(AbstractSytetixActivity activity, final Alarm alarm, WctpChoiceType choice) {
		boolean active = handleChoiceUri(activity, choice.getActionUri());
		sendAlarmResponse(activity, alarm, choice);

		return active;
	}

	public static void sendAlarmResponse(Context context, final Alarm alarm, WctpChoiceType choice) {
		WctpReply reply = handleReply(context, alarm, choice);
		if(reply != null){
			log.info("Sending response for alarm with id: " + alarm.getId() + " reply text " + reply.getReply());

			AbstractSytetixApplication.getProxy().sendWctpReply(reply);
		}
	}

	/**
	 * Add the given reply to the map of alarm replies that are waiting for acknowledgement from the server.
	 * @param reply
	 */
	public static void addToWaitingForServerResponse (WctpReply reply) {
		waitingForServerResponseMap.put(reply.getMsgKey(), reply);
	}


	/**
	 * Create the reply for the given choice if the alarm is active, read and not yet replied to
	 */

	public static WctpReply handleReply(Context context, final Alarm alarm, WctpChoiceType choice) {
		// A reply is built only for an alarm that is active, read and not yet replied to.
		// Otherwise null is returned and nothing is sent.
		if (alarm.isActive() && !alarm.hasReply() && alarm.isRead()) {
			// Notifications and reminders are cancelled only if the active-event screen is in use
			// or the manager agrees. The reply is created either way.
			if (AbstractSytetixApplication.getInstance().useActiveEventScreen() || AbstractSytetixApplication.getInstance().getActiveEventsNotificationManager().onSendingAlarmResponse(context, alarm)) {
				SytetixNotification.cancelExistingAlarmNotifications(context);
				ReminderManager.disableAndCancelReminders();
			}

			return createReply(alarm, choice);
		}

		return null;
	}

	public static WctpReply createReply(final Alarm alarm, WctpChoiceType choice){
		String reply = choice.getReplyText();
		// A choice with null or empty reply text yields null, so sendAlarmResponse sends nothing.
		if (!StringUtil.isNullOrEmpty(reply)) {
			return alarm.createReply(reply);
		}

		return null;
	}

	public static boolean handleChoice(final AbstractSytetixActivity activity, final ChoiceInfo choiceInfo) {
		return handleChoice(activity, choiceInfo.mAlarm, choiceInfo.mChoice);
	}

	public static void clearAlarm(final Alarm alarm) {
		List<Alarm> alarms = new ArrayList<Alarm>();
		alarms.add(alarm);
		clearAlarms(alarms);
	}

	public static void clearAlarms(List<Alarm> alarms) {
		List<AbstractWctpMessage> msgs = new ArrayList<AbstractWctpMessage>();
		for (Alarm alarm : alarms) {
			WctpRequest msg = alarm.getRequest();
			AbstractWctpMessage clearMsg = new AbstractWctpMessage();
			// Each clear message reuses the ids from the alarm's original request.
			clearMsg.reset(msg.getMessageId(), msg.getRecipientId(), msg.getSenderId(), true);
			msgs.add(clearMsg);
		}

		AbstractSytetixApplication.getProxy().clearAlarms(msgs);
	}

	/**
	 * This creates a list of choices in the order in which they should be displayed. It specifically filters out audio choices if SIP is not enabled.
	 *
	 * @param supportsSip if true and the alarm is active, include audio choices
	 * @param alarm the Alarm to get choices for
	 * @return an ordered list of choices
	 */
	public static List<WctpChoiceType> getChoices(final Context context, final boolean supportsSip, final Alarm alarm) {
		return getChoices(context, supportsSip, alarm, false);
	}

	/**
	 * This creates a list of choices in the order in which they should be displayed. It specifically filters out audio choices if SIP is not enabled.
	 *
	 * @param supportsSip if true and the alarm is active, include audio choices
	 * @param alarm the Alarm to get choices for
	 * @param logChoices if true, log the resulting choices
	 * @return an ordered list of choices
	 */
	public static List<WctpChoiceType> getChoices(final Context context, final boolean supportsSip, final Alarm alarm, final boolean logChoices) {
		// filter out phone call choices if not supported
		final List<WctpChoiceType> choiceList = new ArrayList<WctpChoiceType>();
		// The alarm's callback number becomes an extra "call" choice at the end, unless a plain
		// dial choice already targets that same number.
		String callbackToAdd = alarm.getCallback();
		boolean add;
		final StringBuilder choices = new StringBuilder();
		for (WctpChoiceType choice : alarm.getChoices()) {
			final String uri = choice.getActionUri();
			if (!StringUtil.isNullOrEmpty(uri)) {
				// check to see if the choice is a dial action
				ActionInfo actionInfo = ActionInfo.createFromUri(Uri.parse(uri));
				if (actionInfo instanceof VoiceActionInfo) {
					VoiceActionInfo voiceAction = (VoiceActionInfo) actionInfo;
					// A dial action without a uuid is always kept, even for inactive alarms. One
					// with a uuid is kept only when the alarm is active and SIP is supported.
					if (voiceAction.getUuid() == null) {
						if(LangUtil.safeEquals(voiceAction.getNumber(), callbackToAdd)){
							// An empty string suppresses the default callback choice added after
							// the loop.
							callbackToAdd = "";
						}
						// This changes the display text on the choice object taken from
						// alarm.getChoices(), not on a copy made here.
						if(!alarm.isActive()){
							choice.setDisplayText(context.getResources().getString(R.string.inactive_choice_call));
						}
						add = true;
					} else {
						// don't add this choice if either of the following is true
						// 1. inactive
						// 2. device/user doesn't support sip
						add = (alarm.isActive()) && supportsSip;
						if (!add) {
							log.info("Removing alarm answer call because alarm active " + alarm.isActive()
									+ " or supports SIP " + supportsSip);
						}
					}
				} else {
					add = true;
					if(!alarm.isActive()){
						choice.setDisplayText(context.getResources().getString(R.string.inactive_choice_view));
					}
				}
				if (add) {
					choices.append("[" + choice.getDisplayText() + "]");
					choiceList.add(choice);
				}
			} else if (alarm.isActive()) {
				// add all choices to the active event screen UNLESS the alarm is inactive
					choices.append("[" + choice.getDisplayText() + "]");
					choiceList.add(choice);
			}
		}

		if(!StringUtil.isNullOrEmpty(callbackToAdd)){
			Uri uri = VoiceActionInfo.createUri(context, callbackToAdd);
			String choiceText;
			if(alarm.isActive()){
				choiceText = context.getResources().getString(R.string.active_choice_accept_and_call);
			}else{
				choiceText = context.getResources().getString(R.string.inactive_choice_call);
			}
			// The generated callback choice replies with CALLBACK_CHOICE_REPLY_TEXT when selected.
			WctpChoiceType defaultCallbackChoice = new WctpChoiceType(choiceText, CALLBACK_CHOICE_REPLY_TEXT, uri.toString(), context.getResources().getString(R.string.sytetix_scheme_mime_type));
			choices.append("[" + defaultCallbackChoice.getDisplayText() + "]");
			choiceList.add(defaultCallbackChoice);
		}

		// Nothing is logged when no choice was collected.
		if (choices.length() > 0 && logChoices) {
			log.info("Alarm " + alarm.getId() + " choices: " + choices.toString());
		}
		return choiceList;
	}

	/**
	 * Insert choices into the given layout. Normally you will initialize a new layout prior to calling this.
	 *
	 * @param layout the parent {@link LinearLayout}
	 * @param choices list of {@link WctpChoiceType} objects
	 * @param alarm the {@link Alarm}
	 */
	public static void updateChoicesLayout(final LinearLayout layout, final List<WctpChoiceType> choices, final Alarm alarm, Slider.ActivationListener<ChoiceInfo> onActivation) {

		// count the number of available choices and sliders
		final int choiceCount = choices.size();
		final int sliderCount = layout.getChildCount();
		// Choices beyond the slider count are not shown. The mismatch is only logged.
		if (choiceCount > sliderCount) {
			log.severe("updateChoicesLayout(): The number of choices (" + choiceCount + ") is greater than the number of available sliders (" + sliderCount + ")");
		}

		// assign values and visibility to the available sliders
		for (int sliderIx = 0; sliderIx < sliderCount; ++sliderIx) {
			final FrameLayout choiceSlot = (FrameLayout) layout.getChildAt(sliderIx);
			final Slider sl = (Slider) choiceSlot.findViewById(R.id.cv_slider);
			// Sliders past the last choice are hidden, so a reused layout shows no stale choices.
			if (sliderIx < choiceCount) {

				// assign values to the slider and make it visible
				final WctpChoiceType choice = choices.get(sliderIx);

				sl.reconfigure(choice.getDisplayText(), new ChoiceInfo(alarm, choice), onActivation);
				choiceSlot.setVisibility(View.VISIBLE);
			} else {
				// hide the slider since it will not be used
				choiceSlot.setVisibility(View.GONE);
			}
		}
	}

	public static void sendReadReceiptForAlarms(List<Alarm> alarms) {
		List<String> alarmIds = new ArrayList<String>();
		for (Alarm alarm : alarms) {
			// false suppresses the per-alarm log line, because ids are logged in groups here.
			if(sendReadReceiptForAlarm(alarm, false)){
				alarmIds.add(alarm.getId());
			}

			// make log messages shorter and avoid reaching char buffer limit by sending
			// read receipts in batches
			if (alarmIds.size() == MAX_ALARM_IDS_PER_LOG_LINE){
				log.info("Sent read receipt for alarm ids: " + StringUtil.join(",",alarmIds));
				alarmIds.clear();
			}
		}
		if (alarmIds.size() > 0){
			log.info("Sent read receipt for alarm ids: " + StringUtil.join(",", alarmIds));
		}
	}

	private static boolean sendReadReceiptForAlarm(Alarm alarm, boolean printLog) {
		boolean readReceiptSent;
		// Read receipts go only to active, unread alarms. Returns whether one was sent.
		if (alarm.isActive() && !alarm.isRead()) {
			final WctpStatus status = alarm.createReadReceipt();
			AbstractSytetixApplication.getProxy().sendWctpStatus(status);
			if (printLog){
				log.info("Sent read receipt for alarm id: " + alarm.getId());
			}
			readReceiptSent = true;
		} else {
			readReceiptSent = false;
		}

		return readReceiptSent;
	}

	public static boolean sendReadReceiptForAlarm(Alarm alarm) {
		return sendReadReceiptForAlarm(alarm, true);
	}

	/**
	 * Return true if any of the given alarms is high priority.
	 * @param alarms
	 * @return
	 */
	public static boolean containsHighPriorityEvent(Collection<Alarm> alarms) {
		boolean highPriorityEventOnScreen = false;
		for (Alarm alarm : alarms){
			// Stops at the first HIGH alarm. An empty collection gives false.
			if(alarm.getPriority() == Alarm.Priority.HIGH){
				highPriorityEventOnScreen = true;
				break;
			}
		}
		return highPriorityEventOnScreen;
	}

	public static void setEventHeaderBackgroundColor(Context context, View header, boolean highPriorityEventOnScreen) {
		final int headerColorId = highPriorityEventOnScreen ? R.color.red : R.color.black;
		final int headerColor = context.getResources().getColor(headerColorId);
		header.setBackgroundColor(headerColor);
	}
}
