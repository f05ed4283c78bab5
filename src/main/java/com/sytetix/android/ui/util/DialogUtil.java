package com.sytetix.android.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.ui.session.SplashScreenWithShiftSelectionActivity;

import java.util.logging.Logger;

/**
 * Utility class for dialogs.
 */
public class DialogUtil {

  private final static Logger log = Logger.getLogger(DialogUtil.class.getSimpleName());

  /**
   * Shows a progress dialog with the specified message and returns it.
   *
   * @param context   The context in which to show the dialog
   * @param messageID The resource ID of the progress dialog message
   * @return The progress dialog
   */
  public static ProgressDialog showProgressDialog(Context context, int messageID) {
    return showProgressDialog(context, context.getString(messageID));
  }

  /**
   * Shows a progress dialog with a spinner.
   * @param context The activity context
   * @return The progress dialog
   */
  public static ProgressDialog showSpinnerProgressDialog(Context context) {
    ProgressDialog pd = new ProgressDialog(context, R.style.SpinnerDialogTheme);
    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    pd.show();

    return pd;
  }

  /**
   * Shows a progress dialog with the specified message and returns it.
   *
   * @param context The context in which to show the dialog
   * @param message The progress dialog message
   * @return The progress dialog
   */
  public static ProgressDialog showProgressDialog(Context context, String message) {
    // An empty title with no earlier dialog always creates a new one.
    return showProgressDialog(context, null, "", message);
  }

  /**
   * Shows a progress dialog with the specified message and returns it.
   *
   * @param context        The context in which to show the dialog
   * @param pd             The dialog that may have been already shown
   * @param title          The new title
   * @param progressString The progress description to show
   * @return The new progress dialog, or <code>pd</code> unchanged if it is already showing.
   */
  public static ProgressDialog showProgressDialog(Context context, ProgressDialog pd,
                                                  String title, String progressString) {
    // An already showing dialog is returned as is; the new title and text are not applied to it.
    if (!isProgressShowing(pd)) {
      pd = ProgressDialog.show(context, title, progressString);
    }

    return pd;
  }

  /**
   * Returns true if the specified dialog is not null and showing.
   *
   * @param pd The dialog to check
   * @return true if the dialog is showing
   */
  public static boolean isProgressShowing(ProgressDialog pd) {
    return (pd != null && pd.isShowing());
  }

  /**
   * Created when the class is first initialized, so it binds to the Looper of that thread.
   */
  private static Handler dismissProgressHandler = new Handler();

  /**
   * Schedules the dismissal of the progress dialog <code>delay</code> ms
   * from now. To cancel,
   * use {@link #cancelProgressDialog(ProgressDialog, ProgressDialogDismisser)}.
   *
   * @param pd
   * @param delay
   * @return the scheduled dismisser, or null if <code>delay</code> is not positive
   */
  public static ProgressDialogDismisser scheduleProgressDismissal(ProgressDialog pd, long delay) {
    ProgressDialogDismisser pdd = null;
    // A zero or negative delay schedules nothing and returns null.
    if (delay > 0L) {
      pdd = new ProgressDialogDismisser(pd);
      dismissProgressHandler.postDelayed(pdd, delay);
    }
    return pdd;
  }

  /**
   * Cancels a progress dialog.
   *
   * @param pd The dialog to cancel
   * @return null if the dialog was dismissed, otherwise <code>pd</code>
   */
  public static ProgressDialog cancelProgressDialog(ProgressDialog pd) {
    return cancelProgressDialog(pd, null);
  }

  /**
   * Cancels a progress dialog, <code>pdd</code> is so we can cancel any pending
   * scheduler.
   *
   * @param pd The dialog to cancel
   * @return null if the dialog was dismissed, otherwise <code>pd</code>
   */
  public static ProgressDialog cancelProgressDialog(ProgressDialog pd, ProgressDialogDismisser pdd) {
    // Pending dismissers are removed only while the dialog is showing. Otherwise pd is returned
    // unchanged, and a scheduled dismisser still runs later, doing nothing unless the dialog is
    // showing again.
    if (isProgressShowing(pd)) {
      pd.hide();
      pd.dismiss();
      // Callers should assign the return value back so their reference is cleared.
      pd = null;
      if (pdd != null) {
        dismissProgressHandler.removeCallbacks(pdd);
      }
    }

    return pd;
  }

  /**
   * Runnable that dismisses a progress dialog when scheduled.
   */
  public static class ProgressDialogDismisser implements Runnable {
    private ProgressDialog pd;

    public ProgressDialogDismisser(ProgressDialog pd) {
      this.pd = pd;
    }

    @Override
    public void run() {
      // Passes null because this runnable is already running and has nothing left to remove.
      DialogUtil.cancelProgressDialog(pd, null);
    }
  }

  private static void showUserErrorDialog(Context context, String msg) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // Not cancelable by back or an outside tap; only the OK button closes it.
    builder.setMessage(msg)
        .setCancelable(false)
        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
    AlertDialog alert = builder.create();
    alert.show();
  }

  public static void showStoragePermissionError(Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // context must be an Activity; OK navigates back from it before closing the dialog.
    builder.setMessage(context.getResources().getString(R.string.storage_permission_denied_warning))
            .setCancelable(false)
            .setNeutralButton(android.R.string.ok, (dialog, id) -> {
              ((Activity) context).onBackPressed();
              dialog.dismiss();
            });
    AlertDialog alert = builder.create();
    alert.show();
  }

  public static void showStoragePermissionWarning(Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    // Yes escalates to the error dialog; No asks for the permission again. Both paths cast context
    // to an Activity.
    builder.setMessage(context.getResources().getString(R.string.storage_permission_denied_warning))
        .setCancelable(false)
        .setPositiveButton(android.R.string.yes, (dialog, id) -> {
          showStoragePermissionError(context);
          dialog.dismiss();
        })
        .setNegativeButton(android.R.string.no, (dialog, id) -> PermissionRequestManager.askStoragePermission((Activity) context));
    AlertDialog alert = builder.create();
    alert.show();
  }

  public static void showCameraPermissionWarning(Context context) {
    Toast.makeText(context, R.string.camera_error_message, Toast.LENGTH_LONG).show();
  }

  public static void showPhonePermissionWarning(Context context) {
    Toast.makeText(context, R.string.phone_error_message, Toast.LENGTH_LONG).show();
  }

  public static void showMicrophonePermissionWarning(Context context) {
    Toast.makeText(context, R.string.microphone_error_message, Toast.LENGTH_LONG).show();
  }

  public static void showLocationPermissionWarning(Context context) {
    Toast.makeText(context, R.string.location_error_message, Toast.LENGTH_LONG).show();
  }

  public static void showUserUnreachableDialog(Context context, DirectoryNode node) {
    log.info("Tried to call " + node.getDisplayName() + ", but is not callable at the moment");
    // The message is the node's display name, a space, then the localized text.
    showUserErrorDialog(context, node.getDisplayName() + " " + context.getString(R
        .string.user_unreachable_msg));
  }

  public static void showUserNotFoundDialog(Context context) {
    log.info("Tried to call an invalid user");
    showUserErrorDialog(context, context.getString(R.string.user_not_found));
  }

  public static void showEmptyFieldNotAllowedDialog(Context context, String fieldName) {
    log.info("Recieved empty " + fieldName);
    // The resource must hold one format placeholder for the field name.
    showUserErrorDialog(context, String.format(context.getString(R.string.invalid_field), fieldName));
  }

  public static void manageStorageDenial(final Context context) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(context.getResources().getString(R.string.storage_permission_denied_warning))
            .setCancelable(false)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                // context must be an Activity for the permission request.
                PermissionRequestManager.askStoragePermission((Activity) context);
                dialog.dismiss();
              }
            })
            .setNegativeButton(R.string.settings, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // Flags the splash screen to show the permission prompt again when the user
                // returns from settings.
                if (context instanceof SplashScreenWithShiftSelectionActivity) {
                  ((SplashScreenWithShiftSelectionActivity) context).setShowPermissionOnResume(true);
                }

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Opens this app's details page in system settings, where permissions can be
                // granted.
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                context.startActivity(intent);
              }
            });
    AlertDialog alert = builder.create();
    alert.show();
  }
}
