/*
 * Adapter for a list of users, where each row shows a presence icon, the display name, the first
 * role assignment as role and target, and a checkbox. The checkbox is ticked only for the user
 * whose user id matches the one given to setSelectedUser. Its changes go to the listener passed in
 * at construction, which can read the row's User from the checkbox tag. The adapter works on the
 * caller's list directly, and only clear refreshes the view by itself.
 */
package com.sytetix.android.ui.selfselection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.util.UserDisplayUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.List;

public class SelectableUserListAdapter extends BaseAdapter {
	class MatchedRecipientHolder {
		TextView matched_recipient_row_name_text;
		TextView matched_recipient_row_role_unit_text;
		ImageView matched_recipient_row_presence_icon;
		CheckBox selectBox;
	}

	Context context;

	List<User> userList;
	private User selectedUser;
	/**
	 * May be null, in which case checkboxes get no listener.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

	public SelectableUserListAdapter(Context context, List<User> arrayList, CompoundButton.OnCheckedChangeListener onCheckChangedListener) {
		this.context = context;
		this.userList = arrayList;
		this.onCheckedChangeListener = onCheckChangedListener;
	}

	@Override
	public int getCount() {
		return userList.size();
	}

	@Override
	public Object getItem(int position) {
		return userList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		User member = userList.get(position);
		MatchedRecipientHolder holder;

		// Only one row layout is used, so any recycled view already carries a
		// MatchedRecipientHolder tag.
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.row_selectable_user_list, parent, false);
			holder = new MatchedRecipientHolder();
			holder.matched_recipient_row_name_text = (TextView) convertView.findViewById(R.id.matched_recipient_row_name_text);
			holder.matched_recipient_row_role_unit_text = (TextView) convertView.findViewById(R.id.matched_recipient_row_role_unit_text);
			holder.matched_recipient_row_presence_icon = (ImageView) convertView.findViewById(R.id.matched_recipient_row_presence_icon);
			holder.selectBox = (CheckBox) convertView.findViewById(R.id.backup_user_select_checkbox);
			convertView.setTag(holder);

		} else {
			holder = (MatchedRecipientHolder) convertView.getTag();
		}
		// The tag is updated on every bind so the shared listener sees the user now shown in a
		// recycled row.
		holder.selectBox.setTag(member);
		// Detached first so the setChecked calls below, which reset recycled rows to unchecked, do
		// not reach the external listener.
		holder.selectBox.setOnCheckedChangeListener(null);
		holder.selectBox.setChecked(false);
		if (selectedUser != null) {
			// Compared by user id rather than by instance, so a different User object for the same
			// person still shows as selected.
			if (member.getUserId().equals(selectedUser.getUserId())) {
				holder.selectBox.setChecked(true);
			}
		}

		if (onCheckedChangeListener != null) {
			holder.selectBox.setOnCheckedChangeListener(onCheckedChangeListener);
		}

		holder.matched_recipient_row_presence_icon.setImageResource(UserDisplayUtil.getPresenceResource(member));

		holder.matched_recipient_row_name_text.setText(member.getDisplayName());

		String targetString = getRoleTargetString(member);

		holder.matched_recipient_row_role_unit_text.setText(targetString);

		return convertView;
	}

	/**
	 * add, addAll and replaceAll change the list without calling notifyDataSetChanged, so the
	 * caller must refresh afterwards.
	 */
	public void add(User member) {
		userList.add(member);
	}

	public void addAll(List<User> memberList) {
		userList.addAll(memberList);
	}

	public void clear() {
		this.userList.clear();
		this.notifyDataSetChanged();
	}

	public void replaceAll(List<User> members) {
		userList.clear();
		userList.addAll(members);
	}

	private String getRoleTargetString(User user) {
		String targetString = context.getString(R.string.user_no_role_assignment);

		// Users without non-person assignments show the no-role text; otherwise only the first
		// assignment with a role is shown, so a role Charge with target Unit 4 gives "Charge, Unit
		// 4".
		if (user.hasNonPersonAssignments()) {
			List<Assignment> assignments = user.getAssignmentsWithRole();

			targetString = assignments.get(0).getRole().getDisplayName() + ", " + assignments.get(0).getTarget().getDisplayName();
		}
		return targetString;
	}

	/**
	 * Does not refresh; getView applies the new selection on the next bind.
	 */
	public void setSelectedUser(User user) {
		this.selectedUser = user;
	}

}
