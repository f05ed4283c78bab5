/*
 * Drives the overlay shown after an MDM key failure. The constructor fills in the status text,
 * site name and change site link; the Retry button resets the server connection through the proxy.
 * handleVapMessage then reports success to the listener when the connection is ready, or shows a
 * failure if a retry was running when the connection dropped. isRetrying blocks repeated taps
 * until that disconnect arrives.
 */
package com.sytetix.android.me.session;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixServiceProxy;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.ui.app.AbstractSytetixApplication;

/**
 * Handles the MDM Retry flow UI
 */
public class SytetixMeMDMRetry
{
	private Context context;
	private View mdmView;
	private SytetixServiceProxy proxy;
	private MDMRetryEvents listener;
	
	/**
	 * Whether the user pressed the Retry button
	 */
	private boolean isRetrying;
	
	
	public SytetixMeMDMRetry(Context context, View mdmView, SytetixServiceProxy proxy, MDMRetryEvents listener)
	{
		this.context = context;
		this.mdmView = mdmView;
		this.proxy = proxy;
		this.listener = listener;
		
		configureView();
		configureRetryButton();
	}
	
	/**
	 * Configure initial MDM retry state
	 */
	private void configureView()
	{
		TextView status = (TextView) mdmView.findViewById(R.id.splash_error_field);

		// Shows the missing key error and clears any earlier status text.
		status.setText(context.getString(R.string.mdm_key_missing_error));
		status.setVisibility(View.VISIBLE);

		status = (TextView) mdmView.findViewById(R.id.splash_status_field);
		status.setText("");

		View retryBtn = mdmView.findViewById(R.id.retry);
		retryBtn.setVisibility(View.VISIBLE);

		updateSiteName();

		TextView changeSite = (TextView) mdmView.findViewById(R.id.retry_text_bottom);
		changeSite.setText(context.getString(R.string.configure_code_change_site_title));
		changeSite.setClickable(true);
		changeSite.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Changing site is left to the listener, which owns the configuration helper.
				listener.onRequestChangeSite();
			}
		});
	}

	/**
	 * Updates the site name value.
	 */
	public void updateSiteName()
	{
		TextView siteText = (TextView) mdmView.findViewById(R.id.retry_text_top);

		siteText.setText(AbstractSytetixApplication.getInstance().getSharedPrefs().getLocationName());
	}
	
	private void configureRetryButton()
	{
		View retryBtn = mdmView.findViewById(R.id.retry);
		retryBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Only one reset request is allowed at a time, and none without a proxy.
				if (proxy != null && !isRetrying)
				{
					isRetrying = true;

					TextView status = (TextView) mdmView.findViewById(R.id.splash_status_field);
					if (context != null)
						status.setText(context.getString(R.string.mdm_retry));

					mdmView.findViewById(R.id.retry_progress).setVisibility(View.VISIBLE);

					// The outcome comes back later through handleVapMessage as a ready or
					// disconnected message.
					proxy.resetServerConnection();
				}
			}
		});
	}
	
	public void handleVapMessage(int msg)
	{
		switch (msg)
		{
			case SytetixIpcControlMessageType.SERVER_CONNECTION_READY_MSG_TYPE:
				mdmView.findViewById(R.id.retry).setVisibility(View.INVISIBLE);
				mdmView.findViewById(R.id.retry_progress).setVisibility(View.INVISIBLE);
				// The listener is expected to remove this overlay.
				listener.onMdmRetrySuccess();
				break;
			case SytetixIpcControlMessageType.DISCONNECTED_FROM_SERVER_MSG_TYPE:
				// The failure text appears only for a retry this helper started; the progress is
				// hidden and the site name refreshed on every disconnect.
				if (isRetrying)
				{
					TextView status = (TextView) mdmView.findViewById(R.id.splash_status_field);
					if (context != null)
						status.setText(context.getString(R.string.mdm_retry_failed));
					isRetrying = false;
				}

				updateSiteName();

				View progress = mdmView.findViewById(R.id.retry_progress);
				progress.setVisibility(View.INVISIBLE);
				break;
		}
	}
	
	public View getViewRoot()
	{
		return mdmView;
	}
	
	public interface MDMRetryEvents
	{
		public void onMdmRetrySuccess();
		
		public void onRequestChangeSite();
	}
}
