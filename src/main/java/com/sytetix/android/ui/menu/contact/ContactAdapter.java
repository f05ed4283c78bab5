/*
 * Feeds an expandable contact list that has two fixed groups. Group 0 shows user contacts with
 * name and phone number, and group 1 shows system contacts with name only. Group names, children,
 * getChild and layoutInflater are inherited from the superclass. Each row keeps a holder in its
 * tag that records its child position. The SwipeAdapterInterface methods read that holder to map a
 * view back to its group and child. The two swipe flags turn the swipe option icons on or off when
 * a row is first inflated.
 */
package com.sytetix.android.ui.menu.contact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.menu.AbstractBaseAdapter;
import com.sytetix.android.ui.util.SwipeOptionImage;
import com.sytetix.android.ui.widgets.SwipeTouchDetector;
import com.sytetix.protocol.vap.datamodel.Contact;

import java.util.List;
import java.util.Map;

public class ContactAdapter extends AbstractBaseAdapter<Contact> implements SwipeTouchDetector.SwipeAdapterInterface {

    /**
     * Holder for system rows. Its type is also how getGroupPositionForView recognises a system
     * row.
     */
    private class SystemContactHolder {
        TextView contactName;
        int position;
        RelativeLayout mSystemContactLayout;
    }

    private class UserContactHolder {
        TextView contactName;
        TextView phoneNr;
        int position;
        RelativeLayout mUserContactLayout;
    }
    /**
     * Set only in the constructor and read only when a row is inflated.
     */
    private boolean swipeLeftEnabled = true;
    private boolean swipeRightEnabled = true;

    private static final int GROUP_POSITION_USER_CONTACT = 0;
    private static final int GROUP_POSITION_SYSTEM_CONTACT = 1;


    public ContactAdapter(Context context, List<String> groups, Map<String, List<Contact>> children,
                          boolean swipeLeftEnabled, boolean swipeRightEnabled) {
        super(context, groups, children);
        // Replaces the inherited group background with a color resource id.
        groupBackgroundColor = R.color.purple;
        this.swipeLeftEnabled = swipeLeftEnabled;
        this.swipeRightEnabled = swipeRightEnabled;
    }

    public ContactAdapter(Context context, List<String> groups, Map<String, List<Contact>> children) {
        // Default: swiping left is enabled and swiping right is disabled.
        this(context, groups, children, true, false);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {

        return true;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        // Any group position other than 0 or 1 gets convertView back unchanged, which may be null.
        switch (groupPosition) {
            case GROUP_POSITION_USER_CONTACT:
                return getUserContactView(groupPosition, childPosition, convertView);
            case GROUP_POSITION_SYSTEM_CONTACT:
                return getSystemContactView(groupPosition, childPosition, convertView);
            default:
                return convertView;
        }
    }

    @SuppressLint("InflateParams")
    private View getSystemContactView(int groupPosition, int childPosition,
                                      View convertView) {
        SystemContactHolder viewHolder;
        // The tag type check stops a user row, recycled into the system group, from being cast to
        // the wrong holder. Such a row is discarded and a system row is inflated instead.
        if(convertView != null && convertView.getTag() instanceof SystemContactHolder) {
            //The convertView has been created : having a tag set
            viewHolder = (SystemContactHolder)convertView.getTag();
        } else {
            //The convertView has not been created : creating it
            viewHolder = new SystemContactHolder();

            convertView = layoutInflater.inflate(R.layout.system_contact_row, null);
            viewHolder.mSystemContactLayout = (RelativeLayout) convertView.findViewById(R.id.contact_view_swipe);
            viewHolder.contactName = (TextView) convertView.findViewById(R.id.system_contact_name);
            viewHolder.mSystemContactLayout.setBackgroundResource(R.drawable.selector_list_row);

            // System rows have only the call option, so only swipeLeftEnabled applies to them.
            SwipeOptionImage leftOption = (SwipeOptionImage) convertView.findViewById(R.id.contact_swipe_call_icon);

            leftOption.setOptionEnabled(swipeLeftEnabled);

            convertView.setBackgroundResource(R.drawable.selector_list_row);
            convertView.setTag(viewHolder);
        }

        Contact contact = getChild(groupPosition, childPosition);
        viewHolder.contactName.setText(contact.getDisplayName());
        // Stored on every bind because recycled rows move between positions;
        // getChildPositionForView reads it back.
        viewHolder.position = childPosition;

        return convertView;
    }

    @SuppressLint("InflateParams")
    private View getUserContactView(int groupPosition, int childPosition,
                                    View convertView) {
        UserContactHolder viewHolder;
        if(convertView != null && convertView.getTag() instanceof UserContactHolder) {
            //The convertView has been created : having a tag set
            viewHolder = (UserContactHolder)convertView.getTag();
        } else {
            //The convertView has not been created : creating it
            viewHolder = new UserContactHolder();

            convertView = layoutInflater.inflate(R.layout.user_contact_row, null);
            viewHolder.mUserContactLayout = (RelativeLayout) convertView.findViewById(R.id.contact_view_swipe);
            viewHolder.contactName = (TextView) convertView.findViewById(R.id.user_contact_name);
            viewHolder.phoneNr = (TextView) convertView.findViewById(R.id.user_contact_detail);
            viewHolder.mUserContactLayout.setBackgroundResource(R.drawable.selector_list_row);

            // User rows carry both options: the misc icon follows swipeRightEnabled and the call
            // icon follows swipeLeftEnabled.
            SwipeOptionImage rightOption = (SwipeOptionImage) convertView.findViewById(R.id.contact_swipe_misc_icon);

            rightOption.setOptionEnabled(swipeRightEnabled);

            SwipeOptionImage leftOption = (SwipeOptionImage) convertView.findViewById(R.id.contact_swipe_call_icon);

            leftOption.setOptionEnabled(swipeLeftEnabled);

            convertView.setBackgroundResource(R.drawable.selector_list_row);
            convertView.setTag(viewHolder);
        }

        Contact contact = getChild(groupPosition, childPosition);
        viewHolder.contactName.setText(contact.getDisplayName());
        viewHolder.phoneNr.setText(contact.getPhoneNum());
        viewHolder.position = childPosition;

        return convertView;
    }

    /**
     * Every view is reported as swipeable. A view without a holder still gets -1 from the two
     * position lookups below.
     */
    @Override
    public boolean isViewSwipeable(View view) {
        return true;
    }

    @Override
    public int getChildPositionForView(View view) {
        // Returns the child position last bound to the view, or -1 when its tag holds neither
        // holder type, including a null tag.
        if(view.getTag() instanceof UserContactHolder) {
            return ((UserContactHolder)view.getTag()).position;
        } else if(view.getTag() instanceof SystemContactHolder) {
            return ((SystemContactHolder)view.getTag()).position;
        } else {
            return -1;
        }
    }

    @Override
    public int getGroupPositionForView(View view) {
        // Maps the holder type to a group constant: UserContactHolder gives 0, SystemContactHolder
        // gives 1 and anything else gives -1.
        if(view.getTag() instanceof UserContactHolder) {
            return GROUP_POSITION_USER_CONTACT;
        } else if(view.getTag() instanceof SystemContactHolder) {
            return GROUP_POSITION_SYSTEM_CONTACT;
        } else {
            return -1;
        }
    }
}
