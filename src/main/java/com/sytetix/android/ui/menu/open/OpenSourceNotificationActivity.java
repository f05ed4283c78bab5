/*
 * Shows the open-source notice layout under a custom action bar whose title and back label are set
 * in code. Either the back label or the system back key returns to the parent screen with the
 * closing animation.
 */
package com.sytetix.android.ui.menu.open;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixActivity;

public class OpenSourceNotificationActivity extends AbstractSytetixActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_source_notification);
        setupActionbar(getActionBar());

    }

    @SuppressLint("InflateParams")
    private void setupActionbar(ActionBar actionBar) {
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(getLayoutInflater().inflate(R.layout.action_bar_menu, null));
        // Looked up through the activity window, which also holds the custom action bar view set
        // just above. This lookup must come after setCustomView.
        TextView tv = (TextView) findViewById(R.id.actionbar_title);
        tv.setText(getString(R.string.open_source_notice_string));
        tv = (TextView) findViewById(R.id.actionbar_menu_back_button);
        tv.setText(getString(R.string.actionbar_back));
        tv.setOnClickListener(this);
    }

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
        // Any trigger fails loudly, with the trigger included in the message.
        throw new RuntimeException("Unsupported activity change trigger: " + trigger);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_menu_back_button:
                navigateUp();
                setEndActivityTransaction();
                break;
        }
    }

    /**
     * Does not call super, so system back becomes navigateUp and behaves like the on-screen back
     * label.
     */
    @Override
    public void onBackPressed() {
        navigateUp();
        setEndActivityTransaction();
    }

}
