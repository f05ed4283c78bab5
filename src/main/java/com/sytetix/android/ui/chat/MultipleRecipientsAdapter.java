/*
 * Shows directory users as selectable rows with avatar, name, roles, status, presence icon and a
 * checkbox. Each row's checked state lives in a boolean array indexed by position, and every entry
 * starts as true. toggleItemCheck flips one entry. updateRecipientList replaces the contents and
 * re-checks everything, and updateToggleData resizes the array to the current count. Avatar
 * loading can be paused with the enable/disable methods; the flag is passed to the image loader on
 * each bind.
 */
package com.sytetix.android.ui.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.util.UserDisplayUtil;
import com.sytetix.android.util.ImageCacheManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class MultipleRecipientsAdapter extends ArrayAdapter<DirectoryNode> {
    private static Logger log = Logger.getLogger(MultipleRecipientsAdapter.class.getName());
    private final LayoutInflater layoutInflater;
    /**
     * Must have one entry per adapter item, because getView indexes it by position; after changing
     * the contents through inherited methods, call updateToggleData.
     */
    private boolean[] itemsChecked;
    private boolean canRequestAvatarImages = true;
    /**
     * The list given to the constructor also backs the ArrayAdapter, so clear and insert change it
     * too, which is why updateRecipientList copies it when given this same list.
     */
    private List<DirectoryNode> items;

    public MultipleRecipientsAdapter(Context context, List<DirectoryNode> recipients) {
        super(context, 0, recipients);

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemsChecked = new boolean[recipients.size()];
        for(int i =0;i<itemsChecked.length;i++){
            itemsChecked[i] = true;
        }
        items = recipients;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        final DirectoryNode directoryNode = getItem(position);
        final ViewUserHolder viewUserHolder;

        if (convertView != null && convertView.getTag() instanceof ViewUserHolder) {
            viewUserHolder = (ViewUserHolder) convertView.getTag();
        }  else {
            viewUserHolder = new ViewUserHolder();
            // Inflated without a parent, so the row root's layout parameters from the XML are not
            // applied.
            convertView = layoutInflater.inflate(R.layout.directory_user_row, null);

            viewUserHolder.checkBox = (CheckBox) convertView.findViewById(R.id.directory_user_select_checkbox);
            viewUserHolder.userAvatar = (ImageView) convertView.findViewById(R.id.directory_user_avatar);
            viewUserHolder.userDisplayName = (TextView) convertView.findViewById(R.id.directory_user_full_name);
            viewUserHolder.userRoleLocation = (TextView) convertView.findViewById(R.id.directory_user_title);
            viewUserHolder.userPresenceIcon = convertView.findViewById(R.id.directory_user_presence_icon);
            viewUserHolder.userStatusText = (TextView) convertView.findViewById(R.id.directory_user_status_text);
            viewUserHolder.directoryNode = directoryNode;

            convertView.setTag(viewUserHolder);
        }

        // A null item yields a hidden row; the next bind of the recycled view with a real node
        // makes it visible again.
        if (directoryNode == null) {
            convertView.setVisibility(View.GONE);
            return convertView;
        }
        convertView.setVisibility(View.VISIBLE);

        // Loads a 240 by 240 thumbnail; when downloads are disabled the current flag goes to the
        // loader with the request.
        if(directoryNode.getAvatar()!=null){
            ImageCacheManager.getInstance().loadThumbBitmap(getContext().getApplicationContext(), directoryNode.getAvatar().getUrl(),
                    viewUserHolder.userAvatar, 240, 240, 0, canRequestAvatarImages);
        }else{
            // The avatar is cleared so a recycled row does not keep the previous user's picture.
            viewUserHolder.userAvatar.setImageDrawable(null);
            log.warning("Avatar is null");
        }

        viewUserHolder.userDisplayName.setText(directoryNode.getDisplayName());
        viewUserHolder.userRoleLocation.setText(directoryNode.getUserRolesNamesAsString());
        viewUserHolder.userStatusText.setText(UserDisplayUtil.getUserStatus(getContext(), directoryNode));
        viewUserHolder.userStatusText.setTextColor(getContext().getResources().getColor(R.color.light_gray));
        viewUserHolder.userPresenceIcon.setBackgroundResource(UserDisplayUtil.getPresenceResource(directoryNode));
        // The checkbox is driven by itemsChecked, not by the view, so check state survives row
        // recycling.
        viewUserHolder.checkBox.setChecked(itemsChecked[position]);
        viewUserHolder.checkBox.setVisibility(View.VISIBLE);
        return convertView;
    }

    protected static class ViewUserHolder {
        protected ImageView userAvatar;
        protected TextView userDisplayName;
        protected TextView userRoleLocation;
        protected TextView userStatusText;
        protected CheckBox checkBox;
        protected View userPresenceIcon;
        protected DirectoryNode directoryNode;
    }

    /**
     * Returns the new state; for example, a checked row at position 2 becomes false and false is
     * returned, and the list is redrawn.
     */
    public boolean toggleItemCheck(int position){
        itemsChecked[position] = !itemsChecked[position];
        this.notifyDataSetChanged();
        return itemsChecked[position];
    }
    /**
     * Resets every entry to checked and matches the array length to getCount; it does not call
     * notifyDataSetChanged.
     */
    public void updateToggleData(){
        itemsChecked = new boolean[this.getCount()];
        for(int i =0;i<itemsChecked.length;i++){
           itemsChecked[i] = true;
        }
    }
    public void updateRecipientList(List<DirectoryNode> list){
        // Clearing would empty the list being iterated when it is the backing list, so a copy is
        // iterated instead.
        if(items == list){
            list = new ArrayList<>(list);
        }
        clear();
        for(DirectoryNode node : list){
            // Inserting at the current count appends, keeping the order of the given list.
            insert(node, this.getCount());
        }
        itemsChecked = new boolean[list.size()];
        for(int i =0;i<itemsChecked.length;i++){
            itemsChecked[i] = true;
        }
            this.notifyDataSetChanged();
    }

    /**
     * Returns the backing list, so it reflects the adapter's current contents.
     */
    public List<DirectoryNode> getItems() {
        return items;
    }

    public void enableAvatarDownload(){
        canRequestAvatarImages = true;
    }

    public void disableAvatarDownload(){
        canRequestAvatarImages = false;
    }
}
