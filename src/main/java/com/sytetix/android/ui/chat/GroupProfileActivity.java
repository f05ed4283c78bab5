/*
 * Shows a group conversation's profile: a header with the subject and a group or broadcast icon,
 * then a list of member rows. Members come from the conversation's withIds, resolved through the
 * directory cache. The logged-in user is appended when missing, except for one-shot messages, and
 * the list is sorted by name. On resume the activity either asks the proxy for conversation info
 * and rebuilds when the CONVERSATION_INFO reply reaches handleVapMessage, or rebuilds from the
 * held ids after 100 ms. Loaded members are registered as active directory nodes so nodesUpdated
 * can refresh their rows, and they are deactivated again in onPause.
 */
package com.sytetix.android.ui.chat;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.type.SytetixIpcChatMessageType;
import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.text.ConversationInfo;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.directory.profile.myprofile.MyProfileActivity;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.android.ui.util.DirectoryViewUtil;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class GroupProfileActivity extends AbstractSytetixActivity implements DirectoryListener, AbsListView.OnScrollListener {
    private static Logger log = Logger.getLogger(GroupProfileActivity.class.getName());
    /**
     * Triggers are routed to target activities by getNextActivity; the two public ones can also be
     * used from outside this class.
     */
    private static final String PROFILE_TRIGGER = "PROFILE_TRIGGER";
    public static final String MY_PROFILE_TRIGGER   = "MY_PROFILE_TRIGGER";
    public static final String BACK_TO_CHAT_CLICKED_TRIGGER = "BACK_TO_CHAT_CLICKED_TRIGGER";

    private ListView membersList;
    private UserListAdapter userListAdapter;

    private ConversationInfo conversationInfo;

    /**
     * Threshold for trusting the held ids: five or fewer (or none) cause a fresh conversation-info
     * request instead of a local build.
     */
    private static final int INITIAL_CONVERSATION_IDS = 5;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.info("GroupProfileActivity created");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_profile);

        // Stops before reading extras and building the UI when the activity is already finishing.
        if (isFinishing()) return;

        // The conversation arrives as the serializable extra; later methods dereference it without
        // a null check, so the extra must be present.
        conversationInfo = (ConversationInfo) super.getExtraSerializableData();
        setupActionBar();
        setupUI();
        Properties properties = new Properties();
        properties.put("profileOwner",    "Other user");
        properties.put("profileType",     "Group Message Profile");
        AnalyticsUtil.trackEvent("Profile Viewed", properties);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Example: 3 known ids (or a null or empty list) send a request and the list fills when
        // the reply arrives; 8 ids skip the request and load from the cache.
        if (CollectionUtil.isNullOrEmpty(conversationInfo.getWithIds()) || conversationInfo.getWithIds().size() <= INITIAL_CONVERSATION_IDS) {
            super.getProxy().requestConversationInfo(conversationInfo.getConversationId());
        }  else {
            // The Handler is created in onResume on the main thread, so loadMemberList runs there
            // 100 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadMemberList();
                }
            }, 100);
        }
    }

    @Override
    protected void onPause() {
        // Member nodes registered in loadMemberList are released before the activity pauses; they
        // are registered again on the next load.
        super.getDir().deactivateActiveNodes();
        super.onPause();
    }

    private void setupUI() {
        membersList = (ListView) findViewById(R.id.list_group_members);
        membersList.setOnScrollListener(this);

        View.OnClickListener onClickLister = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // One-shot conversations list only the undisclosed-recipients placeholder, so
                // their row clicks do nothing.
                if (!conversationInfo.isOneShotMessage()) {
                    DirectoryNode directoryNode = userListAdapter.getMatchedUser(view);
                    // Clicking your own row opens your editable profile; any other member opens
                    // the user profile activity.
                    String trigger = directoryNode.getObjId().equals(getDir().getLoggedInUserId()) ? MY_PROFILE_TRIGGER : PROFILE_TRIGGER;
                    startNextActivity(trigger, directoryNode);
                    AnimationHelper.animatePullUp(GroupProfileActivity.this);
                }
            }
        };

        // Inflated with the list as parent only for layout parameters; it is attached later
        // through addHeaderView.
        View headerView = getLayoutInflater().inflate(R.layout.header_group_members_list, membersList, false);
        final TextView groupNameText = (TextView) headerView.findViewById(R.id.group_name_text);

        if (StringUtil.isNullOrEmpty(conversationInfo.getSubject())) {
            groupNameText.setText(getString(R.string.group_subject_default_string));
        } else {
            groupNameText.setText(conversationInfo.getSubject());
        }

        final ImageView groupProfileIcon = (ImageView) headerView.findViewById(R.id.iv_group_profile_icon);
        if (conversationInfo.isBroadcast() && !conversationInfo.isOneShotMessage()) {
            groupProfileIcon.setImageResource(R.drawable.vcom_dir_cellicon_group_broadcast_a);
        } else {
            groupProfileIcon.setImageResource(R.drawable.vcom_dir_cellicon_group_a);
        }

        membersList.addHeaderView(headerView);

        // One-shot conversations start with a placeholder user with id "-1" labelled as
        // undisclosed recipients; others start empty until loadMemberList fills the list.
        userListAdapter = new UserListAdapter(this,
                conversationInfo.isOneShotMessage() ? new ArrayList<DirectoryNode>(Arrays.asList(new DirectoryNode(new User("-1", getString(R.string.undisclosed_recipients))))) : new ArrayList<DirectoryNode>(), onClickLister);
        membersList.setAdapter(userListAdapter);
    }

    private void loadMemberList(){

            List<DirectoryNode> members = new ArrayList<>();
            boolean isUserIncluded = false;

            // Each id is resolved from the directory cache and the node is dereferenced at once,
            // so the lookup must yield a node for every id.
            for (String userId : conversationInfo.getWithIds()) {
                DirectoryNode node = super.getDir().getSafeCachedUser(userId);
                members.add(node);
                if (node.getObjId().equals(getDir().getLoggedInUser().getObjId())) {
                    isUserIncluded = true;
                }
            }
            // A non-one-shot group always lists the logged-in user, even when the server's ids
            // leave them out.
            if (!conversationInfo.isOneShotMessage() && !isUserIncluded) {
                members.add(getDir().getLoggedInUser());
            }
        // Sorting happens after the append so the logged-in user lands in name order with everyone
        // else.
        Collections.sort(members, DirectoryViewUtil.userNameComparator);
            // Registering this activity as the listener is what routes later changes to these
            // nodes into nodesUpdated.
            super.getDir().setActiveNodesByObject(members, this);
        userListAdapter.clear();
        // The adapter is cleared first because this runs again on each reply or resume; for
        // one-shot messages the placeholder is re-added ahead of the members so it stays on top.
        if (conversationInfo.isOneShotMessage()) {
            userListAdapter.add(new DirectoryNode(new User("-1", getString(R.string.undisclosed_recipients))));
        }
        userListAdapter.addAll(members);
        userListAdapter.notifyDataSetChanged();
    }

    private void setupActionBar()  {
         final ActionBar actionBar = getActionBar();
         if (actionBar == null) return;

         // Shows only the custom view, dropping the default title and home elements.
         actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
         actionBar.setCustomView(getLayoutInflater().inflate(R.layout.action_bar_group_profile, null));
    }

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
        // Unknown triggers fall through to null.
        if (trigger.equals(PROFILE_TRIGGER)) {
            return AbstractSytetixApplication.getInstance().getUserProfileActivityClass();
        }
        if (trigger.equals(MY_PROFILE_TRIGGER)) {
            return MyProfileActivity.class;
        }
        if (trigger.equals(BACK_TO_CHAT_CLICKED_TRIGGER)) {
            return ChatActivity.class;
        }
        return null;
    }

    /**
     * Same effect as the back key: returns to the chat for this conversation id.
     */
    public void actionBarBackClicked(View v) {
        startNextActivity(BACK_TO_CHAT_CLICKED_TRIGGER, conversationInfo.getConversationId(), true);
        AnimationHelper.animateEnterActivity(this);
    }

    @Override
    public void nodesAdded(List<DirectoryNode> nodes) {
    }

    @Override
    public void nodesUpdated(List<DirectoryNode> nodes) {
        // Refreshes rows for directory changes to the nodes registered in loadMemberList.
        userListAdapter.updateUsers(nodes);
    }

    @Override
    public void nodeRemoved(DirectoryNode removedNode) {

    }

    @Override
    public void handleVapMessage(int messageType, Object data) {
        super.handleVapMessage(messageType, data);

        // The stored info is re-read by conversation id after the base class has handled the
        // message, then the member list is rebuilt from it.
        if (messageType == SytetixIpcChatMessageType.CONVERSATION_INFO_MSG_TYPE) {
            conversationInfo = getChatStorage().getConversationInfo(conversationInfo.getConversationId());
            loadMemberList();
        }
    }

    @Override
    public void onBackPressed() {
        startNextActivity(BACK_TO_CHAT_CLICKED_TRIGGER, conversationInfo.getConversationId(), true);
        AnimationHelper.animateEnterActivity(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Avatar downloads pause while the list moves. Once it is idle they resume, and
        // notifyDataSetChanged rebinds the visible rows so they can request the avatars they
        // skipped.
        if(scrollState != SCROLL_STATE_IDLE){
            userListAdapter.disableAvatarDownload();
        }else{
            userListAdapter.enableAvatarDownload();
            userListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }
}
