/*
 * Shows the three message notification choices (all, priority, none) as rows, each with a check
 * image. On creation it reads the stored choice from preference storage and shows the check that
 * matches it. A click on a row maps the row's view id to its option string. It updates the checks
 * and passes the option to the presence manager. The back button navigates up with a pull-out
 * animation.
 */
package com.sytetix.android.ui.directory.profile.myprofile;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.util.AnimationHelper;

public class MyProfileMessageSettings extends AbstractSytetixActivity {

    /**
     * Check images for the three rows; setSelectedOption shows at most one of them at a time.
     */
    ImageView checkAllImageView;
    ImageView checkPriorityImageView;
    ImageView checkNoneImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile_message_settings);

        checkAllImageView = (ImageView) findViewById(R.id.iv_message_notif_all);
        checkPriorityImageView = (ImageView) findViewById(R.id.iv_message_notif_priority);
        checkNoneImageView = (ImageView) findViewById(R.id.iv_message_notif_none);

        // This must run after the three findViewById calls, because setSelectedOption changes
        // those fields.
        setSelectedOption(getSytetixApp().getPreferenceStorage().getUnavailableTextSettings());
    }

    /**
     * Click handler bound to the three rows. A view with any other id leaves option null, so
     * nothing changes and nothing is sent.
     */
    public void onOptionClicked(View view) {
        String option = null;

        if (view.getId() == R.id.rl_message_notif_all) {
            option = "all";
        } else if (view.getId() == R.id.rl_message_notif_priority) {
            option = "priority";
        } else if (view.getId() == R.id.rl_message_notif_none) {
            option = "none";
        }

        if (option != null) {
            // The checks change on screen first, then the new capability goes to the presence
            // manager.
            setSelectedOption(option);
            getSytetixApp().getPresenceManager().updateUnavailableMessageCapability(option);
        }
    }

    public void backButtonClicked(View view) {
        super.navigateUp();
        AnimationHelper.animatePullOutNavigateUp(this);
    }

    /**
     * The comparison is exact and case-sensitive. A value outside the three strings, such as
     * "All", hides every check.
     */
    private void setSelectedOption(String option) {
        checkAllImageView.setVisibility(option.equals("all") ? View.VISIBLE : View.GONE);
        checkPriorityImageView.setVisibility(option.equals("priority") ? View.VISIBLE : View.GONE);
        checkNoneImageView.setVisibility(option.equals("none") ? View.VISIBLE : View.GONE);
    }

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String activityName) {
        return null;
    }
}
