/*
 * Intercepts links in a web page that are not http or https and hands them to whatever app
 * resolves them as ACTION_VIEW, then closes this screen. For profile links, canContinue stores the
 * target url and username in fields shared with checkUser. If the directory cache has no node for
 * that user yet, the load is swallowed. Instead, nodesAdded re-runs the launch once a node with
 * that username arrives. When the server reports that a directory object was not found, a
 * user-not-found dialog is shown.
 */
package com.sytetix.android.ui.oncall;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.type.SytetixIpcControlMessageType;
import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.lib.storage.directory.DirectoryListener;
import com.sytetix.android.lib.storage.directory.DirectoryNode;
import com.sytetix.android.lib.system.ErrorReport;
import com.sytetix.android.ui.app.WebActivity;
import com.sytetix.android.ui.interapp.actions.Action;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.interapp.actions.ProfileActionInfo;
import com.sytetix.protocol.vap.datamodel.ServerErrorCodes;
import com.sytetix.protocol.vap.datamodel.SytetixCaseInsensitiveString;

import java.util.List;
import java.util.logging.Logger;

public class OnCallWebView extends WebActivity implements DirectoryListener
{
	protected static final Logger log = Logger.getLogger(OnCallWebView.class.getName());

	/**
	 * Profile link waiting for its user's directory node; set only together with a non-null
	 * username.
	 */
	private String url;
	/**
	 * Username from the pending profile link; checkUser compares every added node against it.
	 */
	private SytetixCaseInsensitiveString username;

	@Override
	protected WebViewClient getWebViewClient()
	{
		return new SytetixOnCallWebViewClient();
	}

	/**
	 * Returns true for any non-profile action, so the caller launches it at once. A profile link
	 * returns true only when the cache hands back a node right away. Example: a profile link for
	 * an uncached user gives false, overrideURL returns true, and the launch waits for nodesAdded.
	 */
	private boolean canContinue(final String urlToLoad)
	{
		DirectoryNode node = null;
		// Both fields are reset on each call so that a username left from an earlier link cannot
		// match later nodes.
		url = null;
		final ActionInfo info = ActionInfo.createFromUri(Uri.parse(urlToLoad));
		username = null;
		if (info.getAction() == Action.PROFILE)
		{
			username = ((ProfileActionInfo) info).getUsername();
			if (username != null)
			{
				url = urlToLoad;
				// This activity is passed as the listener argument; that is how added nodes reach
				// nodesAdded.
				node = DirectoryCache.getDirectory()
										.getUpdatedNode(username, getSytetixApp().getLoggedInUser().getDomain(), this);
			}
			return node != null;
		}
		return true;
	}

	@Override
	public void nodeRemoved(final DirectoryNode aNode)
	{
		// Not Applicable
	}

	@Override
	public void nodesAdded(final List<DirectoryNode> aList)
	{
		// The first node that matches the pending username launches the link and finishes the
		// activity.
		for (final DirectoryNode node : aList)
		{
			checkUser(node);
		}
	}

	@Override
	public void nodesUpdated(final List<DirectoryNode> aList)
	{
		// Not Applicable
	}

	private void checkUser(final DirectoryNode node)
	{
		// Acts only while a profile username is pending; url was set in the same call, so it is
		// non-null here.
		if (username != null && username.equals(node.getUsername()))
		{
			final Intent newIntent = new Intent(Intent.ACTION_VIEW);
			newIntent.setData(Uri.parse(url));
			// With no resolving activity, the screen stays open and only a warning is logged.
			if (newIntent.resolveActivity(getPackageManager()) != null)
			{
				startActivity(newIntent);
				finish();
			}
			else
			{
				log.warning("No Intent available to handle action " + url);
			}
		}
	}

	@Override
	public void handleVapMessage(final int aWhat, final Object aObject)
	{
		// The superclass sees every message first; here only the 10404 not-found error gets extra
		// handling.
		super.handleVapMessage(aWhat, aObject);
		if (aWhat == SytetixIpcControlMessageType.ERROR_MSG_TYPE)
		{
			// For ERROR_MSG_TYPE, the payload is cast to ErrorReport.
			if (((ErrorReport) aObject).getErrorCode() == ServerErrorCodes.ERROR_10404_DIR_OBJ_NOT_FOUND)
			{
				showUserNotFoundDialog();
			}
		}
	}

	private void showUserNotFoundDialog()
	{
		final DialogFragment newFragment = new InformationDialog();
		newFragment.show(getFragmentManager(), "");
	}

	/**
	 * Public and static, so the framework can recreate the dialog through its no-argument
	 * constructor.
	 */
	public static class InformationDialog extends DialogFragment
	{
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState)
		{
			// Use the Builder class for convenient dialog construction
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.user_not_found);
			// A null listener means the button only closes the dialog.
			builder.setPositiveButton(getString(R.string.dismiss), null);
			return builder.create();
		}
	}

	private class SytetixOnCallWebViewClient extends SytetixWebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url)
		{
			return overrideURL(url);
		}

		private boolean overrideURL(final String url)
		{
			// http and https links fall through to return false, so the WebView loads them itself.
			if (!url.startsWith("http:") && !url.startsWith("https:"))
			{
				if (canContinue(url))
				{
					final Intent newIntent = new Intent(Intent.ACTION_VIEW);
					newIntent.setData(Uri.parse(url));
					if (newIntent.resolveActivity(getPackageManager()) != null)
					{
						startActivity(newIntent);
						finish();
						return true;
					}
					else
					{
						log.warning("No Intent available to handle action " + url);
						// Returning false lets the WebView attempt the unresolvable link itself.
						return false;
					}
				}
				else
				{
					// The load is consumed while the profile's node is still missing; nodesAdded
					// completes it later.
					return true;
				}
			}
			return false;
		}

		@Override
		public void onLoadResource(final WebView view, final String url)
		{
			super.onLoadResource(view, url);
			// Navigation buttons are refreshed on each resource load, so back/forward state
			// follows the page.
			setNavigationButtons();
		}
	}
}
