/*
 * Wraps a ProgressDialog together with a dismisser that closes it after a given time. Creating,
 * scheduling, status checks and cancelling are all handed to DialogUtil, and this class keeps the
 * dialog and dismisser it returns. show must run before cancel or setCancelable. The static
 * helpers create and show in one call and accept null instances.
 */
package com.sytetix.android.ui.util;

import android.app.ProgressDialog;
import android.content.Context;

public class LimitedProgressDialog
{
    private Context                                context;
    private ProgressDialog                         dialog;
    private DialogUtil.ProgressDialogDismisser dismisser;

    public LimitedProgressDialog(Context context) {
        this.context = context;
    }

    /**
     * The previous dialog goes back into DialogUtil.showProgressDialog and the returned one is
     * kept. The dismisser scheduled for duration is stored so that cancel can pass both back
     * together.
     */
    public void show(String title, String message, long duration) {
        dialog = DialogUtil.showProgressDialog(context, dialog, title, message);
        dismisser = DialogUtil.scheduleProgressDismissal(dialog, duration);
    }

    public void show(String message, long duration) {
        show("", message, duration);
    }

    public void show(int resId, long duration) {
        show(context.getString(resId), duration);
    }

    public boolean isShowing() {
        return DialogUtil.isProgressShowing(dialog);
    }

    public void cancel() {
        dialog = DialogUtil.cancelProgressDialog(dialog, dismisser);
    }

    public static LimitedProgressDialog showDialog(Context context,
                                                   String message,
                                                   long duration) {
        LimitedProgressDialog dialog = new LimitedProgressDialog(context);
        dialog.show(message, duration);
        return dialog;
    }

    public static LimitedProgressDialog showDialog(Context context,
                                                   int resId,
                                                   long duration) {
        return showDialog(context, context.getString(resId), duration);
    }

    /**
     * A null instance counts as not showing, and cancelDialog on null does nothing.
     */
    public static boolean isProgressShowing(LimitedProgressDialog dialog) {
        return dialog != null && dialog.isShowing();
    }

    public static void cancelDialog(LimitedProgressDialog dialog) {
        if (dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * dialog stays null until show has run, so this call must come after show.
     */
    public void setCancelable(boolean flag) {
        dialog.setCancelable(flag);
    }
}
