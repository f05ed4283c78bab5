/*
 * Lists user search matches as rows with a name, role/unit text and presence icon, backed directly
 * by the list passed in, which the add, replace, clear and update methods change. getView stores
 * each row's holder, with the bound user, in the view tag. That lets the one shared click listener
 * recover the user through getMatchedUser. A user with id "-1" is shown as a placeholder line: its
 * display name appears in the role text, and the name and presence icon are hidden.
 */
package com.sytetix.android.ui.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.util.UserDisplayUtil;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.List;

public class NewMessageSearchListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, so the caller's list and this adapter see the same contents.
     */
    List<User> userList;
    private View.OnClickListener onClickListener;

    public NewMessageSearchListAdapter(Context context, List<User> userList, View.OnClickListener onClickListener) {
        this.context = context;
        this.userList = userList;
        this.onClickListener = onClickListener;
    }

    @Override
    public int getCount() {
        return userList.size();
    }

    @Override
    public Object getItem(int i) {
        return userList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift whenever the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        final MatchedRecipientHolder matchedHolder;
        User user = userList.get(i);
        // Any non-null convert view is assumed to carry this adapter's holder tag.
        if(view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.layout_matched_search_recipient_row, viewGroup, false);
            matchedHolder = new MatchedRecipientHolder();
            matchedHolder.nameText = (TextView) view.findViewById(R.id.matched_recipient_row_name_text);
            matchedHolder.roleAndUnitText = (TextView) view.findViewById(R.id.matched_recipient_row_role_unit_text);
            matchedHolder.presenceIcon = (ImageView) view.findViewById(R.id.matched_recipient_row_presence_icon);
            view.setTag(matchedHolder);
        } else {
            matchedHolder = (MatchedRecipientHolder) view.getTag();
        }
        if (onClickListener != null) {
            // Every row gets the same listener; it tells rows apart with getMatchedUser on the
            // clicked view.
            view.setOnClickListener(onClickListener);
        }
        // Placeholder row: only the role line shows, and it holds the display name.
        if(user.getUserId().equals("-1")){
            matchedHolder.presenceIcon.setVisibility(View.GONE);
            matchedHolder.nameText.setVisibility(View.GONE);
            matchedHolder.roleAndUnitText.setText(user.getDisplayName());
        }else{
            // Visibility is restored explicitly because a recycled view may last have shown the
            // placeholder.
            matchedHolder.presenceIcon.setVisibility(View.VISIBLE);
            matchedHolder.nameText.setVisibility(View.VISIBLE);
            matchedHolder.presenceIcon.setImageResource(UserDisplayUtil.getPresenceResource(user));
            String unitName = user.getRoleTargetString();

            matchedHolder.roleAndUnitText.setText(unitName);
            matchedHolder.nameText.setText(user.getDisplayName());
        }
        matchedHolder.matchedUser = user;
        return view;
    }

    class MatchedRecipientHolder {
        private User matchedUser;
        private TextView nameText;
        private TextView roleAndUnitText;
        private ImageView presenceIcon;
    }

    /**
     * The view must be a row from this adapter; the tag is cast without a check.
     */
    public User getMatchedUser(View view) {
        MatchedRecipientHolder matchedHolder = (MatchedRecipientHolder) view.getTag();
        return matchedHolder.matchedUser;
    }

    /**
     * add, addAll and replaceAll do not notify the list, so callers must call notifyDataSetChanged
     * afterwards; clear notifies on its own.
     */
    public void add(User user){
        userList.add(user);
    }
    public void addAll(List<User> list){
        userList.addAll(list);
    }
    public void replaceAll(List<User> list){
        userList.clear();
        userList.addAll(list);
    }
    public void clear(){
        userList.clear();
        notifyDataSetChanged();
    }
    /**
     * Replaces the first entry whose user id matches and refreshes; when no id matches, nothing
     * changes and no refresh happens.
     */
    public void updateUser(User user){
        int index = -1;
        for(User temp : userList){
            if(user.getUserId().equals(temp.getUserId())){
                index = userList.indexOf(temp);
                break;
            }
        }
        if(index >= 0){
            userList.set(index, user);
            this.notifyDataSetChanged();
        }
    }
}
