/*
 * Holds the app's tone and notification settings in static fields, so every caller shares one copy
 * per process. configure reads a properties file from the app's assets and fills the tone fields,
 * using built-in defaults for any absent key. processSystemPreferences later overwrites many of
 * these with values from a Pref object. User-chosen text tones are kept apart from system ones,
 * and the combined getters prefer the user value when it is non-empty; a field read before any
 * setter has run returns null, zero or false.
 */
package com.sytetix.android.ui.configuration;

import android.content.Context;

import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.Pref;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Configuration file for UI. A default configuration can be loaded via {@link #configure(android.content.Context)} or a specific configuration can be loaded via {@link #configure(android.content.Context, String)} and supplying the file path.
 *
 */
public class SytetixAppConfiguration {

	private final static Logger log = Logger.getLogger(SytetixAppConfiguration.class.getName());

    private static final String ALARM_RINGTONE_KEY = "alarmRingTone";
	private static final String PHONE_RINGTONE_KEY = "phoneRingTone";
    private static final String PHONE_CALL_WAITING_RINGTONE_KEY = "phoneCallWaitingRingtone";
    private static final String REMINDER_RINGTONE_KEY = "notificationReminderRingtone";

    private static final String TEXT_NOTIFICATION_KEY = "textNotify";
    private static final String URGENT_TEXT_NOTIFICATION_KEY = "urgentTextNotify";
    private static final String BEEP_ONCE_KEY="beepOnce";
    private static final String BEEP_TWICE_KEY="beepTwice";
    private static final String EXECUTIVE_GM_KEY="executiveGM";
    /**
     * Asset name opened by the one-argument configure.
     */
    private static final String DEFAULT_CONFIG_FILE_NAME="sytetix.ui.properties";
    private static final String DEFAULT_TEXT_NOTIFICATION_TONE = "textgling";
    private static final String DEFAULT_URGENT_TEXT_NOTIFICATION_TONE = "alarmbeep3";
    private static final String DEFAULT_BEEP_ONCE_TONE="beep_once";
    private static final String DEFAULT_BEEP_TWICE_TONE="beep_twice";
	private static final String DEFAULT_ALARM_RINGTONE = "alarmunitywarning";
	private static final String DEFAULT_PHONE_RINGTONE = "phoneoldswedish";
    private static final String DEFAULT_PHONE_CALL_WAITING_RINGTONE = "call_waiting";
    private static final String DEFAULT_EXECUTIVE_GM="false";
    private static final String DEFAULT_REMINDER_RINGTONE="phonesilent";
    /**
     * These zero defaults, and the flashing-off value below, replace absent numbers in
     * processSystemPreferences.
     */
    public static final int DEFAULT_SYSTEM_REMINDER_INTERVAL=0;
    public static final int DEFAULT_SYSTEM_REMINDER_MAX_PLAYS=0;
    public static final int DEFAULT_SYSTEM_REMINDER_DELAY=0;
    private static final int DEFAULT_REMINDER_FLASHING_OFF = 0;
    /**
     * Also used by processSystemPreferences as the reminder tone when the Pref carries none.
     */
    public static final String PHONE_SILENT="phonesilent";
    public static final String NO_SOUND="no_sound";
    /**
     * The reminder and flashing fields are not read from the properties file and change only
     * through their setters.
     */
    private static int systemReminderToneInterval;
    private static int systemReminderToneMaxPlays;
    private static int systemReminderToneDelay;
	private static boolean executiveGroupMessagePrivileges;
    private static String phoneCallWaitingRingtone;
    private static String systemReminderTone;
    private static String systemTextNotificationTone;
    private static String systemPriorityTextNotificationTone;
    private static String userTextNotificationTone;
    private static String userPriorityTextNotificationTone;
    private static String beepOnce;
    private static String beepTwice;
    private static boolean systemReminders;
    private static String alarmRingtone;
	private static String phoneRingtone;
    /**
     * Not read from the properties file; set only by setMissedCallRingtone, so it stays null until
     * then.
     */
    private static String missedCallRingtone;
    private static int flashingAlarmInterval;
    private static int flashingNonAlarmInterval;

    /**
	 * Configures the SytetixApp using the default config file
	 */
	public static void configure(Context context){
		log.info("Configuration file unspecified: using default");
		configure(context, DEFAULT_CONFIG_FILE_NAME);
	}

	/**
	 * Configures the SytetixApp using supplied config file
	 * @param filePath String path to configuration file
	 * @throws RuntimeException if the config file cannot be found
	 */
	public static void configure(Context context, String filePath){

		log.info("Using configuration file at "+filePath);
		Properties props = new Properties();

		// The asset stream is closed by try-with-resources even if loading fails. Any IOException,
		// including one for an absent file, is rethrown unchecked, so the caller cannot carry on
		// with the tone fields unset.
		try (InputStream in = context.getAssets().open(filePath)) {//will throw exception if the file is missing
            props.load(in);
            configure(props);
		} catch (IOException e){
			throw new RuntimeException(e);
		}
	}


	/**
	 * Each getProperty falls back to its default only when the key is absent; a key present with
	 * an empty value keeps the empty string. Only these nine fields are set here, and the
	 * missed-call, reminder, flashing and user values keep whatever they held.
	 */
	private static void configure(Properties props){
		log.info("Reading configuration file");
		alarmRingtone = props.getProperty(ALARM_RINGTONE_KEY, DEFAULT_ALARM_RINGTONE);
		phoneRingtone = props.getProperty(PHONE_RINGTONE_KEY, DEFAULT_PHONE_RINGTONE);
		phoneCallWaitingRingtone = props.getProperty(PHONE_CALL_WAITING_RINGTONE_KEY, DEFAULT_PHONE_CALL_WAITING_RINGTONE);
		systemReminderTone=props.getProperty(REMINDER_RINGTONE_KEY, DEFAULT_REMINDER_RINGTONE);
        systemTextNotificationTone=props.getProperty(TEXT_NOTIFICATION_KEY, DEFAULT_TEXT_NOTIFICATION_TONE);
        systemPriorityTextNotificationTone=props.getProperty(URGENT_TEXT_NOTIFICATION_KEY, DEFAULT_URGENT_TEXT_NOTIFICATION_TONE);
        beepOnce=props.getProperty(BEEP_ONCE_KEY, DEFAULT_BEEP_ONCE_TONE);
        beepTwice=props.getProperty(BEEP_TWICE_KEY, DEFAULT_BEEP_TWICE_TONE);
		// parseBoolean gives true only for "true" ignoring case, so any other text means no
		// privileges.
		executiveGroupMessagePrivileges=Boolean.parseBoolean(props.getProperty(EXECUTIVE_GM_KEY, DEFAULT_EXECUTIVE_GM));
	}

    /**
	 * @return String containing alarm ringtone identifier
	 */
	public static String getAlarmRingtone() {
		return alarmRingtone;
	}


	/**
	 * @return String containing phone ring tone identifier
	 */
	public static String getPhoneRingtone() {
		return phoneRingtone;
	}

    /**
     * A null argument is ignored and the previous tone kept; the other system-tone setters follow
     * the same rule.
     */
    public static void setPhoneRingtone(String ringtone){
        if (ringtone!=null){
            phoneRingtone=ringtone;
        }
    }

	/**
	 * @return String containing missed call ring tone identifier
	 */
	public static String getMissedCallRingtone() {
		return missedCallRingtone;
	}

	public static void setMissedCallRingtone(String ringtoneMissed) {
		if (ringtoneMissed!=null){
            missedCallRingtone=ringtoneMissed;
        }
	}

    /**
     * Configuration value to use as a phone ring tone on-call call waiting <br>
     * if not given by the UI config file, the default value will be used {@value #DEFAULT_PHONE_CALL_WAITING_RINGTONE}
     *
     * @return String value containing an id for the ring tone
     */
    public static String getPhoneCallWaitingRingtone() {
        return phoneCallWaitingRingtone;
    }

	/**
	 * If a tone is configured using {@value #TEXT_NOTIFICATION_KEY} it will be used, otherwise default will be used {@value #DEFAULT_TEXT_NOTIFICATION_TONE}
	 * @return the text notification tone
	 */
	public static String getSystemTextNotificationTone() {
		return systemTextNotificationTone;
	}

    public static void setSystemTextNotificationTone(String textNotifyRingtone) {
        if (textNotifyRingtone!=null){
            systemTextNotificationTone=textNotifyRingtone;
        }
    }

    public static String getUserTextNotificationTone(){
        return userTextNotificationTone;
    }

    /**
     * Unlike the system setters, this one accepts null, which clearUserSettings relies on to fall
     * back to the system tone.
     */
    public static void setUserTextNotificationTone(String ringtone){
        userTextNotificationTone=ringtone;
    }

    /**
     * Example: a user tone of "chime" returns "chime"; a null or "" user tone returns the system
     * tone, which is the file value or "textgling" until processSystemPreferences replaces it.
     */
    public static String getTextNotificationTone(){
        String userSetting=getUserTextNotificationTone();
        if (!StringUtil.isNullOrEmpty(userSetting)){
            return userSetting;
        }
        return getSystemTextNotificationTone();
    }

    /**
     * Same fallback as getTextNotificationTone, using the priority pair of fields.
     */
    public static String getPriorityTextNotificationTone(){
        String userSetting=getUserPriorityTextNotificationTone();
        if (!StringUtil.isNullOrEmpty(userSetting)){
            return userSetting;
        }
        return getSystemPriorityTextNotificationTone();
    }

    public static String getSystemPriorityTextNotificationTone(){
        return systemPriorityTextNotificationTone;
    }

    public static void setSystemPriorityTextNotificationTone(String priorityTextNotifyRingtone) {
        if (priorityTextNotifyRingtone!=null) {
            systemPriorityTextNotificationTone = priorityTextNotifyRingtone;
        }
    }

    public static String getUserPriorityTextNotificationTone(){
        return userPriorityTextNotificationTone;
    }

    public static void setUserPriorityTextNotificationTone(String ringtone){
        userPriorityTextNotificationTone=ringtone;
    }

    /**
     * If a tone is configured using {@value #BEEP_ONCE_KEY} it will be used, otherwise default will be used {@value #DEFAULT_BEEP_ONCE_TONE}
     * @return the beep once tone
     */
    public static String getBeepOnce(){
        return beepOnce;
    }

    /**
     * If a tone is configured using {@value #BEEP_TWICE_KEY} it will be used, otherwise default will be used {@value #DEFAULT_BEEP_TWICE_TONE}
     * @return the beep twice tone
     */
    public static String getBeepTwice(){
        return beepTwice;
    }

	/**
	 * If a value is configured using {@value #EXECUTIVE_GM_KEY} it will be used, otherwise default will be used {@value #DEFAULT_EXECUTIVE_GM}
	 * @return the executive group message privileges setting
	 */
	public static boolean getExecutiveGroupMessagePrivileges(){
		return executiveGroupMessagePrivileges;
	}

    public static String getSystemReminderTone(){
        return systemReminderTone;
    }

    /**
     * Null is ignored here, but processSystemPreferences never passes null, because it swaps in
     * PHONE_SILENT first.
     */
    public static void setSystemReminderTone( String  tone){
        if (tone!=null) {
            systemReminderTone = tone;
        }
    }

    public static boolean isSystemReminders() {
        return systemReminders;
    }

    public static void setSystemReminders(boolean systemReminders) {
        SytetixAppConfiguration.systemReminders = systemReminders;
    }

    public static int getSystemReminderToneInterval() {
        return systemReminderToneInterval;
    }

    public static void setSystemReminderToneInterval(int systemReminderToneInterval) {
        SytetixAppConfiguration.systemReminderToneInterval = systemReminderToneInterval;
    }

    public static int getSystemReminderToneMaxPlays() {
        return systemReminderToneMaxPlays;
    }

    public static void setSystemReminderToneMaxPlays(int systemReminderToneMaxPlays) {
        SytetixAppConfiguration.systemReminderToneMaxPlays = systemReminderToneMaxPlays;
    }

    public static int getSystemReminderToneDelay() {
        return systemReminderToneDelay;
    }

    public static void setSystemReminderToneDelay(int systemReminderToneDelay) {
        SytetixAppConfiguration.systemReminderToneDelay = systemReminderToneDelay;
    }

    public static int getFlashingAlarmInterval() {
        return flashingAlarmInterval;
    }

    public static void setFlashingAlarmInterval(int flashingAlarmInterval) {
        SytetixAppConfiguration.flashingAlarmInterval = flashingAlarmInterval;
    }

    public static int getFlashingNonAlarmInterval() {
        return flashingNonAlarmInterval;
    }

    public static void setFlashingNonAlarmInterval(int flashingNonAlarmInterval) {
        SytetixAppConfiguration.flashingNonAlarmInterval = flashingNonAlarmInterval;
    }

	/**
	 * Null sets the privilege to false rather than keeping the old value as the tone setters do.
	 */
	public static void setExecutiveGroupMessagePrivileges(Boolean executiveGroupMessagePrivileges) {
		if (executiveGroupMessagePrivileges==null){
			SytetixAppConfiguration.executiveGroupMessagePrivileges = false;
		}else {
			SytetixAppConfiguration.executiveGroupMessagePrivileges = executiveGroupMessagePrivileges;
		}
	}

    /**
     * Tone fields given as null keep their current values through the null-ignoring setters, while
     * executive privileges fall to false, reminders to off, the reminder tone to phonesilent and
     * every number to 0. Each Integer or Boolean getter is called twice, once for the null test
     * and once to unbox. Example: a reminder delay of null gives 0, and 5 gives 5.
     */
    public static void processSystemPreferences(Pref prefs){
        setPhoneRingtone(prefs.getRingtoneIncoming());
        setSystemTextNotificationTone(prefs.getRingtoneText());
        setSystemPriorityTextNotificationTone(prefs.getRingtonePriorityText());
        setExecutiveGroupMessagePrivileges(prefs.getExecutiveGm());
        setMissedCallRingtone(prefs.getRingtoneMissed());
        setSystemReminders(prefs.getNotificationReminders() == null ? false : prefs.getNotificationReminders());
        setSystemReminderTone(prefs.getRingtoneReminder() == null ? PHONE_SILENT : prefs.getRingtoneReminder());
        setSystemReminderToneDelay(prefs.getNotificationReminderDelay() == null ? DEFAULT_SYSTEM_REMINDER_DELAY : prefs.getNotificationReminderDelay());
        setSystemReminderToneInterval(prefs.getNotificationReminderInterval() == null ? DEFAULT_SYSTEM_REMINDER_INTERVAL : prefs.getNotificationReminderInterval());
        setSystemReminderToneMaxPlays(prefs.getNotificationReminderMaxPlays() == null ? DEFAULT_SYSTEM_REMINDER_MAX_PLAYS : prefs.getNotificationReminderMaxPlays());
        setFlashingAlarmInterval(prefs.getFlashingAlarmInterval() == null ? DEFAULT_REMINDER_FLASHING_OFF : prefs.getFlashingAlarmInterval());
        setFlashingNonAlarmInterval(prefs.getFlashingNonAlarmInterval() == null ? DEFAULT_REMINDER_FLASHING_OFF : prefs.getFlashingNonAlarmInterval());
    }

    /**
     * Clears both user tones so the combined getters return the system tones again.
     */
    public static void clearUserSettings() {
        setUserTextNotificationTone(null);
        setUserPriorityTextNotificationTone(null);
    }
}
