/*
 * Feeds an expandable list with at most two groups, active events first and inactive events
 * second, each present only while its list is non-empty. updateEvents refills both lists in place
 * and then rebuilds the groups. Each GroupInfo holds the adapter's own list objects, so later
 * removals show up in the child counts without a rebuild. Child rows are EventHistoryRowLayout
 * views that call back into this adapter, which trims its own list before forwarding to the
 * EventActionListener.
 */
package com.sytetix.android.ui.alarms.history;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.alarm.Alarm;
import com.sytetix.android.ui.alarms.EventUtil;

import java.util.ArrayList;
import java.util.List;

public class EventHistoryAdapter extends BaseExpandableListAdapter {

	/**
	 * Group IDs are these fixed indices, not positions: with no active events the inactive group
	 * sits at position 0 but still reports ID 1 and gets no header tint.
	 */
	private static final int ACTIVE_GROUP_INDEX = 0;
	
	private static final int INACTIVE_GROUP_INDEX = 1;
	
	private final Context mContext;

	private final EventActionListener mEventActionListener;

	private final List<Alarm> mActiveEvents;

	private final List<Alarm> mInactiveEvents;

	private final List<GroupInfo> mGroups;

	/**
	 * The lists are kept, not copied, and later cleared and edited in place, so callers must pass
	 * mutable lists. mGroups starts empty, so nothing shows until updateEvents runs.
	 */
	public EventHistoryAdapter(final EventActionListener eventActionListener, final Context context,
			final List<Alarm> activeEvents, final List<Alarm> inactiveEvents) {
		
		mEventActionListener = eventActionListener;
		mContext = context;
		mActiveEvents = activeEvents;
		mInactiveEvents = inactiveEvents;

		mGroups = new ArrayList<>();
	}

	public void updateEvents(final List<Alarm> activeEvents, final List<Alarm> inactiveEvents) {
		
		mActiveEvents.clear();
		mActiveEvents.addAll(activeEvents);

		mInactiveEvents.clear();
		mInactiveEvents.addAll(inactiveEvents);

		// Groups are rebuilt before the change notice so the list reads the new group count.
		updateGroups();
		notifyDataSetChanged();
	}

	public void onEventSelected(final Alarm alarm) {
		
		mEventActionListener.onEventSelected(alarm);
	}

	public void onEventChoiceSelected(final EventUtil.ChoiceInfo choiceInfo) {

		// Drops the alarm from the list the active group reads, so its row disappears at once; the
		// groups themselves are not rebuilt here.
		mActiveEvents.remove(choiceInfo.getAlarm());
		notifyDataSetChanged();
		
		mEventActionListener.onEventChoiceSelected(choiceInfo);
	}

	public void onInactiveEventRemoved(final Alarm alarm) {
		
		mInactiveEvents.remove(alarm);
		notifyDataSetChanged();
		
		mEventActionListener.onInactiveEventRemoved(alarm);
	}

	public boolean haveActiveEvents() {
		
		return !mActiveEvents.isEmpty();
	}

	public boolean haveInactiveEvents() {
		
		return !mInactiveEvents.isEmpty();
	}

	private void updateGroups() {
		
		mGroups.clear();

		if (haveActiveEvents()) {
			mGroups.add(new GroupInfo(ACTIVE_GROUP_INDEX, R.layout.layout_event_history_header_active, mActiveEvents));
		}

		if (haveInactiveEvents()) {
			mGroups.add(new GroupInfo(INACTIVE_GROUP_INDEX, R.layout.layout_event_history_header_inactive, mInactiveEvents));
		}
	}

	@Override
	public int getGroupCount() {
		
		return mGroups.size();
	}

	@Override
	public int getChildrenCount(final int groupPosition) {
		
		return mGroups.get(groupPosition).mEvents.size();
	}

	@Override
	public long getGroupId(final int groupPosition) {
		
		return mGroups.get(groupPosition).mIndex;
	}

	@Override
	public boolean hasStableIds() {
		
		return false;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {

		final GroupInfo groupInfo = mGroups.get(groupPosition);
		final int layoutResourceId = groupInfo.mLayoutResourceId;

		// The tag records which header layout a view was inflated from; a recycled view of the
		// other header type is inflated afresh.
		if ((convertView == null) || (convertView.getTag().equals(layoutResourceId) == false)) {
			convertView = View.inflate(mContext, layoutResourceId, null);
			convertView.setTag(layoutResourceId);
		}

		if (groupInfo.mIndex == ACTIVE_GROUP_INDEX) {
			EventUtil.setEventHeaderBackgroundColor(mContext, convertView, EventUtil.containsHighPriorityEvent(mActiveEvents));
		}

		// Every bind forces the group open; the parent is assumed to be an ExpandableListView.
		final ExpandableListView expandableListView = (ExpandableListView) parent;
		expandableListView.expandGroup(groupPosition);

		return convertView;
	}

	/**
	 * Rows handle their own taps and swipes, so the list never selects children.
	 */
	@Override
	public boolean isChildSelectable(final int groupPosition, final int childPosition) {
		
		return false;
	}

	/**
	 * Rows are bound straight from mGroups in getChildView, so no item objects are handed out
	 * here.
	 */
	@Override
	public Object getChild(final int groupPosition, final int childPosition) {
		
		return null;
	}

	@Override
	public long getChildId(final int groupPosition, final int childPosition) {
		
		return 0;
	}

	@Override
	public Object getGroup(final int groupPosition) {
		
		return null;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, final View convertView, final ViewGroup parent) {

		EventHistoryRowLayout eventHistoryRowLayout;

		// Recycled child views were created by this method, so the cast to EventHistoryRowLayout
		// holds.
		if (convertView != null) {
			eventHistoryRowLayout = (EventHistoryRowLayout) convertView;
		} else {
			eventHistoryRowLayout = new EventHistoryRowLayout(mContext, this);
		}

		eventHistoryRowLayout.reconfigure(mGroups.get(groupPosition).mEvents.get(childPosition));

		return eventHistoryRowLayout;
	}

	/**
	 * Pairs a fixed group ID and header layout with a reference to one of the adapter's event
	 * lists.
	 */
	private static final class GroupInfo {

		final int mIndex;

		final int mLayoutResourceId;

		final List<Alarm> mEvents;

		GroupInfo(final int index, final int layoutResourceId, final List<Alarm> events) {
			mIndex = index;
			mLayoutResourceId = layoutResourceId;
			mEvents = events;
		}
	}
}
