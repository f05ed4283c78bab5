/*
 * Builds a top-aligned confirmation dialog from a layout that holds a title, a message and two
 * action views, and passes taps on those two views to a listener supplied by the caller. The
 * constructors chain toward the one that takes a layout id. That constructor sets the content
 * view, applies the optional wrap-content and padding changes and wires the click handler. The
 * text setters can then be called afterwards in any order.
 */
package com.sytetix.android.ui.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytetix.android.R;

public class SytetixDialog extends Dialog implements View.OnClickListener {

    /**
     * Callbacks for the two action views. The dialog never dismisses itself on a tap, so an
     * implementation must call dismiss if the dialog should close.
     */
    public interface DialogInterface {
        void onLeftButtonClicked();

        void onRightButtonClicked();
    }

    public SytetixDialog(Context context, DialogInterface listener) {
        this(context, listener, false, -1);
    }

    public SytetixDialog(Context context, int layoutId, DialogInterface listener, boolean fullScreen, float verticalPaddingMargin) {
        super(context, R.style.TransparentDialogTheme);
        setContentView(layoutId);
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.gravity = Gravity.TOP;
        getWindow().setAttributes(wmlp);

        // The layout must contain both action views, because the click listener is attached to
        // them below without a null check.
        TextView leftAction = (TextView) findViewById(R.id.dialog_left_action);
        TextView rightAction = (TextView) findViewById(R.id.dialog_right_action);
        if (fullScreen) {
            // This branch needs the content to be a LinearLayout whose parent is a RelativeLayout,
            // or the casts fail.
            LinearLayout actualContent = (LinearLayout) findViewById(R.id.dialog_actual_content);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                    actualContent.getLayoutParams();

            // Copying the existing RelativeLayout params keeps the content's rules and margins;
            // only the height changes, to wrap-content.
            RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(params);
            newParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            actualContent.setLayoutParams(newParams);
        }
        if (verticalPaddingMargin > 0) {
            TextView dialogMessage = (TextView) findViewById(R.id.dialog_logout_message);
            // The float is truncated to whole pixels and used for both top and bottom, e.g. 12.7
            // gives 12 px on each side. Zero or the default -1 skips this step.
            dialogMessage.setPadding(dialogMessage.getPaddingLeft(), (int) verticalPaddingMargin,
                    dialogMessage.getPaddingRight(), (int) verticalPaddingMargin);
        }
        leftAction.setOnClickListener(this);
        rightAction.setOnClickListener(this);
        mListener = listener;

    }

    public SytetixDialog(Context context, DialogInterface listener, boolean fullScreen, float verticalPaddingMargin) {
        this(context, R.layout.dialog_confirmation, listener, fullScreen, verticalPaddingMargin);
    }

    private DialogInterface mListener;

    /**
     * This overloads Dialog's CharSequence setTitle for String arguments and writes into the
     * layout's title view, not the window title. Like the other setters, it does nothing when the
     * layout lacks that view.
     */
    public void setTitle(String title) {
        TextView titleText = (TextView) findViewById(R.id.dialog_logout_title);
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    public void setContent(String Message) {
        TextView messageText = (TextView) findViewById(R.id.dialog_logout_message);
        if (messageText != null) {
            messageText.setText(Message);
        }
    }

    public void setLeftAction(String label) {
        TextView leftAction = (TextView) findViewById(R.id.dialog_left_action);
        if (leftAction != null) {
            leftAction.setText(label);
        }
    }

    public void setRightAction(String label) {
        TextView rightAction = (TextView) findViewById(R.id.dialog_right_action);
        if (rightAction != null) {
            rightAction.setText(label);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_left_action) {
            if (mListener != null) {
                mListener.onLeftButtonClicked();
            }
        } else if (v.getId() == R.id.dialog_right_action) {
            if (mListener != null) {
                mListener.onRightButtonClicked();
            }
        }
    }
}
