/*
 * Builds the Chats tab from the local chat store and keeps it current. onResume and incoming
 * service messages each call refresh, which rebuilds the previews from the store, sorts them,
 * hands them to the adapter and asks the directory for unknown participants; nodesAdded and
 * nodesUpdated then redraw the names. Scrolling to the bottom sends one request for older
 * conversations; moreConversationsRequested blocks further ones until a history or error message
 * clears it and refreshes the list. requestedUserIds and the flag live for the fragment's
 * lifetime, so each user is asked for only once.
 */
package com.sytetix.android.ui.chat.history;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.type.SytetixIpcChatMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.text.ChatStorage;
import com.sytetix.android.lib.storage.text.ConversationInfo;
import com.sytetix.android.lib.storage.text.UnifiedChatData;
import com.sytetix.android.ui.app.RequestRetryManager;
import com.sytetix.android.ui.navigation.AbstractHistoryFragment;
import com.sytetix.android.ui.navigation.AbstractNavigationActivity;
import com.sytetix.android.ui.util.ChatUiUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Chats tab: the conversations in the chat store, newest chat first. A row opens its
 * conversation, the bottom bar starts a new one, and scrolling to the end asks the server for older
 * conversations while it has more.
 */
public class ConversationListFragment extends AbstractHistoryFragment implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, View.OnClickListener, DirectoryListener {

    /** How many conversations each request for older ones adds. */
    private static final int MORE_CONVERSATIONS_COUNT = 30;

    private ListView conversationListView;
    private ConversationListAdapter adapter;
    /** Users asked of the directory for their names, asked once each. */
    private final Set<String> requestedUserIds = new HashSet<String>();
    /**
     * True from sending a history request until a history or error message arrives; onScroll fires
     * many times while at the bottom and this keeps it to one request.
     */
    private boolean moreConversationsRequested = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversation_list, container, false);
        conversationListView = (ListView) view.findViewById(R.id.history_list);
        setupViews(inflater, (FrameLayout) view.findViewById(R.id.fl_conversation_list), true);
        // The logged-in id lets the adapter leave the user out of every title.
        adapter = new ConversationListAdapter(navigationActivity, getDir(), getSytetixApp().getLoggedInUserId());
        conversationListView.setAdapter(adapter);
        conversationListView.setOnItemClickListener(this);
        conversationListView.setOnScrollListener(this);
        view.findViewById(R.id.new_conversation_button).setOnClickListener(this);
        return view;
    }

    @Override
    public ConversationListFragment newInstance() {
        return new ConversationListFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActionBar actionBar = navigationActivity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setTitle(R.string.layout_chats_title);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the store each time the tab shows, so changes made while away appear.
        refresh();
    }

    @Override
    public void handleVapMessage(int messageType, Object message) {
        super.handleVapMessage(messageType, message);
        // Any error message clears the flag too, so after a failed request the next scroll can
        // send another. Other types are ignored.
        switch (messageType) {
        case SytetixIpcChatMessageType.CHAT_HISTORY_MSG_TYPE:
        case SytetixIpcControlMessageType.ERROR_MSG_TYPE:
            // A history answer (or an error) ends the request for older conversations.
            moreConversationsRequested = false;
            refresh();
            break;
        case SytetixIpcControlMessageType.CHAT_UNREAD_COUNT_UPDATE_MSG_TYPE: // unread chats changed
        case SytetixIpcControlMessageType.CONVERSATION_ID_UPDATE_MSG_TYPE: // a new conversation got its id
        case SytetixIpcChatMessageType.CHAT_MSG_TYPE:
        case SytetixIpcChatMessageType.CHAT_STATUS_MSG_TYPE:
        case SytetixIpcChatMessageType.CONVERSATION_INFO_MSG_TYPE:
            refresh();
            break;
        default:
            break;
        }
    }

    /**
     * Conversations without any chat (a new one not yet written to, or one cleared) are left out.
     */
    private void refresh() {
        // Rebuilt from scratch on every refresh rather than patched.
        List<ChatPreview> previews = new ArrayList<ChatPreview>();
        ChatStorage chatStorage = getSytetixApp().getChatStorage();
        // Without a store the list ends up empty and the empty state is shown.
        if (chatStorage != null) {
            for (ConversationInfo conversationInfo : chatStorage.getConversations()) {
                String conversationId = conversationInfo.getConversationId();
                UnifiedChatData lastChat = chatStorage.getLastChatMessageFromConversation(conversationId);
                if (lastChat != null) {
                    previews.add(new ChatPreview(conversationInfo, lastChat, chatStorage.getConversationUnreadCount(conversationId)));
                }
            }
        }
        ChatUiUtil.sortPreviewChatListByDateDescending(previews);
        adapter.setPreviews(previews);
        // Runs on each refresh; requestedUserIds keeps this from asking again.
        requestUnknownUsers(previews);
        // Comes after setPreviews because hasItemsInList reads the adapter's new count.
        checkToDisplayProgressOrEmpty();
    }

    /**
     * Asks the directory for participants it does not hold yet, so their names can be shown;
     * nodesAdded redraws the rows.
     */
    private void requestUnknownUsers(List<ChatPreview> previews) {
        List<DirectoryObjectId> unknownUsers = new ArrayList<DirectoryObjectId>();
        for (ChatPreview preview : previews) {
            for (String userId : adapter.getOtherParticipantIds(preview)) {
                // The cache is checked first, so a user already known is never added to the set;
                // add returns false for a repeat, so a user in three conversations gives one
                // request.
                if (getDir().getCachedUser(userId) == null && requestedUserIds.add(userId)) {
                    unknownUsers.add(DirectoryObjectId.createUserObjId(userId));
                }
            }
        }
        if (!unknownUsers.isEmpty()) {
            // Passing this makes the directory report back through nodesAdded.
            getDir().setActiveNodesById(unknownUsers, this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer is the one row past the conversations.
        if (position < adapter.getCount()) {
            // The conversation id is what the next screen receives.
            navigationActivity.startNextActivity(AbstractNavigationActivity.CHAT_PREVIEW_ROW_CLICKED_TRIGGER,
                    adapter.getItem(position).getConversationInfo().getConversationId());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.new_conversation_button) {
            navigationActivity.startNextActivity(AbstractNavigationActivity.NEW_CHAT_MESSAGE_CLICKED_TRIGGER);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires once the last row is visible: with firstVisibleItem 20, visibleItemCount 10 and
        // totalItemCount 30, 30 >= 30 triggers. An empty list never asks.
        if (adapter != null && adapter.getCount() > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
            requestMoreConversations();
        }
    }

    /**
     * Asks for all conversations up to MORE_CONVERSATIONS_COUNT more than the store holds (one
     * extra, so that HasMoreConversationsUtil can tell whether there are still more).
     */
    private void requestMoreConversations() {
        ChatStorage chatStorage = getSytetixApp().getChatStorage();
        // Stops while a request is open, without a store, when the store reports no more, or while
        // the initial history is still loading.
        if (moreConversationsRequested || chatStorage == null || !chatStorage.hasMoreConversations() || isLoadingInitialData()) {
            return;
        }
        moreConversationsRequested = true;
        // With 40 conversations stored, limit is 70 and the request asks for 71.
        int limit = chatStorage.getConversations().size() + MORE_CONVERSATIONS_COUNT;
        String requestKey = getSytetixApp().getServiceProxy().requestChatHistory(limit + 1, 1, false);
        // The limit is stored under the key this request returned.
        HasMoreConversationsUtil.getInstance().setLastAllConversationLimit(requestKey, limit);
    }

    @Override
    public void nodesAdded(List<DirectoryNode> newMembers) {
        // While paused nothing is redrawn; onResume's refresh redraws anyway.
        if (isResumed()) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void nodesUpdated(List<DirectoryNode> updatedMembers) {
        if (isResumed()) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Removals leave the rows as they are until the next refresh.
     */
    @Override
    public void nodeRemoved(DirectoryNode deletedMember) {
    }

    @Override
    protected boolean isLoadingInitialData() {
        // Also used by requestMoreConversations to hold off older conversations until the first
        // history is in.
        return RequestRetryManager.INSTANCE.isHandlingInitialChatHistory();
    }

    @Override
    protected boolean hasItemsInList() {
        // Counts previews, so conversations without any chat do not count as items.
        return adapter.getCount() > 0;
    }
}
