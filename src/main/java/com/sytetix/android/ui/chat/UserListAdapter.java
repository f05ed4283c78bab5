/*
 * Backs a list of directory users with two kinds of row: a user whose id is "-1" gets a plain
 * undisclosed-recipients row, and any other user a profile row with name, role and unit, status
 * with a presence icon, and avatar. Each row's tag is a holder that also keeps the row's user,
 * which getMatchedUser reads back from a clicked row. add and addAll skip users already present,
 * updateUsers replaces entries by user id and then re-sorts by name, and an avatar flag is passed
 * to each image load.
 */
package com.sytetix.android.ui.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.util.DirectoryViewUtil;
import com.sytetix.android.ui.util.UserDisplayUtil;
import com.sytetix.android.util.ImageCacheManager;

import java.util.Collections;
import java.util.List;

public class UserListAdapter extends BaseAdapter {
	
	private Context context;
	/**
	 * The caller's list is kept, not copied, so add, addAll, clear and updateUsers change it as
	 * well.
	 */
	private List<DirectoryNode> userList;
	private View.OnClickListener onClickListener;
	/**
	 * Passed to every avatar load; enableAvatarDownload and disableAvatarDownload toggle it.
	 */
	private boolean canRequestAvatarImages = true;
	
	public UserListAdapter(Context context, List<DirectoryNode> userList, View.OnClickListener onClickListener) {
		super();
		this.context = context;
		this.userList = userList;
		this.onClickListener = onClickListener;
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
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		// Two view types make the list hand a recycled row only to a position of the same kind:
		// type 1 for the "-1" row and 0 for profile rows.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		return userList.get(position).getUserId().equals("-1") ? 1 : 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MatchedRecipientHolder holder = null;
		
		DirectoryNode user = userList.get(position);
		// Only the profile row fills the holder's views; the "-1" holder leaves them null, which
		// is why binding below skips that id.
		if(convertView == null) {
			if(user.getUserId().equals("-1")) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.layout_undisclosed_recipients_row, parent, false);
				holder = new MatchedRecipientHolder();
				convertView.setTag(holder);
			} else {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.layout_group_profile_recipient_row, parent, false);
				holder = new MatchedRecipientHolder();
				holder.mUserNameText = (TextView)convertView.findViewById(R.id.user_name_text);
				holder.mUserRoleUnitText = (TextView)convertView.findViewById(R.id.user_role_unit_text);
				holder.mUserStatusText = (TextView)convertView.findViewById(R.id.user_role_status_text);
				holder.mUserPicture = (ImageView)convertView.findViewById(R.id.user_picture);
				convertView.setTag(holder);
			}
		} else {
			holder = (MatchedRecipientHolder) convertView.getTag();
		}
		// The same listener goes on every row; getMatchedUser lets it find which user was tapped.
		if(onClickListener != null) {
			convertView.setOnClickListener(onClickListener);
		}
		if(!user.getUserId().equals("-1")) {
			Drawable drawable = context.getResources().getDrawable(UserDisplayUtil.getPresenceResource(user));
			holder.mUserStatusText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			String roleAndUnit = user.getRoleTargetString();
			holder.mUserRoleUnitText.setText(roleAndUnit);
			holder.mUserNameText.setText(user.getDisplayName());
			holder.mUserStatusText.setText(UserDisplayUtil.getUserStatus(context, user));
			//show avatar
			if(user.getAvatar() != null) {
				// Requests a 240 by 240 thumbnail, passing the generic icon resource and the
				// avatar flag along.
				ImageCacheManager.getInstance().loadThumbBitmap(context.getApplicationContext(), user.getAvatar().getUrl(),
						holder.mUserPicture, 240, 240, R.drawable.vcom_dir_cellicon_generic_a, canRequestAvatarImages);
			} else {
				// A user without an avatar shows the generic icon.
				holder.mUserPicture.setImageResource(R.drawable.vcom_dir_cellicon_generic_a);
			}
		}
		// Set for both kinds of row so getMatchedUser works on every row.
		holder.matchedUser = user;
		return convertView;
	}
	
	/**
	 * The row must be one this adapter returned, or the tag cast fails.
	 */
	public DirectoryNode getMatchedUser(View userRow) {
		return ((MatchedRecipientHolder) userRow.getTag()).matchedUser;
	}
	
	/**
	 * The duplicate test uses DirectoryNode equality; neither add method calls
	 * notifyDataSetChanged, so the caller has to.
	 */
	public void add(DirectoryNode user) {
		if(!userList.contains(user)) {
			userList.add(user);
		}
	}
	
	public void addAll(List<DirectoryNode> userList) {
		for(DirectoryNode user : userList) {
			if(this.userList.contains(user)) {
				continue;
			}
			this.userList.add(user);
		}
	}
	
	/**
	 * Empties the shared list and redraws at once.
	 */
	public void clear() {
		userList.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Each incoming node replaces the first current user with the same id; nodes with no match are
	 * ignored, not added. Only when something was replaced is the list sorted by name and the view
	 * notified. For example, updating ids 7 and 9 in a list holding only 7 replaces user 7 and
	 * drops 9.
	 */
	public void updateUsers(List<DirectoryNode> users) {
		boolean fHasUpdate = false;
		for(DirectoryNode node : users) {
			int index = -1;
			for(DirectoryNode user : userList) {
				if(node.getUserId().equals(user.getUserId())) {
					index = userList.indexOf(user);
					break;
				}
			}
			
			if(index >= 0) {
				fHasUpdate = true;
				userList.set(index, node);
			}
		}
		
		if(fHasUpdate) {
			Collections.sort(userList, DirectoryViewUtil.userNameComparator);
			notifyDataSetChanged();
		}
	}
	
	public void enableAvatarDownload() {
		canRequestAvatarImages = true;
	}
	
	public void disableAvatarDownload() {
		canRequestAvatarImages = false;
	}
	
	class MatchedRecipientHolder {
		DirectoryNode matchedUser;
		ImageView mUserPicture;
		TextView mUserNameText;
		TextView mUserRoleUnitText;
		TextView mUserStatusText;
	}
}
