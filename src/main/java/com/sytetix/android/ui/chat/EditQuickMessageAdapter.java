/*
 * Binds a list of quick-message strings to editable rows, reusing each row view through a holder
 * kept in its tag. Each row's delete button reports a delete to the supplied listener, with group
 * 0 and the row's position. It does so on a click and also when a touch on the button is released.
 * The swipe/drag interface methods let the touch detector map a row view back to its position. The
 * group is always 0, the child position is read from the holder, and every row is declared
 * draggable and swipeable.
 */
package com.sytetix.android.ui.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.widgets.StableArrayAdapter;
import com.sytetix.android.ui.widgets.SwipeTouchDetector;

import java.util.List;

//Adapter for Quick Messages List.
public class EditQuickMessageAdapter extends StableArrayAdapter<String> implements SwipeTouchDetector.SwipeAdapterInterface{
    /**
     * Shared by every row's listeners and called without a null check, so the constructor must
     * receive a non-null callback.
     */
    SwipeTouchDetector.DeleteRowListener mDeleteCallback;
    public EditQuickMessageAdapter(Context context, List<String> listData, SwipeTouchDetector.DeleteRowListener callback) {
        super(context, listData);
        mDeleteCallback = callback;
    }

    @SuppressLint("InflateParams")
    public View getView(final int position, View convertView, ViewGroup parent) {
        QuickMessageEditRowHolder holder;

        // A convert view is reused only when its tag is this adapter's holder; any other view is
        // ignored and a fresh row is inflated.
        if (convertView != null && convertView.getTag() instanceof QuickMessageEditRowHolder) {
            holder = (QuickMessageEditRowHolder) convertView.getTag();

        } else {
            holder = new QuickMessageEditRowHolder();
            convertView = layoutInflater.inflate(R.layout.row_quick_message_edit, parent, false);

            holder.tvQuickMessageText = (TextView) convertView.findViewById(R.id.quick_message);
            holder.ivRemoveMessage = (ImageView)convertView.findViewById(R.id.remove_quick_message);
            holder.ivMoveMessage = (ImageView)convertView.findViewById(R.id.move_quick_message);
            holder.deleteBtn = (TextView) convertView.findViewById(R.id.delete_button);
            convertView.setTag(holder);
        }
        //When the delete button is clicked.
        holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            // Both listeners are set again on every bind because a recycled row may have shown
            // another position; each anonymous listener captures the final position of this bind.
            @Override
            public void onClick(View view) {
                // Call deleteCallback
                mDeleteCallback.onDelete(0, position);
            }
        });
        //When the button is swiped for delete.
        holder.deleteBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the release triggers the delete, and returning true consumes it; other
                // actions return false and fall through to the view's default handling.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Call deleteCallback
                    mDeleteCallback.onDelete(0, position);
                    return true;
                }
                return false;
            }
        });
        // Refreshed on every bind so getChildPositionForView reports the row's current position
        // after recycling, not the one it was created for.
        holder.position = position;
        String messageText = getItem(position);
        holder.tvQuickMessageText.setText(messageText);
        return convertView;
    }

    @Override
    public int getGroupPositionForView(View view) {
        // All rows sit in one group, matching the group 0 passed to onDelete.
        return 0;
    }

    @Override
    public int getChildPositionForView(View view) {
        // Views without this adapter's holder tag map to -1.
        return (view.getTag() instanceof QuickMessageEditRowHolder) ? ((QuickMessageEditRowHolder) view.getTag()).position : -1;
    }

    @Override
    public boolean isCellDraggable(int position) {
        return true;
    }

    @Override
    public boolean isViewSwipeable(View targetView) {
        return true;
    }

    /**
     * Cached child views of one row plus the position it was last bound to.
     */
    private class QuickMessageEditRowHolder {
        TextView tvQuickMessageText;
        ImageView ivRemoveMessage;
        ImageView ivMoveMessage;
        TextView deleteBtn;
        int  position;
    }
}
