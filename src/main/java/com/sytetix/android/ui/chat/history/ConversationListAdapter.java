/*
 * Turns a list of ChatPreview into conversation rows, reusing row views and their RowHolder as the
 * ListView recycles them. setPreviews swaps the list and redraws; getView then fills each visible
 * row from its preview. The fragment also calls getOtherParticipantIds, so the participants it
 * looks up are the same ones the titles show.
 */
package com.sytetix.android.ui.chat.history;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryCacheMessageHandler;
import com.sytetix.android.ui.util.ChatUiUtil;
import com.sytetix.protocol.util.DateUtil;
import com.sytetix.protocol.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the conversation list: the other participants' names, the time of the newest chat, the
 * subject, the newest chat's text and the unread count.
 */
public class ConversationListAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Directory used to turn participant ids into the names shown in the title.
     */
    private final DirectoryCacheMessageHandler dir;
    /**
     * Left out of each row's title.
     */
    private final String loggedInUserId;
    /**
     * Starts empty, so getCount is 0 until the first setPreviews.
     */
    private List<ChatPreview> previews = new ArrayList<ChatPreview>();

    public ConversationListAdapter(Context context, DirectoryCacheMessageHandler dir, String loggedInUserId) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.dir = dir;
        this.loggedInUserId = loggedInUserId;
    }

    public void setPreviews(List<ChatPreview> previews) {
        // The list is kept as given, not copied.
        this.previews = previews;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return previews.size();
    }

    @Override
    public ChatPreview getItem(int position) {
        return previews.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the row's position, so it does not follow a conversation when setPreviews
        // reorders the list.
        return position;
    }

    /**
     * The participants shown in a row's title: everyone in the conversation but the logged-in user.
     */
    public List<String> getOtherParticipantIds(ChatPreview preview) {
        // Keeps the order and any repeats of getWithIds; a null list gives an empty result. If
        // getWithIds is [me, a, b] with the logged-in id "me", the result is [a, b].
        List<String> others = new ArrayList<String>();
        List<String> withIds = preview.getConversationInfo().getWithIds();
        if (withIds != null) {
            for (String id : withIds) {
                if (!id.equals(loggedInUserId)) {
                    others.add(id);
                }
            }
        }
        return others;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;
        // Only a recycled view carrying a RowHolder is reused; any other view, or none, gets a
        // fresh inflate.
        if (convertView != null && convertView.getTag() instanceof RowHolder) {
            holder = (RowHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.list_row_chat_preview, parent, false);
            holder = new RowHolder();
            holder.title = (TextView) convertView.findViewById(R.id.chat_preview_title);
            holder.time = (TextView) convertView.findViewById(R.id.chat_preview_time);
            holder.subject = (TextView) convertView.findViewById(R.id.chat_preview_subject);
            holder.text = (TextView) convertView.findViewById(R.id.chat_preview_text);
            holder.unreadCount = (TextView) convertView.findViewById(R.id.chat_preview_unread_count);
            convertView.setTag(holder);
        }

        ChatPreview preview = getItem(position);
        // Uses the first part of what ChatUiUtil returns for the participants.
        holder.title.setText(ChatUiUtil.createTitleString(context, dir, getOtherParticipantIds(preview)).first());
        // Every field is set on every call, so a recycled row never keeps the last row's values; a
        // null time gives an empty text.
        holder.time.setText(preview.getMessage().getMsgTime() == null ? ""
                : DateUtil.getSimplifiedDateStringWithoutYearUsingDeviceFormat(preview.getMessage().getMsgTime(), context));
        String subject = preview.getConversationInfo().getSubject();
        holder.subject.setText(subject);
        // GONE frees the subject's space when it is null or empty.
        holder.subject.setVisibility(StringUtil.isNullOrEmpty(subject) ? View.GONE : View.VISIBLE);
        holder.text.setText(preview.getMessage().getText());

        // Unread conversations show their count and a bold title.
        boolean unread = preview.getUnreadCount() > 0;
        holder.unreadCount.setText(ChatUiUtil.getBadgeString(context.getResources(), preview.getUnreadCount()));
        // INVISIBLE keeps the badge's space, so rows line up whether or not they are unread.
        holder.unreadCount.setVisibility(unread ? View.VISIBLE : View.INVISIBLE);
        holder.title.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        return convertView;
    }

    private static class RowHolder {
        TextView title;
        TextView time;
        TextView subject;
        TextView text;
        TextView unreadCount;
    }
}
