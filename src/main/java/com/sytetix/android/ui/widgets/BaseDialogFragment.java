/*
 * Base for dialog fragments that inflate a layout chosen by the subclass into a dialog with no
 * title and a transparent background. The dialog is popup_width wide, wraps its content's height,
 * sits centered and dims what lies behind it to 0.8. Subclasses supply getLayoutId and the
 * View.OnClickListener method.
 */
package com.sytetix.android.ui.widgets;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;

import com.sytetix.android.R;

import java.util.logging.Logger;

public abstract class BaseDialogFragment extends DialogFragment
        implements View.OnClickListener {
    private static Logger log = Logger.getLogger(BaseDialogFragment.class.getName());
    protected static final String MESSAGE_KEY = "message_btn_key";

    /**
     * @return Layout resource ID
     */
    public abstract int getLayoutId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate because DialogFragment applies it when it builds the
        // dialog, which happens later.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.TransparentDialogTheme);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog, so the sizing is skipped
        // then.
        if (dialog != null) {
            int width = getResources().getDimensionPixelSize(R.dimen.popup_width);
            dialog.getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);
            // Color 0 is fully transparent, so only the inflated layout's own background shows.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View theView = inflater.inflate(getLayoutId(), container);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // center the dialog and dim what is behind it
        WindowManager.LayoutParams windowParams = getDialog().getWindow().getAttributes();
        windowParams.gravity = Gravity.CENTER;
        windowParams.dimAmount = .8f;
        getDialog().getWindow().setAttributes(windowParams);
        return theView;
    }

}
