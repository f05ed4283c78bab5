package com.sytetix.android.ui.session;

import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.ui.app.AbstractSytetixApplication;

import java.util.logging.Logger;

/**
 * A dialog fragment shown while the connection is down. Use the
 * {@link DisconnectedFragment#newInstance} factory method to create an instance of this fragment.
 * 
 */
public class DisconnectedFragment extends DialogFragment implements DisconnectedDisplayListener {

	private static Logger log = Logger.getLogger(DisconnectedFragment.class.getName());
	private static final String ARG_REASON = "reason";
	private static int BG_ALPHA = 200;
	public static final String BUSY_REASON = "busy";
	
	private TextView connectionStatus;
	private TextView diagnosticCode;
	private Integer status = R.string.conn_status_reconnecting;
	private boolean dismissOnResume = false;
	private boolean showDialog = true;
	private TextView disconnectionMsg;

	/**
	 * Not cancelable, so back and outside touches can't close it; only dismiss() does.
	 */
	public DisconnectedFragment() {
		// Required empty public constructor
		setCancelable(false);
	}

	/**
	 * Use this factory method to create a new instance of this fragment using the provided
	 * parameters.
	 * 
	 * @param disconnectionMsg
	 *            reason for the disconnection.
	 * @return A new instance of fragment DisconnectedFragment.
	 */
	public static DisconnectedFragment newInstance(String disconnectionMsg) {
		return newInstance(disconnectionMsg, true);
	}
	
	/**
	 * Use this factory method to create a new instance of this fragment using the provided
	 * parameters.
	 * 
	 * @param disconnectionMsg
	 *            reason for the disconnection.
	 * @param showDialog
	 *            True if the full screen dialog should be show.
	 * @return A new instance of fragment DisconnectedFragment.
	 */
	public static DisconnectedFragment newInstance(String disconnectionMsg, boolean showDialog) {
		DisconnectedFragment fragment = new DisconnectedFragment();
		// showDialog is kept in a field, not in the arguments Bundle. An instance recreated
		// through the empty constructor therefore falls back to true.
		fragment.showDialog = showDialog;
		Bundle args = new Bundle();
		args.putString(ARG_REASON, disconnectionMsg);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void dismiss() {
		// The dismissal is deferred only while the app is backgrounded and its current activity
		// can still be added to the lifecycle. The deferred dismissal is replayed in onResume.
		if (!(AbstractSytetixApplication.getInstance().isBackgrounded())
				|| !(AbstractSytetixApplication.getInstance().getCurrentActivity()
						.canBeAddedToLifecycle())) {
			log.info("Dismissing Disconnected Dialog");
			super.dismiss();
		} else {
			dismissOnResume = true;
			log.info("Attempted to dismiss fragment while backgrounded");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		log.info("Disconnected dialog resumed");
		// The diagnostic code is refreshed on every resume.
		updateDiagnosticCode(AbstractSytetixApplication.getInstance().getDiagnosticCode().toString());
		if (dismissOnResume) {
			log.info("Dismissing Disconnected dialog after resuming");
			// The flag is cleared before dismiss(), so a dismissal that is deferred again sets it
			// anew and later resumes don't repeat it.
			dismissOnResume = false;
			dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A locked device gets the non-full dialog theme, and an unlocked one gets the full theme.
		boolean isLocked = ((KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE)).isDeviceLocked();
		if (isLocked) {
			setStyle(STYLE_NORMAL,R.style.SytetixDisconnectDialogTheme);
		} else {
			setStyle(STYLE_NORMAL,R.style.SytetixDisconnectFullDialogTheme);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout disconnectedView = setupUi(inflater);
		String disconnectionMsgStr = getArguments().getString(ARG_REASON);
		disconnectionMsg = (TextView) disconnectedView
				.findViewById(R.id.disconnection_message);
		// If this is a debug or similar build display a detailed disconnection message.
		if (!(SytetixSharedPreferences.getInstance().isReleaseBuild())) {
			disconnectionMsg.setText(AbstractSytetixApplication.getInstance().getString(R.string.conn_status_disconnected_due_to, disconnectionMsgStr));
		} else {
			disconnectionMsg.setVisibility(View.GONE);
		}
		connectionStatus = (TextView) disconnectedView.findViewById(R.id.connection_status);
		diagnosticCode = (TextView) disconnectedView.findViewById(R.id.diagnostic_code);
		// Only the exact BUSY_REASON string starts in the busy state; every other reason starts as
		// reconnecting.
		if (disconnectionMsgStr.equals(BUSY_REASON))
		{
			busy(true);
		} else {
			reconnecting();
		}
		return disconnectedView;
	}

	private LinearLayout setupUi(LayoutInflater inflater) {

		LinearLayout disconnectedView = (LinearLayout) inflater.inflate(
				R.layout.fragment_disconnected, null);
		disconnectedView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// The window is dimmed only for the full dialog. BG_ALPHA 200 of 255 gives black at about
		// 78% opacity.
		if (showDialog) {
		    ColorDrawable d = new ColorDrawable(Color.BLACK);
	        // set opacity level
	        d.setAlpha(BG_ALPHA);
	        // set transparency
		    getDialog().getWindow().setBackgroundDrawable(d);
	        // keep the status bar visible
		    getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		return disconnectedView;
	}

	@Override
	public void reconnecting() {
		status = R.string.conn_status_reconnecting;
		setDisplayedStatus();
	}
	@Override
	public void connecting() {
		status = R.string.conn_status_connecting;
		setDisplayedStatus();
	}

	@Override
	public void connected() {
		// This only marks the dialog for dismissal on the next resume; it does not close it now.
		dismissOnResume = true;
		status = R.string.conn_status_connected;
		setDisplayedStatus();
	}
	/**
	 * Non-release builds put the error in the detail line, and release builds replace the status
	 * text. Either is skipped until the view exists.
	 */
	public void showErrorMsg(final String error){
		if (!(SytetixSharedPreferences.getInstance().isReleaseBuild())) {
			if(disconnectionMsg!=null)
				disconnectionMsg.setText(AbstractSytetixApplication.getInstance().getString(R.string.conn_status_disconnected_due_to, error));
		}else{
			if(connectionStatus!=null)
				connectionStatus.setText(error);
		}
	}

	/**
	 * busy(false) behaves like connected(), so the dialog is dismissed on the next resume.
	 */
	public void busy(boolean isBusy) {
		if (isBusy) {
			status = R.string.error_code_10506;
			setDisplayedStatus();
		} else {
			connected();
		}
	}

	public void updateDiagnosticCode(String diagnostic) {
		if (diagnosticCode != null) {
			diagnosticCode.setText(diagnostic);
		}
	}
/**
 * Before onCreateView the view is null, so only status is stored; onCreateView then overwrites it
 * with busy or reconnecting.
 */
private void setDisplayedStatus()
{
	if (connectionStatus != null) {
		connectionStatus.setText(status);
	}
}
}
