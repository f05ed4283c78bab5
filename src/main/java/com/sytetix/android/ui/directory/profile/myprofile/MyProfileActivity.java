/*
 * Shows the logged-in user's own profile (presence, custom status message, shift assignments and
 * call/alarm settings), with a presence selector overlay and a logout dialog. Each resume rebuilds
 * a MyUserProfile and its adapter. A presence change goes through setPresenceAndStatus: for an
 * offline user it first requests "resume_shift" shift options and applies the held presence only
 * when a "none" reply arrives; otherwise it sets presence at once and arms a five-second timer.
 * The change is confirmed by a profile-update message or a directory update for the user's node,
 * and either one cancels the timer and redraws rows. Shift-option replies lead to an overview
 * selection, a bump confirmation or the self-selection flow, reached through a
 * "SHIFT_EDIT_TRIGGER|type" id that getNextActivity decodes.
 */
package com.sytetix.android.ui.directory.profile.myprofile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcDirectoryMessageType;
import com.sytetix.android.lib.service.type.SytetixIpcPreferencesMessageType;
import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.storage.directory.DirectoryNotificationManager;
import com.sytetix.android.lib.storage.preference.PrefUpdateUtil;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.directory.profile.ShiftDataListener;
import com.sytetix.android.ui.selfselection.SelfSelectionActivity;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.android.ui.util.DelayedWeakRefRunnable;
import com.sytetix.android.ui.util.KeyboardUtil;
import com.sytetix.android.ui.widgets.OneButtonDialogFragment;
import com.sytetix.android.ui.widgets.SytetixDialog;
import com.sytetix.protocol.util.StringUtil;
import com.sytetix.protocol.vap.datamodel.DirectoryObject;
import com.sytetix.protocol.vap.datamodel.DirectoryObjectId;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.message.ShiftOptions;
import com.sytetix.protocol.vap.message.ShiftSelection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class MyProfileActivity extends AbstractSytetixActivity implements DirectoryListener, ShiftDataListener, MyProfileAdapter.ProfileEvents, MyProfileAdapter.SettingsEvents, SytetixDialog.DialogInterface {

  /**
   * Static so the nested DelayedRunnable can log through it as well.
   */
  private static Logger log = Logger.getLogger(MyProfileActivity.class.getName());

  /**
   * Rebuilt by refreshUi on every resume and on every preference response; most handlers
   * dereference it without a null check.
   */
  private MyUserProfile userProfile;
  /**
   * Last presence style the screen was drawn with; handlers compare it with the profile's current
   * style to tell when a requested change has landed.
   */
  private String presenceStyle;
  /**
   * Starts null and is set only by the adapter's message callbacks; it is sent with
   * updateServerStatus on back navigation and when a shift edit starts.
   */
  private String customMessage;
  private ProgressBar progressBar;
  private RelativeLayout presenceSelectionView;
  private RecyclerView recyclerView;
  private MyProfileAdapter myProfileAdapter;
  /**
   * Null until the adapter first reports a focus change; used to restore or hide the soft
   * keyboard.
   */
  private EditText customMessageEditText;

  //user performed a log out
  public static int RESULT_USER_LOG_OUT = 70707;

  /**
   * Created lazily on the first logout click, then reused, and dismissed in onPause.
   */
  private SytetixDialog logoutDialog;

  // Time to wait for a presence change before forcing a refresh of the local user
  public static int PRESENCE_WAIT_MILLIS = 5 * 1000;
  /**
   * Prefix of the next-activity id built by startShiftEdit; getNextActivity reads the text after
   * the last "|", so "SHIFT_EDIT_TRIGGER|abc" yields the option type "abc".
   */
  public static final String SHIFT_EDIT_TRIGGER = "SHIFT_EDIT_TRIGGER";

  // Max time the presence change progress is shown
  public static long MAX_ONLINE_PRESENCE_WAIT_MILLIS = 60 * 1000;
  /**
   * Presence held while an offline user's resume_shift request is pending; the "none" shift reply
   * applies it and clears it.
   */
  private String tempPresence;
  /**
   * Set by editShiftClicked and cleared by startShiftEdit; it decides whether a confirm_bump reply
   * opens the edit flow directly or shows the bump dialog.
   */
  private boolean userRequestedEditShift;
  /**
   * Bound to the thread that creates the activity; it only runs the presence timeout.
   */
  private final Handler presenceChangeHandler = new Handler();
  /**
   * A single instance, so removeCallbacks before each postDelayed leaves at most one timeout
   * pending.
   */
  private final DelayedRunnable delayedRunnable = new DelayedRunnable(this);
  /**
   * True only between a timeout firing and the next directory update for the logged-in user.
   */
  private boolean presenceChangeEmergencyFallback = false;

  @Override
  protected void setActivityTransaction() {
  }

  @Override
  protected Class<? extends AbstractSytetixActivity> getNextActivity(final String nextActivityId) {

    // Any id without the prefix, or with an empty option type, returns null.
    if (nextActivityId.startsWith(SHIFT_EDIT_TRIGGER)) {
      final String shiftOptionType = nextActivityId.substring(nextActivityId.lastIndexOf("|") + 1);
      if (!StringUtil.isNullOrEmpty(shiftOptionType)) {
        // Start navigation history from SelfSelectionActivity
        getSytetixApp().initNavigationHistory();
        return SelfSelectionActivity.getClassForShiftOptionType(shiftOptionType);
      } else {
        log.info("Shift edit requested, but no assignment type is set");
      }
    }
    return null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_my_profile);
    // The base onCreate may already have finished the activity; returning here skips view lookup
    // and analytics, which leaves progressBar null.
    if (isFinishing()) {
      return;
    }

    progressBar = (ProgressBar) findViewById(R.id.shift_info_progress_bar);
    final Properties properties = new Properties();
    properties.put("profileOwner", "Self");
    properties.put("profileType", "User Profile");
    AnalyticsUtil.trackEvent("Profile Viewed", properties);
    AnalyticsUtil.trackEvent("Profile Shift Viewed", "profileOwner", "Self");
  }

  @Override
  protected void onResume() {
    super.onResume();
    refreshUi();
  }

  private void refreshUi() {
    // The activity is passed twice as the profile's listener, and setupUi then replaces the
    // adapter, so row state held by the old adapter is discarded.
    userProfile = new MyUserProfile(super.getDir(), getPresenceManager(), this, this);
    log.info("my user: " + userProfile.getUser().getDisplayName());
    setupUi();
  }

  @Override
  protected void onPause() {
    // Stops directory callbacks while paused, and cancels any pending timeout so a hidden screen
    // does not force a refresh.
    DirectoryNotificationManager.getInstance().unregisterListener(this);
    if (logoutDialog != null) {
      logoutDialog.dismiss();
    }
    super.onPause();
    presenceChangeHandler.removeCallbacks(delayedRunnable);
  }

  private void setupUi() {
    // Runs on every refreshUi, so the adapter and its layout manager are replaced each time.
    recyclerView = (RecyclerView) findViewById(R.id.rv_my_profile_rows);
    myProfileAdapter = new MyProfileAdapter(this, userProfile, this, this);
    recyclerView.setAdapter(myProfileAdapter);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));

    presenceSelectionView = (RelativeLayout) findViewById(R.id.rl_presence_selection);
    configurePresenceSelectionView();

    presenceStyle = userProfile.getUserPresenceStyle();
    // Edit shift is hidden while the user is offline.
    showEditShift(!presenceStyle.equals("offline"));

    // The progress bar is touched only when the user has assignments; it stays visible until every
    // assignment node has loaded.
    if (userProfile.getUser().hasAssignments()) {
      if (userProfile.areAllAssignmentsLoaded()) {
        assignmentDataComplete();
      } else {
        assignmentDataIncomplete();
      }
    }


  }

  private void showEditShift(final boolean show) {
    myProfileAdapter.setEditShiftVisible(show);
  }

  /**
   * Each option row is shown only when the presence manager supports that style; "offline" maps to
   * the unavailable row.
   */
  public void configurePresenceSelectionView() {

    final List<String> presenceStates = getPresenceManager().getSupportedPresenceStyles();
    presenceSelectionView.findViewById(R.id.ll_available).setVisibility(presenceStates.contains("available") ? View.VISIBLE : View.GONE);
    presenceSelectionView.findViewById(R.id.ll_busy).setVisibility(presenceStates.contains("busy") ? View.VISIBLE : View.GONE);
    presenceSelectionView.findViewById(R.id.ll_unavailable).setVisibility(presenceStates.contains("offline") ? View.VISIBLE : View.GONE);
  }


  /**
   * @param presence new presence style for the current user
   * @param status   String output for the status
   */
  private void setPresenceAndStatus(final String presence, final String status) {
    // Progress is shown for at most MAX_ONLINE_PRESENCE_WAIT_MILLIS, which is 60 s.
    super.showProgress(R.string.my_profile_presence_progress_message, MAX_ONLINE_PRESENCE_WAIT_MILLIS);
    if (presenceStyle.equals("offline")) {
      // handle setting available/busy for offline/away users
      tempPresence = presence;
      // Presence is not set here: it waits in tempPresence until the "none" shift reply.
      getProxy().requestShiftOptions("resume_shift");
      // needed to cleanly handle exit on the options screen (bumping etc)
      getSytetixApp().setEditShiftStarted(true);
    } else {
      tempPresence = null;
      // if we don't hear back in 5 seconds, update the directory to make sure presence is in sync
      presenceChangeHandler.removeCallbacks(delayedRunnable);
      // The timer is armed before the request, so if neither a profile update nor a node update
      // arrives within 5 s, DelayedRunnable forces a refresh of the user.
      presenceChangeHandler.postDelayed(delayedRunnable, PRESENCE_WAIT_MILLIS);
      userProfile.setPresenceAndStatus(presence, status);
      progressBar.setVisibility(View.GONE);
    }
  }


  /**
   * Notifies the UI that we have changed state and changes may need to be reflected
   */
  private void updateInfo() {
    dismissProgress();
    // A switch to or from offline redraws every row, because the edit-shift visibility changes
    // too.
    if (presenceStyle.equals("offline") || userProfile.getUserPresenceStyle().equals("offline")) {
      myProfileAdapter.notifyDataSetChanged();
    } else {
      if (userProfile.hasNumbers()) {
        // Otherwise one row is redrawn: position 2 when the profile has numbers, else position 1.
        myProfileAdapter.notifyItemChanged(2);
      } else {
        myProfileAdapter.notifyItemChanged(1);
      }
    }
    // Updated only after the comparison above, which needs the old style.
    presenceStyle = userProfile.getUserPresenceStyle();
    showEditShift(!presenceStyle.equals("offline"));
  }


  @Override
  protected void onPostResume() {
    super.onPostResume();
    // Reopens the keyboard for a focused message field; otherwise hides it after 100 ms.
    if (customMessageEditText != null && customMessageEditText.hasFocus()) {
      KeyboardUtil.showSoftInput(customMessageEditText);
    } else {
      final Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          KeyboardUtil.hideSoftInput(recyclerView);
        }
      }, 100);
    }
    //keyboard related ui changes on orientation changes can cause views to shift around.
    // This is a way to trigger view updates.
    if (myProfileAdapter != null) {
      // Forces a redraw after keyboard-driven layout changes, for example on rotation.
      myProfileAdapter.notifyDataSetChanged();
    }
  }


  //Override back navigation methods for transition animations
  @Override
  protected void setEndActivityTransaction() {
    AnimationHelper.animatePullOut(this);
  }

  @Override
  public void onBackPressed() {
    // The typed message is sent before leaving; unlike backButtonClicked there is no null check on
    // userProfile.
    userProfile.updateServerStatus(this, customMessage);
    super.onBackPressed();
    setEndActivityTransaction();
  }

  /**
   * Sends the current status and navigates up.
   */
  public void backButtonClicked(View view) {

    if (userProfile != null) {
      userProfile.updateServerStatus(this, customMessage);
    } else {
      log.warning("Back button was pressed while current user profile was null.");
    }
    super.navigateUp();
    AnimationHelper.animatePullOutNavigateUp(this);

  }

  /**
   * Displays the logout confirmation dialog.
   */
  public void logoutButtonClicked(View v) {
    if (logoutDialog == null) {
      logoutDialog = new SytetixDialog(this, this);
    }
    logoutDialog.show();
  }


  public void editShiftButtonClicked(View view) {
    // Unlike editShiftClicked, this does not set userRequestedEditShift, so a confirm_bump reply
    // shows the bump dialog instead of opening the edit flow.
    getSytetixApp().setEditShiftStarted(true);
    userProfile.updateServerStatus(this, customMessage);
    AnalyticsUtil.trackEvent("Assignment Workflow Started", "workflowSource", "Edit");
    getProxy().requestShiftOptions("start");
  }


  @Override
  public void customMessageFocusChanged(EditText customMessageEditText) {
    // Stores whichever field the adapter reports, so later keyboard calls act on it.
    this.customMessageEditText = customMessageEditText;
  }

  @Override
  public void customMessageUpdated(String message) {
    // Only stores the text; customMessageSet below also sends it.
    customMessage = message;
  }

  @Override
  public void customMessageSet(String newStatus) {
    customMessage = newStatus;
    userProfile.updateServerStatus(this, customMessage);
  }

  @Override
  public void statusButtonClicked() {
    // The keyboard is hidden before the overlay covers the screen.
    if (customMessageEditText != null && customMessageEditText.hasFocus()) {
      KeyboardUtil.hideSoftInput(customMessageEditText);
    }
    showPresenceSelectionView(true);
  }

  @Override
  public void editShiftClicked() {
    userRequestedEditShift = true;
    // Disabled until startShiftEdit enables it again, so repeated taps send no more requests.
    myProfileAdapter.setEditShiftEnabled(false);
    getSytetixApp().setEditShiftStarted(true);
    userProfile.updateServerStatus(this, customMessage);
    AnalyticsUtil.trackEvent("Assignment Workflow Started", "workflowSource", "Edit");
    getProxy().requestShiftOptions("start");
  }


  public void onPresenceSelected(final View view) {
    // An unknown view leaves this empty, so nothing is sent and the overlay just closes.
    String selectedPresence = "";
    if (view.getId() == R.id.ll_available) {
      selectedPresence = "available";
    } else if (view.getId() == R.id.ll_busy) {
      selectedPresence = "busy";
    } else if (view.getId() == R.id.ll_unavailable) {
      selectedPresence = "offline";
    }
    // Picking the current style (ignoring case) sends nothing; the keyboard is restored instead if
    // the message field had focus.
    if (!selectedPresence.isEmpty() && !presenceStyle.equalsIgnoreCase(selectedPresence)) {
      setPresenceAndStatus(selectedPresence, customMessage);
    } else if (customMessageEditText != null && customMessageEditText.hasFocus()) {
      KeyboardUtil.showSoftInput(customMessageEditText);
    }
    showPresenceSelectionView(false);
  }

  public void showPresenceSelectionView(final boolean isShown) {
    presenceSelectionView.setVisibility(isShown ? View.VISIBLE : View.GONE);
  }

  /**
   * Fired when the call user setting is toggled
   */
  @Override
  public void callSettingUpdated(boolean isAvailable) {
    // Updates the local capability first, then passes the value to PrefUpdateUtil to send.
    getSytetixApp().getPresenceManager().updateUnavailableCallCapability(isAvailable);
    PrefUpdateUtil.sendCallableOfflineIfPossible(getProxy(), isAvailable);
  }

  /**
   * Fired when the alarm user setting is toggled
   */
  @Override
  public void alarmSettingUpdated(boolean alarmOffline) {
    // Only the local presence manager is updated; nothing is sent from here.
    getSytetixApp().getPresenceManager().updateUnavailableAlarmCapability(alarmOffline);

  }

  /**
   * Opens up the settings for changing message alerts/notifications
   */
  @Override
  public void messageSettingChangeClicked() {
    startActivity(new Intent(this, MyProfileMessageSettings.class));
  }


  /**
   * Updates the UI on presence changes and full directory syncs, and shows an error when the
   * user is not active.
   */
  @Override
  public void handleVapMessage(final int type, final Object object) {
    log.info("Message type received: " + type);
    if (type == SytetixIpcDirectoryMessageType.PROFILE_UPDATE_MSG_TYPE) {
      // An unchanged style means no change is visible yet; this branch returns without calling the
      // base handler.
      if (presenceStyle.equals(userProfile.getUserPresenceStyle())) {
        // presence change is done
      } else {
        presenceChangeEmergencyFallback = false;
        presenceChangeHandler.removeCallbacks(delayedRunnable);
        updateInfo();
      }
      return;
    }
    if (type == SytetixIpcControlMessageType.ERROR_MSG_TYPE) {
      // The wrong-presence error ends the change: progress closes and an error dialog is shown.
      // Other errors fall through to the base handler.
      if (((ErrorReport) object).getErrorCode() == ServerErrorCodes.ERROR_60018_WRONG_PRESENCE) {
        dismissProgress();
        showGeneralErrorDialogue();
        return;
      }
    }
    if (type == SytetixIpcPreferencesMessageType.PREFERENCE_RESPONSE_MSG_TYPE) {
      // Rebuilds profile and adapter, then still passes the message to the base handler.
      refreshUi();
    }
    super.handleVapMessage(type, object);

  }

  @Override
  public void onShiftVapMessageReceived(final Object message) {
    final ShiftOptions options = (ShiftOptions) message;
    switch (options.getOptionType()) {
      case "overview":
        // Replies to an overview by sending back the ids of the objects already selected.
        final List<DirectoryObjectId> shiftSelectedList = new ArrayList<DirectoryObjectId>();
        for (DirectoryObject directoryObject : options.getSelected()) {
          shiftSelectedList.add(directoryObject.getObjId());
        }

        getProxy().sendShiftSelection(new ShiftSelection("overview", shiftSelectedList));
        break;
      case "confirm_bump":
        // After a user-started edit the flow opens directly; otherwise earlier bumped roles and
        // shift data are cleared before the bump dialog is shown.
        if (getSytetixApp().isEditShiftStarted()) {
          if (userRequestedEditShift) {
            startShiftEdit(options);
          } else {
            // Clear any previously bumped roles
            SelfSelectionActivity.getBumpedRoles().clear();
            getSytetixApp().resetShiftData();
            displayConfirmBumpDialog(options, false);
          }
        } else {
          getSytetixApp().resetShiftData();
          displayConfirmBumpDialog(options, false);
        }
        break;
      case "none":
        getSytetixApp().setEditShiftStarted(false);
        // Applies the presence held by setPresenceAndStatus, with the same 5 s timer as the online
        // branch.
        if (presenceStyle.equals("offline") && !StringUtil.isNullOrEmpty(tempPresence)) {
          // handle setting available/busy for offline/away users
          presenceChangeHandler.removeCallbacks(delayedRunnable);
          presenceChangeHandler.postDelayed(delayedRunnable, PRESENCE_WAIT_MILLIS);
          userProfile.setPresenceAndStatus(tempPresence, customMessage);
          tempPresence = null;
        }
        break;
      default:
        // Any other option type opens the self-selection flow for that type.
        startShiftEdit(options);
        break;
    }
  }

  private void startShiftEdit(final ShiftOptions options) {
    // Clears the request flag and enables the edit button again before leaving.
    userRequestedEditShift = false;
    myProfileAdapter.setEditShiftEnabled(true);
    // try to be sure data is up to date
    getDir().resetCachedNodes();
    log.info("Shift options received : " + options.toString());
    // Leads to getNextActivity with, for example, "SHIFT_EDIT_TRIGGER|abc"; the screen then
    // finishes.
    startNextActivity(SHIFT_EDIT_TRIGGER + "|" + options.getOptionType());
    finish();
  }


  @Override
  public void nodesUpdated(final List<DirectoryNode> nodes) {
    // Updates can arrive after finish; nothing is touched then.
    if (isFinishing()) {
      return;
    }

    final Iterator<DirectoryNode> iter = nodes.iterator();
    boolean redrawNeeded = false;
    // For each directory node being updated, find the profile that we need to update
    while (iter.hasNext()) {
      boolean updated = false;
      final DirectoryNode node = iter.next();

      if (node.getObjId().equals(userProfile.getUser().getObjId())) {
        userProfile.refreshLoggedInUser();

        // A style that differs from the drawn one confirms the pending change; an unavailable user
        // also gets their person subscriptions invalidated.
        if (!presenceStyle.equals(userProfile.getUserPresenceStyle())) {
          // presence change is done - we've heard back!
          if (userProfile.isUserUnavailable()) {
            getDir().invalidatePersonSubscriptions();
          }
          presenceChangeEmergencyFallback = false;
          presenceChangeHandler.removeCallbacks(delayedRunnable);
          updateInfo();
          presenceStyle = userProfile.getUserPresenceStyle();
        } else {
          // Same style after a forced refresh means the change did not take effect, so progress
          // closes and an error dialog is shown.
          if (presenceChangeEmergencyFallback) {
            presenceChangeEmergencyFallback = false;
            // the forced refresh came back without a presence change
            dismissProgress();
            OneButtonDialogFragment.newInstance(getString(R.string.general_error), getString(R.string.dismiss)).show(getFragmentManager(), "PRESENCE_ERROR");
          }
          myProfileAdapter.notifyDataSetChanged();
        }
        updated = true;
      } else {
        // Nodes that are not the user are tried in order as backup, unit, room, then person; the
        // first match decides, and its update result marks the node as updated.
        if (userProfile.getBackup() != null && node.getObjId().equals(userProfile.getBackup().getObjId())) {
          userProfile.setBackup(node);
          updated = true;
        }
        // checks if it's a unit and if so updates the info
        else if (node.isUnit()) {
          updated = userProfile.updateUnits(node);
        }
        // if it's a room, update it
        else if (node.isRoom()) {
          updated = userProfile.updateRooms(node);
        }
        //Grab all the patients they care about, we will show them to the user.
        else if (node.isPerson()) {
          updated = userProfile.updatePatients(node);
        } else {
          log.info("Got a directory response in the profile screen for a user we really don't care about!");
        }
      }
      if (updated) {
        // Loaded nodes leave the waiting list, which areAllAssignmentsLoaded depends on.
        userProfile.removeFromWaitingList(node.getObjId());
      }
      redrawNeeded = redrawNeeded || updated;
    }
    // Completion is signalled only when some node changed, all assignments are in, and the user is
    // not unavailable.
    if (redrawNeeded && userProfile.areAllAssignmentsLoaded() && !userProfile.isUserUnavailable()) {
      assignmentDataComplete();
    }
  }

  @Override
  public void nodeRemoved(DirectoryNode node) {

  }

  @Override
  public void nodesAdded(List<DirectoryNode> nodes) {

  }

  @Override
  public void assignmentDataIncomplete() {
    // Shown while assignment nodes are still loading.
    progressBar.setVisibility(View.VISIBLE);
  }

  @Override
  public void assignmentDataComplete() {
    progressBar.setVisibility(View.GONE);
    // The adapter can still be null if data arrives before setupUi has run.
    if (!isFinishing()) {
      if (myProfileAdapter != null) {
        myProfileAdapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  public void onLeftButtonClicked() {
    // Cancel button: closes the dialog only.
    logoutDialog.dismiss();
  }

  @Override
  public void onRightButtonClicked() {
    // The confirm button returns RESULT_USER_LOG_OUT to the caller and closes this screen.
    setResult(RESULT_USER_LOG_OUT);
    finish();
  }

  /**
   * A static nested class holds no implicit reference to the activity; the base class gives
   * weakRefRun the activity to act on.
   */
  private static class DelayedRunnable extends DelayedWeakRefRunnable<MyProfileActivity> {

    public DelayedRunnable(MyProfileActivity context) {
      super(context);
    }

    @Override
    public void weakRefRun(MyProfileActivity context) {
      log.warning("Presence change timed out - try to force update the local user via directory_req");
      // The flag makes the next update of the user's node show an error if the presence is still
      // unchanged.
      context.presenceChangeEmergencyFallback = true;
      context.getDir().refreshLoggedInUser();
    }
  }
}
