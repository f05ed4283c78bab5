/*
 * Binds contacts to rows of an editable, reorderable list. Each row shows name, phone number,
 * remove and move icons, and a delete button. Delete taps reach the OnEditContactListener only
 * while the OnDownViewRevealedDetector reports its down view as revealed. Each holder stores its
 * row's position so getChildPositionForView can map a row back to its item. This list has a single
 * group, reported as 0.
 */
package com.sytetix.android.ui.menu.contact;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.widgets.StableArrayAdapter;
import com.sytetix.android.ui.widgets.SwipeTouchDetector;
import com.sytetix.protocol.vap.datamodel.Contact;

import java.util.List;

public class EditContactAdapter extends StableArrayAdapter<Contact> implements SwipeTouchDetector.SwipeAdapterInterface {

    /**
     * Called from the delete handlers without a null check, so it must be set before a delete can
     * fire.
     */
    private OnEditContactListener editContactListener;
    private Context context;
    private final LayoutInflater layoutInflater;
    /**
     * While this is null, delete taps are ignored.
     */
    private OnDownViewRevealedDetector deleteRevealedDetector;

    public interface OnEditContactListener {
        public void onDelete(Contact contact, int position);
    }

    private class UserContactHolder {
         TextView contactName;
         TextView phoneNr;
         TextView deleteButton;
         ImageView removeContact;
         ImageView moveContact;
         int position;
    }

    public EditContactAdapter(Context context, int resource, List<Contact> objects) {
        super(context, objects);
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setEditContactListener(OnEditContactListener editContactListener) {
        this.editContactListener = editContactListener;
    }

    public void setDeleteRevealedDetector(OnDownViewRevealedDetector revealedDetector) {
        this.deleteRevealedDetector = revealedDetector;
    }

    @Override
    public boolean isCellDraggable(int position) {
        // Every row may be dragged to reorder.
        return true;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View contentView, ViewGroup parent) {
        UserContactHolder viewHolder;

        if (contentView != null && contentView.getTag() instanceof UserContactHolder) {
            viewHolder = (UserContactHolder) contentView.getTag();
        } else {
            viewHolder = new UserContactHolder();

            contentView = layoutInflater.inflate(R.layout.user_contact_row_edit, null);
            viewHolder.deleteButton = (TextView) contentView.findViewById(R.id.delete_button);
            viewHolder.contactName = (TextView) contentView. findViewById(R.id.user_contact_name);
            viewHolder.phoneNr = (TextView) contentView.findViewById(R.id.user_contact_detail);
            viewHolder.removeContact = (ImageView) contentView.findViewById(R.id.icon_remove);
            viewHolder.moveContact = (ImageView) contentView.findViewById(R.id.icon_move);

            // Text colours are set once at inflate, and nothing else here changes them, so
            // recycled rows keep black text.
            viewHolder.contactName.setTextColor(context.getResources().getColor(R.color.black));
            viewHolder.phoneNr.setTextColor(context.getResources().getColor(R.color.black));

            contentView.setTag(viewHolder);
        }

        Contact contact = getItem(position);
        viewHolder.contactName.setText(contact.getDisplayName());
        viewHolder.phoneNr.setText(contact.getPhoneNum());
        // Stored so getChildPositionForView can map a swiped row back to its item.
        viewHolder.position = position;

        viewHolder.removeContact.setVisibility(View.VISIBLE);
        viewHolder.moveContact.setVisibility(View.VISIBLE);
        // Listeners are replaced on every bind, so the captured position matches the item the
        // recycled row now shows.
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(deleteRevealedDetector != null && deleteRevealedDetector.isDownViewRevealed()) {
                    editContactListener.onDelete(getItem(position), position);
                }
            }
        });

        // On ACTION_UP with the down view revealed, this fires onDelete and returns true. That
        // consumes the event, so the click listener does not also fire for the same tap. Otherwise
        // it returns false and normal click handling runs, where the same reveal check applies.
        viewHolder.deleteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_UP) {
                    if(deleteRevealedDetector != null && deleteRevealedDetector.isDownViewRevealed()) {
                        editContactListener.onDelete(getItem(position), position);
                        return true;
                    }
                }

                return false;
            }
        });
        return contentView;
    }

    @Override
    public int getChildPositionForView(View view) {
        if (view.getTag() instanceof UserContactHolder) {
            return ((UserContactHolder) view.getTag()).position;
        } else {
            return -1;
        }
    }

    @Override
    public int getGroupPositionForView(View view) {
        // A flat list, so every view belongs to group 0, even one without a holder.
        return 0;
    }

    @Override
    public boolean isViewSwipeable(View view) {
        return true;
    }
}
