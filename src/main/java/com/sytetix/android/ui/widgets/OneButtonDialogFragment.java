/*
 * Dialog fragment showing a centered message and a single dismiss button, with both texts passed
 * by newInstance through the argument Bundle. Tapping the button dismisses the fragment and, if a
 * listener was set, reports the fragment's tag to it. The view comes from the superclass's
 * onCreateView and must contain the two ids looked up here.
 */
package com.sytetix.android.ui.widgets;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytetix.android.R;

public class OneButtonDialogFragment extends BaseDialogFragment {
    public static interface OneButtonMessageDialogListener {

        public void onDismissDialog(String tag);

    }

    protected static final String DISMISS_BTN_TEXT_KEY = "dismiss_text_btn_key";

    /**
     * The listener is held only in this field, not in the arguments, so a fragment the system
     * recreates from its arguments has no listener.
     */
    private OneButtonMessageDialogListener mListener;

    public static BaseDialogFragment newInstance(String message, String dismissText) {
        return newInstance(message, dismissText, null);
    }

    /**
     * The message goes under a literal key and the button text under DISMISS_BTN_TEXT_KEY;
     * onCreateView reads both keys back.
     */
    public static BaseDialogFragment newInstance(String message, String dismissText, OneButtonMessageDialogListener listener) {
        OneButtonDialogFragment fragment = new OneButtonDialogFragment();
        Bundle args = new Bundle();
        args.putString("message_btn_key", message);
        args.putString(DISMISS_BTN_TEXT_KEY, dismissText);
        fragment.setArguments(args);
        fragment.setListener(listener);
        return fragment;
    }

    public void setListener(OneButtonMessageDialogListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        Bundle args = getArguments();
        String message = args.getString("message_btn_key");
        String dismiss = args.getString(DISMISS_BTN_TEXT_KEY);

        TextView messageView = (TextView)view.findViewById(R.id.dialog_popup_warning_text);
        messageView.setGravity(Gravity.CENTER);
        messageView.setText(message);

        TextView dismissBtn = (TextView)view.findViewById(R.id.dialog_popup_warning_dismiss);
        dismissBtn.setOnClickListener(this);
        dismissBtn.setText(dismiss);

        return view;
    }

    @Override
    public void onClick(View view) {
        dismiss();
        if (mListener != null) {
            mListener.onDismissDialog(getTag());
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.dialog_fragment_one_btn_popup;
    }

}
