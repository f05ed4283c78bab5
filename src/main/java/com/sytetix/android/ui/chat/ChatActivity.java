/*
 * Shows one conversation and keeps it in step with storage and the server connection. It picks the
 * conversation from the launch extras or saved state, fills a ChatAdapter from chatStorage, and
 * reacts to IPC messages delivered to handleVapMessage by reloading the list, showing typing
 * bubbles, updating the badge or refreshing mute state. When fewer than one block of messages is
 * stored locally it asks the proxy for chat history. While that request is pending,
 * waitForChatHistoryResponse holds back read receipts in messagesReadBeforeChatHistoryResponse
 * until the history arrives. Outgoing text, quick responses and inter-app images all go through
 * sendChat, which reloads the list from storage and scrolls to the end. Drafts, reading position
 * and mute state live in conversationInfo, which is compared against storage after each IPC
 * message.
 */
package com.sytetix.android.ui.chat;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.sytetix.android.R;
import com.sytetix.android.lib.service.type.SytetixIpcChatMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.text.ConversationInfo;
import com.sytetix.android.lib.storage.text.Draft;
import com.sytetix.android.lib.storage.text.UnifiedChatData;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.app.RequestRetryManager;
import com.sytetix.android.ui.app.UnavailablePromptActionListener;
import com.sytetix.android.ui.interapp.actions.Action;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.interapp.actions.ChatActionInfo;
import com.sytetix.android.ui.interapp.actions.InterAppError;
import com.sytetix.android.ui.interapp.actions.VoiceActionInfo;
import com.sytetix.android.ui.notification.SytetixNotification;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.android.ui.util.ApplicationUtil;
import com.sytetix.android.ui.util.ChatUiUtil;
import com.sytetix.android.ui.util.UserDisplayUtil;
import com.sytetix.android.ui.widgets.SlidingBanner;
import com.sytetix.android.ui.widgets.TextSizePinchDetector;
import com.sytetix.android.util.ImageCacheManager;
import com.sytetix.android.util.ImageUtil;
import com.sytetix.android.util.SystemUtil;
import com.sytetix.protocol.util.CollectionUtil;
import com.sytetix.protocol.util.LangUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.ProtocolUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.message.ChatHistoryResponse;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.UserActivityUpdate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Listener interfaces for clicks, adapter callbacks, list scrolling and layout, image downloads,
 * the bottom-sheet menu and banner state changes all point at this activity, so every one of these
 * callbacks reads and writes the same fields.
 */
public class ChatActivity extends BaseChatActivity
        implements View.OnClickListener, ChatAdapter.Listener, AbsListView.OnScrollListener,
        ImageCacheManager.ImageDownloadListener, MenuItem.OnMenuItemClickListener,
        SlidingBanner.SlidingBannerEvents, View.OnLayoutChangeListener {

    /**
     * Trigger keys passed to startNextActivity and matched again in getNextActivity; only equality
     * between these constants matters.
     */
    private static final String PROFILE_TRIGGER = "PROFILE_TRIIGER";
    private static final String GROUP_PROFILE_TRIGGER = "GROUP_PROFILE_TRIGGER";
    /**
     * Tag value put on the input field when its text came from an inter-app action, so that
     * cancelling the unavailable prompt clears only that text and leaves typed text alone.
     */
    private static final String INTERAPP_DRAFT_POPULATED = "INTERAPP_DRAFT_POPULATED";
    /**
     * Delay after which we remove the typing notification after we've received one
     */
    private static final int TYPING_DISPLAY_TIMEOUT_MILLIS = 5000;

    /**
     * Minimum interval between typing notifications sent by client to indicate
     * that the current user is actively typing in a conversation.
     */
    private static final int TYPING_REPORT_MINIMUM_INTERVAL_MILLIS = 2500;

    /**
     * The number of chat messages to retrieve from the server at a time.
     */
    private static final int CHAT_HISTORY_REQUEST_BLOCK_SIZE = 20;
    private static final Logger log = Logger.getLogger(ChatActivity.class.getName());

    /**
     * Re-bound each time setupActionBar inflates a fresh custom view; setTitle writes the title
     * into it.
     */
    private TextView actionBarTitle;

    /**
     * The list has a header view at position 0, so list positions run one ahead of adapter
     * positions.
     */
    private ListView chatMessagesList;
    /**
     * Created in displayChatMessages on first display or when the launch extras name a different
     * conversation; null before that, which scrollToEnd checks.
     */
    private ChatAdapter adapter;

    private ImageView actionBarProfile;
    /**
     * Replaced from storage by loadConversationInfo, onRestoreInstanceState and handleVapMessage,
     * so code reads its fields on each use instead of keeping copies.
     */
    private ConversationInfo conversationInfo;

    /**
     * Read by the touch listener, which skips pinch handling while the state is STARTED_SCROLLING,
     * and by the history handler, which shows the empty-history toast only after an explicit
     * request for earlier chats.
     */
    private ChatStateMachine chatStateMachine;
    /**
     * Time in epoch milliseconds of the last typing notification sent; it starts at 0, so the
     * first keystroke always passes the interval check.
     */
    private long lastTypingNotificationTimestamp;
    /**
     * Bottom edge seen by the previous onLayoutChange; starting at 0 means the first layout never
     * triggers an auto scroll.
     */
    private int onLayoutBottomPosition;
    /**
     * Used only to suppress repeated log lines when scrolling to the same position again.
     */
    private int lastLoggedScrollPosition;

    /**
     * Font size at the start of a pinch; onTextSizeChangeCompleted compares against it to decide
     * whether the new size must be saved.
     */
    private int startFontSize;

    /**
     * Inflated once and reused as the broadcast footer; added and removed with the list's footer
     * calls.
     */
    private View disclaimerView;
    private View bottomBar;
    private View badgeRoot;
    private TextView badgeTextView;

    /**
     * Set by handleInterAppAction when the inter-app request carries a cancel URI; opened by the
     * back button instead of leaving the screen.
     */
    private Uri cancelActionUri;
    /**
     * Cleared when a status update moves the callback link onto the last message, after which the
     * back button behaves normally again.
     */
    private boolean shouldTriggerCancelAction = false;

    /**
     * Sender ids already registered with the directory for presence updates. It only grows, except
     * in clearChats, and handleVapMessage uses it to decide whether a new message needs another
     * subscription.
     */
    private Set<DirectoryObjectId> senders = new HashSet<>();
    /**
     * Created in setupUiListeners and fed touch events by the list's touch listener.
     */
    private TextSizePinchDetector pinchDetector = null;
    /**
     * Set on any touch of the list and consumed once the scroll goes idle, so programmatic scrolls
     * do not overwrite the saved reading position.
     */
    private boolean userScrolled = false;
    /**
     * Messages that came into view while a history request was pending; their read receipts are
     * sent and the set emptied when the history arrives and the activity is not paused.
     */
    private HashSet<UnifiedChatData> messagesReadBeforeChatHistoryResponse
            = new HashSet<>();
    /**
     * Set true before each history request and false when any history response is handled.
     */
    private boolean waitForChatHistoryResponse;

    /**
     * Quick response the user picked while unavailable; sent by the prompt listener once the user
     * becomes available, and dropped if they cancel.
     */
    String selectedQuickMessage = null;

    /**
     * Created lazily in refreshMutedBanners; its tag holds the mute state the banner last showed.
     */
    private SlidingBanner mutedConversationBanner;
    /**
     * Set when the banner must finish hiding before it shows the new mute state; onStateChange
     * acts on it once the banner reaches HIDDEN.
     */
    private boolean showToggle;

    /**
     * Maps a trigger key to the activity to open next; any key not listed yields null.
     */
    @Override
    protected Class<? extends AbstractSytetixActivity
            > getNextActivity(String sourceTrigger) {
        switch (sourceTrigger) {
            case PROFILE_TRIGGER:
                return AbstractSytetixApplication.getInstance().getUserProfileActivityClass();
            case GROUP_PROFILE_TRIGGER:
                return GroupProfileActivity.class;
            // Matches the key that onBackPressed passes, so back navigation leads to the home
            // screen class.
            case "TEXT_LIST_TRIGGER":
                return AbstractSytetixApplication.getInstance().getHomeScreenActivityClass();
            default:
                return null;
        }
    }

    /**
     * Sets up the list, its header and listeners; the chats themselves are first shown by
     * displayChatMessages, which sessionReestablished calls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.info("ChatActivity created");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // If the activity is already finishing after the base setup, none of the views or storage
        // are wired up.
        if (isFinishing()) {
            return;
        }

        // Must be assigned before loadConversationInfo below, which reads conversations from this
        // storage.
        chatStorage = super.getSytetixApp().getChatStorage();
        chatStateMachine = new ChatStateMachine(ChatState.STOPPED_SCROLLING);

        chatMessagesList = (ListView) super.findViewById(R.id.chat_messages_list);
        chatMessagesList.setOnScrollListener(this);
        chatMessagesList.addOnLayoutChangeListener(this);
        // Long-pressing a list row opens the copy menu built in onCreateContextMenu.
        registerForContextMenu(chatMessagesList);

        // Inflated with no parent; the header holds the clear and load-earlier buttons and sits at
        // list position 0.
        final View headerContent = getLayoutInflater().inflate(R.layout.header_chat_activity_list,
                null);

        final TextView clearChatsButton =   (TextView) headerContent.findViewById(R.id.clear_chats_button);
        final TextView earlierChatsButton = (TextView) headerContent.findViewById(R.id.earlier_chats_button);

        clearChatsButton .setOnClickListener
                (new View.OnClickListener() {
                    @Override public void  onClick(View v) { clearChats(); }
                });
        earlierChatsButton.setOnClickListener
                (new View.OnClickListener() {
                    @Override public void  onClick(View v) { loadEarlierChats(); }
                });

        // Added here before displayChatMessages sets the adapter, so the header is present from
        // the first display.
        chatMessagesList.addHeaderView(headerContent);
        // Only uses the saved state on a restart; displayChatMessages calls this again with null
        // to pick up any new launch extras.
        loadConversationInfo(savedInstanceState);
    }

    /**
     * Only the chat list gets the clipboard menu; other views registered for context menus get
     * nothing here.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.chat_messages_list) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.clipboard_menu, menu);
        }
    }

    /**
     * Every menu item copies the pressed message's text, whatever its id, then defers to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Reads through the list rather than the adapter because info.position counts the header
        // row.
        UnifiedChatData ucd = (UnifiedChatData)chatMessagesList.getItemAtPosition(
                info.position);
        ApplicationUtil.copyStringToClipboard(ucd.getText(), this);
        return super.onContextItemSelected(item);
    }

    /**
     * Replaces the stored intent so later reads of the launch request see the new one instead of
     * the intent that first created the activity.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        setIntent(newIntent);
    }

    /**
     * Inserts the quick message chosen on another screen at the cursor. For a draft "Hi there"
     * with cursor end 2 and result " you", the draft becomes "Hi you there"; a negative cursor
     * appends at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == QUICK_MESSAGE_REQUEST_CODE
                && resultCode== Activity.RESULT_OK && data.getExtras() != null) {

            String result = data.getExtras().getString("selectedMessage");
            // A stored draft takes precedence over the field, and loadDraft then copies the edited
            // draft back into the field.
            Draft draft = chatStorage.getDraft(conversationInfo.getConversationId());

            if (draft != null) {
                StringBuilder draftTxt = new StringBuilder(draft.getText());
                draftTxt.insert(draft.getCursorEnd() >= 0 ? draft.getCursorEnd() : draftTxt.length(), result);
                draft.setText(draftTxt.toString());
                chatStorage.saveDraft(conversationInfo.getConversationId(), draft);
                loadDraft();
            } else {
                // Without a draft the text goes straight into the field at its selection end, or
                // is appended when there is no selection.
                int end = inputChatTextField.getSelectionEnd();
                inputChatTextField.getText().insert(end >= 0 ? end : inputChatTextField.getText().length(), result);
            }
            hideMessageOptions();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Main render path: refreshes the conversation, builds or refreshes the adapter, then sets up
     * the font, action bar, scroll, footer, bottom bar, draft and inter-app action in that order.
     */
    private void displayChatMessages() {
        // Rendering is skipped while the pin lock or the disconnected dialog is up; it runs again
        // through sessionReestablished.
        if (isShowingPinLock || disconnectedDialog != null) {
            //if is pin unlock or disconnected then we dont want to reload the chats
            return;
        }

        //get conversation info again in case it has changed while the activity was paused
        loadConversationInfo(null);

        // adapter is null on first launch of the class
        if (adapter == null || receivedDifferentConversationId()) {

            // Stored chats for this conversation; this list is also handed to the new adapter
            // below.
            List<UnifiedChatData> ucdList = chatStorage.getConversationChatList(
                    conversationInfo.getConversationId());

            // Tops the list up to one block: with 7 chats stored, 13 older chats are requested,
            // starting before the first stored message key. Temporary ids and one-shot messages
            // never request history.
            if (ucdList.size() < CHAT_HISTORY_REQUEST_BLOCK_SIZE
                    && conversationInfo.hasValidConversationId()
                    && !conversationInfo.isOneShotMessage()) {
                //Not enough chats locally, so request the missing part of a block
                //from the chat history.
                int numberChatsToRequest = CHAT_HISTORY_REQUEST_BLOCK_SIZE - ucdList.size();
                // Raised before the request so that read receipts for messages seen meanwhile are
                // queued instead of sent.
                waitForChatHistoryResponse = true;
                super.getProxy().requestChatHistory(
                        conversationInfo.getConversationId(),
                        numberChatsToRequest,
                        chatStorage.getFirstChatMessageKey(
                                conversationInfo.getConversationId()));
            }

            // A new adapter replaces any previous one, so the list, touch listeners and banner are
            // set up again for the new conversation.
            adapter = new ChatAdapter(
                    this,
                    conversationInfo,
                    ucdList,
                    this);
            chatMessagesList.setAdapter(adapter);

            setupUiListeners();
            refreshMutedBanners();

        } else if (chatStorage.getConversationUnreadCount(
                conversationInfo.getConversationId()) > 0) {
            // With the same conversation still shown, the list is only reloaded when unread
            // messages arrived while it was away, and their senders are subscribed.
            updateDisplayedChatsFromStorage(false, true);
        }

        // The stored font size is applied on every display, so a size set elsewhere takes effect
        // here.
        startFontSize = getSytetixApp().getPreferenceStorage().getConversationFontSize();
        adapter.setFontSize(startFontSize);

        // Inflates a new custom action bar each time, which also refreshes the title and unread
        // badge.
        setupActionBar();
        autoScroll();

        // Chat notifications are cleared once the conversation is on screen.
        SytetixNotification.cancelExistingChatNotifications(this);

        // Broadcasts get a footer disclaimer; other conversations have any earlier footer removed.
        if (conversationInfo.isBroadcast()) {
            showDisclaimerForBroadcast();
        } else {
            clearExistingBroadcastDisclaimer();
        }

        if (bottomBar == null) {
            bottomBar = findViewById(R.id.chat_activity_bottom_bar);
        }

        setupBottomBar(bottomBar);

        // Load any draft that had been saved
        loadDraft();

        // Runs after the draft is loaded, so text supplied by an inter-app action replaces any
        // draft text in the field.
        handleInterAppAction();

        // Keeps the soft keyboard hidden when the bottom bar is hidden because replying is not
        // allowed.
        if (!canReply()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

    }

    /**
     * A muted conversation gets the longer show time and an unmute action; unmuting shows a
     * shorter notice without an action.
     */
    private void showMutedBanner() {
        if (conversationInfo.isMuted()) {
            mutedConversationBanner.setShowTime(
                    getResources().getInteger(R.integer.banner_show_time_ms));
            mutedConversationBanner.setText(getString(R.string.banner_muted));
            mutedConversationBanner.showAction();
        } else {
            mutedConversationBanner.setShowTime(
                    getResources().getInteger(R.integer.banner_show_time_short_ms));
            mutedConversationBanner.setText(getString(R.string.banner_unmuted));
            mutedConversationBanner.hideAction();
        }
        bannerCoordinator.showBanner(mutedConversationBanner);
    }

    /**
     * Shows the mute banner only when the mute state differs from the one the banner last showed.
     * A missing tag counts as unmuted, so opening an unmuted conversation shows nothing while
     * opening a muted one shows the banner.
     */
    private void refreshMutedBanners() {

        boolean updatedMute = conversationInfo.isMuted();

        if (mutedConversationBanner == null) {
            mutedConversationBanner = new SlidingBanner(this);
            mutedConversationBanner.setActionText(getString(R.string.unmute).toUpperCase());
            mutedConversationBanner.setActionListener(this);
            mutedConversationBanner.addToParent(findViewById(bannerRootViewId()));
            bannerCoordinator.registerBannerTop(mutedConversationBanner);
            mutedConversationBanner.addEventListener(this);
        }

        Boolean currentBanner = (Boolean) mutedConversationBanner.getTag();
        if (currentBanner == null) {
            currentBanner = false;
        }

        // Nothing has changed, so a banner already on screen is left as it is.
        if (currentBanner == updatedMute) {
            //Nothing changed
            return;
        }

        // Recorded before any animation starts so that a second call with the same state returns
        // early.
        mutedConversationBanner.setTag(updatedMute);
        SlidingBanner.SlidingBannerState bannerState = mutedConversationBanner.getState();
        // A hidden or waiting banner shows at once. A visible or appearing banner keeps its slot
        // reserved and hides first, and onStateChange then shows the new text once it reaches
        // HIDDEN. A banner already hiding only needs the flag.
        switch (bannerState) {
            case HIDDEN:
            case WAITING_SHOW_DELAY:
                showMutedBanner();
                break;
            case SHOWING:
                // Stops the pending auto hide so it cannot fire in the middle of the hide and
                // reshow.
                mutedConversationBanner.clearAutoHide();
                bannerCoordinator.reserveBannerSlot(mutedConversationBanner);
                bannerCoordinator.hideBanner(mutedConversationBanner);
                showToggle = true;
                break;
            case ANIMATING_SHOWING:
                bannerCoordinator.reserveBannerSlot(mutedConversationBanner);
                bannerCoordinator.hideBanner(mutedConversationBanner);
                showToggle = true;
                break;
            case ANIMATING_HIDING:
                showToggle = true;
                break;
            default:
                break;
        }
    }

    /**
     * True only when the launch extras carry a conversation id that differs from the current one;
     * no id in the extras gives false.
     */
    private boolean receivedDifferentConversationId() {
        // checks if new conversation Id is different from current conversationInfo
        String conversationIdFromActivityRequest = null;
        Parcelable conversationIdParcelable = super.getExtraParcelableData();
        Serializable conversationIdExtra = super.getExtraSerializableData();

        // A Bundle extra is checked before a String extra, matching the order used by
        // loadConversationInfo.
        if (conversationIdParcelable != null
                && conversationIdParcelable instanceof Bundle) {
            Bundle extras = (Bundle) conversationIdParcelable;
            conversationIdFromActivityRequest = extras.getString(
                    "CONVERSATION_ID_ARGS_KEY");
        } else if (conversationIdExtra != null && conversationIdExtra instanceof String){
            conversationIdFromActivityRequest = (String)conversationIdExtra;
        }

        return (conversationIdFromActivityRequest != null)
                && !LangUtil.safeEqualsNotNull(conversationIdFromActivityRequest,
                conversationInfo.getConversationId());

    }

    /**
     * Picks the conversation from, in order, a Bundle extra, a serializable extra, then the saved
     * state. If none is present, conversationInfo keeps its current value.
     */
    private void loadConversationInfo(Bundle savedInstanceState) {

        //First we load either our conversationInfo Parcelable or ID
        //Otherwise we restore the conversation and the photo path from the saved state
        if (getExtraParcelableData() != null) {
            updateConversationInfoFromParcelableExtra(super.getExtraParcelableData());
        } else if (getExtraSerializableData() != null) {
            updateConversationInfoFromExtra(super.getExtraSerializableData());
        } else if (savedInstanceState != null){
            // Same keys that onSaveInstanceState writes.
            String conversationId = savedInstanceState.getString("STATE_CONVERSATION_ID");

            conversationInfo = chatStorage.getConversationInfo(
                    conversationId);

            currentPhotoPath = savedInstanceState.getString("STATE_PHOTO_PATH");
        }

    }

    /**
     * Any footer is taken to be the disclaimer; it is the only footer this code adds.
     */
    private void clearExistingBroadcastDisclaimer()
    {
        if (chatMessagesList.getFooterViewsCount() > 0) {
            chatMessagesList.removeFooterView(disclaimerView);
        }

    }

    /**
     * Looks at the adapter item at index 0 and gives false for an empty list.
     */
    private boolean isLastChatFromLoggedInUser()
    {
        return (adapter.getCount() > 0)
                && adapter.getItem(0)
                            .isChatFromLoggedInUser(getSytetixApp().getLoggedInUserId());
    }

    /**
     * One-shot messages never allow replies; broadcasts allow them only when the item at index 0
     * came from the logged-in user; every other conversation allows them.
     */
    private boolean canReply()
    {
        return (!conversationInfo.isBroadcast()
                || isLastChatFromLoggedInUser()) && !conversationInfo.isOneShotMessage();
    }

    /**
     * Sender and receiver get different disclaimer text, and a one-shot broadcast from the sender
     * adds a second paragraph.
     */
    private void showDisclaimerForBroadcast() {
        if (disclaimerView == null) {
            disclaimerView = getLayoutInflater().inflate(
                    R.layout.layout_broadcast_disclaimer,
                    null);
        }

        TextView disclaimer = (TextView) disclaimerView.findViewById(R.id.tv_broadcast_footer_disclaimer);

        if (isLastChatFromLoggedInUser()) {
            String disclaimerText = getResources().getText(R.string.broadcast_disclaimer_sender).toString();

            if (conversationInfo.isOneShotMessage()) {
                disclaimerText += "\n\n" + getResources().getText(R.string.broadcast_too_large_sender_disclaimer);
            }
            disclaimer.setText(disclaimerText);
            disclaimer.setGravity(Gravity.CENTER);
        } else {
            disclaimer.setText(getResources().getText(
                            R.string.broadcast_disclaimer_receiver).toString());
        }

        // Only one-shot conversations force the text visible; otherwise the layout's own
        // visibility applies.
        if (conversationInfo.isOneShotMessage()) {
            disclaimer.setVisibility(View.VISIBLE);
        }

        // Guards against adding the same footer twice when the screen is shown again.
        if (chatMessagesList.getFooterViewsCount() == 0) {
            chatMessagesList.addFooterView(disclaimerView);
        }
    }

    /**
     * Applies a pending inter-app CHAT request. A request with an app URL is refused with an error
     * URI. An unsent request fills the text and maybe an image, while an already sent one opens
     * its success URI. The callback link and cancel URI are then stored for the conversation.
     */
    private void handleInterAppAction() {
        ActionInfo actionInfo = getInterAppActionInfo();

        if (actionInfo != null && actionInfo.getAction().equals(Action.CHAT)) {

            ChatActionInfo chatActionInfo = (ChatActionInfo)actionInfo;

            if (!StringUtil.isNullOrEmpty(chatActionInfo.getAppUrl())) {
                // Cleared before opening the error URI so the same request is not handled again on
                // the next display.
                clearInterAppActionInfo();
                openUri(chatActionInfo.createErrorUri(new InterAppError(
                        InterAppError.ERROR_CODE_ACTION_UNAVAILABLE,
                        "Action unavailable")));
                return;
            }

            if (!chatActionInfo.wasMessageSent()) {
                if (!StringUtil.isNullOrEmpty(chatActionInfo.getText())) {
                    // Marks the text as inter-app text; the unavailable prompt's cancel handler
                    // clears it using this tag.
                    inputChatTextField.setTag(
                            R.string.chat_interapp_draft_input_text_tag, INTERAPP_DRAFT_POPULATED);
                    inputChatTextField.setText(chatActionInfo.getText());
                }

                if (!StringUtil.isNullOrEmpty(chatActionInfo.getImageUrl())) {

                    // A supported image becomes the conversation's external image and loads as a
                    // thumbnail in the background; sendChat later sends its URL.
                    if (ImageUtil.isSupportedImage(chatActionInfo.getImageUrl())) {
                        conversationInfo.setExternalImageUrl(chatActionInfo.getImageUrl());
                        showImageSendingViews();
                        ImageCacheManager.getInstance().loadInMemoryThumbBitmap(
                                this.getApplicationContext(),
                                chatActionInfo.getImageUrl(), ivAttachedImage,
                                240,
                                240,
                                0,
                                this);
                    } else {
                        // An unsupported image is reported back to the calling app and the request
                        // is dropped.
                        onUnsupportedImageUrl(chatActionInfo);
                        clearInterAppActionInfo();
                    }
                    return; // if image, onImageDownloadFinished will call clearInterAppActionInfo.
                }

            } else {
                // A request already marked as sent only needs its success URI opened, when it has
                // one.
                if (chatActionInfo.hasSuccessUri()) {
                    openUri(Uri.parse(chatActionInfo.getXSuccess()),false);
                }
            }

            // put the callback url on the chat
            String callbackText = !StringUtil.isNullOrEmpty(chatActionInfo.getCallbackButtonLabel())
                    ? chatActionInfo.getCallbackButtonLabel() : getString(R.string.launch_link);
            // Held on the conversation until the next status update, when
            // updateDisplayedChatsFromStorage copies it onto the last message and clears it.
            conversationInfo.setCallbackText(callbackText);
            conversationInfo.setCallbackUrl(chatActionInfo.getXSuccess());
            // With a cancel URI present, the back button opens that URI instead of leaving.
            if (chatActionInfo.getXCancel() != null) {
                shouldTriggerCancelAction = true;
                cancelActionUri = chatActionInfo.createCancelUri();
            }
        }
        // Clears the request on every path that reaches here, so it is acted on only once.
        clearInterAppActionInfo();
    }

    /**
     * Marks the activity paused before anything else, so IPC handlers stop touching the list. The
     * conversation and draft are saved before the superclass pauses.
     */
    @Override
    public void onPause() {
        isActivityPaused = true;

        chatStorage.updateConversationInfo(conversationInfo);
        saveDraft();
        super.onPause();
    }

    /**
     * getAdapter here returns the list's own adapter, whose count includes the header and any
     * footer, so the check is against the very last row.
     */
    private boolean isListViewAtBottom() {
        return (chatMessagesList.getLastVisiblePosition() == chatMessagesList.getAdapter().getCount() - 1 &&
                chatMessagesList.getChildAt(chatMessagesList.getChildCount() - 1).getBottom() <= chatMessagesList.getHeight());
    }

    /**
     * Writes a draft when one already exists, so clearing the field overwrites it with empty text,
     * or when there is text or an attached image to keep.
     */
    @Override
    protected void saveDraft() {
        if (inputChatTextField == null) {
            return;
        }
        if (chatStorage.getDraft(conversationInfo.getConversationId()) != null
                 || shouldCreateDraft()) {

            // A null Editable is stored as empty text.
            String inputMessage = inputChatTextField.getText() == null ? ""
                    : inputChatTextField.getText().toString();
            int beginCursor = inputChatTextField.getSelectionStart();
            int endCursor = inputChatTextField.getSelectionEnd();

            // The attachment is saved as the displayed drawable together with the photo path and
            // priority flag, so loadDraft can restore all three.
            Drawable uploadImageFromView = ivAttachedImage.getDrawable();

            log.info("Save draft for conv : " + conversationInfo.getConversationId() +
                    " attachment included : " + (uploadImageFromView!=null));

            chatStorage.saveDraft(conversationInfo.getConversationId(),
                    new Draft(inputMessage, beginCursor, endCursor, uploadImageFromView,
                            currentPhotoPath, isMessagePriority));
        }
    }

    /**
     * Because && binds tighter than ||, this means: non-empty text in an existing field, or an
     * attached image on an existing image view.
     */
    private boolean shouldCreateDraft() {
        return (inputChatTextField != null &&
                !StringUtil.isNullOrEmpty(inputChatTextField.getText().toString())
                || (ivAttachedImage != null && ivAttachedImage.getDrawable() != null));
    }

    /**
     * Restores the field, priority flag, selection and attachment from the stored draft; without a
     * draft the field is left unchanged.
     */
    private void loadDraft() {
        if (chatStorage.getDraft(conversationInfo.getConversationId()) != null) {
            Draft draft = chatStorage.getDraft(conversationInfo.getConversationId());

            // Text is only set when it differs, since setText resets the selection and fires the
            // field's text watchers.
            if (!inputChatTextField.getText().toString().equals(draft.getText())) {
                inputChatTextField.setText(draft.getText());
            }

            isMessagePriority = draft.isMessagePriority();

            // A negative cursor value means no selection was saved, so the default cursor is kept.
            if (draft.getCursorBegin() >= 0
                    && draft.getCursorEnd() >= 0) {
                inputChatTextField.setSelection(draft.getCursorBegin(), draft.getCursorEnd());
            }

            // A saved attachment brings back its photo path and the image sending views.
            if (draft.getAttachment() != null) {
                ivAttachedImage.setImageDrawable(draft.getAttachment());

                currentPhotoPath = draft.getPhotoPath();

                showImageSendingViews();
            }
        }
    }

    /**
     * Hides the bar and keyboard when replies are not allowed; otherwise shows it without the
     * advanced option button and focuses the input.
     */
    @Override
    protected void setupBottomBar(View bottomBar) {
        super.setupBottomBar(bottomBar);
        if (!canReply()) {
            bottomBar.setVisibility(View.GONE);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } else {
            bottomBar.setVisibility(View.VISIBLE);
            View selectAdvancedOption = bottomBar.findViewById(
                    R.id.btn_select_advanced_options);
            selectAdvancedOption.setVisibility(View.GONE);
            inputChatTextField.requestFocus();
        }
    }

    /**
     * Returns a new listener each call. Becoming available re-enables input and sends a pending
     * quick message; cancelling drops that message and clears any inter-app text.
     */
    @Override
    protected UnavailablePromptActionListener getUnavailablePromptActionListener() {
        return new UnavailablePromptActionListener() {
            @Override
            public void loggedInUserMadeAvailable() {
                log.info("User made available, let them continue texting");
                clearInputFilter();
                updateSendButtonState();
                if (selectedQuickMessage != null) {
                    sendQuickMessage(selectedQuickMessage);
                }
            }

            @Override
            public void unavailablePromptDialogCanceled() {
                selectedQuickMessage = null;
                log.info("User chose not to go available, remove any drafts");
                // The text watcher is detached while the field is cleared so the clear does not
                // reach it, and reattached right after.
                inputChatTextField.removeTextChangedListener(getInputTextChangeListener());
                String inputTextTag = (String)inputChatTextField.getTag(R.string.chat_interapp_draft_input_text_tag);
                if (inputTextTag != null && inputTextTag.equalsIgnoreCase(INTERAPP_DRAFT_POPULATED)) {
                        inputChatTextField.getText().clear();
                        inputChatTextField.setTag(R.string.chat_interapp_draft_input_text_tag, null);
                }
                inputChatTextField.addTextChangedListener(getInputTextChangeListener());
            }
        };
    }

    /**
     * Clears the conversation on the server up to the last known message order, then clears local
     * storage, the adapter and the sender set. Only works for a conversation with a real id.
     */
    private void clearChats() {
        if (conversationInfo.hasValidConversationId()) {
            // clear the conversation up to the last message order known locally
            String lastChatMsgKey = chatStorage
                    .getLastMessageOrder(conversationInfo.getConversationId());
            // String comparison: an order of "0", or anything sorting at or below it, is treated
            // as an empty conversation and nothing is cleared.
            if (lastChatMsgKey.compareTo("0")>0) {
                getProxy().clearConversation(
                        conversationInfo.getConversationId(),
                        lastChatMsgKey);
                chatStorage.clearConversation(conversationInfo.getConversationId());
                adapter.clear();
                adapter.notifyDataSetChanged();
                // Emptying the sender set means senders of later messages are subscribed again.
                senders.clear();

            } else {
                log.info("Trying to clear an empty conversation, so just ignore request");
            }
        } else {
            log.warning("User wants to clear a conversation " +
                    "where the conversation id is still the temp one," +
                    "nothing can be done here :(");
        }
    }

    /**
     * Requests one block of 20 messages older than the first stored one. The state change makes an
     * empty reply show a toast.
     */
    private void loadEarlierChats() {
        if (conversationInfo.hasValidConversationId()) {

            String firstMsgInCachedList;
            firstMsgInCachedList = chatStorage.getFirstChatMessageKey(conversationInfo.getConversationId());

            if (!StringUtil.isNullOrEmpty(firstMsgInCachedList)) {
                chatStateMachine.setCurrentState(ChatState.STARTED_LOADING_EARLIER_CHATS);
                waitForChatHistoryResponse = true;
                getProxy().requestChatHistory(
                        conversationInfo.getConversationId(),
                        CHAT_HISTORY_REQUEST_BLOCK_SIZE, firstMsgInCachedList);
            } else {
                log.info("User wants to load more chats when the local conversation is empty");
                toastShort(getString(R.string.no_more_messages_to_load));
            }
        } else {
            log.warning("User wants to load more chats in a conversation " +
                    "where the conversation id is still the temp one," +
                    "nothing can be done here :(");
        }
    }

    /**
     * The advanced option is hidden with GONE, freeing its share of the row; the weight sum is
     * lowered by one alongside it so the remaining options are sized against the smaller total.
     */
    @Override
    protected void setupOptionMenu(View optionMenu) {
        super.setupOptionMenu(optionMenu);
        int totalWeight = (int) layoutMessageOptions.getWeightSum();
        layoutMessageOptions.setWeightSum(totalWeight - 1);
        optionAdvancedMessage.setVisibility(View.GONE);
    }

    /**
     * A DirectoryNode extra opens or creates the conversation with that user; a String extra is a
     * conversation id. The extra is cleared at the end so it is applied only once.
     */
    private void updateConversationInfoFromExtra(Serializable activityRequestExtra){

        if (activityRequestExtra instanceof DirectoryNode) {

            DirectoryNode userObj = (DirectoryNode)activityRequestExtra;
            // Default subject for the user, which a CHAT inter-app request with its own subject
            // overrides.
            String subject = ChatUiUtil.computeDefaultAdHocMessageSubject(userObj);

            // The node's tag is used once as initialText and then removed from the node.
            initialText = userObj.getTag();
            if (initialText != null) {
                userObj.setTagInfo(null);
            }

            ActionInfo actionInfo = getInterAppActionInfo();

            if (actionInfo != null && actionInfo.getAction().equals(Action.CHAT)) {

                ChatActionInfo chatActionInfo = (ChatActionInfo)actionInfo;

                if (!StringUtil.isNullOrEmpty(chatActionInfo.getSubject())) {
                    subject = chatActionInfo.getSubject();
                }
            }

            conversationInfo = chatStorage.getConversationInfoForUser(
                    userObj.getUserId(),
                    subject);

            // Subscribes to the user so presence updates reach nodesUpdated.
            subscribeToUser(userObj.getUserId());

        } else if (activityRequestExtra instanceof String){

            conversationInfo = chatStorage.getConversationInfo((String)activityRequestExtra);

            List<String> withIds = conversationInfo.getWithIds();
            if (withIds != null && !withIds.isEmpty()) {

                // A conversation counts as one-on-one only when its participant count matches the
                // server's one-on-one size and it is neither one-shot nor broadcast; other
                // non-one-shot conversations subscribe to every sender found in storage.
                if (isOneOnOneSizeForServerProtocol(withIds.size())
                        && !conversationInfo.isOneShotMessage()
                        && !conversationInfo.isBroadcast()) {
                        conversationInfo.setIsOneOnOneConversation(true);
                        subscribeToUser(
                                conversationInfo.getOtherSingleUserId(
                                        getSytetixApp().getLoggedInUserId()));

                } else if (!conversationInfo.isOneShotMessage()) {
                    subscribeToSenders(chatStorage.getConversationChatList(
                            conversationInfo.getConversationId()));
                }
            }

        }

        super.clearExtraSerializableData();
    }

    /**
     * Servers older than 3.6.0 count one participant in a one-on-one conversation and newer ones
     * count two. With a 3.6.0 server, a size of 2 gives true and a size of 1 gives false.
     */
    public static boolean isOneOnOneSizeForServerProtocol(int withSize) {
        return withSize
                == (ProtocolUtil.isVersionSmaller(
                        AbstractSytetixApplication.getServerVersion(), "3.6.0") ? 1 : 2);
    }

    /**
     * Adds every sender other than the logged-in user to senders, then registers the whole
     * accumulated set, including earlier entries, with the directory.
     */
    private void subscribeToSenders(List<UnifiedChatData> chatList) {
        for (UnifiedChatData ucd : chatList) {
            if (ucd.getFromId() != null &&
                    !ucd.getFromId().equals(getSytetixApp().getLoggedInUserId()))  {
                senders.add(DirectoryObjectId.createUserObjId(ucd.getFromId()));
            }
        }
        if (senders.size() > 0) {
            getDir().setActiveNodesById(new ArrayList<>(senders), this);
        }
    }

    /**
     * Reads the conversation id and recipient list from a Bundle extra and marks the conversation
     * one-on-one when there is exactly one recipient and it is not a broadcast; the extra is then
     * cleared.
     */
    @SuppressWarnings("unchecked")
    private void updateConversationInfoFromParcelableExtra(Parcelable activityRequestExtra) {
        if (activityRequestExtra instanceof Bundle) {
            Bundle extras = (Bundle) activityRequestExtra;
            String conversationId = extras.getString(
                    "CONVERSATION_ID_ARGS_KEY");

            conversationInfo = chatStorage.getConversationInfo(conversationId);
            ArrayList<String> conversationRecipients =
                    (ArrayList<String>) extras.getSerializable(
                            "CONVERSATION_RECIPIENTS_ARGS_KEY");

            // A missing conversation or empty recipient list is logged, and the conversation is
            // left as loaded.
            if (conversationInfo == null || conversationRecipients == null
                    || conversationRecipients.isEmpty()) {
                log.severe("Opening conversation with empty recipients");
            } else {
                //check for one on one conversation
                if (conversationRecipients.size() == 1
                        && !conversationInfo.isBroadcast()) {
                    conversationInfo.setIsOneOnOneConversation(true);

                    subscribeToUser(
                            conversationInfo.getOtherSingleUserId(
                                    getSytetixApp().getLoggedInUserId()));
                }
            }
        }

        super.clearExtraParcelableData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save UI state changes to the savedInstanceState.

        outState.putString("STATE_CONVERSATION_ID", conversationInfo.getConversationId());

        // Only a non-empty photo path is saved, so restore finds either a usable path or none.
        if (!StringUtil.isNullOrEmpty(currentPhotoPath)) {
            outState.putString("STATE_PHOTO_PATH", currentPhotoPath);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Reloads the conversation from storage and, for a saved photo path, decodes a sampled bitmap
     * into the attachment view. A path that is present but empty sets an upload error on the input
     * field.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        String conversationId = savedInstanceState.getString("STATE_CONVERSATION_ID");

        conversationInfo = chatStorage.getConversationInfo(conversationId);
        currentPhotoPath = savedInstanceState.getString("STATE_PHOTO_PATH");
        if (!StringUtil.isNullOrEmpty(currentPhotoPath)) {
            Bitmap imageBitmap = ImageUtil.decodeSampledBitmapFromPath(currentPhotoPath,
                    240,
                    240);
            showImageSendingViews();
            BitmapDrawable drawable = new BitmapDrawable(getResources(), imageBitmap);
            ivAttachedImage.setImageDrawable(drawable);
        } else if (currentPhotoPath != null) {
            log.warning("Could not retrieve image path from uri");

            if (inputChatTextField != null){
                inputChatTextField.setError(getString(R.string.chat_upload_image_error));
            }
        }
    }

    /**
     * Adds a QUICK_RESPONSE item keyed by the message, at most one at a time and never for
     * one-shot messages; it does not notify the adapter, so callers refresh the list afterwards.
     */
    private void addQuickResponsePopup(String msgKey) {
        if (!adapter.containsQuickResponsePopup() && !conversationInfo.isOneShotMessage()) {
            UnifiedChatData qrPopup =
                    new UnifiedChatData(
                            UnifiedChatData.Status.QUICK_RESPONSE,
                            msgKey);
            log.info("Add QR message popup : " + qrPopup.getMsgKey());
            adapter.add(qrPopup);
        }
    }

    /**
     * Removes the quick response item if one is showing and refreshes the list.
     */
    private void hideQuickResponsePopup(){
        UnifiedChatData qrPopup = adapter.getQuickResponseUcd();
        if (qrPopup != null) {
            log.info("Remove QR popup from " + qrPopup.getMsgKey());
            adapter.remove(qrPopup);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * An unavailable user is first prompted to go available; the chosen text waits in
     * selectedQuickMessage until the prompt listener sends or drops it.
     */
    @Override
    public void onQuickResponseSelected(String quickResponse) {
        if (!getSytetixApp().getPresenceManager().isUserUnavailable()) {
            sendQuickMessage(quickResponse);
        } else {
            selectedQuickMessage = quickResponse;
            displayUnavailablePrompt(getUnavailablePromptActionListener());
        }
    }

    /**
     * While history is pending, receipts are queued; handleVapMessage sends them when the history
     * response arrives.
     */
    @Override
    public void onReceivedChatInView(UnifiedChatData ucd) {
        if (waitForChatHistoryResponse) {
            messagesReadBeforeChatHistoryResponse.add(ucd);
        } else {
            notifyServerOfReadChat(ucd);
        }
    }

    /**
     * Sends at most one receipt per message: messages already read or already marked as sent are
     * skipped, and the item is marked as sent right after queuing.
     */
    private void notifyServerOfReadChat(UnifiedChatData ucd) {
        if (ucd.getReadTimestamp() == null && !ucd.hasReceiptBeenSent()) {
            RequestRetryManager.INSTANCE.sendReadReceipt(
                    ucd.getMsgKey(), conversationInfo.getConversationId(), ucd.getOrder());
            ucd.setSentReceipt(true);
        }
    }

    @Override
    public void onImageClicked(String imageUrl) {
        Intent intent = new Intent(this, ImageDetailActivity.class);
        intent.putExtra("com.sytetix.android.ui.SytetixIntentExtra", imageUrl);
        startActivity(intent);
    }

    /**
     * Scrolls to the end when an image placeholder goes away, only if the item is still in the
     * adapter and the conversation follows the last message.
     */
    @Override
    public void onImageLoadingLayoutDismissed(UnifiedChatData data) {
        if (conversationInfo.shouldScrollToLastMessage()) {
            int itemPosition = adapter.getPosition(data);
            if (itemPosition >= 0) {
                // When the device check passes, the scroll waits 250 ms and checks again, so it is
                // skipped if the user has scrolled away or the list is already at the bottom.
                if (SystemUtil.isMc40()) {
                    //Delay scrolling to bottom on MC40
                    new Handler(Looper.getMainLooper()).postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (conversationInfo.shouldScrollToLastMessage() && !isListAtBottom()) {
                                        scrollToEnd();
                                        log.info("scroll to end for MC40");
                                    }
                                }
                            },
                            250);
                } else {
                    scrollToEnd();
                }
            }
        }
    }

    /**
     * Puts the text in the input field and sends it through the normal text path; the pending
     * quick message is cleared even when the text is empty.
     */
    private void sendQuickMessage(String quickMessage) {
        hideQuickResponsePopup();
        if (!StringUtil.isNullOrEmpty(quickMessage)) {
            inputChatTextField.setText(quickMessage);
            sendChat(null, null);
        }
        selectedQuickMessage = null;
    }

    /**
     * Wires the pinch detector and list touch handling; called each time a new adapter is created.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupUiListeners() {

        //Setup pinchDetector
        pinchDetector = new TextSizePinchDetector(
                this,
                startFontSize,
                new TextSizePinchDetector.OnPinchListener() {
                    @Override
                    public void onPinch(int newSize) {
                        // The size changes during the pinch, but it is saved only when the gesture
                        // completes.
                        adapter.setFontSize(newSize);
                        runOnUiThread( () -> { adapter.notifyDataSetInvalidated(); } );
                    }

                    @Override
                    public void onTextSizeChangeCompleted(){
                        int newSize = adapter.getFontSize();
                        // Saving and analytics happen only when the final size differs from the
                        // size at the start, which then becomes the new baseline.
                        if (startFontSize != newSize) {
                            AnalyticsUtil.trackTextSizeChangedEvent(
                                    "Pinch to zoom", startFontSize, newSize);

                            //Final text size has changed and must be stored
                            getSytetixApp().getPreferenceStorage()
                                    .setAndSendConversationFontSize(getProxy(), newSize);
                            startFontSize = newSize;
                        }
                    }
                }
        );

        chatMessagesList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Pinches are ignored while the list is scrolling so a drag is not read as a zoom.
                if (chatStateMachine.getCurrentState() != ChatState.STARTED_SCROLLING) {
                    pinchDetector.onTouchEvent(event);
                }
                userScrolled = true;
                // Returning false lets the list still handle the touch for scrolling and
                // long-press.
                return false;
            }
        });
    }

    /**
     * Inflates and wires a new custom action bar for each display: profile, more and back buttons,
     * the unread badge and the title.
     */
    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View customActionBarView =
                getLayoutInflater().inflate(R.layout.action_bar_chat_activity,
                        null);

        actionBar.setCustomView(customActionBarView);

        actionBarTitle = (TextView) customActionBarView.findViewById(R.id.actionbar_title);

        actionBarProfile = (ImageView) customActionBarView.findViewById(R.id.actionbar_profile_image);
        actionBarProfile.setColorFilter(getResources().getColor(R.color.header_refresh_background));


        actionBarProfile.setOnClickListener(this);

        ImageView menuImage = (ImageView) customActionBarView.findViewById(R.id.actionbar_more);
        menuImage.setColorFilter(getResources().getColor(R.color.header_refresh_background));
        menuImage.setOnClickListener(this);

        badgeTextView = (TextView) customActionBarView.findViewById(R.id.back_with_badge_text);
        customActionBarView.findViewById(R.id.back_with_badge_root).setOnClickListener(this);
        badgeRoot = customActionBarView.findViewById(R.id.badge_root);

        ImageView backButton =
                ((ImageView) customActionBarView.findViewById(R.id.back_with_badge_image));
        backButton.setColorFilter(getResources().getColor(R.color.header_refresh_background));

        setBackButtonUnreadCount();

        // A group with a temporary id hides the profile button until the id update message makes
        // it visible again.
        if (!conversationInfo.isOneOnOneConversation()) {
            if (isTempConversationId() && !conversationInfo.isOneShotMessage()) {
                actionBarProfile.setVisibility(View.INVISIBLE);
            }
        }
        setTitle();
    }

    /**
     * Shows the total unread count across all conversations, formatted by ChatUiUtil, and hides
     * the badge at zero.
     */
    private void setBackButtonUnreadCount() {
        if(getActionBar() == null) {
            return;
        }
        int unreadCount = chatStorage.getUnreadChatCount();
        String unreadMessageCount = ChatUiUtil.getBadgeString(getResources(), unreadCount);
        if (unreadCount > 0) {
            badgeRoot.setVisibility(View.VISIBLE);
            badgeTextView.setText(unreadMessageCount);
        } else {
            badgeRoot.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sends typing notifications only in one-on-one conversations with a real id while the user is
     * not unavailable.
     */
    @Override
    public void onInputTextAttempt() {
        super.onInputTextAttempt();
        if (conversationInfo.isOneOnOneConversation() && !isTempConversationId()
                && !getDir().getLoggedInUser().isUnavailable()) {
            // Throttles to one notification per 2500 ms: keystrokes at 0, 1000 and 2600 ms send at
            // 0 and 2600 only.
            if (System.currentTimeMillis() - lastTypingNotificationTimestamp >=
                    TYPING_REPORT_MINIMUM_INTERVAL_MILLIS) {
                super.getProxy().sendTypingNotification(
                        getSytetixApp().getLoggedInUserId(),
                        conversationInfo.getOtherSingleUserId(getSytetixApp().getLoggedInUserId()),
                        conversationInfo.getConversationId()
                );
                lastTypingNotificationTimestamp = System.currentTimeMillis();
            }
        }
    }

    /**
     * Presence changes refresh the title subtitle and list rows, but only while the activity is
     * visible.
     */
    @Override
    public void nodesUpdated(List<DirectoryNode> nodes){
        if (!isActivityPaused){
            // Refresh presence in title text
            setTitle();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void nodeRemoved(DirectoryNode toRemove) {
        // do nothing yet
    }

    @Override
    public void nodesAdded(List<DirectoryNode> added){
       // do nothing yet
    }

    @Override
    protected void setActivityTransaction() {
        // Intentionally no transition
    }

    /**
     * Handles every IPC message after the base class does. The conversation is first re-read from
     * storage so each branch below sees the latest tags and mute state.
     */
    @Override
    public void handleVapMessage(int messageType, Object message) {
        super.handleVapMessage(messageType, message);

        if (conversationInfo != null) {
            ConversationInfo conv = chatStorage.getConversationInfo(
                    conversationInfo.getConversationId());

            //Detect if the conversation changed for tag/mute changes
            if (conv != null && !conv.equals(conversationInfo)) {
                conversationInfo = conv;
                adapter.updateConversationInfo(conversationInfo);
            }
        }

        if (messageType == SytetixIpcChatMessageType.CHAT_MSG_TYPE && !isActivityPaused) {
            ChatMessage chat = (ChatMessage) message;

            // A message for this conversation removes any typing bubble and quick response before
            // reloading; a message for another conversation only updates the back badge.
            if (chat.getConversationId().equals(conversationInfo.getConversationId())) {
                removeLastThoughtBubble();

                hideQuickResponsePopup();

                // Subscribes senders again only when this message's sender is not yet in the set.
                updateDisplayedChatsFromStorage(
                        false,
                        //Have senders already been subscribed?
                        !senders.contains(DirectoryObjectId.createUserObjId(chat.getFromId())));
            } else {
                setBackButtonUnreadCount();
            }
        } else if (messageType == SytetixIpcControlMessageType.CHAT_UNREAD_COUNT_UPDATE_MSG_TYPE) {

            setBackButtonUnreadCount();

        } else if (messageType == SytetixIpcControlMessageType.CONVERSATION_ID_UPDATE_MSG_TYPE) {
            // The conversation id has changed, request the chat history
            // again for the new id
            @SuppressWarnings("unchecked")
            Map<String, String> conversationIdUpdateMessage = (Map<String, String>) message;

            // Moves the screen to the server-assigned id before history is requested with it.
            updateConversationId(
                    conversationIdUpdateMessage.get("OLD_CONVERSATION_ID_KEY"),
                    conversationIdUpdateMessage.get("NEW_CONVERSATION_ID_KEY")
            );


            // A null start key asks for the latest block for the new id.
            if (!conversationInfo.isOneShotMessage()) {
                waitForChatHistoryResponse = true;
                getProxy().requestChatHistory(
                        conversationIdUpdateMessage.get(
                                "NEW_CONVERSATION_ID_KEY"),
                        CHAT_HISTORY_REQUEST_BLOCK_SIZE, null);
            }

            // Brings back the profile button hidden by setupActionBar for groups with a temporary
            // id.
            if (!conversationInfo.isOneOnOneConversation()) {
                //Show the profile button once the id is no longer the temp one
                actionBarProfile.setVisibility(View.VISIBLE);
            }

        } else if (messageType == SytetixIpcChatMessageType.CHAT_STATUS_MSG_TYPE && !isActivityPaused) {
            //reload chats from storage to update the delivery icon
            updateDisplayedChatsFromStorage(true, false);
        } else if (messageType == SytetixIpcChatMessageType.CHAT_HISTORY_MSG_TYPE) {

            // An empty conversation list shows a toast, and the flag and queued receipts below are
            // still handled.
            ChatHistoryResponse response = (ChatHistoryResponse) message;
            if (CollectionUtil.isNullOrEmpty(response.getConversations())) {
                toastShort(getString(R.string.empty_chat_history_toast_message));
            } else {
                List<ChatMessage> historyChatMessages =
                        response.getConversations().get(0).getChats();
                if (!conversationInfo.isOneShotMessage()) {
                    // An empty chat list still subscribes group senders from storage, and it shows
                    // a toast only after the user asked for earlier chats.
                    if (CollectionUtil.isNullOrEmpty(historyChatMessages)) {
                        // we might need to subscribe to the senders if we're not already subscribed
                        if (!conversationInfo.isOneOnOneConversation()) {
                            subscribeToSenders(chatStorage.getConversationChatList(
                                    conversationInfo.getConversationId()));
                        }

                        if (chatStateMachine.getCurrentState()
                                == ChatState.STARTED_LOADING_EARLIER_CHATS) {
                            toastShort(getString(R.string.empty_chat_history_toast_message));
                            chatStateMachine.setCurrentState(
                                    ChatState.FINISHED_LOADING_EARLIER_CHATS);
                        }
                    } else {
                        if (!isActivityPaused) {
                            // Remember if we were at the bottom of the list before we add the new
                            // values and scroll position
                            boolean isAtBottom = isListAtBottom();
                            // Taken before the reload, since the new items push the visible rows
                            // down.
                            int firstPositionToKeep = chatMessagesList.getFirstVisiblePosition();

                            updateDisplayedChatsFromStorage(false, true);
                            chatStateMachine.setCurrentState(ChatState.FINISHED_LOADING_EARLIER_CHATS);
                            // A list at the bottom stays there; otherwise the view moves by the
                            // number of added items, so with first visible position 3 and 20
                            // history messages it goes to 23.
                            if (isAtBottom) {
                                //Stay at the end of the list if we were there before
                                //the items were added.
                                scrollToEnd();
                            } else {
                                //Otherwise preserve the position, shifted by the added items.
                                scrollToPosition(firstPositionToKeep + historyChatMessages.size());
                            }
                        }
                    }
                }
            }
            // Cleared on every history response. Queued receipts are sent only when visible; while
            // paused they stay queued for a later response.
            waitForChatHistoryResponse = false;
            if (!isActivityPaused) {
                for (UnifiedChatData ucd : messagesReadBeforeChatHistoryResponse) {
                    notifyServerOfReadChat(ucd);
                }
                messagesReadBeforeChatHistoryResponse.clear();
            }
        } else if (messageType == SytetixIpcChatMessageType.USER_ACTIVITY_MSG_TYPE) {
            UserActivityUpdate activityUpdate = (UserActivityUpdate) message;

            if (activityUpdate.getConversationId() == null) {
                return;
            }

            // Only typing updates for this conversation are shown; updates without a conversation
            // id returned above.
            if (activityUpdate.getActivity().equals("typing")
                    && activityUpdate.getConversationId()
                            .equals(conversationInfo.getConversationId())) {

                removeLastThoughtBubble();

                log.info("got a thought bubble from: " + activityUpdate.getFromId());

                // Replaces any earlier bubble with a TYPING item, and a remover keyed by its
                // message key takes it out after 5000 ms unless a message removes it first.
                adapter.add(new UnifiedChatData(activityUpdate));
                adapter.notifyDataSetChanged();
                // post a delayed task to remove the typing bubble
                new Handler().postDelayed(
                        new ThoughtBubbleRemover(activityUpdate.getMsgKey()),
                        TYPING_DISPLAY_TIMEOUT_MILLIS);
            }
        } else if (messageType == SytetixIpcControlMessageType.LOGIN_MSG_TYPE) {

            // On login, performs the same top-up to one history block that displayChatMessages
            // does.
            List<UnifiedChatData> chatList =
                    chatStorage.getConversationChatList(conversationInfo.getConversationId());

            if (chatList.size() < CHAT_HISTORY_REQUEST_BLOCK_SIZE
                    && conversationInfo.hasValidConversationId()
                    && !conversationInfo.isOneShotMessage()) {
                //Not enough chats locally, so request the missing part of a block
                //from the chat history.
                int numberChatsToRequest = CHAT_HISTORY_REQUEST_BLOCK_SIZE - chatList.size();
                waitForChatHistoryResponse = true;

                super.getProxy().requestChatHistory(
                        conversationInfo.getConversationId(),
                        numberChatsToRequest,
                        chatStorage.getFirstChatMessageKey(conversationInfo.getConversationId()));
            }

        } else if (messageType == SytetixIpcControlMessageType.ERROR_MSG_TYPE) {
            ErrorReport report = (ErrorReport) message;

            // When the server refuses muting, the mute option is turned off, which removes it from
            // showMoreActions, and a muted conversation is unmuted locally and on the server.
            if (report.getErrorCode() == ServerErrorCodes.ERROR_15008_MUTING_DISABLED) {
                // Conversation mute is not accepted, disable it and reset the local state
                getSharedPrefs().setMuteConversation(false);

                if (conversationInfo.isMuted()){
                    setConversationMute(false);
                }
            }
        }
    }

    /**
     * Accepts the update when either the old or the new id matches the current conversation, so a
     * repeated update is harmless.
     */
    private void updateConversationId(String oldConversationId, String newConversationId) {

        if (oldConversationId.equals(conversationInfo.getConversationId())
                || newConversationId.equals(conversationInfo.getConversationId())) {
            conversationInfo.setConversationId(newConversationId);
            // Keep the parcelable extra in sync with the new conversation id
            chatStorage.removeIdFromHistory(oldConversationId);
            Parcelable extraIdParcelable = getExtraParcelableData();
            if (extraIdParcelable instanceof Bundle) {
                Bundle extras = (Bundle) extraIdParcelable;
                extras.putString("CONVERSATION_ID_ARGS_KEY",
                        newConversationId);
                replaceExtraParcelableData(extras);
            }
        } else {
            log.warning("Got a conversation id update message but not for my conversation..." +
            oldConversationId +
            " new = " +
            newConversationId);
        }
    }

    /**
     * Removes a trailing TYPING item, and also posts a remover for its key that runs on the next
     * loop pass and refreshes the list.
     */
    private void removeLastThoughtBubble() {

        if (!adapter.isEmpty()) {
            // check if last item is a thought bubble and remove it
            UnifiedChatData lastItem = adapter.getItem(adapter.getCount() - 1);
            if (lastItem.getStatus().equals(UnifiedChatData.Status.TYPING)) {
                log.info("Remove thought bubble at : " + adapter.getChats().indexOf(lastItem));
                adapter.remove(lastItem);
                new Handler().post(new ThoughtBubbleRemover(lastItem.getMsgKey()));
            }
        }
    }

    /**
     * Opens the user profile for one-on-one conversations and the group profile otherwise; nothing
     * happens while an image is uploading.
     */
    public void profileButtonClicked() {
        if (isImageUploading()) {
            // Cannot go to the User Profile, while image is still uploading
            return;
        }

        DirectoryNode user;
        if (conversationInfo.isOneOnOneConversation()) {
            user = getDir().getCachedUser(
                    conversationInfo.getOtherSingleUserId(getSytetixApp().getLoggedInUserId()));

            Bundle extras = new Bundle();
            extras.putString("key.conversation.id",
                    conversationInfo.getConversationId());
            extras.putSerializable("key.user", user);
            startNextActivity(PROFILE_TRIGGER, extras, true);
            AnimationHelper.animateEnterActivity(this);
        } else {
            startNextActivity(GROUP_PROFILE_TRIGGER, conversationInfo, true);
        }
    }

    /**
     * Builds the bottom sheet with profile, an optional mute toggle and cancel; the toggle only
     * appears when muting is enabled and the server is 3.6.0 or newer.
     */
    private void showMoreActions() {
        BottomSheet.Builder builder = new BottomSheet.Builder(this);
        builder.sheet(
                R.id.actionbar_profile_image,
                R.drawable.ic_info_outline_black_48dp,
                (conversationInfo.isOneOnOneConversation())
                        ? R.string.actionbar_user_profile : R.string.group_profile_activity_title);

        if (getSharedPrefs().getMuteConversation()
                && !ProtocolUtil.isVersionSmaller(
                        AbstractSytetixApplication.getServerVersion(), "3.6.0")) {
            if (conversationInfo.isMuted()) {
                builder.sheet(
                        R.id.toggle_mute,
                        R.drawable.ic_notifications_active_black_48dp,
                        R.string.unmute_notifications_menu);

            } else {
                builder.sheet(
                        R.id.toggle_mute,
                        R.drawable.ic_notifications_off_black_48dp,
                        R.string.mute_notifications_menu);
            }
        }

        builder.sheet(
                R.id.cancel, R.drawable.ic_close_black_48dp, R.string.cancel);
        builder.listener(this);
        builder.show();
    }

    /**
     * The cancel entry falls through with no action, and false is returned for every entry.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.actionbar_profile_image) {
            profileButtonClicked();
        } else if (menuItem.getItemId() == R.id.toggle_mute) {
            setConversationMute(!conversationInfo.isMuted());
        }
        return false;
    }

    /**
     * Sets the local flag before the server request so refreshMutedBanners sees the new state at
     * once.
     */
    private void setConversationMute(boolean mute) {
        conversationInfo.setMuted(mute);
        getProxy().requestConversationMute(conversationInfo.getConversationId(), mute);
        refreshMutedBanners();
    }

    /**
     * One-on-one titles use the contact's name and presence when the subject is empty or default,
     * else the subject; groups use the subject or a default string. The offline banner follows the
     * contact, or null for groups.
     */
    private void setTitle() {
        TextView subtitle = (TextView) findViewById(R.id.actionbar_subtitle);
        if (conversationInfo.isOneOnOneConversation()) {
            String title = null;
            DirectoryNode contactUser =
                    getDir().getCachedUser(
                            conversationInfo.getOtherSingleUserId(getSytetixApp().getLoggedInUserId()));
            String convSubject = conversationInfo.getSubject();
            // An uncached contact gets a placeholder node with a default name while the
            // subscription fetches the real one.
            if (contactUser == null) { //when we get logged in but don't have subscribed node
                DirectoryObjectId oid =
                        DirectoryObjectId.createUserObjId(
                                conversationInfo.getOtherSingleUserId(getSytetixApp().getLoggedInUserId()));
                contactUser = new DirectoryNode(new DirectoryObject(oid));
                subscribeToUser(conversationInfo.getOtherSingleUserId(getSytetixApp().getLoggedInUserId()));
                contactUser.setDisplayName(getString(R.string.no_display_name));
            } else {
                // Subscribes on every call, including each presence update through nodesUpdated.
                subscribeToUser(contactUser.getUserId());
            }

            if (ChatUiUtil.isEmptyOrDefaultSubject(convSubject, contactUser)) {
                title = contactUser.getDisplayName();
                subtitle.setVisibility(View.VISIBLE);

                switch (UserDisplayUtil.getPresenceForDisplay(contactUser)) {
                    case "available":
                        subtitle.setText(R.string.user_profile_available_button_text);
                        subtitle.setTextColor(getResources().getColor(R.color.green));
                        break;
                    case "busy":
                        subtitle.setText(R.string.user_profile_busy_button_text);
                        subtitle.setTextColor(getResources().getColor(R.color.red));
                        break;
                    default:
                        subtitle.setText(R.string.offline);
                        subtitle.setTextColor(getResources().getColor(R.color.gray_light));
                        break;
                }
            } else {
                title = convSubject;
                subtitle.setVisibility(View.GONE);
            }
            actionBarTitle.setText(title);

            updateOfflineBanner(contactUser);
        } else {
            subtitle.setVisibility(View.GONE);
            String convSubject = conversationInfo.getSubject();
            String title = StringUtil.isNullOrEmpty(convSubject)
                    ? getResources().getString(R.string.group_subject_default_string)
                    : convSubject;
            actionBarTitle.setText(title);
            updateOfflineBanner(null);
        }
    }

    /**
     * Uses the cached contact, which is fetched through the directory and may be absent.
     */
    private String computeSubjectForSingleConversation() {
        return ChatUiUtil.computeDefaultAdHocMessageSubject(
                getDir().getCachedUser(
                        conversationInfo.getOtherSingleUserId(
                                getSytetixApp().getLoggedInUserId())));
    }

    /**
     * Any typed send removes the quick response item first.
     */
    @Override
    protected void sendMessage() {
        hideQuickResponsePopup();
        super.sendMessage();
    }

    /**
     * Send chat to the server.
     *
     * @param contentType
     *            The type of the image, set it to null for a chat without image.
     * @param imageUrl
     *            The URL of the image, set it to null for a chat without image.
     */
    @Override
    protected void sendChat(String contentType, String imageUrl) {
        // The trimmed text is read before the field is cleared below.
        String messageText = inputChatTextField.getText().toString().trim();

        inputChatTextField.setTag(null);

        inputChatTextField.setText("");

        // An inter-app external image is used only when the caller passed no image. If its content
        // type cannot be found the image is dropped and only text goes out; the external URL and
        // attachment are cleared in both cases.
        if (!StringUtil.isNullOrEmpty(conversationInfo.getExternalImageUrl())
                && null == contentType
                && null == imageUrl) {
            //Sending external image

            imageUrl = conversationInfo.getExternalImageUrl();
            contentType = ImageUtil.getContentTypeFromUrl(imageUrl);


            if (StringUtil.isNullOrEmpty(contentType)){
                contentType = null;
                imageUrl = null;
            }
            log.info("Sending external image with content type: " + contentType);
            conversationInfo.setExternalImageUrl(null);
            clearAttachedImage();
        }

        String priority = isMessagePriority ? "urgent"
                                            : "normal";

        // Nothing is sent when there is no text and no image, but the priority flag is still reset
        // below.
        if (!StringUtil.isNullOrEmpty(messageText)
                || contentType != null
                || imageUrl != null) {
            String subject = conversationInfo.getSubject();
            // One-on-one conversations without a subject get the default subject built from the
            // contact.
            if (conversationInfo.isOneOnOneConversation() && TextUtils.isEmpty(subject)){
                subject = computeSubjectForSingleConversation();
            }

            if (contentType == null && imageUrl == null) {
                // With a temporary id, a full ChatMessage with participants is built and recorded
                // as outstanding under that id before sending; a real id sends by conversation id.
                if (isTempConversationId()) {
                    ChatMessage chat = super.getProxy().getChat(
                            conversationInfo.getWithIds(),
                            subject,
                            messageText,
                            priority,
                            false
                    );

                    chatStorage.addOutstandingChat(
                            chat.getMsgKey(),
                            conversationInfo.getConversationId());

                    super.getProxy().sendChat(chat);

                } else {
                    super.getProxy().sendChat(
                            conversationInfo.getConversationId(),
                            messageText,
                            priority);
                }

            } else {
                if (isTempConversationId()) {
                    ChatMessage chat = super.getProxy().getChat(
                            conversationInfo.getWithIds(),
                            subject,
                            messageText,
                            priority,
                            false,
                            contentType,
                            imageUrl);

                    chatStorage.addOutstandingChat(
                            chat.getMsgKey(),
                            conversationInfo.getConversationId());

                    super.getProxy().sendChat(chat);

                } else {
                    super.getProxy().sendChat(
                            conversationInfo.getConversationId(),
                            messageText,
                            contentType,
                            imageUrl,
                            priority);
                }
            }

            // Reloads the list from storage so the new message shows, then scrolls to it.
            updateDisplayedChatsFromStorage(false, false);

            scrollToEnd();

        }

        // Reset isMessagePriority to default value
        isMessagePriority = false;

    }

    private boolean isTempConversationId() {
        return !conversationInfo.hasValidConversationId();
    }

    /**
     * Rebuilds the adapter from storage. With statusUpdate, a pending callback link is moved onto
     * the last message and the cancel action is turned off. It adds a quick response for a
     * received question and can subscribe senders.
     */
    private void updateDisplayedChatsFromStorage(boolean statusUpdate, boolean subscribeSenders) {

        adapter.clear();
        adapter.addAll(chatStorage.getConversationChatList(conversationInfo.getConversationId()));

        List<UnifiedChatData> chatList = adapter.getChats();
        if (chatList.size() > 0) {
            UnifiedChatData ucd = adapter.getChats().get(adapter.getChats().size() - 1);
            if (statusUpdate && !StringUtil.isNullOrEmpty(conversationInfo.getCallbackUrl())) {
                ucd.setCallbackUrl(conversationInfo.getCallbackUrl());
                ucd.setCallbackText(conversationInfo.getCallbackText());

                conversationInfo.setCallbackText(null);
                conversationInfo.setCallbackUrl(null);
                shouldTriggerCancelAction = false;
            }

            if (isQuickResponseNeeded(ucd)) {
                addQuickResponsePopup(ucd.getMsgKey());
            }

            //Subscribe to the senders to allow us to be notified
            // when presence of the senders changes
            if (subscribeSenders && !conversationInfo.isOneShotMessage()) {
                subscribeToSenders(chatList);
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Needs a received, non-broadcast message whose text StringUtil judges a question using the
     * localized question mark.
     */
    private boolean isQuickResponseNeeded(UnifiedChatData ucd){
        return ucd.getStatus().equals(UnifiedChatData.Status.RECEIVED)
                && StringUtil.isStringQuestion(
                        ucd.getText(),
                        getString(R.string.question_mark_punctuation))
                && !conversationInfo.isBroadcast();
    }

    /**
     * Back opens the pending cancel URI instead of leaving when one is set. The banner action
     * unmutes, and every click is also passed to the superclass.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.actionbar_profile_image) {
            profileButtonClicked();
        } else if (v.getId() == R.id.actionbar_more) {
            showMoreActions();
        } else if (v.getId() == R.id.back_with_badge_root) {

            if (!shouldTriggerCancelAction) {
                onBackPressed();
                setEndActivityTransaction();
            } else {
                // User wants to cancel callbackURL
                // Open cancel URI
                super.openUri(cancelActionUri);
            }
        } else if (v.getId() == R.id.sliding_banner_action) {
            setConversationMute(false);
        }
        super.onClick(v);
    }

    /**
     * Back goes to the home screen through TEXT_LIST_TRIGGER instead of the default back
     * behaviour, and is ignored while an image is uploading.
     */
    @Override
    public void onBackPressed()
    {
        if (isImageUploading()) {
            // User wants to go back to Text List Activity, while image is still uploading
            return;
        }

        super.startNextActivity("TEXT_LIST_TRIGGER", "TEXT_LIST_TRIGGER", true, false);
    }

    /**
     * Asks for confirmation in a top-aligned dialog before calling the clicked number. The message
     * depends on whether voice is supported, and confirming opens a voice action URI.
     */
    @Override
    public void onTextLinkClick(View view, String linkString ) {
        log.info("Text clicked : " + linkString);

        final Dialog dialog = new Dialog(this, R.style.CallConfirmationDialogTheme);
        dialog.setContentView(R.layout.layout_call_from_chat_dialog);

        Window window = dialog.getWindow();

        if (window != null){
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.TOP;
            dialog.getWindow().setAttributes(wlp);
        }

        String confirmationMessageNoVoip =
                String.format(getString(R.string.call_from_chat_confirmation_string), linkString);

        String confirmationMessage;

        if (getSytetixApp().isVoiceFeatureSupported()){
            confirmationMessage =
                    String.format(getString(R.string.call_from_chat_confirmation_string_using_sytetix),
                            linkString);
        } else {
            confirmationMessage = confirmationMessageNoVoip;
        }

        TextView confirmationString = (TextView) dialog.findViewById(
                R.id.dialog_call_confirmation_message);

        confirmationString.setText(confirmationMessage);

        TextView cancelCall = (TextView) dialog.findViewById(R.id.dialog_call_action_cancel);

        TextView actualCallTextView = (TextView)dialog.findViewById(
                R.id.dialog_call_action_confirm);

        View.OnClickListener callButtonsOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.dialog_call_action_confirm) {
                    dialog.dismiss();
                    Uri voiceActionIntentUri = VoiceActionInfo
                                                .createUri(getApplicationContext(), linkString);
                    openUri(voiceActionIntentUri, false);
                } else {
                    dialog.dismiss();
                }
            }};

        cancelCall.setOnClickListener(callButtonsOnClickListener);

        actualCallTextView.setOnClickListener(callButtonsOnClickListener);

        dialog.show();
    }

    /**
     * When scrolling stops after a touch, the reading position is saved: -1 when the list is at
     * the bottom, otherwise the first visible position.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        if (scrollState == SCROLL_STATE_IDLE) {
            chatStateMachine.setCurrentState(ChatState.STOPPED_SCROLLING);

            // in case the user scrolled the list and then stopped scrolling
            if (this.userScrolled) {

                if (isListViewAtBottom()) {
                    conversationInfo.setLastReadingPosition(-1);
                } else if (this.userScrolled) {
                    log.info("User scrolled to view message at position "
                            + chatMessagesList.getFirstVisiblePosition());

                    conversationInfo.setLastReadingPosition(
                            chatMessagesList.getFirstVisiblePosition());
                }

                this.userScrolled = false;
            }
        }
    }

    /**
     * Reaching the bottom turns transcript mode back on so new items keep the list pinned there.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        if (isListAtBottom()) {
            chatMessagesList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        }
    }

    /**
     * Unlike isListViewAtBottom, this guards against a list with no adapter yet.
     */
    private boolean isListAtBottom() {
        ListAdapter listAdapter = chatMessagesList.getAdapter();
        return (listAdapter != null && chatMessagesList.getLastVisiblePosition()
                                        == listAdapter.getCount() - 1 &&
                chatMessagesList.getChildAt(chatMessagesList.getChildCount() - 1).getBottom()
                                        <= chatMessagesList.getHeight());
    }

    @Override
    public void onInterAppUriClicked(Uri uri) {
        openUri(uri);
    }

    @Override
    protected int bannerRootViewId() {
        return R.id.rl_container;
    }

    /**
     * Once the banner has finished hiding after a mute toggle, the slot reservation is released
     * and the banner shows the new state.
     */
    @Override
    public void onStateChange(
            SlidingBanner bannerView,
            SlidingBanner.SlidingBannerState oldState,
            SlidingBanner.SlidingBannerState newState) {
        if (newState == SlidingBanner.SlidingBannerState.HIDDEN) {
            //Remove the mute state reservation after last toggle animation

            if (showToggle) {
                showToggle = false;
                bannerCoordinator.clearSlotReservation(mutedConversationBanner);
                showMutedBanner();
            }
        }
    }

    /**
     * When the list view gets smaller (e.g. the keyboard is shown),
     * scroll again to keep the last message visible
     */
    @Override
    public void onLayoutChange(
            View v,
            int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A smaller bottom edge, say from 1800 to 1100 when the keyboard opens, scrolls again so
        // the latest message stays visible.
        if (bottom < onLayoutBottomPosition) {
            autoScroll();
        }

        onLayoutBottomPosition = bottom;
    }

    /**
     * Follows the last message when the conversation says so, adding a quick response if the last
     * stored message needs one; otherwise returns to the saved reading position.
     */
    private void autoScroll() {
        if (conversationInfo.shouldScrollToLastMessage()) {

            scrollToEnd();

            UnifiedChatData ucd =
                    chatStorage.getLastChatMessageFromConversation(
                            conversationInfo.getConversationId());

            if (ucd != null && isQuickResponseNeeded(ucd)) {
                addQuickResponsePopup(ucd.getMsgKey());
                adapter.notifyDataSetChanged();
            }
        } else {
            scrollToPosition(conversationInfo.getLastReadingPosition());
        }
    }

    /**
     * setSelection jumps to the row at once, and smoothScrollToPosition then settles it.
     */
    private void scrollToPosition(int position) {
        if (position != lastLoggedScrollPosition) {
            log.info("Scroll to position " + position +
                    " of " + (chatMessagesList.getAdapter().getCount() - 1));
        }

        lastLoggedScrollPosition = position;

        chatMessagesList.setSelection(position);
        chatMessagesList.smoothScrollToPosition(position);
    }

    /**
     * Position adapter.getCount() is the last chat row because the header takes list position 0:
     * with 5 chats, rows 1 to 5 hold them and row 5 is the last.
     */
    private void scrollToEnd() {
        chatMessagesList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        conversationInfo.setLastReadingPosition(-1);

        // Chat should always be there but adapter is init after conversationInfo
        if (adapter != null) {
            scrollToPosition(adapter.getCount());
        }
    }

    /**
     * States the activity records for list scrolling and loading earlier chats.
     */
    enum ChatState{
        STARTED_SCROLLING, STOPPED_SCROLLING, STARTED_LOADING_EARLIER_CHATS,
        FINISHED_LOADING_EARLIER_CHATS
    }

    /**
     * Plain holder with no transition rules; any state can be set at any time.
     */
    class ChatStateMachine {
        private ChatState currentState;

        ChatStateMachine(ChatState initialState){
            this.currentState = initialState;
        }
        ChatState getCurrentState(){
            return currentState;
        }
        void setCurrentState(ChatState setState){
            currentState = setState;
        }
    }

    /**
     * Clears the inter-app request that handleInterAppAction left pending while the image loaded.
     */
    @Override
    public void onImageDownloadFinished(ImageView imageView) {
        log.info("Image download finished. Scrolling to last message "
                + conversationInfo.shouldScrollToLastMessage());
        clearInterAppActionInfo();
        if (conversationInfo.shouldScrollToLastMessage()) {
            scrollToEnd();
        }
    }

    /**
     * A failed inter-app image clears the text, attachment and request, then reports the invalid
     * URL back to the calling app.
     */
    @Override
    public void onImageDownloadError(ImageView imageView) {
        log.severe("Image download error");

        ActionInfo actionInfo = getInterAppActionInfo();

        if (actionInfo != null && actionInfo.getAction().equals(Action.CHAT)) {

            ChatActionInfo chatActionInfo = (ChatActionInfo) actionInfo;
            conversationInfo.setExternalImageUrl(null);
            inputChatTextField.setText("");

            clearAttachedImage();
            clearInterAppActionInfo();
            openInvalidImageUrlUri(chatActionInfo);
        }
    }

    /**
     * Redraws the conversation whenever the session comes back, which includes the first display
     * after creation.
     */
    @Override
    public void sessionReestablished(){
        super.sessionReestablished();
        displayChatMessages();
    }

    /**
     * Removes the TYPING item with a given message key, searching from the end; only the first
     * match is removed and items without a key are skipped.
     */
    private class ThoughtBubbleRemover implements Runnable {

        String msgKey;

        ThoughtBubbleRemover(String msgKey) {
            this.msgKey = msgKey;
        }

        @Override
        public void run() {

            List<UnifiedChatData> ucdList = adapter.getChats();

            if (!ucdList.isEmpty()) {
                UnifiedChatData thoughtBubble = null;
                for (int i = ucdList.size() - 1; i >= 0; --i) {
                    if (ucdList.get(i).getMsgKey() != null && ucdList.get(i).getMsgKey().equals(msgKey)) {
                        thoughtBubble = ucdList.get(i);
                        break;
                    }
                }

                if (thoughtBubble != null) {
                    adapter.remove(thoughtBubble);
                    log.info("Removed thought bubble : " + thoughtBubble.getMsgKey());
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Clears chat notifications again when the screen stops.
     */
    @Override
    protected void onStop(){
        super.onStop();
        SytetixNotification.cancelExistingChatNotifications(this);
    }

    /**
     * @param conversationId The conversation to check
     * @return Whether the conversation is currently shown and the activity is not paused
     */
    @Override
    public boolean isShowingConversation(String conversationId) {
        // False while paused or before a conversation is loaded, so notifications are not
        // suppressed for a conversation that is not on screen.
        if (!isActivityPaused && conversationInfo != null){
            return (conversationInfo.getConversationId().equals(conversationId));
        } else {
            return false;
        }
    }
}
