/*
 * Shows a URL in a WebView under a custom action bar with back, forward, stop/refresh and done
 * buttons plus the URL text. onCreate configures the WebView, installs SytetixWebViewClient and
 * loads the URL from getUrl. From then on, the client's page callbacks switch the stop/refresh
 * icon, refresh the back/forward enabled state and drive the one-time history wipe through the
 * shared clearHistory flag. setupActionBar must run before setNavigationButtons and before the URL
 * text is set, because the button and text fields are assigned only there.
 */
package com.sytetix.android.ui.app;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.LinkifyUtil;

/*
 * This WebActivity shows a URL in a WebView with Back, Forward, Stop/Refresh and Done buttons
 * in a custom action bar.
 * 
 * Set ignoreReorderFlag=true via overrideIgnoreLoad().
 * 
 */
public class WebActivity extends AbstractSytetixActivity implements View.OnClickListener {

	protected TextView urlTextView;
	protected WebView sytetixWebView;
	protected boolean ignoreReorderFlag;
	/**
	 * True while the next finished non-blank page should wipe WebView history. It is set in
	 * onCreate, cleared by clearHistory(String), and set again when about:blank finishes loading.
	 */
	protected boolean clearHistory;
	protected static String BLANK_PAGE_URL = "about:blank";
	private ImageView backImageView;
	private ImageView forwardImageView;
	private ImageView stopRefreshImageView;
	private TextView doneTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// This is the feature that enables the progress bar
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		setupActionBar();

		sytetixWebView = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = sytetixWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(false);

		// Zooming
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		sytetixWebView.setWebViewClient(getWebViewClient());

		setNavigationButtons();

		Intent intent = getIntent();
		// Armed before loadUrl so that the first real page to finish or fail becomes the root of
		// history, and Back from it falls through to onBackPressed.
		clearHistory = true;
		String url = getUrl(intent);
		if (url != null) {
			sytetixWebView.loadUrl(url);
			urlTextView.setText(LinkifyUtil.removeUrlSchema(url));
			AnalyticsUtil.trackExternalDeepLinkOpened(url);
		} else {
			log.severe("Created with null URL");
		}

	}

	protected String getUrl(Intent intent) {
		// The payload extra wins. Only without it is the intent data URI used, with the Sytetix
		// schema stripped.
		String url = intent.getStringExtra("key.one.payload");
		if (url == null) {
			url = LinkifyUtil.removeSytetixSchema(intent.getData().toString());
		}
		return url;
	}

	@Override
	protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
		return null;
	}

	// Replace title bar contents with a custom view,
	// eg, back button, url view
	private void setupActionBar() {
		ActionBar actionBar = getActionBar();

		if (actionBar == null) {
			return;
		}

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		LayoutInflater layoutInflater = getLayoutInflater();
		View actionBarView = layoutInflater.inflate(R.layout.action_bar_web_view_activity, null);
		actionBar.setCustomView(actionBarView);
		backImageView = (ImageView) actionBarView.findViewById(R.id.back_button);
		forwardImageView = (ImageView) actionBarView.findViewById(R.id.forward_button);
		urlTextView = (TextView) actionBarView.findViewById(R.id.url_text_view);
		stopRefreshImageView = (ImageView) actionBarView.findViewById(R.id.refresh_button);
		doneTextView = (TextView) actionBarView.findViewById(R.id.done_text_view);

		backImageView.setOnClickListener(this);
		forwardImageView.setOnClickListener(this);
		stopRefreshImageView.setOnClickListener(this);
		doneTextView.setOnClickListener(this);

	}

	protected WebViewClient getWebViewClient() {
		// Ensures links get opened in the app, not a browser
		return new SytetixWebViewClient();
	}

	@Override
	public void onClick(View view) {

		int id = view.getId();
		if (id == R.id.back_button) {
			if (sytetixWebView.canGoBack()) {
				sytetixWebView.goBack();
			}
		} else if (id == R.id.forward_button) {
			if (sytetixWebView.canGoForward()) {
				sytetixWebView.goForward();
			}
		} else if (id == R.id.refresh_button) {
			// Progress 100 means the page is fully loaded, so the button reloads; at any lower
			// value it stops the load in progress. The icon shown for the button comes from
			// setReloadButton in the client callbacks.
			if (sytetixWebView.getProgress() == 100) {
				sytetixWebView.reload();
			} else {
				sytetixWebView.stopLoading();
			}
		} else if (id == R.id.done_text_view) {
			finish();
		}
	}

	public void overrideIgnoreLoad() {
		ignoreReorderFlag = true;
	}

	/**
	 * When stop is true, the stop icon is shown while a page is loading; otherwise the refresh
	 * icon is shown.
	 */
	private void setReloadButton(boolean stop) {

		if (stop) {
			stopRefreshImageView.setImageResource(R.drawable.vcom_topnavall_web_stop_a);
		} else {
			stopRefreshImageView.setImageResource(R.drawable.vcom_topnavall_web_refresh_a);
		}

	}

	protected void setNavigationButtons() {
		// This only reflects history at the time of the call, so the client calls it again after
		// each finished non-blank page.
		backImageView.setEnabled(sytetixWebView.canGoBack());
		forwardImageView.setEnabled(sytetixWebView.canGoForward());
	}

	// While clearHistory is set, clears the WebView history once on the first page
	// that is not BLANK_PAGE_URL.
	private void clearHistory(String url) {
		if (clearHistory && !url.equals(BLANK_PAGE_URL)) {
			clearHistory = false;
			sytetixWebView.clearHistory();
		}
	}

	@Override
	public void onBackPressed() {
		// Back steps through WebView history first; only when no earlier page exists does the
		// activity's default handling run.
		if (sytetixWebView.canGoBack()) {
			sytetixWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Passing true also deletes disk cache files, not only the in-memory cache. This is done
		// before the superclass teardown.
		sytetixWebView.clearCache(true);
		super.onDestroy();
	}

	public class SytetixWebViewClient extends WebViewClient {

		protected SytetixWebViewClient() {
			super();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap bitmap) {
			super.onPageStarted(view, url, bitmap);

			setReloadButton(true);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			setReloadButton(false);

			// This must run before the blank-page check below. For example, after about:blank then
			// page X, X's finish clears history, so X has no back entry.
			clearHistory(url);

			if (!url.equals(BLANK_PAGE_URL)) {
				setNavigationButtons();
			} else {
				// Finishing about:blank re-arms the flag so the next real page wipes history
				// again; the navigation buttons are not refreshed for the blank page.
				clearHistory = true;
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// A failed load also counts as the first page, so history is reset even when the
			// requested URL errors out.
			clearHistory(failingUrl);
		}

	}
}
