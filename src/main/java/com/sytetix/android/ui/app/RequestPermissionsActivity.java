/*
 * Shows two buttons: one starts the runtime permission request and the other the
 * draw-over-other-apps request. Once both are granted, it opens the application's splash screen
 * activity and finishes itself. That check runs on every resume and whenever a result arrives for
 * the shared permission request code.
 */
package com.sytetix.android.ui.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.widget.Button;

import com.sytetix.android.R;
import com.sytetix.android.ui.util.PermissionRequestManager;

public class RequestPermissionsActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
{

    @Override protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_permissions);
        Button reqPermissionsButton = (Button) findViewById(R.id.show_permissions_button);
        // Both buttons only start a request; the outcome is picked up in
        // onRequestPermissionsResult or onResume.
        reqPermissionsButton.setOnClickListener(view -> PermissionRequestManager.checkPermissions(this));
        Button enableOverlayButton = (Button) findViewById(R.id.enable_overlay_button);
        enableOverlayButton.setOnClickListener(view -> PermissionRequestManager.checkDrawOverLayPermission(this));

    }

    /**
     * Rechecked on every resume, so returning from either prompt moves on once both grants are
     * present, unless a permission result has already moved on.
     */
    @Override protected void onResume()
    {
        super.onResume();
        if (!isFinishing() && PermissionRequestManager.hasDrawOverlayPermission(this) && PermissionRequestManager.hasPermissions(this)) {
            goToSplashScreen();
        }
    }

    /**
     * finish takes this screen off the back stack, so going back from the splash screen does not
     * return here.
     */
    public void goToSplashScreen()
    {
        Intent sytetixApplicationInitialActivity = new Intent(this,
                ((AbstractSytetixApplication) getApplication()).getSplashScreenActivityClass());
        startActivity(sytetixApplicationInitialActivity);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results with other request codes are ignored, and both grants must hold, so a runtime
        // grant without the overlay grant leaves the user on this screen.
        if (requestCode == PermissionRequestManager.PERMISSIONS_REQUEST_CODE) {
            if (PermissionRequestManager.hasDrawOverlayPermission(this) && PermissionRequestManager.hasPermissions(this)) {
                goToSplashScreen();
            }
        }
    }
}
