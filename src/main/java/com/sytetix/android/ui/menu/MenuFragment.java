package com.sytetix.android.ui.menu;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.directory.GroupMessageAction;
import com.sytetix.android.ui.interapp.actions.Action;
import com.sytetix.android.ui.interapp.actions.ActionInfo;
import com.sytetix.android.ui.menu.announcements.IntercomManager;
import com.sytetix.android.ui.navigation.AbstractNavigationFragment;
import com.sytetix.android.ui.navigation.NavigationConstants;
import com.sytetix.android.ui.oncall.OnCallWebView;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.AnimationHelper;
import com.sytetix.android.ui.util.ApplicationUtil;

import io.intercom.android.sdk.UnreadConversationCountListener;

import java.util.Calendar;
import java.util.logging.Logger;

public class MenuFragment extends AbstractNavigationFragment implements
		AdapterView.OnItemClickListener, View.OnClickListener, UnreadConversationCountListener {

	private static Logger log = Logger.getLogger(MenuFragment.class.getName());

	private TextView buildNumber;
	private TextView copyright;
	private TextView openSourceNotice;
	private MenuListAdapter listAdapter;
	/**
	 * Set by handleInterAppAction for a contacts action, and cleared by onResume as it opens
	 * contacts once.
	 */
	private boolean shouldShowContacts;
	/**
	 * Bound to the looper of the thread that constructs the fragment; used to defer the contacts
	 * push out of onResume.
	 */
	protected Handler handler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu, container, false);
		setupUi(view);
		// setupActionbar returns early when the activity has no action bar.
		setupActionbar(navigationActivity.getActionBar());
		return view;
	}

	@Override
	public MenuFragment newInstance() {
		return new MenuFragment();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Whenever the menu resumes while group-message mode is on, handleGroupMessageMode(false)
		// is called before the bars are shown.
		if (GroupMessageAction.getInstance().isGroupMessageMode()) {
			navigationActivity.handleGroupMessageMode(false);
		}
		navigationActivity.showActionBar();
		navigationActivity.showTabs(true);
		if (shouldShowContacts) {
			// Cleared before posting, so a later resume does not push contacts a second time.
			shouldShowContacts = false;
			// Posted instead of called directly, so the push runs on a later pass of the message
			// loop after onResume has returned; NO_ANIMATION keeps the automatic jump instant.
			handler.post(new Runnable() {
				@Override
				public void run() {
					navigationActivity.pushMenuFragment(
							NavigationConstants.MENU_CONTACTS_FRAGMENT_ID,
							AnimationHelper.AnimationDirection.NO_ANIMATION);
				}
			});
		}
		// Paired with the removal in onPause, so onCountUpdate only fires while the fragment is
		// resumed.
		IntercomManager.addUnreadConversationCountListener(this);
	}

	@SuppressLint("InflateParams")
	private void setupActionbar(ActionBar actionBar) {
		if (actionBar == null) {
			return;
		}
		// setDisplayOptions with a single flag replaces all display options, leaving only the
		// custom view shown.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		View v = layoutInflater.inflate(R.layout.action_bar_menu, null);
		v.findViewById(R.id.actionbar_menu_back_button).setVisibility(View.GONE);

		actionBar.setCustomView(v);
	}

	@Override
	public void onPause() {
		super.onPause();
		IntercomManager.removeUnreadConversationCountListener(this);
	}

	private void setupUi(View v) {
		final ListView list = (ListView) v.findViewById(R.id.lv_menu);

		LayoutInflater in = (LayoutInflater) getActivity()
				.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		// Inflated through the application context's inflater and then attached as a list footer.
		View footer = in.inflate(R.layout.menu_footer, null, false);

		// Added before setAdapter, which older platform versions require; isSelectable false keeps
		// footer taps out of onItemClick.
		list.addFooterView(footer, null, false);

		// Seeded with the unread count at this moment; later counts arrive through onCountUpdate.
		listAdapter = new MenuListAdapter (navigationActivity,
        		IntercomManager.getUnreadConversationCount(),
				navigationActivity.getSharedPrefs().isIntercomEnabled(),
				navigationActivity.getSharedPrefs().getOnCallSchedule());

		// The footer views are looked up through the list, which contains the footer.
		buildNumber = (TextView) list.findViewById(R.id.menu_fragment_build_number);
		buildNumber.setText(getString(R.string.version, getSytetixApp().getAppName(), ApplicationUtil.getVersionForDisplay(navigationActivity, navigationActivity.getSharedPrefs().isReleaseBuild())));
		buildNumber.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				PopupMenu popup = new PopupMenu(getActivity(), buildNumber, Gravity.CENTER);
		        MenuInflater inflater = popup.getMenuInflater();
		        inflater.inflate(R.menu.clipboard_menu, popup.getMenu());
		        // The listener ignores which item was chosen, so any entry in the popup copies the
		        // build number text.
		        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						ApplicationUtil.copyStringToClipboard(buildNumber.getText().toString(), getActivity());
						return true;
					}
		        });
		        popup.show();
				// Returning false reports the long press as not consumed.
				return false;
			}

		});

		copyright = (TextView) list.findViewById(R.id.menu_fragment_copyright);
		// The current year comes from the device calendar each time the view is created, placed
		// between two string resources.
		copyright.setText(getString(R.string.copyright_string_1) + " " + Calendar.getInstance().get(Calendar.YEAR) + " " + getString(R.string.copyright_string_2));

		openSourceNotice = (TextView) list.findViewById(R.id.menu_fragment_open_source);
		SpannableString content = new SpannableString(getString(R.string.open_source_notice_string));
		// The underline spans the whole text, from index 0 to its length.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		openSourceNotice.setText(content);
		openSourceNotice.setOnClickListener(this);

		list.setOnItemClickListener(this);
		list.setAdapter(listAdapter);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Only the open-source notice registers this fragment as its click listener.
		if(id == R.id.menu_fragment_open_source) {
			navigationActivity.showOpenSourceNotificationScreen();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// With no header views, list positions match adapter positions. Entries are matched by
		// text id, so reordering them in the adapter needs no change here.
		int menuTextId = listAdapter.getItem(position).getTextId();
		if (menuTextId == R.id.menu_fragment_list_item_home) {
			navigationActivity.setCurrentTab(NavigationConstants.DIRECTORY_TAB_INDEX);
			// The Directory stack is cleared before pushing home, so home starts on a fresh stack.
			navigationActivity.clearStack("Directory");
			navigationActivity.pushHomeFragment();
		} else if (menuTextId == R.id.menu_fragment_list_item_contacts) {
		    // The same contacts entry that onResume opens for an inter-app action.
		    navigationActivity.pushMenuFragment(
                   NavigationConstants.MENU_CONTACTS_FRAGMENT_ID,
                   AnimationHelper.AnimationDirection.RIGHT_TO_LEFT);
		} else if (menuTextId == R.id.menu_fragment_list_item_profile) {
			navigationActivity.showMyProfileScreen();
		} else if (menuTextId == R.id.menu_fragment_list_item_feedback) {
			navigationActivity.showFeedbackScreen();
        } else if (menuTextId == R.id.menu_fragment_list_item_quick_messages) {
            navigationActivity.showQuickMessagesScreen();
		} else if (menuTextId == R.id.menu_fragment_list_item_settings) {
			navigationActivity.showSettingsScreen();
		} else if (menuTextId == R.id.menu_fragment_list_item_logout) {
			navigationActivity.showLogoutDialog();
		} else if (menuTextId == R.id.menu_fragment_list_item_announcements) {
			IntercomManager.displayMessenger();
		} else if (menuTextId == R.id.menu_fragment_list_item_on_call_schedule) {
			// The schedule value is passed under the extra key that OnCallWebView receives.
			AnalyticsUtil.trackEvent("On Call Schedule");
			Intent intent = new Intent(getActivity(),
					OnCallWebView.class);
			intent.putExtra("key.one.payload", navigationActivity.getSharedPrefs().getOnCallSchedule());
			getActivity().startActivity(intent);
		} else {
			// Any text id not matched above only shows a short toast.
			navigationActivity.toastShort("Not implemented");
		}
	}

	/**
	 * This method is care for the inter-app scenario
	 * if app is killed and target fragment of handling inter-app action is not loaded yet
	 * then create a global variable here and check in the onResume method, if the varaible
	 * is true, navigate to CONTACTS from MenuFragment onResume.
	 */
	@Override
	public void handleInterAppAction(ActionInfo actionInfo) {
		// The superclass handles the action first, then a contacts action sets the flag read in
		// onResume.
		super.handleInterAppAction(actionInfo);
		if (actionInfo.getAction() == Action.CONTACTS) {
			shouldShowContacts = true;
		}
	}

	@Override
	public void onCountUpdate(int count) {
		// listAdapter is set in onCreateView, which runs before onResume registers this listener.
		listAdapter.updateAnnouncementCount(count);
	}


	@Override
	public String getAnalyticsDirectoryName() {
		// Reports an empty analytics directory name.
		return "";
	}

	@Override
	public boolean onBackPressed() {
		// Every back press returns true, with no other action taken here.
		return true;
	}

}
