/*
 * Keeps one in-memory map of alarms keyed by request message id and tells registered listeners
 * about each change. Alarms enter through addAlarm or a history response. Replies and statuses
 * later find their alarm by the message id they carry. Each change notifies listeners with the
 * affected alarm, while bulk removal passes null to signal that the whole collection may have
 * changed. Readers get fresh sorted lists: either newest first, or highest priority first with the
 * newest first within each priority.
 */
package com.sytetix.android.lib.storage.alarm;

import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.vap.message.WctpHistoryItemType;
import com.sytetix.protocol.vap.message.WctpHistoryResponse;
import com.sytetix.protocol.vap.message.WctpReply;
import com.sytetix.protocol.vap.message.WctpRequest;
import com.sytetix.protocol.vap.message.WctpStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class AlarmStorage {

	private final static Logger log = Logger.getLogger(AlarmStorage.class.getName());

	/**
	 * Created lazily on the first getInstance call and dropped by clearInstance, after which the
	 * next call builds a new empty store.
	 */
	private static AlarmStorage sInstance;

	private HashMap<String, Alarm> mAlarms;
	private final List<AlarmChangeListener> mListeners;
	private final ReverseChronologicalComparator mReverseChronologicalComparator;
	private final PriorityAndReverseChronologicalComparator mPriorityAndReverseChronologicalComparator;

	private AlarmStorage() {
		mAlarms = new HashMap<>();
		mListeners = new ArrayList<>();
		mReverseChronologicalComparator = new ReverseChronologicalComparator();
		mPriorityAndReverseChronologicalComparator = new PriorityAndReverseChronologicalComparator();
	}

	public static AlarmStorage getInstance() {
		if (sInstance == null) {
			sInstance = new AlarmStorage();
		}
		return sInstance;
	}

	public void addAlarmHistory(WctpHistoryResponse alarmHistory) {
		for (WctpHistoryItemType historicalAlarm : alarmHistory.getAlarms()) {
			addHistoricalAlarm(historicalAlarm);
		}
	}

	/**
	 * The alarm is stored before its reply and status are applied, and listeners are notified
	 * once, after the alarm is complete. A history item with a reply lands as inactive, and one
	 * whose id already exists replaces the stored alarm.
	 */
	private void addHistoricalAlarm(WctpHistoryItemType historicalAlarm) {
		Alarm alarm = new Alarm(historicalAlarm.getRequest());
		mAlarms.put(alarm.getId(), alarm);

		WctpReply reply = historicalAlarm.getReply();
		if (reply != null) {
			alarm.setReply(reply);
		}

		if (historicalAlarm.getStatus() != null) {
			alarm.addStatus(historicalAlarm.getStatus());
		}

		notifyListeners(alarm);
	}

	public Alarm addAlarm(WctpRequest alarmRequest) {
		Alarm alarm = new Alarm(alarmRequest);
		// put replaces any alarm already stored under the same id, so a repeated request resets
		// its reply and status history.
		mAlarms.put(alarm.getId(), alarm);
		log.info("Added an alarm. New active size: " + mAlarms.size());
		notifyListeners(alarm);
		return alarm;
	}

	public void setResponse(WctpReply alarmResponse) {
		// Unknown ids are logged and ignored, while a second reply for a known alarm throws, so
		// each alarm takes at most one reply.
		Alarm alarm = mAlarms.get(alarmResponse.getMessageId());
		if (alarm == null) {
			log.severe("Received response for non-existent alarm: " + alarmResponse);
			return;
		}
		if (alarm.hasReply()) {
			throw new RuntimeException("Received response to alarm that has been responded to already");
		}
		alarm.setReply(alarmResponse);
		notifyListeners(alarm);
	}

	public void addStatus(WctpStatus alarmStatus) {
		Alarm alarm = mAlarms.get(alarmStatus.getMessageId());
		// Statuses for unknown ids are dropped silently and no listener is notified.
		if (alarm != null) {
			alarm.addStatus(alarmStatus);
			notifyListeners(alarm);
		}
	}

	public Alarm getAlarm(WctpRequest request) {
		return getAlarm(request.getMessageId());
	}

	/**
	 * Gets the alarm with the given id. If an Alarm is not present for the
	 * specified id, this method returns null.
	 *
	 * @param alarmId The ID of the alarm to be retrieved.
	 */
	public Alarm getAlarm(String alarmId) {
		return mAlarms.get(alarmId);
	}

	public void removeAlarm(Alarm alarm) {
		String alarmId = alarm.getId();
		mAlarms.remove(alarmId);

		// Listeners receive the removed alarm itself, which is no longer in the map by the time
		// they run.
		notifyListeners(alarm);
	}

	/**
	 * Removes the given alarms from AlarmStorage.
	 */
	public void removeAll(final List<Alarm> alarms) {
		for (Alarm alarm : alarms) {
			mAlarms.remove(alarm.getId());
		}
		// One null notification covers the whole batch instead of one per alarm.
		notifyListeners(null);
	}

	public List<Alarm> getAllAlarms() {
		ArrayList<Alarm> allAlarms = new ArrayList<>(mAlarms.values());
		Collections.sort(allAlarms, mReverseChronologicalComparator);
		return allAlarms;
	}

	/**
	 * Gets the active alarms, sorted in reverse chronological order (most
	 * recent first).
	 */
	public List<Alarm> getActiveAlarms() {
		List<Alarm> activeAlarms = filter(mAlarms.values(), true);
		Collections.sort(activeAlarms, mReverseChronologicalComparator);
		return activeAlarms;
	}

	/**
	 * Returns a new list, so sorting it does not disturb the map.
	 */
	private List<Alarm> filter(Collection<Alarm> alarms, final boolean shouldBeActive) {
		return CollectionUtil.select(alarms, new CollectionUtil.Predicate<Alarm>() {
			public boolean apply(Alarm a) {
				return a.isActive() == shouldBeActive;
			}
		});
	}

	/**
	 * Gets the inactive alarms, sorted in reverse chronological order (most
	 * recent first).
	 */
	public List<Alarm> getInactiveAlarms() {
		List<Alarm> inactiveAlarms = filter(mAlarms.values(), false);
		Collections.sort(inactiveAlarms, mReverseChronologicalComparator);
		return inactiveAlarms;
	}

	public void addListener(AlarmChangeListener listener) {
		mListeners.add(listener);
	}

	public void removeListener(AlarmChangeListener listener) {
		if ((mListeners.isEmpty()) == false) {
			if (mListeners.contains(listener)) {
				mListeners.remove(listener);
			}
		}
	}

	private void notifyListeners(Alarm alarm) {
		for (AlarmChangeListener listener : mListeners) {
			listener.alarmUpdated(alarm);
		}
	}

	public int getActiveAlarmCount() {
		return (filter(mAlarms.values(), true)).size();
	}

	/**
	 * Clears all the storage created locally
	 */
	public void clearStorage() {
		// Listeners are dropped along with the alarms, so anything still interested must call
		// addListener again.
		mListeners.clear();
		mAlarms.clear();
	}

	/**
	 * Clears the existence of the Singleton class.
	 */
	public static void clearInstance() {
		sInstance = null;
	}

	public Alarm getMostRecentActiveAlarm() {
		// The result is the highest-priority active alarm, and the newest among those sharing that
		// priority, not simply the newest alarm.
		List<Alarm> activeAlarms = getActiveAlarmsSortedByPriorityAndReverseChronologcialTime();
		return activeAlarms.isEmpty() ? null : activeAlarms.get(0);
	}

	private List<Alarm> getActiveAlarmsSortedByPriorityAndReverseChronologcialTime() {
		List<Alarm> activeAlarms = getActiveAlarms();
		Collections.sort(activeAlarms, mPriorityAndReverseChronologicalComparator);
		return activeAlarms;
	}

	public Alarm getNewestUnreadAlarm() {
		// Active alarms come sorted newest first.
		List<Alarm> activeAlarms = getActiveAlarms();
		// Because the list is newest first, the first unread match is the newest unread active
		// alarm; the result is null when all are read or none are active.
		for (Alarm alarm : activeAlarms) {
			if ((alarm.isRead()) == false) {
				return alarm;
			}
		}
		return null;
	}

	private static class ReverseChronologicalComparator implements Comparator<Alarm> {
		public int compare(Alarm alarm1, Alarm alarm2) {
			// The arguments are swapped so later times sort first, e.g. 10:05 comes before 10:00.
			return alarm2.getTime().compareTo(alarm1.getTime());
		}
	}

	private static class PriorityAndReverseChronologicalComparator implements Comparator<Alarm> {
		public int compare(Alarm alarm1, Alarm alarm2) {
			// Swapping the arguments puts higher priority first, e.g. a HIGH alarm at 09:00
			// precedes a NORMAL alarm at 10:00; equal priorities fall back to newest first.
			int priorityComparison = alarm2.comparePriorityTo(alarm1);
			if (priorityComparison != 0) {
				return priorityComparison;
			}
			return alarm2.getTime().compareTo(alarm1.getTime());
		}
	}
}
