/*
 * Shows favorite directory entries as a flat, editable list: each row gets remove and move icons,
 * a delete button and a swipeable area. getView binds each item and stores its position in a
 * FavoriteHolder tag. getChildPositionForView reads that position back, so the swipe detector can
 * map a touched view to its index. The delete button reports group 0 and the row's position to the
 * delete callback, and every row may be dragged and swiped. The view type, fixed at construction,
 * decides whether rows show user details (role, location, presence, avatar) or only a team or unit
 * icon.
 */
package com.sytetix.android.ui.directory.favorites;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.directory.adapter.UsersListAdapter;
import com.sytetix.android.ui.util.UserDisplayUtil;
import com.sytetix.android.ui.widgets.StableArrayAdapter;
import com.sytetix.android.ui.widgets.SwipeTouchDetector;
import com.sytetix.android.util.ImageCacheManager;

import java.util.List;

public class EditFavoriteAdapter extends StableArrayAdapter<DirectoryNode>
        implements SwipeTouchDetector.SwipeAdapterInterface {

    /**
     * Gets every delete request from the row buttons, always as group 0 with the bound item
     * position.
     */
    private SwipeTouchDetector.DeleteRowListener mDeleteCallback;
    /**
     * USER fills the title, status and avatar; TEAM shows the team icon; any other type shows the
     * unit icon.
     */
    private UsersListAdapter.ViewType viewType;
    private Context context;

    public EditFavoriteAdapter(Context p_context, List<DirectoryNode> items
            , SwipeTouchDetector.DeleteRowListener deleteCallback, UsersListAdapter.ViewType p_viewType) {
        super(p_context, items);
        this.context = p_context;
        mDeleteCallback = deleteCallback;
        viewType = p_viewType;
    }

    /**
     * The list has no real groups, so every view counts as group 0, the same group passed to
     * onDelete.
     */
    public int getGroupPositionForView(View view) {
        return 0;
    }
    @Override
    public boolean isCellDraggable(int groupPosition) {
        return true;
    }

    /**
     * Every row may be swiped, whatever the view.
     */
    public boolean isViewSwipeable(View view) {
        return true;
    }
    /**
     * Gets the position associated with the provided View.
     *
     * @param view the View we are looking for the index of.
     * @return the 0-based item index of the associated view or -1 if the position is unknown.
     */
    @Override
    public int getChildPositionForView(View view) {
        // A view not built by getView has no FavoriteHolder tag and yields -1.
        if (view.getTag() instanceof FavoriteHolder) {
            return ((FavoriteHolder) view.getTag()).position;
        }
        return -1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FavoriteHolder holder;

        // A recycled view is reused only if it carries a FavoriteHolder; otherwise a new row is
        // inflated and its child views are looked up once and cached in the tag.
        if (convertView == null || !(convertView.getTag() instanceof FavoriteHolder)) {
            holder = new FavoriteHolder();
            convertView = layoutInflater.inflate(R.layout.row_favorite_edit_entry,null);

            holder.deleteButton = (TextView) convertView.findViewById(R.id.delete_favorite_button);

            holder.removeIcon = (ImageView) convertView.findViewById(R.id.icon_remove_favorite);
            holder.moveIcon = (ImageView) convertView.findViewById(R.id.icon_move_favorite);
            holder.icon = (ImageView) convertView.findViewById(R.id.favorite_entry_icon);
            holder.name = (TextView) convertView.findViewById(R.id.favorite_name);
            holder.title = (TextView) convertView.findViewById(R.id.favorite_title);
            holder.status = (TextView) convertView.findViewById(R.id.favorite_status);
            holder.viewToSwipe = (RelativeLayout) convertView.findViewById(R.id.view_to_swipe);
            convertView.setTag(holder);
        } else {
            holder = (FavoriteHolder) convertView.getTag();
        }

        DirectoryNode mDirectoryNode = getItem(position);
        holder.name.setText(mDirectoryNode.getDisplayName());
        // Both branches set visibility and the icon on every bind, so a recycled row keeps nothing
        // visible from the item it showed before.
        if (viewType.equals(UsersListAdapter.ViewType.USER)) {
            holder.title.setVisibility(View.VISIBLE);
            holder.status.setVisibility(View.VISIBLE);
            holder.title.setText(UserDisplayUtil.concatenateRoleAndLocation(mDirectoryNode.getUserRolesNamesAsString(), mDirectoryNode.getUserLocation()));
            // The avatar loads as a 240 by 240 thumbnail, with default_user as the fallback
            // drawable, through the application context rather than the adapter's context.
            if (mDirectoryNode.getAvatar() != null) {
                ImageCacheManager.getInstance().loadThumbBitmap(context.getApplicationContext(), mDirectoryNode.getAvatar().getUrl(), holder.icon, 240, 240, R.drawable.default_user, true);
            } else {
                // Recycled rows must not keep the previous user's avatar
                holder.icon.setImageResource(R.drawable.default_user);
            }
            holder.status.setCompoundDrawablesWithIntrinsicBounds(UserDisplayUtil.getPresenceResource(mDirectoryNode),0,0,0);
            holder.status.setText(UserDisplayUtil.getUserStatus(context, mDirectoryNode));
        } else {
            holder.title.setVisibility(View.GONE);
            holder.status.setVisibility(View.GONE);
            // Only TEAM gets the team icon; every other non-USER type falls through to the unit
            // icon.
            holder.icon.setImageResource(viewType.equals(UsersListAdapter.ViewType.TEAM) ? R.drawable.vcom_dir_cellicon_teams_a : R.drawable.vcom_dir_cellicon_units_a);
        }
        holder.removeIcon.setVisibility(View.VISIBLE);
        holder.moveIcon.setVisibility(View.VISIBLE);
        // This must be refreshed on each bind, because getChildPositionForView reads it after the
        // row has been recycled for another item.
        holder.position = position;
        // The background is reset on each bind, so a recycled row starts white whatever color it
        // last had.
        holder.viewToSwipe.setBackgroundColor(context.getResources().getColor(R.color.white));
        // A new listener is made per bind and captures this call's position, so a recycled row
        // deletes the item it now shows, not the one it first showed.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDeleteCallback.onDelete(0, position);
            }
        });
        return convertView;
    }

    /**
     * Cached child views plus the bound item position, stored as the row view's tag.
     */
    private class FavoriteHolder {
        TextView deleteButton;
        ImageView removeIcon;
        ImageView moveIcon;
        ImageView icon;
        TextView name;
        TextView title;
        TextView status;
        RelativeLayout viewToSwipe;
        int position;
    }
}
