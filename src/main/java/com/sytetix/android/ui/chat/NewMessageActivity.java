/*
 * Composes a new chat: the user types names into the recipients field, which sends directory
 * search requests, and tapping a suggestion adds that user as a recipient; recipients can also
 * arrive as intent extras, either as a list of user ids or as a group. The mode picked in
 * setupToFieldRecipients decides which list supplies recipients: MULTISELECT reads the recipients
 * dialog adapter, ADHOC reads the To field, and USER_CONTAINER sends to the group. The whole
 * compose state is written to a NewConversationDraft on every pause and read back on resume. A
 * send stores the outgoing chat under a generated conversation id, and the SENT_CHAT reply in
 * handleVapMessage completes that conversation and opens the chat screen.
 */
package com.sytetix.android.ui.chat;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.type.SytetixIpcChatMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcDirectoryMessageType;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.text.ConversationInfo;
import com.sytetix.android.lib.storage.text.NewConversationDraft;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.directory.GroupMessageAction;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.interapp.actions.ChatActionInfo;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.android.ui.util.ChatUiUtil;
import com.sytetix.android.ui.widgets.BaseDialogFragment;
import com.sytetix.android.ui.widgets.LargeGroupMessageDialog;
import com.sytetix.android.ui.widgets.OneButtonDialogFragment;
import com.sytetix.android.ui.widgets.RecipientsEditText;
import com.sytetix.android.ui.widgets.TwoButtonDialogFragment;
import com.sytetix.android.util.ImageCacheManager;
import com.sytetix.android.util.ImageUtil;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.ProtocolUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.GroupInfo;
import com.sytetix.protocol.vap.datamodel.User;
import com.sytetix.protocol.vap.message.ChatMessage;
import com.sytetix.protocol.vap.message.SearchResponse;
import com.sytetix.protocol.vap.message.VapMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Registers itself as the listener for recipient field events, the large group dialog, the
 * max-recipient two-button dialog, scrolling of the multiple recipients list and the loading of
 * the attached image thumbnail.
 */
public class NewMessageActivity extends BaseChatActivity implements
        AdvancedMessageOptionsDialogListener,
        RecipientsEditText.RecipientsListener,
        LargeGroupMessageDialog.LargeGroupMessageDialogListener,
        TwoButtonDialogFragment.TwoButtonMessageDialogListener,
        AbsListView.OnScrollListener,
        ImageCacheManager.ImageDownloadListener {

    private static Logger log = Logger.getLogger(NewMessageActivity.class.getName());
    /**
     * Extra holding a list of user id strings. When it is present, the group extra is not read at
     * all.
     */
    public static final String INTENT_ARGS_USER_LIST_KEY = "users";
    /**
     * Extra holding a GroupInfo. It is read only when the user list extra is absent, and it turns
     * the screen into USER_CONTAINER mode.
     */
    public static final String INTENT_ARGS_GROUP_KEY = "group";
    public static final String INTENT_ARGS_ONE_SHOT = "oneShot";
    public static final String INTENT_ARGS_BROADCAST_KEY = "broadcast";
    public static final String SUBJECT_ARG_KEY = "SUBJECT_ARG_KEY";
    private RecipientsEditText<User> toText;
    private NewMessageSearchListAdapter userListAdapter;
    private MultipleRecipientsAdapter multipleRecipientsAdapter;
    /**
     * Recipients unchecked in the multiple recipients dialog. They are applied and then cleared
     * only in cancelRecipientDialog.
     */
    private List<DirectoryNode> recipientsToRemove;
    private ListView matchedRecipientList;
    private Dialog recipientsDialog;
    /**
     * Set when a suggestion is added, so that the next search response is dropped instead of
     * showing the suggestion list again. Typing clears it, and so does the dropped response.
     */
    private boolean selectionMade;
    private String subject = null;
    private boolean broadcast = false;
    /**
     * Any group of 10 or more passed-in recipients switches the screen to MULTISELECT. The same
     * number caps the To field and the ADHOC send count.
     */
    public static final int MAX_ADHOC_REPLY_ALL_RECIPIENT_COUNT = 10;
    /**
     * Generated at each send. The SENT_CHAT reply looks up the ConversationInfo to complete by
     * this id.
     */
    private String tempConversationId;
    private Boolean mOneShot;
    private GroupInfo mGroupInfo;
    private LargeGroupMessageDialog ltlGroupMessageComposeDialog;
    private BaseDialogFragment maxRecipientErrorDialog;

    /**
     * Selects where recipients live and how they are sent. MULTISELECT reads
     * multipleRecipientsAdapter, the other modes read toText, and USER_CONTAINER sends to
     * mGroupInfo instead of to user ids.
     */
    private NewConversationDraft.NewMessageMode mode;

    public static String SEND_BUTTON_TRIGGER = "NEW_MESSAGE_SEND_BUTTON_TRIGGER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_message);

        // Returns before storage and recipients are set up if the activity is already finishing.
        if (isFinishing()) {
            return;
        }

        chatStorage = getSytetixApp().getChatStorage();
        selectionMade = false;

        // The views must exist before the extras are applied, because setupToFieldRecipients
        // writes into toText.
        setupUI();
        recipientsToRemove = new ArrayList<DirectoryNode>();

        Bundle extras = (Bundle)super.getExtraParcelableData();
        List<DirectoryNode> recipients = new ArrayList<DirectoryNode>();

        if (extras != null) {
            // Explicit extras replace any stored draft, so the draft is dropped before the new
            // recipients are applied.
            chatStorage.clearNewConversationDraft();

            @SuppressWarnings("unchecked")
            List<String> users = (List<String>)extras.get(INTENT_ARGS_USER_LIST_KEY);
            if (users != null) {
                inputChatTextField.requestFocus();
                broadcast = extras.getBoolean(INTENT_ARGS_BROADCAST_KEY);
                // Each id is looked up in the directory cache, and the result is added without a
                // check.
                for (String userId : users) {
                    DirectoryNode cachedUser = getDir().getCachedUser(userId);
                    recipients.add(cachedUser);
                }
            } else {
                mGroupInfo = (GroupInfo)extras.get(INTENT_ARGS_GROUP_KEY);
            }

            subject = extras.getString(SUBJECT_ARG_KEY);
            initialText = extras.getString("INITIAL_TEXT_ARG_KEY");
            // Bundle.getBoolean returns false when the key is missing.
            mOneShot = extras.getBoolean(INTENT_ARGS_ONE_SHOT);
            // With a group the mode becomes USER_CONTAINER. With 10 or more users it becomes
            // MULTISELECT. Otherwise each user is put into the To field.
            setupToFieldRecipients(recipients);
        } else {
            // no data was passed in, just open a clean activity
            mode = NewConversationDraft.NewMessageMode.ADHOC;
            log.info("No extra data was passed in, just open a clean activity");
        }

        setupActionBar();
        // The dialog adapter is built from the same recipients list, so it holds any passed-in
        // users whatever the mode. It must exist before onResume, because loading the draft reads
        // it.
        setupRecipientsDialog(recipients);

        ActionInfo actionInfo = getInterAppActionInfo();
        // An inter-app chat action with a supported image URL preloads that image as the
        // attachment. currentPhotoPath is set to the URL, and sendMessage later matches it to send
        // the image directly. The progress indicator stays up until one of the image download
        // callbacks runs.
        if (actionInfo instanceof ChatActionInfo) {
            ChatActionInfo chatActionInfo = (ChatActionInfo) actionInfo;
            if (!StringUtil.isNullOrEmpty(chatActionInfo.getImageUrl())) {
                if (ImageUtil.isSupportedImage(chatActionInfo.getImageUrl())) {
                    showProgress();
                    currentPhotoPath = chatActionInfo.getImageUrl();
                    showImageSendingViews();
                    // Loads a 240x240 thumbnail, and this activity receives the finished and error
                    // callbacks.
                    ImageCacheManager.getInstance().loadInMemoryThumbBitmap(getApplicationContext(), chatActionInfo.getImageUrl(), ivAttachedImage, 240, 240, 0, this);
                } else {
                    onUnsupportedImageUrl(chatActionInfo);
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Every pause writes the compose state to storage, and onResume reads it back.
        saveNewConversationDraft();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {

        // Quick message text is inserted at the cursor. When a draft exists, the text goes into
        // the draft instead of the field, because onResume runs after this callback and reloads
        // the field from the draft.
        if (requestCode == QUICK_MESSAGE_REQUEST_CODE
                && resultCode == RESULT_OK
                && data.getExtras() != null) {

            String quickMessage = data.getExtras().getString(
                    "selectedMessage");
            NewConversationDraft draft = chatStorage.getNewConversationDraft();
            if (draft != null) {
                StringBuilder newChat = new StringBuilder(draft.getText());
                // A negative saved cursor appends at the end. For example, the text "Hi there"
                // with cursorEnd 2 and the message "OK" gives "HiOK there".
                int insertAt = draft.getCursorEnd() >= 0 ? draft.getCursorEnd() : newChat.length();
                newChat.insert(insertAt, quickMessage);
                draft.setText(newChat.toString());
                chatStorage.saveNewConversationDraft(draft);
            } else {
                Editable chatTextChars = inputChatTextField.getText();
                int textCursorPosition = inputChatTextField.getSelectionEnd();
                chatTextChars.insert(textCursorPosition >= 0 ? textCursorPosition : chatTextChars.length(), quickMessage);
            }
            hideMessageOptions();
        } else if ((requestCode == ImageUtil.REQUEST_IMAGE_CAPTURE || requestCode == ImageUtil.REQUEST_IMAGE_GALLERY) && resultCode == RESULT_CANCELED ) {
            log.fine("Image choose operation cancelled: " + resultCode + " | request code: " + requestCode);
            if (oldPhotoPath != null) {
                currentPhotoPath = oldPhotoPath;
                saveNewConversationDraft();
                oldPhotoPath = null;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadNewConversationDraft();
        onObjectListChanged();
    }

    @Override
    protected void sendMessage(){
        // The preloaded inter-app image is sent directly, with its content type taken from its
        // URL. Every other case goes through the base send path.
        ActionInfo actionInfo = getInterAppActionInfo();
        if (actionInfo instanceof ChatActionInfo) {
            ChatActionInfo chatActionInfo = (ChatActionInfo) actionInfo;
            if (currentPhotoPath != null && chatActionInfo.getImageUrl() != null && currentPhotoPath.equals(chatActionInfo.getImageUrl())) {
                sendChat(ImageUtil.getContentTypeFromUrl(currentPhotoPath), currentPhotoPath);
                return;
            }
        }

        super.sendMessage();
    }

    /**
     * Loads the textEdit field and attachment context from the draft.
     * Also attempts to populate the recipient list from the draft
     */
    private void loadNewConversationDraft() {
        NewConversationDraft draft = chatStorage.getNewConversationDraft();
        if (draft != null) {
            inputChatTextField.setText(draft.getText());
            if (draft.getAttachment() != null) {
                ivAttachedImage.setImageDrawable(draft.getAttachment());
                currentPhotoPath = draft.getPhotoPath();
                showImageSendingViews();
            }

            // Mode and flags are restored before the recipients, because the mode decides which
            // list the saved recipients go into.
            mode = draft.getMode();
            subject = draft.getSubject();
            mOneShot = draft.isOneShot();
            mGroupInfo = draft.getGroupInfo();
            isMessagePriority = draft.isMessagePriority();
            broadcast = draft.isBroadcast();
            if (mode == NewConversationDraft.NewMessageMode.MULTISELECT) {
                multipleRecipientsAdapter.updateRecipientList((List) draft.getRecipients());
            }else{
                List recipients = draft.getRecipients();
                // This is a raw list, so the draft recipients are added to the To field without a
                // type check.
                toText.addObjects(recipients);
            }

            // Mode selection runs again on the adapter items. A group keeps USER_CONTAINER, 10 or
            // more items switch to MULTISELECT, and otherwise each item is also added to the To
            // field.
            setupToFieldRecipients(multipleRecipientsAdapter.getItems());
            inputChatTextField.requestFocus();
            // The saved selection is restored only when both ends were saved as non-negative.
            if (draft.getCursorBegin() >= 0 && draft.getCursorEnd() >= 0) {
                inputChatTextField.setSelection(draft.getCursorBegin(),
                                                draft.getCursorEnd());
            }
        } else {
            // no draft: scroll the recipients field so the typing position is visible
            toText.post(new Runnable() {
                public void run() {
                    toText.moveCursorToVisibleOffset();
                }
            });
        }
    }

    /**
     * Casts a wide net to determine if any input options have been selected
     */
    private boolean shouldSaveNewConversationDraft() {
        // Returns true for any recipient in either list, non-blank text, an attached image or a
        // group. A subject, the priority or the flags alone do not count.
        return !toText.getObjectList().isEmpty() ||
            !multipleRecipientsAdapter.getItems().isEmpty() ||
            !StringUtil.isNullOrEmpty(inputChatTextField.getText().toString()) ||
            ivAttachedImage.getDrawable() != null ||
            mGroupInfo != null;

    }

    /**
     * Saves the new conversation draft. Will update any newMessageConversationDraft
     */
    private void saveNewConversationDraft() {
        if (chatStorage.getNewConversationDraft() == null && !shouldSaveNewConversationDraft()) {
            // If we don't already have a draft
            // and we don't need to create one
            // don't bother doing anything
            return;
        }

        // A fresh draft is always built from the current fields and replaces the stored one. The
        // recipient list saved depends on the mode.
        String text = "";
        if (inputChatTextField.getText() != null) {
            text = inputChatTextField.getText().toString();
        }

        int cursorBegin = inputChatTextField.getSelectionStart();
        int cursorEnd = inputChatTextField.getSelectionEnd();
        Drawable attachment = ivAttachedImage.getDrawable();
        log.info("Save new message draft with cursors: " + cursorBegin + "-" + cursorEnd + " attachment: " + (attachment != null));
        NewConversationDraft draft = new NewConversationDraft(mode,
                                                              text,
                                                              subject,
                                                              attachment,
						                                      currentPhotoPath,
                                                              cursorBegin,
                                                              cursorEnd,
                                                              mOneShot,
                                                              broadcast,
                                                              mGroupInfo,
                                                              isMessagePriority,
                mode == NewConversationDraft.NewMessageMode.MULTISELECT ? multipleRecipientsAdapter.getItems() : toText.getObjectList());
        chatStorage.saveNewConversationDraft(draft);
    }

    /**
     * Resets storage and every compose field, leaving the mode as ADHOC. It runs on Clear and
     * after a confirmed send.
     */
    private void clearNewConversationDraft() {
        chatStorage.clearNewConversationDraft();
        toText.setText("");
        toText.clearObjectList();
        inputChatTextField.setTag(null);
        ivAttachedImage.setImageDrawable(null);
        // sendChat treats an empty subject like null and computes a default.
        subject = "";
        mOneShot = false;
        broadcast = false;
        mGroupInfo = null;
        isMessagePriority = false;
        mode = NewConversationDraft.NewMessageMode.ADHOC;
        attachedImageLayout.setVisibility(View.GONE);
        inputChatTextField.setText("");
    }

    /**
     * Chooses the mode from its inputs. For example, 12 users give MULTISELECT, where tapping the
     * field opens the recipients dialog. Nine users give ADHOC, with each user added to the
     * editable field. A group always wins and makes the field read-only.
     */
    private void setupToFieldRecipients(List<DirectoryNode> recipients) {
        if (mGroupInfo != null) {
            // Nothing should have been passed in from the intent if we have the group
            // info.
            mode = NewConversationDraft.NewMessageMode.USER_CONTAINER;
            toText.setText(getString(R.string.too_many_recipients));
            toText.setTextColor(getResources().getColor(R.color.black));
            toText.setFocusable(false);
            toText.setFocusableInTouchMode(false);
            toText.setOnClickListener(null);
        } else if (recipients.size() >= MAX_ADHOC_REPLY_ALL_RECIPIENT_COUNT) {
            mode = NewConversationDraft.NewMessageMode.MULTISELECT;
            toText.setText(getString(R.string.multiple_recipients));
            toText.setTextColor(getResources().getColor(R.color.group_msg_green));
            toText.setFocusable(false);
            toText.setFocusableInTouchMode(false);
            // In this mode, a tap on the field reaches onClick, which opens recipientsDialog.
            toText.setOnClickListener(this);
        } else {
            // reset
            if (toText.getText().toString().equals(getString(R.string.multiple_recipients))) {
                toText.getText().clear();
            }
            // add correct recipients if any were passed in
            for (DirectoryNode recipient : recipients) {
                // addUserToRecipientList still caps the field at 10 for each add.
                addUserToRecipientList(recipient);
            }

            toText.setFocusable(true);
            toText.setFocusableInTouchMode(true);
            toText.setOnClickListener(null);
            mode = NewConversationDraft.NewMessageMode.ADHOC;
        }
    }

    /**
     * The custom view is rebuilt on every call, so calling it again after a subject change
     * refreshes the title. The title is replaced only when the subject is non-null.
     */
    private void setupActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View actionbarLayoutView = getLayoutInflater().inflate(R.layout.action_bar_new_message_activity, null);

        TextView clear = (TextView) actionbarLayoutView.findViewById(R.id.new_message_action_bar_clear);
        if (subject != null) {
            TextView actionBarTitle = (TextView) actionbarLayoutView.findViewById(R.id.actionbar_title);
            actionBarTitle.setText(subject);
        }

        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // don't allow users to press clear if an image is currently being uploaded
                if (isImageUploading()) {
                    return;
                }
                // Clear plays the exit animation, wipes the stored draft and the fields, and then
                // navigates up.
                setEndActivityTransaction();
                clearNewConversationDraft();
                navigateUp();
            }
        });

        actionBar.setCustomView(actionbarLayoutView);
    }

    @Override
    public void onBackPressed() {
        // don't allow users to press back if an image is currently being uploaded
        if (isImageUploading()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Builds a full-screen list of the multiple recipients. Unchecking a recipient only records it
     * in recipientsToRemove, and checking it again undoes that, so nothing changes until
     * cancelRecipientDialog runs.
     */
    private void setupRecipientsDialog(List<DirectoryNode> recipients) {
        recipientsDialog = new Dialog(this, R.style.FullScreenDialog);
        recipientsDialog.setContentView(R.layout.dialog_multiple_recipients);
        ListView recipientsList = (ListView) recipientsDialog.findViewById(R.id.recipients_list);
        TextView backButton = (TextView)recipientsDialog.findViewById(R.id.actionbar_recipients_back_button);

        multipleRecipientsAdapter = new MultipleRecipientsAdapter(this, recipients);
        recipientsList.setAdapter(multipleRecipientsAdapter);
        recipientsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // toggleItemCheck returns the new checked state, which decides whether the
                // recipient is queued for removal.
                boolean selected = multipleRecipientsAdapter.toggleItemCheck(position);
                DirectoryNode recipient = multipleRecipientsAdapter.getItem(position);

                if (!selected) {
                    recipientsToRemove.add(recipient);
                } else {
                    recipientsToRemove.remove(recipient);
                }
            }
        });

        // The scroll state controls avatar downloads; see onScrollStateChanged.
        recipientsList.setOnScrollListener(this);

        backButton.setOnClickListener(this);
        // A system cancel goes through the same path as the back button, so pending removals are
        // applied either way.
        recipientsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                cancelRecipientDialog();
            }
        });
    }

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
        // Any trigger other than these two returns null.
        Class<? extends AbstractSytetixActivity> nextActivityClass = null;
        if (trigger.equals(SEND_BUTTON_TRIGGER)) {
            nextActivityClass = getSytetixApp().getChatActivityClass();

        } else if (trigger.equals("TEXT_LIST_TRIGGER")) {
            nextActivityClass = AbstractSytetixApplication.getInstance().getHomeScreenActivityClass();
        }
        return nextActivityClass;
    }

    private void setupUI() {
        toText = (RecipientsEditText) findViewById(R.id.recipient_text);
        toText.setFocusListener(this);
        getSytetixApp().makeHipaaCompliant(toText);
        matchedRecipientList = (ListView) findViewById(R.id.list_matched_names);

        View includeLayout = findViewById(R.id.new_message_activity_bottom_bar);
        setupBottomBar(includeLayout);

        // A tap on a suggestion skips the limit when broadcasting. Otherwise the To field count
        // must be below getMaxRecipients, or an error dialog is shown. addUserToRecipientList
        // still enforces its own cap of 10.
        View.OnClickListener userClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            User user = userListAdapter.getMatchedUser(v);
                // No recipient limit check when broadcasting
            if (broadcast) {
                    addUserToRecipientList(user);
                } else if (getRecipientCount() < getMaxRecipients()){
                    addUserToRecipientList(user);
                } else {
                    showErrorMessage();
                }
            }
        };

        userListAdapter = new NewMessageSearchListAdapter(this, new ArrayList<User>(), userClickListener);
        matchedRecipientList.setAdapter(userListAdapter);
    }
    /**
     * The positive button of the max-recipient two-button dialog, which is shown only outside
     * ADHOC, turns on broadcast. Broadcast lifts the suggestion limit and the MULTISELECT send
     * limit.
     */
    @Override
    public void onDialogPositiveAction(String action, Object object) {
        broadcast = true;
    }

    /**
     * ADHOC allows 10 recipients and the other modes allow 30.
     */
    private int getMaxRecipients() {
        int maxRecipients = 0;
        if (mode == NewConversationDraft.NewMessageMode.ADHOC) {
            maxRecipients = MAX_ADHOC_REPLY_ALL_RECIPIENT_COUNT;
        } else {
            maxRecipients = 30;
        }
        return maxRecipients;
    }

    private String getErrorMessage() {
        String message;
        if (mode == NewConversationDraft.NewMessageMode.ADHOC) {
            message = getString(R.string.max_ad_hoc_recipient_error, MAX_ADHOC_REPLY_ALL_RECIPIENT_COUNT);
        } else {
            message = getString(R.string.max_recipient_error);
        }
        return message;
    }

    /**
     * Any visible earlier dialog is dismissed first. ADHOC gets a one-button notice, and the other
     * modes get a choice whose positive action turns on broadcast.
     */
    private void showErrorMessage() {
        if (maxRecipientErrorDialog != null && maxRecipientErrorDialog.isVisible()) {
            maxRecipientErrorDialog.dismiss();
        }
        if (mode == NewConversationDraft.NewMessageMode.ADHOC) {
            maxRecipientErrorDialog = OneButtonDialogFragment.newInstance(getErrorMessage(),
                getString(R.string.group_message_too_large_no_users_dismiss));
        } else {
            maxRecipientErrorDialog = TwoButtonDialogFragment.newInstance(
                    getErrorMessage(),
                    getString(R.string.dialog_max_recipient_error_compose_now),
                    getString(R.string.dialog_max_recipient_error_keep_adding),
                    this);
        }
        maxRecipientErrorDialog.show(getFragmentManager(), "MAX_RECIPIENTS_ERROR_DIALOG_TAG");
    }

    private void resetSearchResults() {
        userListAdapter.clear();
        matchedRecipientList.setVisibility(View.GONE);
    }

    /**
     * In every mode the To field holds at most 10 users. Setting selectionMade makes the next
     * search response be ignored, so the cleared suggestion list stays hidden.
     */
    private void addUserToRecipientList(User user) {
        if (toText.getObjectList().size() < MAX_ADHOC_REPLY_ALL_RECIPIENT_COUNT){
            toText.addObject(user);
            resetSearchResults();
            selectionMade = true;
        } else {
            toastShort(getString(R.string.max_ad_hoc_recipient_error, MAX_ADHOC_REPLY_ALL_RECIPIENT_COUNT));
        }
    }

    private boolean isUserInRecipientList(User user){
        // Matches by user id against the recipients of the current mode.
        return getToIds().contains(user.getUserId());
    }
    /**
     * Sends off a request for search suggestions
     * @return true if sent, false if currently empty
     */
    private boolean sendNewSearchRequest(boolean clearResults) {
        // Sends nothing for blank text or for the multiple recipients label. The offset is the
        // adapter's current result count, so new results follow those already shown, and the limit
        // comes from shared preferences. Results arrive later in handleVapMessage.
        String name = toText.getStringText().trim();
        if (name.length() <=0 || name.equals(getString(R.string.multiple_recipients))){
            return false;
        }
        if (clearResults) {
            userListAdapter.clear();
        }
        getSytetixApp().requestSuggestions(name, userListAdapter.userList.size(), super.getSharedPrefs().getComposeLimit());
        return true;
    }

    private void refreshMatchedRecipientList() {
        sendNewSearchRequest(true);
    }

    @Override
    public void handleVapMessage(int type, Object message) {
        super.handleVapMessage(type, message);
        switch (type) {
            case SytetixIpcDirectoryMessageType.SEARCH_RESPONSE_MSG_TYPE:
                dismissProgress();
                // A response that arrives after a pick is discarded once, and the flag is reset.
                if (selectionMade){
                    selectionMade = false;
                    return;
                }

                SearchResponse searchResponse = (SearchResponse)message;
                // Only results of object type user are shown; other types are logged and ignored.
                if (!searchResponse.getObjectType().equalsIgnoreCase("user")) {
                    log.info("Ignore search response type : " + searchResponse.getObjectType());
                    return;
                }

                List<User> results = searchResponse.getSearchResults();
                if (results != null) {
                    // Results are appended to the existing list rather than replacing it.
                    userListAdapter.addAll(results);
                    userListAdapter.notifyDataSetChanged();
                    matchedRecipientList.setVisibility(View.VISIBLE);
                }
                break;
            // Confirms a send started in sendChat. The conversation stored under
            // tempConversationId receives its participants and flags, and then the chat screen
            // opens.
            case SytetixIpcChatMessageType.SENT_CHAT_MSG_TYPE:
                dismissProgress();
                ConversationInfo toPersist = chatStorage.getConversationInfo(tempConversationId);
                if (toPersist == null) {
                    return;
                }

                // Participants come from the current recipients. For a server at version 3.6.0 or
                // newer, the logged-in user is added to this fresh list.
                List<String> withIds = getToIds();

                if (!ProtocolUtil.isVersionSmaller(AbstractSytetixApplication.getServerVersion(), "3.6.0"))
                {
                    String loggedInUserId = getSytetixApp().getLoggedInUserId();
                    withIds.add(loggedInUserId);
                }

                toPersist.setWithIds(withIds);

                // The conversation is marked one-on-one only when ChatActivity's rule accepts the
                // participant count and the conversation is not a broadcast.
                if (ChatActivity.isOneOnOneSizeForServerProtocol(withIds.size()) && !toPersist.isBroadcast()) {
                    toPersist.setIsOneOnOneConversation(true);
                }

                // The bundle is built before the draft is cleared, because clearing resets the
                // mode and toText, which getRecipientsIds reads.
                Bundle bundle = new Bundle();
                bundle.putString("CONVERSATION_ID_ARGS_KEY", tempConversationId);
                bundle.putSerializable("CONVERSATION_RECIPIENTS_ARGS_KEY",
                                       new ArrayList<DirectoryObjectId>(getRecipientsIds()));

                clearNewConversationDraft();
                setResult(RESULT_OK);
                ActionInfo actionInfo = getInterAppActionInfo();
                if (actionInfo instanceof ChatActionInfo) {
                    ChatActionInfo chatActionInfo = (ChatActionInfo) actionInfo;
                    chatActionInfo.setWasMessageSent(true);
                }

                startNextActivity(SEND_BUTTON_TRIGGER, bundle, true);
                break;
        }
    }

    @Override
    protected void sendChat(String contentType, String imageUrl) {
        // A missing subject is computed from the recipients in the To field.
        if (StringUtil.isNullOrEmpty(subject)) {
            subject = ChatUiUtil.computeDefaultAdHocMessageSubject(toText.getObjectList());
        }

        // The limit is checked always in ADHOC, in MULTISELECT only without broadcast, and never
        // in USER_CONTAINER. The count is the number of objects in the To field. For example, 11
        // names in ADHOC exceed 10, so the error dialog appears and nothing is sent.
        if ((mode == NewConversationDraft.NewMessageMode.MULTISELECT && !broadcast ||
             mode == NewConversationDraft.NewMessageMode.ADHOC) &&
             getRecipientCount() > getMaxRecipients()) {
            showErrorMessage();

        } else {
            // The text is read and the field cleared before the message is built.
            String chatText = inputChatTextField.getText().toString().trim();
            inputChatTextField.setTag(null);
            inputChatTextField.setText("");

            // A new id is made for each send. The message key is recorded as outstanding under
            // this id, and the SENT_CHAT reply uses the id.
            tempConversationId = chatStorage.generateNewConversationId();

            // A group send addresses mGroupInfo directly, with the attachment list only when both
            // content type and URL are present.
            if(mode.equals(NewConversationDraft.NewMessageMode.USER_CONTAINER)) {
                ChatMessage msg;
                if (hasAttachments(contentType, imageUrl)){
                    msg = VapMessage.borrowClientChat(mGroupInfo, subject, chatText, getProxy().getAttachmentList(contentType, imageUrl),mOneShot);
                }else{
                    msg = VapMessage.borrowClientChat(mGroupInfo, subject, chatText, mOneShot);
                }
                chatStorage.addOutstandingChat(msg.getMsgKey(), tempConversationId);
                getProxy().sendChat(msg);
            } else {
                String msgPriority = isMessagePriority ? "urgent" : "normal";
                List<String> recipients = getToIds();
                if (!recipients.isEmpty()) {
                    // For a server at version 3.6.0 or newer, the sender is added unless they are
                    // already a recipient, compared by user id.
                    if (!ProtocolUtil.isVersionSmaller(AbstractSytetixApplication.getServerVersion(), "3.6.0") && !isUserInRecipientList(getSytetixApp().getLoggedInUser()))
                    {
                        String loggedInUserId = getSytetixApp().getLoggedInUserId();
                        recipients.add(loggedInUserId);
                    }

                    ChatMessage msg;
                    if (!hasAttachments(contentType, imageUrl)){
                        msg = super.getProxy().getChat(recipients, subject, chatText, msgPriority, Boolean.valueOf(broadcast));
                    }else{
                        msg = super.getProxy().getChat(recipients, subject, chatText, msgPriority, broadcast, contentType,
                                imageUrl);
                    }
                    chatStorage.addOutstandingChat(msg.getMsgKey(), tempConversationId);
                    super.getProxy().sendChat(msg);
                    showProgress(PROGRESS_DIALOG_MAXIMUM_DISPLAY);
                } else {
                    toastShort(getString(R.string.no_recipients_selected));
                }
            }
        }
        // Priority is reset after every attempt, including rejected ones.
        isMessagePriority = false;
    }

    private int getRecipientCount(){
        return toText.getObjectList().size();
    }

    /**
     * Returns a fresh list on every call, so callers may add to it. Each recipient is cast to
     * User, so both recipient lists must hold only users.
     */
    public List<String> getToIds() {
        List<String> list = new ArrayList<String>();

        List<? extends DirectoryObject> people = (mode == NewConversationDraft.NewMessageMode.MULTISELECT) ?
                multipleRecipientsAdapter.getItems() :
                toText.getObjectList();

        for (DirectoryObject obj : people) {
            list.add(((User)obj).getUserId());
        }
        return list;
    }

    public List<? extends DirectoryObject> getRecipients() {
        return (mode == NewConversationDraft.NewMessageMode.MULTISELECT) ?
            multipleRecipientsAdapter.getItems() :
            toText.getObjectList();
    }

    public List<DirectoryObjectId> getRecipientsIds() {
        List<DirectoryObjectId> recipientsIds = new ArrayList<DirectoryObjectId>();
        for (DirectoryObject obj : getRecipients()) {
            recipientsIds.add(obj.getObjId());
        }

        return recipientsIds;
    }

    @Override
    protected void onAdvancedOption() {
        boolean includeOnlineUsers;
        // A group send opens the large group dialog, preset from the group presence. Presence
        // offline or all checks offline users, and presence online or all checks online users.
        if(mode.equals(NewConversationDraft.NewMessageMode.USER_CONTAINER)){
            ltlGroupMessageComposeDialog = new LargeGroupMessageDialog(this, this, subject);
            ltlGroupMessageComposeDialog.setOfflineUsersSelection(mGroupInfo.getPresence().equals("offline") || mGroupInfo.getPresence().equals("all"));
            includeOnlineUsers = mGroupInfo.getPresence().equals("online") || mGroupInfo.getPresence().equals("all");
            ltlGroupMessageComposeDialog.setOnlineUsersSelection(includeOnlineUsers);
            ltlGroupMessageComposeDialog.show();
        } else {
            FragmentManager fm = getFragmentManager();
            // Online users are left out of the advanced options when the multiple recipients
            // exceed 30.
            includeOnlineUsers = multipleRecipientsAdapter.getItems().size() > 30 ? false : true;
            AdvancedMessageOptionsDialog amoDialog = AdvancedMessageOptionsDialog.newInstance(subject, broadcast, includeOnlineUsers);
            amoDialog.show(fm, "fragment_advanced_message_options");
        }
    }

    @Override
    public void onGroupMessageContinueBtnClicked(String newSubject, boolean includeOnlineUsers,boolean includeOfflineUsers) {
        ltlGroupMessageComposeDialog.dismiss();
        if (!TextUtils.isEmpty(newSubject)) {
            subject = newSubject;
        }
        broadcast = true;
        // With both boxes checked the presence is all, and with only online users checked it is
        // online. The presence is offline whenever online users are unchecked, even if offline
        // users are unchecked too.
        String presence = "offline";
        if (includeOnlineUsers) {
            presence = includeOfflineUsers ? "all" : "online";
        }
        // Rebuilt with the same id and type, changing only the presence.
        mGroupInfo = new GroupInfo(mGroupInfo.getId(), mGroupInfo.getObjType(), presence);
    }

    @Override
    public void onFinishedAdvancedMessageDialog(String newSubject, boolean includeAll) {
        // The subject is replaced even when the new one is empty. broadcast is the inverse of
        // includeAll, and the title is refreshed afterwards.
        this.subject = newSubject;
        broadcast = !includeAll;
        setupActionBar();
    }

    @Override
    protected void updateSendButtonState(){
        super.updateSendButtonState();
        // Narrows the base rule: with no user recipients and no group, the button stays disabled.
        if (sendButton.isEnabled() && getToIds().size() == 0
                && mGroupInfo == null){
            sendButton.setEnabled(false);
        }
    }

    @Override
    public void onFocusChange(boolean hasFocus) {
        // hide the search list whenever the "to:" field's focus changes
        if (matchedRecipientList != null) {
            matchedRecipientList.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTextChanged(String charSequence) {
        String query = toText.getStringText();
        // Queries of one character or fewer clear the suggestions. Longer queries search again
        // from offset 0.
        if (StringUtil.isNullOrEmpty(query) || query.length() <= 1) {
            resetSearchResults();
        } else {
            selectionMade = false;
            refreshMatchedRecipientList();
        }
        updateSendButtonState();
    }

    @Override
    public void onObjectListChanged() {
        // With exactly one recipient, that user's offline banner is shown and their presence is
        // subscribed to. Any other count hides the banner.
        if(toText.getObjectList().size() == 1){
            User user = toText.getObjectList().get(0);
            updateOfflineBanner(user);
            // explicitly subscribe for presence updates
            subscribeToUser(user.getUserId());
        } else {
            updateOfflineBanner(null);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.recipient_text){
            recipientsDialog.show();
        } else if (v.getId() == R.id.actionbar_recipients_back_button) {
            cancelRecipientDialog();
        }

        super.onClick(v);
    }

    public void cancelRecipientDialog() {
        // Removes the unchecked recipients from the list returned by getItems, and mirrors the
        // removals in GroupMessageAction when group message mode is on. Mode selection then runs
        // again: falling below 10 switches to ADHOC and puts the remaining recipients into the To
        // field.
        List<DirectoryNode> items = multipleRecipientsAdapter.getItems();
        items.removeAll(recipientsToRemove);
        if (GroupMessageAction.getInstance().isGroupMessageMode()) {
            for (DirectoryNode obj : recipientsToRemove) {
                GroupMessageAction.getInstance().removeUser(obj, false);
            }
        }
        setupToFieldRecipients(items);
        multipleRecipientsAdapter.notifyDataSetChanged();
        multipleRecipientsAdapter.updateToggleData();
        recipientsToRemove.clear();
        recipientsDialog.dismiss();
    }

    @Override
    protected void setActivityTransaction() {
        AnimationHelper.animatePullUp(this);

    }

    @Override
    protected void  setEndActivityTransaction() {
        AnimationHelper.animatePullOut(this);
    }

    @Override
    public void nodesAdded(List<DirectoryNode> concreteNodes) {
    }

    @Override
    public void nodeRemoved(DirectoryNode node) {
    }

    @Override
    public void nodesUpdated(List<DirectoryNode> nodes) {
        // only care about the contacts that we display directly in this activity
        if (!isActivityPaused &&
            nodes.size() == 1 &&
            toText.getObjectList().size() == 1) {
            // the "To" text field should be updated with the selected user presence
            DirectoryNode node = nodes.get(0);
            User user = toText.getObjectList().get(0);
            if (user.getUserId().equals(node.getUserId())) {
                // The presence is copied onto the recipient object, and then the banner is
                // refreshed.
                user.setPresence(node.getPresence());
                onObjectListChanged();
            }
        }
    }

    @Override
    public void onDialogNegativeAction(String action, Object object) {
        // No implementation for this action
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // No implementation needed
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Avatars download only while the list is idle, and any scroll or fling pauses them.
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            multipleRecipientsAdapter.disableAvatarDownload();
        } else {
            multipleRecipientsAdapter.enableAvatarDownload();
        }
    }

    @Override
    public void onImageDownloadFinished(ImageView imageView) {
        dismissProgress();
    }

    @Override
    public void onImageDownloadError(ImageView imageView) {
        // A failed preload removes the attachment and its path, so sendMessage falls back to the
        // base send.
        clearAttachedImage();
        dismissProgress();
    }

    @Override
    protected void clearAttachedImage() {
        super.clearAttachedImage();
        // The path is reset as well, so a later draft save does not store the removed image's
        // path.
        currentPhotoPath = null;
    }

    private boolean hasAttachments(String contentType, String imageUrl) {
        // The message counts as having an attachment only when both values are non-null.
        return contentType != null && imageUrl != null;
    }

    @Override
    protected int bannerRootViewId() {
        return R.id.user_list_root;
    }
}
