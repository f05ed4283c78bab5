/*
 * Hosts the camera fragment. It builds the target photo file from the name passed in the intent,
 * under the app's external files directory, and hands that file to the fragment. On finish, it
 * turns the fragment's accept decision into the activity result.
 */
package com.sytetix.android.me.chat.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixActivity;

import java.io.File;
import java.util.logging.Logger;

public class CameraActivity extends AbstractSytetixActivity {
    private static Logger log = Logger.getLogger(CameraActivity.class.getName());
    Camera2BasicFragment cameraFragment;
    private View actionBarView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.info("onCreate");
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_camera);
        Intent intent = getIntent();
        // Without an intent no fragment is created, so finish below reports RESULT_CANCELED.
        if (intent != null) {
            String fileName = intent.getStringExtra("photo_file_name");
            cameraFragment = Camera2BasicFragment.newInstance();
            cameraFragment.setPhotoFile(new File(getExternalFilesDir(null), fileName));
            getFragmentManager().beginTransaction().replace(R.id.container, cameraFragment).commit();
        }
        hideActionBar();
    }

    @Override
    protected void showForegroundDisconnectDialog(String reason) {

    }

    @Override
    public void finish() {

        // Only a result code is set, with no data intent, so the photo itself stays in the file
        // that was passed to the fragment.
        if (cameraFragment != null && cameraFragment.photoWasAccepted()) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        super.finish();
    }

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
        // No follow-on activity is named for any trigger.
        return null;
    }


}
