package com.sytetix.protocol.vap.datamodel;

import java.util.ArrayList;
import java.util.List;

/** VAP supports several user preferences.  A preference is updated when set by the
 * user via the Prefs XML request.  All preferences are stored by VAP.  Upon
 * login or on a new VAP connection the current settings are updated to control
 * the behavior of the device.  The following settings are common to all devices:
 *  - <b>enable_keyboard_dictation </b> - <i>(Boolean, optional)</i> - If
 *    true dictation is allowed in all text entry fields, if false dictation is
 *    not allowed.
 *  - <b>callable_offline_if_possible</b> - <i>(Boolean, optional)</i> - If true
 *    end user requests that devices contact them where possible
 *    when they are offline.  The source can still override this behavior.
 *  - <b>override_mute_alarm</b> - <i>(Boolean, optional)</i> - If true the user
 *    requests that non-priority alarms should override the device volume and vibrate options.
 *  - <b>override_mute_priority_text</b> - <i>(Boolean, optional)</i> - If true the
 *    user requests that priority text should override the device volume and vibrate
 *    options.
 *  - <b>override_mute_text</b> - <i>(Boolean, optional)</i> - If true the user requests
 *    that non-priority text should override the device volume and vibrate options.
 *  - <b>ringtone_incoming</b> - <i>(string)</i> - Ringtone sound for incoming device calls.
 *  - <b>ringtone_missed</b> - <i>(string)</i> - Ringtone sound for missed incoming calls.
 *  - <b>notification_reminders</b> - <i>(Boolean, optional)</i> - If true the
 *    device should provide a reminder for pending/unaccepted alarms since
 *    last activity. The reminder is defined by the ringtone_notification_reminder attribute.
 *  - <b>ringtone_notification_reminder</b> - <i>(string)</i> - The reminder method.
 *    <i>audio</i> - The reminder for pending alarms will be an audio sound.
 *    <i>vibrate</i> - The reminder for pending alarms will be device vibration.
 *  - <b>notification_reminder_interval</b> - <i>(integer, optional)</i> -
 *    The number of ms between notification reminders.
 *  - <b>notification_reminder_delay</b> - <i>(Integer, optional)</i> -
 *    Optional delay that needs to occur between the alarm and the
 *    notification reminder in milliseconds. If not present, begins immediately.
 *  - <b>notification_reminder_max_plays</b> - <i>(Integer, optional)</i> -
 *    The optional number of notification reminder plays.
 */
public class Pref extends VapDataType {
	/**
	 * Each key's value equals the name of the field it refers to, e.g. FAVORITE_USER is
	 * "favorite_user". When renaming a field, rename its key with it so the two keep matching.
	 */
	public static final String RINGTONE_INCOMING = "ringtone_incoming";
	public static final String RINGTONE_MISSED = "ringtone_missed";
	public static final String RINGTONE_TEXT = "ringtone_text";
	public static final String RINGTONE_PRIORITY_TEXT =
			"ringtone_priority_text";
	public static final String TEXTFIELD_AUTOCORRECT = "textfield_autocorrect";
	public static final String ENABLE_STATUS_BAR_INDICATOR =
			"enable_status_bar_indicator";
	public static final String QUICK_MESSAGE = "quick_message";
	public static final String FAVORITE_USER = "favorite_user";
	public static final String FAVORITE_ROOM = "favorite_room";
	public static final String FAVORITE_UNIT = "favorite_unit";
	public static final String FAVORITE_BUILDING = "favorite_building";
	public static final String FAVORITE_SITE = "favorite_site";
	public static final String FAVORITE_TEAM = "favorite_team";
	public static final String FAVORITE_DEPARTMENT = "favorite_department";
	public static final String FAVORITE_ASSIGNMENT = "favorite_assignment";
	public static final String CONTACT = "contact";

	/**
	 * Every setting is boxed and starts as null, meaning "not set". Null is distinct from false or
	 * zero, so callers must check for null before unboxing.
	 */
	Boolean override_mute_switch;
	Boolean override_mute_alarm;
	Boolean override_mute_text;
	Boolean override_mute_priority_text;
	/**
	 * The sys_ values have getters but no setters in this class. Because the fields are
	 * package-private, they can only be assigned from within this package or by reflection.
	 */
	Boolean sys_override_mute_incoming;
	Float sys_override_mute_incoming_volume;
	Boolean sys_override_mute_text;
	Float sys_override_mute_text_volume;
	Boolean sys_override_mute_priority_text;
	Float sys_override_mute_priority_text_volume;
	Boolean sys_override_mute_alarm_low;
	Float sys_override_mute_alarm_low_volume;
	Boolean sys_override_mute_alarm_med;
	Float sys_override_mute_alarm_med_volume;
	Boolean sys_override_mute_alarm_high;
	Float sys_override_mute_alarm_high_volume;
	/**
	 * The documented range is [0.0, 1.0]. setOverrideMuteVolumeModifier stores any Float, so that
	 * range is not checked in this class.
	 */
	Float override_mute_volume_modifier;
	Boolean notification_reminders;
	Boolean callable_offline_if_possible;
	Boolean enable_keyboard_dictation;
	Boolean textfield_autocorrect;
	Boolean enable_status_bar_indicator;
	Boolean executive_gm;
	Boolean in_call_notification_vibrate;
	Integer in_call_notification_volume;
	Integer flashing_alarm_interval;
	Integer flashing_non_alarm_interval;
	Integer conversation_font_size;
	List<String> quick_message;
	List<com.sytetix.protocol.vap.datamodel.User> favorite_user;
	List<DirectoryObject> favorite_room;
	List<DirectoryObject> favorite_unit;
	List<DirectoryObject> favorite_building;
	List<DirectoryObject> favorite_site;
	List<DirectoryObject> favorite_team;
	List<DirectoryObject> favorite_department;
	List<Assignment> favorite_assignment;
	List<Contact> contact;
	String ringtone_incoming;
	String ringtone_missed;
	/**
	 * The interval and delay are in milliseconds. For example, a delay of 30000 with an interval
	 * of 60000 gives a first reminder 30 s after the alarm, then one every 60 s. A null max_plays
	 * means no limit.
	 */
	Integer notification_reminder_interval;
	String ringtone_notification_reminder;
	Integer notification_reminder_delay;
	Integer notification_reminder_max_plays;
	String ringtone_text;
	String ringtone_priority_text;
	List<com.sytetix.protocol.vap.datamodel.Presence> presence_preferences;

	/**
	 * The sys_ getters return the stored value unchanged, so they return null when unset. Writing
	 * if (isSysOverrideMuteIncoming()) unboxes the result and throws NullPointerException in that
	 * case.
	 */
	public Boolean isSysOverrideMuteIncoming() {
		return sys_override_mute_incoming;
	}

	public Float getSysOverrideMuteIncomingVolume() {
		return sys_override_mute_incoming_volume;
	}

	public Boolean isSysOverrideMuteText() {
		return sys_override_mute_text;
	}

	public Float getSysOverrideMuteTextVolume() {
		return sys_override_mute_text_volume;
	}

	public Boolean isSysOverrideMutePriorityText() {
		return sys_override_mute_priority_text;
	}

	public Float getSysOverrideMutePriorityTextVolume() {
		return sys_override_mute_priority_text_volume;
	}

	public Boolean isSysOverrideMuteAlarmLow() {
		return sys_override_mute_alarm_low;
	}

	public Float getSysOverrideMuteAlarmLowVolume() {
		return sys_override_mute_alarm_low_volume;
	}

	public Boolean isSysOverrideMuteAlarmMed() {
		return sys_override_mute_alarm_med;
	}

	public Float getSysOverrideMuteAlarmMedVolume() {
		return sys_override_mute_alarm_med_volume;
	}

	public Boolean isSysOverrideMuteAlarmHigh() {
		return sys_override_mute_alarm_high;
	}

	public Float getSysOverrideMuteAlarmHighVolume() {
		return sys_override_mute_alarm_high_volume;
	}

	/**
	 * If true indicates request that non-priority alarms should override the
	 * mute switch as well.
	 */
	public Boolean getOverrideMuteSwitch() {
		return override_mute_switch;
	}

	public void setOverrideMuteSwitch(final Boolean override_mute_switch) {
		this.override_mute_switch = override_mute_switch;
	}

	/**
	 * If true indicates request that non-priority alarms should override the
	 * device volume and vibrate options.
	 */
	public Boolean getOverrideMuteAlarm() {
		return override_mute_alarm;
	}

	public void setOverrideMuteAlarm(final Boolean override_mute_alarm) {
		this.override_mute_alarm = override_mute_alarm;
	}

	/**
	 * If true indicates request that non-priority text alarms should override the
	 * device volume and vibrate options.
	 */
	public Boolean getOverrideMuteText() {
		return override_mute_text;
	}

	public void setOverrideMuteText(final Boolean override_mute_text) {
		this.override_mute_text = override_mute_text;
	}

	/**
	 * If true indicates request that priority text alarms should override the
	 * device volume and vibrate options.
	 */
	public Boolean getOverrideMutePriorityText() {
		return override_mute_priority_text;
	}

	public void setOverrideMutePriorityText(
			final Boolean override_mute_priority_text) {
		this.override_mute_priority_text = override_mute_priority_text;
	}

	/**
	 * If non-null value of modifier for volume defined by user. [0.0, 1.0]
	 */
	public Float getOverrideMuteVolumeModifier() {
		// Null means no modifier was set. No default is substituted here.
		return override_mute_volume_modifier;
	}

	public void setOverrideMuteVolumeModifier(
			final Float override_mute_volume_modifier) {
		this.override_mute_volume_modifier = override_mute_volume_modifier;
	}

	/**
	 * If true end user requests that devices contact them where possible when they
	 * are offline. The source can still override this behavior.
	 */
	public Boolean getCallableOfflineIfPossible() {
		return callable_offline_if_possible;
	}

	public void setCallableOfflineIfPossible(final Boolean callable_offline_if_possible) {
		this.callable_offline_if_possible = callable_offline_if_possible;
	}

	/**
	 * Indicates if dictation is allowed in all text entry fields of this device. True indicates that dictation is allowed.
	 */

	public Boolean getEnableKeyboardDictation() {
		return enable_keyboard_dictation;
	}

	public void setEnableKeyboardDictation(final Boolean enable_keyboard_dictation) {
		this.enable_keyboard_dictation = enable_keyboard_dictation;
	}

	/**
	 * Specifies the size of the font size in the message text on the Conversation View.
	 */

	public Integer getConversationFontSize() {
		return conversation_font_size;
	}

	public void setConversationFontSize(final Integer conversation_font_size) {
		this.conversation_font_size = conversation_font_size;
	}

	/**
	 * Displayed name of the ringtone for incoming calls.
	 */
	public String getRingtoneIncoming() {
		return ringtone_incoming;
	}

	public void setRingtoneIncoming(final String ringtone_incoming) {
		this.ringtone_incoming = ringtone_incoming;
	}

	/**
	 * Name or URI of the ringtone for missed calls.
	 */
	public String getRingtoneMissed() {
		return ringtone_missed;
	}

	public void setRingtoneMissed(final String ringtone_missed) {
		this.ringtone_missed = ringtone_missed;
	}

	/**
	 * This indicates whether an audio notification reminder should be
	 * played for any pending alarm notifications.
	 */
	public Boolean getNotificationReminders() {
		return notification_reminders;
	}

	public void setNotificationReminders(final Boolean notification_reminders) {
		this.notification_reminders = notification_reminders;
	}

	/**
	 * Mechanism by which the user wishes to be reminded of pending
	 * notifications.
	 */
	public String getRingtoneReminder() {
		// This getter and its setter read and write ringtone_notification_reminder; the method
		// name differs from the field name. The class doc lists "audio" and "vibrate" as values,
		// but the setter accepts any string.
		return ringtone_notification_reminder;
	}

	public void setRingtoneReminder(final String ringtone_notification_reminder) {
		this.ringtone_notification_reminder = ringtone_notification_reminder;
	}

	/**
	 * Interval used for reminding the operator of any pending alarm not accepted.
	 * @return interval in milliseconds
	 */
	public Integer getNotificationReminderInterval() {
		return notification_reminder_interval;
	}

	public void setNotificationReminderInterval(final Integer notification_reminder_interval) {
		this.notification_reminder_interval = notification_reminder_interval;
	}

	/**
	 * Specified delay between the pending alarm and
	 * the notification reminder.
	 * @return delay in milliseconds, null if it should begin immediately.
	 */
	public Integer getNotificationReminderDelay() {
		// Null is returned as is, and it means the reminder starts immediately. No zero is
		// substituted for it.
		return notification_reminder_delay;
	}

	public void setNotificationReminderDelay(final Integer notification_reminder_delay) {
		this.notification_reminder_delay = notification_reminder_delay;
	}

	/**
	 * The maximum number of plays of the reminder sound.
	 * @return the max number of plays or null if infinite.
	 */
	public Integer getNotificationReminderMaxPlays() {
		// Null means the reminder plays without limit. The stored Integer is returned unchanged.
		return notification_reminder_max_plays;
	}

	public void setNotificationReminderMaxPlays(final Integer notification_reminder_max_plays) {
		this.notification_reminder_max_plays = notification_reminder_max_plays;
	}

	/**
	 * This is the ringtone used for any incoming normal text message.
	 */
	public String getRingtoneText() {
		return ringtone_text;
	}

	public void setRingtoneText(final String ringtone_text) {
		this.ringtone_text = ringtone_text;
	}

	/**
	 * This is the ringtone used for any incoming priority text message.
	 */
	public String getRingtonePriorityText() {
		return ringtone_priority_text;
	}

	public void setRingtonePriorityText(final String ringtone_priority_text) {
		this.ringtone_priority_text = ringtone_priority_text;
	}

	/**
	 * Indicates if autocorrect is activated on all text entry fields of this device.
	 * True indicates that autocorrect is activated.
	 */
	public Boolean isTextfieldAutocorrect() {
		return textfield_autocorrect;
	}

	public void setTextfieldAutocorrect(final Boolean textfield_autocorrect) {
		this.textfield_autocorrect = textfield_autocorrect;
	}

	/**
	 * True indicates, if applicable, that the status bar icon should be used.
	 */
	public Boolean isEnableStatusBarIndicator() {
		return enable_status_bar_indicator;
	}

	public void setEnableStatusBarIndicator(final Boolean enable_status_bar_indicator) {
		this.enable_status_bar_indicator = enable_status_bar_indicator;
	}

	/**
	 * List of user defined prepackaged or default quick messages.
	 */
	public List<String> getQuickMessage() {
		// Returns the stored list itself, or null when unset, so changes made by the caller change
		// this Pref. The contents are never written by appendFieldsToString.
		return quick_message;
	}

	public void setQuickMessage(final List<String> quick_message) {
		this.quick_message = quick_message;
	}

	/**
	 * This is the only list getter here that never returns null. When the field is unset, it
	 * returns a new empty ArrayList that is not stored. Adding to that list leaves this Pref
	 * unchanged, so use setFavoriteUser to store users.
	 */
	public List<com.sytetix.protocol.vap.datamodel.User> getFavoriteUser() {
		return favorite_user == null? new ArrayList<com.sytetix.protocol.vap.datamodel.User>(): favorite_user;
	}

	public void setFavoriteUser(final List<com.sytetix.protocol.vap.datamodel.User> users) {
		favorite_user = users;
	}

	/**
	 * Like the other favorite getters below, this returns the stored list itself, or null when
	 * unset, unlike getFavoriteUser.
	 */
	public List<DirectoryObject> getFavoriteRoom() {
		return favorite_room;
	}

	public void setFavoriteRoom(final List<DirectoryObject> favorite_room) {
		this.favorite_room = favorite_room;
	}

	public List<DirectoryObject> getFavoriteUnit() {
		return favorite_unit;
	}

	public void setFavoriteUnit(final List<DirectoryObject> favorite_unit) {
		this.favorite_unit = favorite_unit;
	}

	public List<DirectoryObject> getFavoriteBuilding() {
		return favorite_building;
	}

	public void setFavoriteBuilding(final List<DirectoryObject> favorite_building) {
		this.favorite_building = favorite_building;
	}

	/**
	 * List of favorite sites to send to other users.
	 * */
	public List<DirectoryObject> getFavoriteSite() {
		return favorite_site;
	}

	public void setFavoriteSite(final List<DirectoryObject> favorite_site) {
		this.favorite_site = favorite_site;
	}

	/**
	 * List of favorite teams to send to other users.
	 * */
	public List<DirectoryObject> getFavoriteTeam() {
		return favorite_team;
	}

	public void setFavoriteTeam(final List<DirectoryObject> favorite_team) {
		this.favorite_team = favorite_team;
	}

	/**
	 * List of favorite departments to send to other users.
	 * */
	public List<DirectoryObject> getFavoriteDepartment() {
		return favorite_department;
	}

	public void setFavoriteDepartment(final List<DirectoryObject> favorite_department) {
		this.favorite_department = favorite_department;
	}

	/**
	 * List of favorite assignments to send to other users.
	 * This is intended to be sent via a push request with the
	 * favorite limited to the pushee assignment.
	 * */
	public List<Assignment> getFavoriteAssignment() {
		return favorite_assignment;
	}

	public void setFavoriteAssignment(final List<Assignment> favorite_assignment) {
		this.favorite_assignment = favorite_assignment;
	}

	/**
	 * This is the list of personal contacts.
	 * */
	public List<Contact> getContacts() {
		// The field is named contact, while the accessors and the appendFieldsToString label use
		// the plural "contacts".
		return contact;
	}

	public void setContacts(final List<Contact> contact) {
		this.contact = contact;
	}

	/**
	 * Executive group managers receive all calls and alarms for any group in which they manage.
	 * This state of the executive user operator can be set or unset according to the operator actions.
	 * */
	public Boolean getExecutiveGm() {
		return executive_gm;
	}

	public void setExecutiveGm(final Boolean executive_gm) {
		this.executive_gm = executive_gm;
	}

	/**
	 * @return the interval between alarm flashes.
	 */
	public Integer getFlashingAlarmInterval() {
		// No unit is stated for this value in this class, unlike flashing_non_alarm_interval,
		// which is documented in milliseconds.
		return flashing_alarm_interval;
	}

	/**
	 * Determines whether notifications are vibrated during a call or not
	 */
	public Boolean getInCallNotificationVibrate() {
		return in_call_notification_vibrate;
	}

	public void setInCallNotificationVibrate(final Boolean in_call_notification_vibrate) {
		this.in_call_notification_vibrate = in_call_notification_vibrate;
	}

	/**
	 * Determines the notification volume during call.
	 */
	public Integer getInCallNotificationVolume() {
		return in_call_notification_volume;
	}

	public void setInCallNotificationVolume(final Integer in_call_notification_volume) {
		this.in_call_notification_volume = in_call_notification_volume;
	}

	public void setFlashingAlarmInterval(final Integer flashing_alarm_interval) {
		this.flashing_alarm_interval = flashing_alarm_interval;
	}

	/**the default interval between flashes of the PPD status icon when alarm is a non-emergency alarm
	 * @return interval in milliseconds*/
	public Integer getFlashingNonAlarmInterval() {
		return flashing_non_alarm_interval;
	}

	public void setFlashingNonAlarmInterval(final Integer flashing_non_alarm_interval) {
		this.flashing_non_alarm_interval = flashing_non_alarm_interval;
	}


	/**
	 * This is the list of new presence preferences that will be visible at login
	 * and updated during operation of session.
	 * */
	public void setPresenceSettings(final List<com.sytetix.protocol.vap.datamodel.Presence> presence_preferences) {
		this.presence_preferences = presence_preferences;
	}

	/**
	 * Current presence settings for this session of the user
	 */
	public List<com.sytetix.protocol.vap.datamodel.Presence> getPresenceSettings() {
		return presence_preferences;
	}

	/**
	 * Every entry is two-space indented and ends in a newline, e.g. "  executive_gm: true\n".
	 * Boolean fields are always written; numbers, strings and lists are written only when
	 * non-null. The labels for quick_message, favorite_user and contact are plural, unlike the
	 * field names. This override does not call super.appendFieldsToString, unlike PrefUnit and
	 * Presence.
	 */
	@Override
	protected void appendFieldsToString(final StringBuffer sb) {
		// Only the presence of quick messages is recorded. Their text is replaced with
		// "[redacted]", so this method never writes it.
		if (quick_message != null) {
			sb.append("  quick_messages: ");
			sb.append("[redacted]");
			sb.append("\n");
		}
		// The Boolean lines are unconditional, so an unset flag appears as "
		// enable_status_bar_indicator: null" rather than being left out.
		sb.append("  enable_status_bar_indicator: ");
		sb.append(enable_status_bar_indicator);
		sb.append("\n");
		sb.append("  executive_gm: ");
		sb.append(executive_gm);
		sb.append("\n");
		sb.append("  textfield_autocorrect: ");
		sb.append(textfield_autocorrect);
		sb.append("\n");
		sb.append("  notification_reminders: ");
		sb.append(notification_reminders);
		sb.append("\n");
		sb.append("  enable_keyboard_dictation: ");
		sb.append(enable_keyboard_dictation);
		sb.append("\n");
		sb.append("  callable_offline_if_possible: ");
		sb.append(callable_offline_if_possible);
		sb.append("\n");
		sb.append("  override_mute_switch: ");
		sb.append(override_mute_switch);
		sb.append("\n");
		sb.append("  override_mute_alarm: ");
		sb.append(override_mute_alarm);
		sb.append("\n");
		sb.append("  override_mute_priority_text: ");
		sb.append(override_mute_priority_text);
		sb.append("\n");
		sb.append("  override_mute_text: ");
		sb.append(override_mute_text);
		sb.append("\n");
		sb.append("  sys_override_mute_incoming: ");
		sb.append(sys_override_mute_incoming);
		sb.append("\n");
		sb.append("  sys_override_mute_text: ");
		sb.append(sys_override_mute_text);
		sb.append("\n");
		sb.append("  sys_override_mute_priority_text: ");
		sb.append(sys_override_mute_priority_text);
		sb.append("\n");
		sb.append("  sys_override_mute_alarm_low: ");
		sb.append(sys_override_mute_alarm_low);
		sb.append("\n");
		sb.append("  sys_override_mute_alarm_med: ");
		sb.append(sys_override_mute_alarm_med);
		sb.append("\n");
		sb.append("  sys_override_mute_alarm_high: ");
		sb.append(sys_override_mute_alarm_high);
		sb.append("\n");
		sb.append("  in_call_notification_vibrate: ");
		sb.append(in_call_notification_vibrate);
		sb.append("\n");

		// The volumes are written only when set. An unset volume leaves no line, unlike the
		// Boolean fields above.
		appendNonNullFloat(sb, "override_mute_volume_modifier", override_mute_volume_modifier);
		appendNonNullFloat(sb, "sys_override_mute_incoming_volume", sys_override_mute_incoming_volume);
		appendNonNullFloat(sb, "sys_override_mute_text_volume", sys_override_mute_text_volume);
		appendNonNullFloat(sb, "sys_override_mute_priority_text_volume", sys_override_mute_priority_text_volume);
		appendNonNullFloat(sb, "sys_override_mute_alarm_low_volume", sys_override_mute_alarm_low_volume);
		appendNonNullFloat(sb, "sys_override_mute_alarm_med_volume", sys_override_mute_alarm_med_volume);
		appendNonNullFloat(sb, "sys_override_mute_alarm_high_volume", sys_override_mute_alarm_high_volume);

		appendNonNullInteger(sb, "notification_reminder_delay", notification_reminder_delay);
		appendNonNullInteger(sb, "notification_reminder_interval", notification_reminder_interval);
		appendNonNullInteger(sb, "notification_reminder_max_plays", notification_reminder_max_plays);
		appendNonNullInteger(sb, "flashing_alarm_interval", flashing_alarm_interval);
		appendNonNullInteger(sb, "flashing_non_alarm_interval", flashing_non_alarm_interval);
		appendNonNullInteger(sb, "in_call_notification_volume", in_call_notification_volume);

		appendNonNullString(sb, "ringtone_incoming", ringtone_incoming);
		appendNonNullString(sb, "ringtone_missed", ringtone_missed);
		appendNonNullString(sb, "ringtone_text", ringtone_text);
		appendNonNullString(sb, "ringtone_priority_text", ringtone_priority_text);
		appendNonNullString(sb, "ringtone_notification_reminder", ringtone_notification_reminder);

		// Lists are printed with List.toString, so each element's own toString decides what is
		// written for every contact, user or assignment.
		if (contact != null) {
			sb.append("  contacts: ");
			sb.append(contact);
			sb.append("\n");
		}

		if (favorite_user != null) {
			sb.append("  favorite_users: ");
			sb.append(favorite_user);
			sb.append("\n");
		}
		if (favorite_assignment != null) {
			sb.append("  favorite_assignment: ");
			sb.append(favorite_assignment);
			sb.append("\n");
		}

		// These six favorite lists share one helper because each is a List<DirectoryObject>. Any
		// other list type needs its own block, like the three above.
		appendNonNullDirectory(sb, "favorite_room", favorite_room);
		appendNonNullDirectory(sb, "favorite_unit", favorite_unit);
		appendNonNullDirectory(sb, "favorite_building", favorite_building);
		appendNonNullDirectory(sb, "favorite_site", favorite_site);
		appendNonNullDirectory(sb, "favorite_team", favorite_team);
		appendNonNullDirectory(sb, "favorite_department", favorite_department);

		// This line is placed after the lists, which affects only where it appears in the output.
		appendNonNullInteger(sb, "conversation_font_size", conversation_font_size);
	}

	/**
	 * The helper writes nothing for null. For example, a value of 0.5f under label "x" appends "
	 * x: 0.5\n".
	 */
	private void appendNonNullFloat(final StringBuffer sb, final String label, final Float value) {
		if (value != null) {
			sb.append("  " + label + ": ");
			sb.append(value);
			sb.append("\n");
		}
	}

	/**
	 * This follows the same pattern as appendNonNullFloat, with the string appended verbatim. An
	 * empty string still produces a line with nothing after the colon.
	 */
	private void appendNonNullString(final StringBuffer sb, final String label, final String value) {
		if (value != null) {
			sb.append("  " + label + ": ");
			sb.append(value);
			sb.append("\n");
		}
	}
	/**
	 * For example, appendNonNullInteger(sb, "flashing_alarm_interval", 500) appends "
	 * flashing_alarm_interval: 500\n". It appends nothing when the value is null.
	 */
	private void appendNonNullInteger(final StringBuffer sb, final String label, final Integer value) {
		if (value != null) {
			sb.append("  " + label + ": ");
			sb.append(value);
			sb.append("\n");
		}
	}

	/**
	 * An empty list is non-null, so it is written as "[]". A null list produces no line.
	 */
	private void appendNonNullDirectory(final StringBuffer sb, final String label,
										final List<DirectoryObject> value) {
		if (value != null) {
			sb.append("  " + label + ": ");
			sb.append(value);
			sb.append("\n");
		}
	}
}
