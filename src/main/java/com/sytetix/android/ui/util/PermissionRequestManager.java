/*
 * Static helpers that check and request Android runtime permissions, the draw-over-other-apps
 * setting and the exemption from battery optimization. Most checks return true below Android M,
 * where permissions are granted at install time. Requests pass a fixed request code, so the answer
 * comes back through the calling activity's or fragment's own result callback. Battery
 * optimization runs as a state machine in static fields shared by all activities. A check in
 * CAN_CHECK shows an in-app priming dialog (PERMISSION_PRIMING), its positive button opens the
 * system prompt (ACTUAL_PERMISSION), the result sets FINISHED, and backgrounding or a reset
 * returns to CAN_CHECK.
 */
package com.sytetix.android.ui.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.widgets.TwoButtonDialogFragment;
import com.sytetix.android.ui.widgets.TwoButtonNativeDialogFragment;
import com.sytetix.android.util.AndroidOsUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * Responsible for handling permission requests for the application.
 */
public class PermissionRequestManager {

    private static Logger log = Logger.getLogger(PermissionRequestManager.class.getName());

    /**
     * Callers must match these codes in onRequestPermissionsResult or onActivityResult to
     * recognise answers to requests made here.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 120;
    public static final int DRAW_OVERLAYS_REQUEST_CODE = 113;

    /**
     * Matched as a substring of each requested permission name; hasPermissions counts any match as
     * satisfied whether or not it is granted.
     */
    private static final String GOOGLE_CLOUD_MESSAGING_PERMISSION_STRING = "C2D_MESSAGE";

    public static final String IGNORE_BATTERY_OPTIMIZATION = "ignore_battery_optimization";
    /**
     * Request code for the system battery optimization prompt; the result is handed back through
     * onIgnoreBatteryPermissionResult.
     */
    public static final int IGNORE_BATTERY_PERMISSIONS_REQUEST_CODE = 1321654;

    /**
     * The priming dialog currently shown, or null; while it is non-null a further check adds no
     * second dialog.
     */
    private static TwoButtonNativeDialogFragment batteryOptimizationPermissionPrimingDialogFragment;

    /**
     * Static, so the progress of the battery flow is shared across every activity and survives an
     * activity being recreated within the same process.
     */
    private static BatteryOptimizationPermissionState batteryOptimizationPermissionState = BatteryOptimizationPermissionState.CAN_CHECK;

    public static boolean hasDrawOverlayPermission(Context context) {
        if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.M)) {
            if (Settings.canDrawOverlays(context) == false) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Unlike hasDrawOverlayPermission, when the permission is missing this also opens the system
     * overlay settings screen for this package and returns false. The caller should check again
     * once DRAW_OVERLAYS_REQUEST_CODE comes back.
     */
    public static boolean checkDrawOverLayPermission(Activity activity) {
        if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.M)) {
            if (!Settings.canDrawOverlays(activity)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult(intent, DRAW_OVERLAYS_REQUEST_CODE);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only if every permission the manifest requests is granted or is exempted by
     * name (the cloud messaging suffix, SYSTEM_ALERT_WINDOW, WRITE_SETTINGS), since those are not
     * granted through the runtime prompt.
     */
    public static boolean hasPermissions(Context context) {
        if (!AndroidOsUtil.isAtLeast(Build.VERSION_CODES.M)) {
            return true;
        }

        // Stays false if the package lookup throws, so a failure reads as missing permissions.
        boolean returnValue = false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions != null) {
                returnValue = true;
                for (String requestedPermission : packageInfo.requestedPermissions) {
                    // The condition requires returnValue to already be true, so one failing entry
                    // makes the result false for good. For example, CAMERA granted, RECORD_AUDIO
                    // denied, then WRITE_SETTINGS gives true, false, false.
                    int permissionStatus = ActivityCompat.checkSelfPermission(context, requestedPermission);

                    // apply it only if the permission so far was okay to eliminate false positives
                    if (returnValue && (requestedPermission.contains(GOOGLE_CLOUD_MESSAGING_PERMISSION_STRING) || requestedPermission.contains(Manifest.permission.SYSTEM_ALERT_WINDOW)
                            || requestedPermission.contains(Manifest.permission.WRITE_SETTINGS) || permissionStatus == PackageManager.PERMISSION_GRANTED)) {
                        returnValue = true;
                    } else {
                        returnValue = false;
                    }

                }
            } else {
                returnValue = true; // no permissions
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    public static boolean hasStoragePermission(Activity context) {
        return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasCameraPermission(Activity context) {
        return hasPermission(context, Manifest.permission.CAMERA);
    }

    public static void askCameraPermission(Activity context) {
        ActivityCompat.requestPermissions(context,
                new String[]{Manifest.permission.CAMERA},
                PERMISSIONS_REQUEST_CODE);
    }

    public static boolean hasMicrophonePermission(Activity context) {
        return hasPermission(context, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasReadPhoneStatePermission(Activity context) {
        return hasPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Activity.checkSelfPermission exists only from API 23, which is why the call sits behind the
     * version check.
     */
    private static boolean hasPermission(Activity context, String permission) {
        if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.M)) {
            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } else
            return true;
    }

    public static void askMicrophonePermission(Activity context) {
        ActivityCompat.requestPermissions(context,
                new String[]{Manifest.permission.RECORD_AUDIO},
                PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Below M nothing is requested and nothing is called back. Otherwise the answer goes to this
     * fragment's onRequestPermissionsResult.
     */
    public static void askMicrophonePermissionInFragment(Fragment fragment) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            fragment.requestPermissions(
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSIONS_REQUEST_CODE);
    }

    public static void askPhonePermissionInFragment(Fragment fragment) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            fragment.requestPermissions(
                    new String[]{
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_PHONE_STATE},
                    PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Only coarse location is checked, matching the single permission askLocationPermission
     * requests.
     */
    public static boolean hasLocationPermission(Activity context) {
        return hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Both phone permissions must be granted, matching the pair that askPhonePermission requests.
     */
    public static boolean hasPhonePermission(Activity context) {
        return hasPermission(context, Manifest.permission.READ_PHONE_STATE) &&
                hasPermission(context, Manifest.permission.CALL_PHONE);
    }

    public static void askPhonePermission(Activity context) {
        ActivityCompat.requestPermissions(context,
                new String[]{
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.READ_PHONE_STATE},
                PERMISSIONS_REQUEST_CODE);
    }

    public static void askLocationPermission(Activity context) {
        ActivityCompat.requestPermissions(context,
                new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION},
                PERMISSIONS_REQUEST_CODE);
    }

    public static void askStoragePermission(Activity context) {
        ActivityCompat.requestPermissions(context,
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSIONS_REQUEST_CODE);
    }

    public static void askReadPhoneStatePermission(Activity context) {
        ActivityCompat.requestPermissions(context,
                new String[]{
                        Manifest.permission.READ_PHONE_STATE},
                PERMISSIONS_REQUEST_CODE);
    }

    /**
     * Requests every permission the manifest lists in one prompt, including those already granted
     * and the special ones that hasPermissions exempts. If the lookup fails, an empty array is
     * requested.
     */
    public static void checkPermissions(Activity context) {
        if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.M)) {
            List<String> permissionsList = new ArrayList<>();
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                if (packageInfo.requestedPermissions != null) {
                    List<String> finalList = Arrays.asList(packageInfo.requestedPermissions);
                    permissionsList.addAll(finalList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            context.requestPermissions(permissionsList.toArray(new String[0]), PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Reports whether the manifest declares RECORD_AUDIO, not whether it has been granted.
     */
    public static boolean isMicrophonePermissionPresent(Activity context) {
        boolean returnValue = false;

        String[] permissions = retrievePermissions(context);

        for (String permission : permissions) {
            if (permission.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO))
            {
                returnValue = true;
            }
        }
        return returnValue;
    }

    /**
     * Returns the manifest list as the platform gives it, which is null when the app requests
     * nothing. Only a missing package maps to an empty array.
     */
    public static String[] retrievePermissions(Activity activity) {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            return packageInfo.requestedPermissions;
        } catch (PackageManager.NameNotFoundException ex) {
            return new String[0];
        }
    }


    /**
     * Below M the app counts as already exempt. On M and later, only CAN_CHECK runs a real check.
     * It returns IGNORING_BATTERY_OPTIMIZATION when already exempt, or SHOWING_DIALOG once priming
     * starts. Every other state returns CANNOT_CHECK and leaves the UI alone, so repeated calls
     * during priming or the system prompt show no new prompt.
     */
    public static BatteryOptimizationCheckResult checkForBatteryOptimization(final AbstractSytetixActivity activity) {

        if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.M)) {
            if (batteryOptimizationPermissionState == BatteryOptimizationPermissionState.CAN_CHECK) {
                log.info("Checking for battery optimization");
                if (runBatteryOptimizationCheck(activity)) {
                    return BatteryOptimizationCheckResult.IGNORING_BATTERY_OPTIMIZATION;
                } else {
                    return BatteryOptimizationCheckResult.SHOWING_DIALOG;
                }
            }
            log.info("Skipping battery optimization check, state: " + batteryOptimizationPermissionState + " is not " + BatteryOptimizationPermissionState.CAN_CHECK);
            return BatteryOptimizationCheckResult.CANNOT_CHECK;
        }
        return BatteryOptimizationCheckResult.IGNORING_BATTERY_OPTIMIZATION;
    }

    /**
     * Asks PowerManager whether this package is exempt; before M there is no such optimization, so
     * the answer is true.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.M)) {
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            return pm.isIgnoringBatteryOptimizations(packageName);
        }
        return true;
    }

    @SuppressLint("NewApi")
    private static boolean runBatteryOptimizationCheck(final AbstractSytetixActivity activity) {
        if (isIgnoringBatteryOptimizations(activity)) {
            log.info("Power Manager is ignoring battery optimizations");
            return true;
        }

        if (batteryOptimizationPermissionPrimingDialogFragment == null) {
            log.info("Displaying ignore battery optimization permission priming prompt");
            // Set before the dialog is added, so that checks made while it is shown fall through
            // to CANNOT_CHECK.
            batteryOptimizationPermissionState = BatteryOptimizationPermissionState.PERMISSION_PRIMING;

            batteryOptimizationPermissionPrimingDialogFragment = new TwoButtonNativeDialogFragment();
            batteryOptimizationPermissionPrimingDialogFragment.setStyle(R.style.MaterialDialog);
            batteryOptimizationPermissionPrimingDialogFragment.setTitle(activity.getString(R.string.battery_optimization_title));
            batteryOptimizationPermissionPrimingDialogFragment.setMessage(activity.getString(R.string.battery_optimization_message));
            batteryOptimizationPermissionPrimingDialogFragment.setPositiveButton(activity.getString(R.string.battery_optimization_positive));
            // With no negative button text and no cancel, the positive button is the only way
            // forward, so the flow cannot stall in PERMISSION_PRIMING through a back press.
            batteryOptimizationPermissionPrimingDialogFragment.setCancelable(false);

            batteryOptimizationPermissionPrimingDialogFragment.setListener(new TwoButtonDialogFragment.TwoButtonMessageDialogListener() {
                @Override
                public void onDialogPositiveAction(String dialogTag, Object data) {
                    log.info("User accepted ignore battery optimization permission priming, showing OS prompt");
                    // Cleared before the system prompt opens, so a later check after a reset can
                    // build a fresh dialog.
                    batteryOptimizationPermissionPrimingDialogFragment = null;
                    showIgnoreBatteryOptimizationActivity(activity);
                }

                @Override
                public void onDialogNegativeAction(String dialogTag, Object data) {
                }
            });
            FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
            fragmentTransaction.add(batteryOptimizationPermissionPrimingDialogFragment, "");
            // commitAllowingStateLoss lets the dialog be added even after the activity has saved
            // its state, at the cost that it may not be restored.
            fragmentTransaction.commitAllowingStateLoss();

        } else {
            log.info("Already showing ignore battery optimization permission priming prompt");
        }

        return false;
    }

    /**
     * Held weakly so this static field does not keep a finished activity alive; it is cleared once
     * a result arrives.
     */
    private static WeakReference<AbstractSytetixActivity> osBatteryOptimizationDialogParentActivity = null;

    @SuppressLint("BatteryLife")
    public static void showIgnoreBatteryOptimizationActivity(final AbstractSytetixActivity activity) {
        if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.M)) {
            batteryOptimizationPermissionState = BatteryOptimizationPermissionState.ACTUAL_PERMISSION;

            String packageName = activity.getPackageName();
            Intent intent = new Intent();

            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            activity.startActivityForResult(intent, IGNORE_BATTERY_PERMISSIONS_REQUEST_CODE);

            osBatteryOptimizationDialogParentActivity = new WeakReference<>(activity);
        }
    }

    /**
     * Only a finished flow goes back to CAN_CHECK, so the next foreground check may prompt again;
     * a flow still priming or awaiting the system prompt is left as it is.
     */
    public static void onAppBackgrounded() {
        if (batteryOptimizationPermissionState == BatteryOptimizationPermissionState.FINISHED) {
            batteryOptimizationPermissionState = BatteryOptimizationPermissionState.CAN_CHECK;
        }
    }

    /**
     * Updates the state the same way but notifies no activity.
     */
    public static void onIgnoreBatteryPermissionResult(int resultCode) {
        onIgnoreBatteryPermissionResult(null, resultCode);
    }

    /**
     * Gives null when no prompt was launched, when its result has already been handled or when the
     * activity has been collected.
     */
    public static AbstractSytetixActivity getActivityOsBatteryPromptStartedFrom() {
        return (osBatteryOptimizationDialogParentActivity != null ? osBatteryOptimizationDialogParentActivity.get() : null);
    }

    /**
     * RESULT_OK counts as granted and any other code as denied. The state becomes FINISHED in both
     * cases, and the activity callback runs only when an activity is passed.
     */
    public static void onIgnoreBatteryPermissionResult(AbstractSytetixActivity activity, int resultCode) {
        log.info("Received response to OS ignore battery optimization prompt: " + (resultCode == Activity.RESULT_OK ? "success" : "failure"));

        osBatteryOptimizationDialogParentActivity = null;
        batteryOptimizationPermissionState = BatteryOptimizationPermissionState.FINISHED;

        if (activity != null) {
            if (resultCode == Activity.RESULT_OK) {
                activity.onIgnoreBatteryPermissionGranted();
            } else {
                activity.onIgnoreBatteryPermissionDenied();

            }
        }
    }

    /**
     * Acts only during priming: it dismisses the dialog and resets, so the next check shows the
     * priming dialog again.
     */
    public static void dismissBatteryOptimizationPriming() {
        if (batteryOptimizationPermissionState == BatteryOptimizationPermissionState.PERMISSION_PRIMING) {
            if (batteryOptimizationPermissionPrimingDialogFragment != null) {
                batteryOptimizationPermissionPrimingDialogFragment.dismiss();
            }
            resetBatteryOptimization();
        }

    }

    public static PermissionRequestManager.BatteryOptimizationPermissionState getBatteryOptimizationPermissionState() {
        return batteryOptimizationPermissionState;
    }

    /**
     * Unconditional: it drops the dialog reference without dismissing it and returns to CAN_CHECK
     * from any state.
     */
    public static void resetBatteryOptimization() {
        batteryOptimizationPermissionPrimingDialogFragment = null;
        batteryOptimizationPermissionState = BatteryOptimizationPermissionState.CAN_CHECK;
    }

    /**
     * Listed in the order the flow moves through them; FINISHED goes back to CAN_CHECK only
     * through onAppBackgrounded or a reset.
     */
    public enum BatteryOptimizationPermissionState {
        CAN_CHECK,
        PERMISSION_PRIMING,
        ACTUAL_PERMISSION,
        FINISHED
    }

    /**
     * Outcome of checkForBatteryOptimization. SHOWING_DIALOG means the answer comes back later,
     * and CANNOT_CHECK means a flow is already under way or finished.
     */
    public enum BatteryOptimizationCheckResult {
        IGNORING_BATTERY_OPTIMIZATION,
        SHOWING_DIALOG,
        CANNOT_CHECK
    }
}
