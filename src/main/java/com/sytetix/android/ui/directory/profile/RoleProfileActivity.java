/*
 * Variant of the profile screen for a role. It reuses the parent's lifecycle, directory updates
 * and chat flow. It replaces setupUi with a hidden call button, a full-width chat button and a
 * confirmation dialog for adding a favorite. updateProfileInfo derives the callable info and the
 * second text line from the first assignment when there is one, and otherwise from the node's tag
 * and location. Because this setupUi assigns only a local drawer, the inherited slidingDrawer
 * stays null, and the parent's assignment callbacks toggle only the progress bar.
 */
package com.sytetix.android.ui.directory.profile;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.preference.PreferenceStorage;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.CallInfoUtil;
import com.sytetix.android.ui.util.UserDisplayUtil;
import com.sytetix.android.ui.widgets.SlidingDrawer;
import com.sytetix.android.util.ImageCacheManager;
import com.sytetix.protocol.util.StringUtil;

/**
 * Displays a role profile that a chat can be started with.
 * */
public class RoleProfileActivity extends OtherUserProfileActivity {

    private Dialog favoriteDialog;
    private TextView favoriteUser;
    private ImageView avatarBox;

    @Override
    protected void setupUi() {
        actionBarTitle.setText(getString(R.string.title_role_profile_activity));

        // Built on every setupUi call; shown when adding a favorite, and dismissed on confirm, on
        // cancel and in onPause.
        favoriteDialog = new Dialog(this, R.style.TransparentDialogTheme);
        favoriteDialog.setContentView(R.layout.dialog_favorite_role);
        favoriteUser = (TextView) favoriteDialog.findViewById(R.id.favorite_user);
        TextView cancelFavorite = (TextView) favoriteDialog.findViewById(R.id.cancel_favorite);
        favoriteUser.setOnClickListener(this);
        cancelFavorite.setOnClickListener(this);
        avatarBox = (ImageView) findViewById(R.id.user_info_avatar);
        chatButton = (Button) findViewById(R.id.user_profile_chat_button);
        callButton = (Button) findViewById(R.id.user_profile_phone_button);
        callButton.setVisibility(View.GONE);

        chatButton.setBackground(getResources().getDrawable(R.drawable.selector_profile_full_button, null));

        progressBar = (ProgressBar) findViewById(R.id.shift_info_progress_bar);
        // A local drawer with only an open listener. Unlike the parent, opening it logs the event
        // for Self or Other user and disables no buttons.
        SlidingDrawer slidingDrawer = (SlidingDrawer) findViewById(R.id.shift_info_drawer);
        slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                // Same event is used here for both self and other user
                if (isSelf()) {
                    AnalyticsUtil.trackEvent("Profile Shift Viewed", "profileOwner", "Self");
                } else {
                    AnalyticsUtil.trackEvent("Profile Shift Viewed", "profileOwner", "Other user");
                }
            }
        });
    }

    @Override
    protected void updateFavoritesBtn(boolean favorite){
      super.updateFavoritesBtn(favorite);
      // On the user's own role profile the favorite icon is hidden, after the parent has already
      // set its image.
      if(getDir().getLoggedInUser().getObjId().equals(userProfile.getUser().getObjId())){
          favoriteUserButton.setVisibility(View.GONE);
      }
    }

    @Override
    protected void updateButtons() {
        super.updateButtons();
        // Runs after the parent has re-enabled the buttons, so on one's own profile both stay
        // disabled.
        if (isSelf()) {
            disableButton(callButton);
            disableButton(chatButton);
        }
    }

    @Override
    protected void favoriteUser(){
        PreferenceStorage favorites = getSytetixApp().getPreferenceStorage();

        // Adding a favorite first asks for confirmation in the dialog; removing one goes straight
        // to the parent's toggle.
        if(!favorites.isFavorite(userProfile.getUser().getObjId())) {
            favoriteDialog.show();
        } else {
            super.favoriteUser();
        }
    }

    protected void configureCallableInfoForSelf() {
        if (isSelf()) {
            // On one's own profile, the role counts as callable only when a non-empty number
            // exists, overriding what CallInfoUtil returned.
            callableInfo.setIsCallable(!StringUtil.isNullOrEmpty(callableInfo.getCallableNumber()));
        }
    }

    @Override
    protected void updateProfileInfo() {
        updateFavoritesBtn(getSytetixApp().getPreferenceStorage().isFavorite(userProfile.getUser().getObjId()));
        favoriteUser.setText(String.format(getString(R.string.favorite_user), userProfile.getUser().backupDisplayName()));

        if(userProfile.getUser().getAvatar() != null){
            // Loads a 240 by 240 thumbnail, falling back to default_user.
            ImageCacheManager.getInstance().loadThumbBitmap(getApplicationContext(), userProfile.getUser().getAvatar().getUrl(), avatarBox, 240, 240, R.drawable.default_user);
        }

        String secondLine;
        // initialAssignment is set in onResume from the node's first role assignment.
        if (initialAssignment != null) {
            callableInfo = CallInfoUtil.getCallableInfoForAssignment(userProfile.getUser(), initialAssignment);
            configureCallableInfoForSelf();
            secondLine = UserDisplayUtil.concatenateRoleAndLocation(initialAssignment.getRole().getDisplayName(), initialAssignment.getTarget().getDisplayName());
        } else {
            // Without an assignment, the callable info comes from the node's tag and user
            // location, and the location alone becomes the second line.
            callableInfo = CallInfoUtil.getCallableInfoForRole(userProfile.getUser(), userProfile.getUser().getTag(), userProfile.getUser().getUserLocation());
            configureCallableInfoForSelf();
            secondLine = userProfile.getUser().getUserLocation();
        }

        UserDisplayUtil.fillRoleProfileInfo(userProfile.getUser(), this, secondLine, callableInfo);

        // Looked up here because this setupUi never assigns the inherited assignmentList field.
        ListView assignmentList = (ListView) super.findViewById(R.id.shift_info_assignment_list);
        UserDisplayUtil.displayAssignments(userProfile, assignmentList, this, null);

        updateButtons();
    }

    @Override
    public void onPause() {
        // Closes the dialog so it is not left showing after the screen pauses.
        favoriteDialog.dismiss();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.favorite_user:
                favoriteDialog.dismiss();
                // Calls the parent's favoriteUser directly, skipping this class's dialog check, so
                // the user is added.
                super.favoriteUser();
                break;
            case R.id.cancel_favorite:
                favoriteDialog.dismiss();
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    protected String getAnalyticsProfileType() {
        return "Role Profile";
    }
}
