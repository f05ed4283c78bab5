/*
 * Builds the side menu's list of rows and draws each row as an icon, a label and an optional count
 * badge. The constructor stores the on-call schedule text and the intercom flag, then initialize
 * fills menuItems through addMenuItems. updateAnnouncementCount rebuilds the same list with a new
 * announcement count and tells any attached list to redraw. Which optional rows appear depends
 * only on those two stored values, and they are never reassigned after construction.
 */
package com.sytetix.android.ui.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytetix.android.R;

import java.util.ArrayList;
import java.util.List;

public class MenuListAdapter extends BaseAdapter{
    private Context context;
    protected List<MenuItemData> menuItems;
    /**
     * Together with onCallSchedule, decides which optional rows addMenuItems inserts; both are
     * read again on every rebuild.
     */
    private boolean enableIntercom;
    private String onCallSchedule;

    /**
     * Caches a row's child views on the row's tag. The cache is needed because getMenuRowView
     * overwrites the label view's id, so a lookup by tv_menu_row_text would no longer find it on a
     * recycled row.
     */
    private static class AdapterHolder {
        public TextView menuItemName;
        public ImageView menuItemIcon;
        public TextView menuItemNotificationCount;
    }

    public MenuListAdapter(Context context, int announcementCount, boolean enableIntercom, String onCallSchedule) {
        this.context = context;
        menuItems = new ArrayList<MenuItemData>();
        this.enableIntercom = enableIntercom;
        this.onCallSchedule = onCallSchedule;

        initialize(announcementCount);
    }

    @Override
    public int getCount() { return menuItems.size(); }

    @Override
    public MenuItemData getItem(int position) { return menuItems.get(position); }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so a row's id shifts when a rebuild adds or drops an optional
        // row above it.
        return position;
    }

    /**
     * Swaps in a fresh list instead of clearing the old one. It does not call
     * notifyDataSetChanged, so an attached list is not told to redraw by this method.
     */
    public void initialize(int announcementCount) {
        menuItems = new ArrayList<MenuItemData>();
        addMenuItems(announcementCount);
    }

    /**
     * Appends rows in a fixed order, and the two optional rows keep their slots. With an empty
     * onCallSchedule and intercom off there are seven rows, with logout at position 6. With both
     * present there are nine: on-call at 2, announcements at 7 and logout at 8.
     */
    private void addMenuItems(int announcementCount) {
        menuItems.add(new MenuItemData( R.id.menu_fragment_list_item_home,
                        context.getString( R.string.menu_fragment_list_item_home ),
                        R.drawable.vcom_menu_icon_home_a ) );
        menuItems.add(new MenuItemData( R.id.menu_fragment_list_item_profile,
                        context.getString( R.string.menu_fragment_list_item_profile ),
                        R.drawable.vcom_menu_icon_profile_a ) );
        // TextUtils.isEmpty treats null and the empty string alike, so either one hides the
        // on-call row.
        if (!TextUtils.isEmpty(onCallSchedule)) {
            menuItems.add(new MenuItemData(R.id.menu_fragment_list_item_on_call_schedule,
                    context.getString(R.string.menu_fragment_list_item_on_call_schedule),
                    R.drawable.vcom_menu_icon_oncall));
        }
        menuItems.add(new MenuItemData(R.id.menu_fragment_list_item_contacts,
                context.getString(R.string.menu_fragment_list_item_contacts),
                R.drawable.vcom_menu_icon_contacts_a));
        menuItems.add(new MenuItemData( R.id.menu_fragment_list_item_quick_messages,
                        context.getString( R.string.menu_fragment_list_item_quick_messages ),
                        R.drawable.vcom_menu_icon_qm_a) );
        menuItems.add(new MenuItemData( R.id.menu_fragment_list_item_settings,
                        context.getString( R.string.menu_fragment_list_item_settings ),
                        R.drawable.vcom_menu_icon_settings_a ) );
        menuItems.add(new MenuItemData( R.id.menu_fragment_list_item_feedback,
                        context.getString( R.string.menu_fragment_list_item_feedback ),
                        R.drawable.vcom_menu_icon_feedback_a ) );
        // Only this row carries a count. All other rows use the three-argument constructor, which
        // sets the count to 0, so they never show a badge.
        if( enableIntercom ) {
            menuItems.add(new MenuItemData( R.id.menu_fragment_list_item_announcements,
                    context.getString( R.string.menu_fragment_list_item_announcements ),
                    R.drawable.vcom_menu_icon_prod_announce,
                    announcementCount ) );
        }
        menuItems.add(new MenuItemData( R.id.menu_fragment_list_item_logout,
                        context.getString( R.string.menu_fragment_list_item_logout ),
                        R.drawable.vcom_menu_icon_logout_a ) );
    }

    @Override
    public View getView(int position, View contentView, ViewGroup root) {
        return getMenuRowView(position, contentView);
    }

    @SuppressLint("InflateParams")
    public View getMenuRowView(int position, View contentView) {
        AdapterHolder holder;

        // A recycled row already holds the holder in its tag, set when the row was first inflated
        // below.
        if (contentView != null) {
            holder = (AdapterHolder) contentView.getTag();
        } else {
            holder = new AdapterHolder();
            // Inflated without a parent, which is why the method suppresses the InflateParams lint
            // warning.
            contentView = LayoutInflater.from(context).inflate(R.layout.list_row_menu_fragment, null);
            holder.menuItemName = (TextView) contentView.findViewById(R.id.tv_menu_row_text);
            holder.menuItemIcon = (ImageView) contentView.findViewById(R.id.iv_menu_row_icon);
            holder.menuItemNotificationCount = (TextView) contentView.findViewById(R.id.tv_menu_row_conversation_count);
            contentView.setTag(holder);
        }

        MenuItemData data = getItem(position);

        holder.menuItemName.setText(data.text);
        // Gives the label view the menu item's own R.id value, so each bound row's text view
        // carries the id of the item it shows.
        holder.menuItemName.setId(data.textId);
        holder.menuItemIcon.setImageDrawable(context.getResources().getDrawable(data.imageId));
        // A count of zero or below hides the badge. GONE also frees the badge's space, and the
        // else branch clears a badge left over on a recycled row.
        if(data.notificationCount > 0) {
            holder.menuItemNotificationCount.setVisibility(View.VISIBLE);
            holder.menuItemNotificationCount.setText(String.valueOf(data.notificationCount));
        } else {
            holder.menuItemNotificationCount.setVisibility(View.GONE);
        }

        // The selector background is applied again on every bind, not only when the row is
        // inflated.
        contentView.setBackground(context.getResources().getDrawable(R.drawable.selector_list_row_menu_fragment));

        return contentView;
    }

    /**
     * Rebuilds the whole list instead of editing the announcements row, so it works whether or not
     * that row exists. With intercom off, the count is dropped.
     */
    public void updateAnnouncementCount(int cnt) {
        menuItems.clear();

        addMenuItems(cnt);

        notifyDataSetChanged();
    }

    /**
     * Holds one row's id, label, icon resource and badge count. As a non-static inner class, each
     * instance keeps a reference to its adapter.
     */
    public class MenuItemData {
        private int textId;
        private String text;
        private int imageId;
        private int notificationCount;

        public MenuItemData(int textId, String text, int imageId, int notificationCount) {
            this.textId = textId;
            this.text = text;
            this.imageId = imageId;
            this.notificationCount = notificationCount;
        }

        public MenuItemData(int textId, String text, int imageId) {
            this(textId, text, imageId, 0);
        }

        public int getTextId() {
            return textId;
        }

        public void setTextId(int textId) {
            this.textId = textId;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getImageId() {
            return imageId;
        }

        public void setImageId(int imageId) {
            this.imageId = imageId;
        }

        public int getNotificationCount() {
            return notificationCount;
        }

        public void setNotificationCount(int notificationCount) {
            this.notificationCount = notificationCount;
        }
    }

}
