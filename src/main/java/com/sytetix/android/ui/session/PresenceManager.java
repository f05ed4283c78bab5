/*
 * Reads and changes the logged-in user's presence, taking the user from the directory on every
 * call. The queries return false when the user has no presence. Both private setters save the
 * presence to shared preferences first and then push it to the directory. Per-channel offline
 * settings for voice, alarm and text live in preference storage. Each update method stores the new
 * value, sends all presence settings through the proxy, and then re-sets the current presence only
 * when that channel's tone differs.
 */
package com.sytetix.android.ui.session;

import com.sytetix.android.lib.service.SytetixServiceProxy;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.storage.directory.Directory;
import com.sytetix.android.lib.storage.preference.IPreferenceStorage;
import com.sytetix.android.lib.storage.preference.PrefUpdateUtil;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.protocol.vap.PresenceUtil;
import com.sytetix.protocol.vap.datamodel.AvailablePresenceType;
import com.sytetix.protocol.vap.datamodel.Pref;
import com.sytetix.protocol.vap.datamodel.Presence;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.PrefUpdate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Logger;

public class PresenceManager {

	public static Logger log = Logger.getLogger(PresenceManager.class.getName());

	private Directory directory;
	private IPreferenceStorage preferenceStorage;
	private final SytetixSharedPreferences sharedPreferences;
    private final SytetixServiceProxy proxy;

    public PresenceManager(Directory directory, IPreferenceStorage preferenceStorage, SytetixSharedPreferences sharedPreferences,
            SytetixServiceProxy proxy) {
		super();
		this.directory = directory;
		this.preferenceStorage = preferenceStorage;
		this.sharedPreferences = sharedPreferences;
		this.proxy = proxy;
	}

	private User getUser() {
		return directory.getLoggedInUser();
	}

	/**
	 * Collects distinct presence styles in order of first appearance. For example, types with the
	 * styles available, busy and available give the list [available, busy].
	 */
	public List<String> getSupportedPresenceStyles() {
		List<String> availableStyles = new ArrayList<String>();
		for (AvailablePresenceType presence : sharedPreferences.getAvailablePresenceTypes()) {
			if (!availableStyles.contains(presence.getPresenceStyle())) {
				availableStyles.add(presence.getPresenceStyle());
			}
		}
		return availableStyles;
	}

	public boolean isUserAvailable() {
		User user = getUser();
		return (user.getPresence() != null && user.isPresenceStyleAvailable());
	}

	public boolean isUserBusy() {
		User user = getUser();
		return (user.getPresence() != null && user.isPresenceStyleBusy());
	}

	public boolean isUserOnline() {
		User user = getUser();
		// Online means the presence style is available or busy. A user with no presence counts as
		// neither online nor offline.
		return (user.getPresence() != null && (user.isPresenceStyleAvailable() || user.isPresenceStyleBusy()));
	}

	public boolean isUserOffline() {
		User user = getUser();
		return (user.getPresence() != null && user.isOffline());
	}
	
	public boolean isUserUnavailable() {
		User user = getUser();
		return (user.getPresence() != null && user.isUnavailable());
	}
	
	/**
	 * Set a presence that is not Offline. If cur is null, or its presenceStyle is
	 * Offline and either all its values are none or Offline is not supported,
	 * the presence will be set to Available.
	 * 
	 * @param cur the presence to set
	 */
	public void setNonOfflinePresence(Presence cur) {
		// && binds tighter than ||, so cur is kept when its style is not offline. It is also kept
		// when it is offline, has at least one value other than none, and "offline" is a supported
		// style. For example, an offline presence whose values are all none is replaced by
		// available even when offline is supported.
		boolean validPresenceForUser = cur != null
				&& (!cur.isPresenceStyleOffline() || !cur.areAllVapValuesNone() && getSupportedPresenceStyles().contains("offline"));
		if (validPresenceForUser) {
			setPresence(cur);
		} else {
			setPresence(PresenceUtil.getPresenceType(sharedPreferences.getAvailablePresenceTypes(), "available"));
		}
	}

	/**
	 * Shared preferences are written before the directory is updated. setPresenceAndStatus below
	 * follows the same order.
	 */
	private void setPresence(Presence presence) {
		sharedPreferences.savePresence(presence);
		directory.setPresence(presence);
	}

	private void setPresenceAndStatus(Presence presence, String status) {
		sharedPreferences.savePresence(presence);
		directory.setPresenceAndStatus(presence, status);
	}

	/**
	 *
	 * @param presenceToUse Presence name that should be set
	 * @param note note that should be set
	 * @return the presence that was set
	 */
	public Presence setPresenceAndStatus(String presenceToUse, String note) {
		Presence p = null;
		List<AvailablePresenceType> presences = sharedPreferences.getAvailablePresenceTypes();
		p = PresenceUtil.getPresenceType(presences, presenceToUse);
		// Unknown presence names are logged and replaced by the "available" type from the same
		// stored list.
		if (p == null) {
			log.warning("Unexpected presence: " + presenceToUse + ", will be forced to: "
					+ "available");
			p = PresenceUtil.getPresenceType(presences, "available");

		}
		// Offline presences take each channel's settings from preference storage. An enabled voice
		// or alarm setting gives tone "all" and a null stealth time; a disabled one gives "none"
		// and a stealth time of now. The alarm alert follows its tone. The text tone copies the
		// stored string, and the text stealth time is always set to now. The callable-offline flag
		// is sent through the application's proxy, not through this.proxy.
		if (p.getPresenceStyle().equals("offline")) {
		    boolean callableOffline = preferenceStorage.isUnavailableCallToneEnabled();
            boolean alarmTone = preferenceStorage.isUnavailableAlarmToneEnabled();
        	String textTone = preferenceStorage.getUnavailableTextSettings();
            
        	p.getVoice().setTone(callableOffline ? "all" : "none");
        	PrefUpdateUtil.sendCallableOfflineIfPossible(AbstractSytetixApplication.getProxy(), callableOffline);
            p.getVoice().setStealth(callableOffline ? null : Calendar.getInstance().getTime());
            p.getAlarm().setTone(alarmTone ? "all" : "none");
            p.getAlarm().setStealth(alarmTone ? null : Calendar.getInstance().getTime());
            p.getAlarm().setAlert(alarmTone ? "all" : "none");
            p.getText().setTone(textTone);
            p.getText().setStealth(Calendar.getInstance().getTime());
		}
		// The note goes to the directory together with the presence, but only the presence is
		// saved to shared preferences.
		setPresenceAndStatus(p, note);
		return p;
	}

	/**
	 * After storing and sending the settings, the current presence is re-set only when its voice
	 * tone differs. For example, a tone of "none" with the setting enabled becomes "all" with a
	 * null stealth time. This applies whatever the current presence style is.
	 */
	public void updateUnavailableCallCapability(boolean unavailableCallToneEnabled) {
		preferenceStorage.setUnavailableCallSettings(unavailableCallToneEnabled);
		updateUnavailablePresenceSettings();
		User user = getUser();
		if (!user.getPresence().getVoice().getTone().equals(unavailableCallToneEnabled ? "all" : "none")) {
		    user.getPresence().getVoice().setTone(unavailableCallToneEnabled ? "all" : "none");
			user.getPresence().getVoice().setStealth(unavailableCallToneEnabled ? null : Calendar.getInstance().getTime());
			setPresence(getUser().getPresence());
		}
	}

	/**
	 * The text tone is compared with and set to the given string as is. Unlike voice and alarm,
	 * the text stealth time is left unchanged here.
	 */
	public void updateUnavailableMessageCapability(String textTone) {
		preferenceStorage.setUnavailableTextSettings(textTone);
		updateUnavailablePresenceSettings();
		User user = getUser();
		if (!user.getPresence().getText().getTone().equals(textTone)) {
			user.getPresence().getText().setTone(textTone);
			setPresence(getUser().getPresence());
		}
	}

	/**
	 * Alarm updates also set the alert to the same "all" or "none" as the tone, and set the
	 * stealth time to now only when the setting is disabled.
	 */
	public void updateUnavailableAlarmCapability(boolean alarmTone) {
		preferenceStorage.setUnavailableAlarmSettings(alarmTone);
		updateUnavailablePresenceSettings();
		User user = getUser();
		if (!user.getPresence().getAlarm().getTone().equals(alarmTone ? "all" : "none")) {
			user.getPresence().getAlarm().setTone(alarmTone ? "all" : "none");
			user.getPresence().getAlarm().setStealth(alarmTone ? null : Calendar.getInstance().getTime());
			user.getPresence().getAlarm().setAlert(alarmTone ? "all" : "none");
			setPresence(getUser().getPresence());
		}
	}

	/**
	 * Sends every stored presence setting, not only the one just changed, as a single preference
	 * update through the proxy.
	 */
	public void updateUnavailablePresenceSettings() {
		Pref pref = new Pref();
		pref.setPresenceSettings(new ArrayList<>(preferenceStorage.getPresenceSettings().values()));
		PrefUpdate prefUpdate = new PrefUpdate(pref);
		proxy.sendPreferenceUpdate(prefUpdate);
	}
}
