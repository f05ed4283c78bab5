package com.sytetix.android.me.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.sytetix.android.R;

import java.util.logging.Logger;

/**
 * Started by the splash screen, which finishes, when Google Play services are not usable. The
 * result code of the check comes in the "result_code" extra. Where the user can fix it (install,
 * update or enable), Google's dialog leads there and the splash screen starts again once the
 * services are available; otherwise the problem is shown and the app closes.
 */
public class SytetixMePlayServicesCheckActivity extends Activity implements DialogInterface.OnCancelListener {
	private static Logger log = Logger.getLogger(SytetixMePlayServicesCheckActivity.class.getName());

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int resultCode = getIntent().getIntExtra("result_code", ConnectionResult.SERVICE_MISSING);
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		log.warning("Google Play services not available: " + apiAvailability.getErrorString(resultCode));
		Dialog dialog = null;
		if (apiAvailability.isUserResolvableError(resultCode)) {
			dialog = apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST, this);
		}
		if (dialog == null) {
			dialog = new AlertDialog.Builder(this)
					.setMessage(getString(R.string.common_google_play_services_unknown_issue, getString(R.string.app_name)))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							finish();
						}
					})
					.setOnCancelListener(this)
					.create();
		}
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PLAY_SERVICES_RESOLUTION_REQUEST) {
			// The result code of the resolution does not say whether it worked; the check does.
			if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
				startActivity(new Intent(this, SytetixMeSplashScreenActivity.class));
			}
			finish();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		finish();
	}
}
