package com.sytetix.android.ui.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.Window;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.util.AndroidOsUtil;
import com.sytetix.android.util.SystemUtil;

import java.util.logging.Logger;

/**
 * Utility class to set up things that are relevant to Sytetix One from an application perspective, for example
 * configuring the navigation buttons of the phone.
 * Not to be confused with {@link com.sytetix.android.ui.util.AnimationHelper}, which is used to create
 * simple, animated UI Components for Sytetix One
 */

public abstract class ApplicationUtil {

    /**
     * A Settings.System key. It is written only on CT50 devices running M or later, and only when
     * the app may write system settings.
     */
    private static final String HONEYWELL_DEFINE_AUDIO_STREAM = "hon_def_audio_stream";

    private static Logger log = Logger.getLogger(ApplicationUtil.class.getName());

    /**
     * Values sent in the "state" extra of the MC40 key-mode broadcasts.
     */
    private static final int ENABLE_HOMESCREEN_ACCESS = 1;
    private static final int DISABLE_HOMESCREEN_ACCESS = 0;

    // Flags for Spectralink, with delay
    private static final int SPECTRALINK_HIDE_NAVIGATION_BUTTONS_DELAY = 500;
    /**
     * The two flags are always set together and cleared together. IMMERSIVE keeps the navigation
     * bar hidden while the user interacts with the screen.
     */
    private static final int SYSTEM_UI_HIDE_AND_DISABLE_NAV_BUTTONS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;

    /**
     * This checks to see if a secure lockscreen (pattern or pass-pin code) is configured.
     * @param context the application context
     * @return True if the device keyguard is secure. This usually means that a
     *         pin or password is present
     */
    public static boolean isDeviceLevelLockEnabled(Context context) {
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return myKM.isKeyguardSecure();
    }

    /**
     * requestDismissKeyguard exists only from API 26. A null callback means the outcome is not
     * reported.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void dismissKeyguard(Activity activity) {
        KeyguardManager myKM = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        myKM.requestDismissKeyguard(activity, null);
    }

    /**
     * Enables or disables the navigation buttons on a MC40 device
     *
     * @param context
     * @param enableButton if true, will enable the buttons; if false, will disable the buttons
     */
    public static void enableMc40NavigationButtons(Context context, boolean enableButton) {
        // Two separate broadcasts are sent, one for the home key and one for the app-switch key,
        // both with the same state. Broadcasts return no confirmation, so the log line records the
        // requested state.
        Intent i = new Intent("com.symbol.intent.action.HOMEKEY_MODE");
        i.putExtra("state", (enableButton) ? ENABLE_HOMESCREEN_ACCESS : DISABLE_HOMESCREEN_ACCESS);
        context.sendBroadcast(i);
        Intent j = new Intent("com.symbol.intent.action.APP_SWITCH_KEY_MODE");
        j.putExtra("state", (enableButton) ? ENABLE_HOMESCREEN_ACCESS : DISABLE_HOMESCREEN_ACCESS);
        context.sendBroadcast(j);

        log.info("MC40 home button is now: " + ((enableButton) ? "enabled" : "disabled"));
    }

    /**
     * Enables or disables the navigation buttons on a CT50 device
     *
     * @param context
     * @param enableButton if true, will enable the buttons; if false, will disable the buttons
     */
    public static void enableCt50NavigationButtons(Context context, boolean enableButton) {
        Intent intent = new Intent("com.honeywell.navkeys.toggle");
        intent.putExtra("home", enableButton);
        intent.putExtra("app_switch", enableButton);
        context.sendBroadcast(intent);

        log.info("CT50 home and recent apps buttons are now: " + ((enableButton) ? "enabled" : "disabled"));
    }

    /**
     * Will context switch Sytetix One and show the normal Android launcher
     */
    public static void showAndroidLauncher(Context context) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        // Starting an activity from a non-Activity context requires a new task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Important: must use this flag
        context.startActivity(i);
    }

    /**
     * Copies string to the device clipboard
     *
     * @param s to copy to the clipboard
     * @param context used to get the clipboard service
     */
    public static void copyStringToClipboard(String s, Context context) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // "Clip" is the clip's label, not its content.
        manager.setPrimaryClip(ClipData.newPlainText("Clip", s));
    }

    /**
     * Enables or disables the navigation buttons on the current device
     */
    public static void enableNavigationButtons(Context context, Window window, boolean enableNavigationButton) {
        if (SystemUtil.isMc40()) {
            enableMc40NavigationButtons(context, enableNavigationButton);
        } else if (SystemUtil.isCt50()) {
            enableCt50NavigationButtons(context, enableNavigationButton);
        } else if (SystemUtil.isSpectralink() || SystemUtil.isTc51() || SystemUtil.isTc52()) {
            // Read-modify-write keeps the other system UI flags intact. The window is only used on
            // these devices.
            int newVisibilityFlag = window.getDecorView().getSystemUiVisibility();
            if (enableNavigationButton) {
                newVisibilityFlag &= ~SYSTEM_UI_HIDE_AND_DISABLE_NAV_BUTTONS;
            } else {
                newVisibilityFlag |= SYSTEM_UI_HIDE_AND_DISABLE_NAV_BUTTONS;
            }

            window.getDecorView().setSystemUiVisibility(newVisibilityFlag);

        } else {
            // Other devices are left unchanged.
            log.warning("Attempted control navigation buttons on an unsupported Sytetix One device");
        }
    }

    /**
     * Using the SDK, initialize any buttons that need to be set manually
     *
     * @param context
     */
    public static void initializeDeviceButtons(Context context) {
        // Only MC40 and CT50 devices need setup here; all other devices are left unchanged.
        if (SystemUtil.isMc40()) {
            //set the navigation buttons for the newly installed Sytetix One
            enableMc40NavigationButtons(context, true);
        }

        else if (SystemUtil.isCt50()) {
            //set the navigation buttons for the newly installed Sytetix One
            enableCt50NavigationButtons(context, true);

            //set the audio stream to be controlled by volume keys on the newly installed Sytetix One
            if (AndroidOsUtil.isAtLeast(Build.VERSION_CODES.M)) {
                // Settings.System.canWrite exists only from Android M, hence the version check.
                // Without the write-settings grant, the audio stream setting is skipped silently.
                if (Settings.System.canWrite(context)) {
                    Settings.System.putInt(context.getContentResolver(), HONEYWELL_DEFINE_AUDIO_STREAM, AudioManager.STREAM_NOTIFICATION);
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    public static void turnScreenOn(Context context, String wakeLockTag) {
        //Force the screen to turn on; also prevent the screen from turning off for a short period
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Does nothing when the screen is already on.
        if (!powerManager.isScreenOn()) {
            // ACQUIRE_CAUSES_WAKEUP is what turns the screen on. Without it the lock would only
            // keep an already lit screen on.
            PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                             PowerManager.ACQUIRE_CAUSES_WAKEUP, wakeLockTag);
            // The timeout releases the lock by itself after 100 ms, so no explicit release is
            // needed.
            wl.acquire(100);
        }
    }

    /**
     * Hides the navigation buttons after a short delay, unless the activity is finishing
     *
     * @param activity
     */
    public static void enableNavigationButtonsWithDelay(final AbstractSytetixActivity activity) {
        // Posting to the main looper runs the call on the UI thread, whatever thread calls this.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
               // Skipped if the activity started finishing during the 500 ms delay.
               if (!activity.isFinishing()) {
                  activity.enableNavigationButtons(false);
               }
            }
        }, SPECTRALINK_HIDE_NAVIGATION_BUTTONS_DELAY);
    }

    /**
     * Get build version as a string (see details)
     *
     * @param context app context used to get package info
     * @param isRelease determines if this build is a release build or not
     *
     * @return 'version name' + 'build number'; if NOT a release build, appends a 'development build indicator'
     */

    public static String getVersionForDisplay(Context context, boolean isRelease) {
        // Returned empty when the package lookup fails.
        String buildVersion = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // Format: versionName, a space, the build number in parentheses, then the development
            // build indicator only when not a release.
            StringBuilder builder = new StringBuilder();
            builder.append(pInfo.versionName);
            builder.append(" (");
            builder.append(context.getString(R.string.build_number));        // Get Build number
            builder.append(")");
            builder.append((isRelease ? "" :  context.getString(R.string.dev_build)));        // Append the development build indicator

            buildVersion = builder.toString();
        } catch (PackageManager.NameNotFoundException e) {
            log.warning("Failed to get build version name");
        }

        return buildVersion;
    }

    /**
     * Gather network information and check to see if the network is accessible
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Will return true if the device keyguard is currently restricting input, i.e. the device will show
     * its own lock screen
     */
    public static boolean willShowNativeLockscreen(Context context) {
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return myKM.inKeyguardRestrictedInputMode();
    }
}
