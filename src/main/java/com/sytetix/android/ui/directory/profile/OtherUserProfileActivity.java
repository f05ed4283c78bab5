/*
 * Shows a directory user's profile screen and routes its buttons to a phone call or a chat.
 * onResume reads the DirectoryNode from the intent extras and derives its callable info and first
 * role assignment. It then builds the action bar and views, wraps the node in a UserProfile and
 * renders everything through updateProfileInfo. nodesUpdated folds directory changes into that
 * profile and re-renders. The assignment callbacks switch between a progress bar and the sliding
 * shift drawer. Trigger strings given to startNextActivity are resolved to target screens by
 * getNextActivity.
 */
package com.sytetix.android.ui.directory.profile;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.directory.DirectoryNotificationManager;
import com.sytetix.android.lib.storage.preference.IPreferenceStorage;
import com.sytetix.android.lib.storage.preference.PreferenceStorage;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.UnavailablePromptActionListener;
import com.sytetix.android.ui.chat.ChatActivity;
import com.sytetix.android.ui.directory.profile.myprofile.MyProfileActivity;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.CallInfoUtil;
import com.sytetix.android.ui.util.PermissionRequestManager;
import com.sytetix.android.ui.util.UserDisplayUtil;
import com.sytetix.android.ui.widgets.SlidingDrawer;
import com.sytetix.android.ui.widgets.TwoButtonDialogFragment;
import com.sytetix.android.util.AndroidOsUtil;
import com.sytetix.protocol.vap.datamodel.Assignment;

import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class OtherUserProfileActivity extends AbstractSytetixActivity implements DirectoryListener, View.OnClickListener, SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener, ShiftDataListener {
    protected static Logger log = Logger.getLogger(OtherUserProfileActivity.class.getName());

    /**
     * Trigger strings passed to startNextActivity; getNextActivity maps each one to the screen it
     * opens.
     */
    public static final String PHONE_BUTTON_CLICKED_TRIGGER = "phone button clicked";
    public static final String CHAT_BUTTON_CLICKED_TRIGGER = "chat button clicked";
    public static final String MY_PROFILE_TRIGGER = "my profile";

    protected UserProfile userProfile;
    protected ImageView favoriteUserButton;
    protected Button callButton;
    protected Button chatButton;
    protected SlidingDrawer slidingDrawer;
    protected ProgressBar progressBar;
    protected TextView actionBarTitle;
    protected Assignment initialAssignment;
    protected CallInfoUtil.CallableInfo callableInfo;
    protected String phoneToCall;
    protected String initialText;
    private ListView assignmentList;

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String previousTrigger) {
        // The phone trigger yields null, so no screen is opened. The chat trigger and
        // "conversation.open.trigger" (used by onBackPressed) both open ChatActivity. Any other
        // string throws, so every new trigger must be added here.
        switch (previousTrigger) {
            case PHONE_BUTTON_CLICKED_TRIGGER:
                return null;
            case CHAT_BUTTON_CLICKED_TRIGGER:
            case "conversation.open.trigger":
                return ChatActivity.class;
            case MY_PROFILE_TRIGGER:
                return MyProfileActivity.class;
            default:
                throw new RuntimeException("Unsupported activity change trigger: " + previousTrigger);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otheruser_profile);
        // Null when the extra is absent; startConversation later attaches it to the user node as
        // tag info.
        initialText = getIntent().getStringExtra("INITIAL_TEXT_ARG_KEY");
    }

    protected void trackProfileViewedEvent() {
        Properties props = new Properties();

        if (isSelf()) {
            props.put("profileOwner", "Self");
        } else {
            props.put("profileOwner", "Other user");
        }

        props.put("profileType", getAnalyticsProfileType());

        AnalyticsUtil.trackEvent("Profile Viewed", props);
    }

    protected boolean isSelf() {
        // Compares the object ids of the logged-in user and the profile user, so userProfile must
        // already exist; onResume builds it.
        return getDir().getLoggedInUser().getObjId().equals(userProfile.getUser().getObjId());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The node comes either from a parcelable Bundle under "key.user" or straight from the
        // serializable extra. One of the two must hold a DirectoryNode, because user is
        // dereferenced right below.
        Bundle bundle = (Bundle) super.getExtraParcelableData();
        DirectoryNode user;
        if(bundle != null){
            user = (DirectoryNode) bundle.get("key.user");
        }else{
            user = (DirectoryNode) super.getExtraSerializableData();
        }
        List<Assignment> assignments = user.getAssignmentsWithRole();
        // Only the first role assignment is used; a null or empty list leaves initialAssignment as
        // it was.
        if(assignments != null && !assignments.isEmpty()) {
            initialAssignment = assignments.get(0);
        }
        callableInfo = CallInfoUtil.getCallableInfoForUser(user);
        // Must run before setupUi, because setupUi writes to actionBarTitle, which setupActionBar
        // assigns.
        setupActionBar(getActionBar());
        setupUi();
        // Created after the views are set up, so updateProfileInfo below can fill them.
        userProfile = new UserProfile(super.getDir(), user, this, this);
        log.info("Showing profile for user: \n"
             + userProfile.getUser().getDisplayName() + " presence: " + userProfile.getUser().getPresence());
        updateProfileInfo();

        trackProfileViewedEvent();
    }

    @Override
    protected void onPause() {
        // Stops directory callbacks while paused, so nodesUpdated no longer refreshes this screen.
        DirectoryNotificationManager.getInstance().unregisterListener(this);
        super.onPause();
    }

    protected void setupActionBar(ActionBar actionBar) {
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View view = getLayoutInflater().inflate(R.layout.action_bar_user_profile, null);
        actionBar.setCustomView(view);

        favoriteUserButton = (ImageView) view.findViewById(R.id.actionbar_favorite_user);
        actionBarTitle = (TextView) view.findViewById(R.id.actionbar_title);

        favoriteUserButton.setOnClickListener(this);
        view.findViewById(R.id.action_bar_user_profile_back_button).setOnClickListener(this);
    }

    protected void setupUi() {
        actionBarTitle.setText(getString(R.string.actionbar_user_profile));

        assignmentList = (ListView) super.findViewById(R.id.shift_info_assignment_list);
        callButton = (Button) findViewById(R.id.user_profile_phone_button);
        chatButton = (Button) findViewById(R.id.user_profile_chat_button);
        slidingDrawer = (SlidingDrawer) findViewById(R.id.shift_info_drawer);
        slidingDrawer.setOnDrawerCloseListener(this);
        slidingDrawer.setOnDrawerOpenListener(this);
        progressBar = (ProgressBar) findViewById(R.id.shift_info_progress_bar);
    }

    protected void updateFavoritesBtn(boolean favorite){
      if(favorite) {
          favoriteUserButton.setImageResource(R.drawable.selector_profile_favorites_on);
      } else {
          favoriteUserButton.setImageResource(R.drawable.selector_profile_favorites_off);
      }
    }

    protected boolean isUserCallable() {
        return callableInfo.isCallable();
    }

    /**
     * When the user is callable, chat and call share the row with split backgrounds. Otherwise
     * chat gets a full-width background and call is GONE, taking no space. Chat is re-enabled in
     * both cases, which undoes the disabling done in onDrawerOpened.
     */
    protected void updateButtons() {
        if (isUserCallable()) {
            chatButton.setBackgroundResource(R.drawable.selector_profile_text_button);
            callButton.setBackgroundResource(R.drawable.selector_profile_call_button);
            callButton.setVisibility(View.VISIBLE);
            enableButton(callButton);
        } else {
            chatButton.setBackgroundResource(R.drawable.selector_profile_full_button);
            callButton.setVisibility(View.GONE);
        }

        enableButton(chatButton);
    }

    public void userProfileCallButtonClicked(View view){
        // The warning appears only for a preferred number when the app says to warn. Its negative
        // action just dismisses it; only its positive action places the call.
        if(CallInfoUtil.CallableInfo.CallableNumberType.PREFERRED_NUMBER == callableInfo.getCallableNumberType()
            && getSytetixApp().shouldDisplayPreferredNumberWarningDialog()) {
            displayPreferredNumberWarningDialog(new TwoButtonDialogFragment.TwoButtonMessageDialogListener() {

                @Override
                public void onDialogNegativeAction(String tag, Object data) {
                   dismissPreferredNumberWarningDialog();
                }

                @Override
                public void onDialogPositiveAction(String tag, Object data) {
                    call();
                }
            });
        } else {
            call();
        }
    }

    private void call() {
        setResult(RESULT_OK);
        // Kept in a field so onPhonePermissionGranted can dial the same number once the permission
        // request is answered.
        phoneToCall = callableInfo.getCallableNumber();
        if (PermissionRequestManager.hasPhonePermission(this)) {
            AndroidOsUtil.startNativeCall(getApplicationContext(), phoneToCall);
        } else {
            PermissionRequestManager.askPhonePermission(this);
        }
    }

    public void userProfileTextButtonClicked(View view){
        // A chat starts only once a profile is loaded and its user has a first name. If the
        // logged-in user is unavailable, a prompt is shown first, and the chat starts only after
        // they make themselves available.
        if(userProfile != null){
            if(userProfile.getUser().getFirstName() != null){
                if(getSytetixApp().getPresenceManager().isUserUnavailable()) {
                    displayUnavailablePrompt(new UnavailablePromptActionListener() {

                        @Override
                        public void loggedInUserMadeAvailable() {
                            startConversation();
                        }

                        @Override
                        public void unavailablePromptDialogCanceled() {
                            // Do nothing...
                        }
                    });
                } else {
                    startConversation();
                }
            }
        }
    }

    private void startConversation() {
        setResult(RESULT_OK);
        // Puts initialText on the node, so the text travels with it into ChatActivity.
        userProfile.getUser().setTagInfo(initialText);
        super.startNextActivity(CHAT_BUTTON_CLICKED_TRIGGER, userProfile.getUser(), true);
    }

    protected void updateProfileInfo() {
        // The favorite state is read by object id. callableInfo is recomputed from the current
        // node because nodesUpdated may have replaced it.
        updateFavoritesBtn(getSytetixApp().getPreferenceStorage().isFavorite(userProfile.getUser().getObjId()));
        callableInfo = CallInfoUtil.getCallableInfoForUser(userProfile.getUser());
        UserDisplayUtil.fillUserProfileInfo(userProfile.getUser(), this, false, callableInfo);
        updateButtons();
        updateDrawerContents();
    }

    protected void updateDrawerContents() {
        UserDisplayUtil.displayAssignments(userProfile, assignmentList, this, null);
    }

    @Override
    public void nodesUpdated(List<DirectoryNode> updatedDirNodes) {
        // Updates that arrive before onResume has built the profile are ignored.
        if(userProfile == null) {
            return;
        }

        boolean needUpdate = false;
        // Each updated id is removed from the waiting list. A node with the profile user's id
        // replaces that user. Rooms and persons go to updateRooms and updatePatients, whose
        // results are OR-ed, so a batch causes at most one refresh after the loop.
        for(DirectoryNode dirNode : updatedDirNodes) {
            userProfile.removeFromWaitingList(dirNode.getObjId());
            if (dirNode.getObjId().equals(userProfile.getUser().getObjId())) {
                userProfile.setUser(dirNode);
                needUpdate = true;
            } else if(dirNode.isRoom()) {
                needUpdate |= userProfile.updateRooms(dirNode);
            } else if(dirNode.isPerson()) {
                needUpdate |= userProfile.updatePatients(dirNode);
            }
        }

        // Checked after every batch, whether or not anything changed, so the progress bar clears
        // once the last awaited node has arrived.
        if (userProfile.areAllAssignmentsLoaded()) {
            assignmentDataComplete();
        }

        if(needUpdate) {
            updateProfileInfo();
        }

    }

    @Override
    public void nodesAdded(List<DirectoryNode> updatedDirNodes) {
        // Do Nothing
    }

    @Override
    public void nodeRemoved(DirectoryNode removedNode) {
        // Do Nothing
    }

    @Override
    public void onClick(View v) {
        // Handles only the back button and the favorite icon; clicks from any other view do
        // nothing.
        switch(v.getId()){
            case R.id.action_bar_user_profile_back_button:
                onBackPressed();
                break;
            case R.id.actionbar_favorite_user:
                favoriteUser();
                break;
        }
    }

    protected void favoriteUser(){
        PreferenceStorage favorites = getSytetixApp().getPreferenceStorage();

        // Toggles the state: an existing favorite is removed, otherwise the user is added as a
        // USER favorite. The icon is updated to match, and the favorites are sent to the server
        // after either change.
        if(favorites.isFavorite(userProfile.getUser().getObjId())){
            favorites.removeFromFavorites(userProfile.getUser().getObjId(), IPreferenceStorage.FavoriteType.USER);
            updateFavoritesBtn(false);
        } else {
            favorites.addFavorite(userProfile.getUser().getObjId(), IPreferenceStorage.FavoriteType.USER);
            updateFavoritesBtn(true);
        }

        favorites.sendFavoritesToServer(getProxy());
    }

    @Override
    public void onDrawerClosed() {
        updateButtons();
    }

    @Override
    public void onDrawerOpened() {
        // The buttons stay disabled while the drawer is open; onDrawerClosed restores them through
        // updateButtons.
        disableButton(callButton);
        disableButton(chatButton);
        AnalyticsUtil.trackEvent("Profile Shift Viewed", "profileOwner", "Other user");
    }

    @Override
    public void onBackPressed() {
        Bundle bundle = (Bundle) super.getExtraParcelableData();
        // If the extras Bundle holds a conversation id other than the "-1" default, back reopens
        // that conversation through ChatActivity. Otherwise it navigates up.
        if (bundle != null) {
            String conversation = bundle.getString("key.conversation.id", "-1");
            if (!conversation.equals("-1")) {
                startNextActivity("conversation.open.trigger", conversation, true);
            } else {
                super.navigateUp();
            }
        } else {
            super.navigateUp();
        }
        setEndActivityTransaction();
    }

    @Override
    public void assignmentDataIncomplete() {
        // Shown while assignments load. The drawer is made INVISIBLE, so it keeps its layout
        // space; the null check covers screens that never assign slidingDrawer.
        progressBar.setVisibility(View.VISIBLE);
        if (slidingDrawer != null) {
        slidingDrawer.setVisibility(View.INVISIBLE);
    }
    }
    @Override
    public void assignmentDataComplete() {
        progressBar.setVisibility(View.GONE);
        if (slidingDrawer != null) {
            slidingDrawer.setVisibility(View.VISIBLE);
            // The list is not rendered into an activity that is already finishing.
            if (!isFinishing()) {
            UserDisplayUtil.displayAssignments(userProfile, assignmentList, this, null);
        }
        }
    }

    @Override
    public void onPhonePermissionGranted() {
        // Dials the number that call() stored before it asked for permission.
        AndroidOsUtil.startNativeCall(getApplicationContext(), phoneToCall);
    }

    /**
     * Overridden by subclasses so the profile-viewed event reports which kind of profile was
     * opened.
     */
    protected String getAnalyticsProfileType() {
        return "User Profile";
    }
}
