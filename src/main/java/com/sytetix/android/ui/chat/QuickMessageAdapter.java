/*
 * Serves an expandable list whose groups are the header strings in list order and whose children
 * are the message lists looked up in the map by header. The adapter keeps its own observable for
 * data set observers, so notifyDataSetChanged reaches the views registered through it. Each group
 * view it returns also expands its group, so groups are shown open whenever they are drawn.
 */
package com.sytetix.android.ui.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sytetix.android.R;

import java.util.List;
import java.util.Map;

public class QuickMessageAdapter extends BaseExpandableListAdapter {
	/**
	 * All four observer methods are overridden to go through this instance, so registration and
	 * notification use the same observable.
	 */
	private final DataSetObservable dataSetObservable = new DataSetObservable();
	private LayoutInflater layoutInflater;
	private List<String> headerList;
	/**
	 * Keyed by header string; the lists are used as given, so changes to them show after
	 * notifyDataSetChanged.
	 */
	private Map<String, List<String>> messages;
	
	private class QuickMessageViewRowHolder {
		TextView tvQuickMessageText;
	}
	
	public QuickMessageAdapter(Context ctx, List<String> headerList, Map<String, List<String>> messages) {
		this.headerList = headerList;
		this.messages = messages;
		layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public void notifyDataSetChanged() {
		dataSetObservable.notifyChanged();
	}
	
	@Override
	public void notifyDataSetInvalidated() {
		dataSetObservable.notifyInvalidated();
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		dataSetObservable.registerObserver(observer);
	}
	
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		dataSetObservable.unregisterObserver(observer);
	}
	
	@Override
	public int getGroupCount() {
		return headerList.size();
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		// A header with no map entry counts as zero children.
		if (messages.get(headerList.get(groupPosition)) != null)
			return messages.get(headerList.get(groupPosition)).size();
		return 0;
	}
	
	@Override
	public String getGroup(int groupPosition) {
		return headerList.get(groupPosition);
	}
	
	@Override
	public String getChild(int groupPosition, int childPosition) {
		return messages.get(headerList.get(groupPosition)).get(childPosition);
	}
	
	@Override
	public long getGroupId(int groupPosition) {
		// Ids are positions, so child ids repeat across groups.
		return groupPosition;
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	
	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A new group row is inflated on every call; convertView is not reused.
		View v = layoutInflater.inflate(R.layout.row_group_quick_message, null);
		TextView mailGroupView = (TextView) v.findViewById(R.id.qmessage_group_name);
		mailGroupView.setText(getGroup(groupPosition));
		
		ExpandableListView mExpandableListView = (ExpandableListView) parent;
		// The cast requires the parent to be an ExpandableListView.
		mExpandableListView.expandGroup(groupPosition);
		
		return v;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		QuickMessageViewRowHolder quickMessageHolder = null;
		if (convertView == null || (convertView.getTag() instanceof QuickMessageViewRowHolder)) {
			convertView = layoutInflater.inflate(R.layout.quick_message_list_row_view_mode, parent, false);
			quickMessageHolder = new QuickMessageViewRowHolder();
			quickMessageHolder.tvQuickMessageText = (TextView) convertView.findViewById(R.id.tv_message_text);
			convertView.setTag(quickMessageHolder);
		} else {
			quickMessageHolder = (QuickMessageViewRowHolder) convertView.getTag();
		}
		// The child text comes straight from the header's message list at childPosition.
		String message = getChild(groupPosition, childPosition);
		quickMessageHolder.tvQuickMessageText.setText(message);
		return convertView;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
