/*
 * Lists stored quick messages in two expandable groups, the user's own and the system ones, and
 * returns a tapped message as the activity result. Edit mode swaps the grouped list for a
 * reorderable list of only the user messages, where a tap opens an edit dialog, the new-message
 * view opens an add dialog, and a left swipe followed by delete removes a row. The same
 * userMessages list object is given to the grouped adapter, the edit adapter and the reorderable
 * list. Saving cleans that list, stores it and sends it to the server, and a preferences response
 * reloads both lists.
 */
package com.sytetix.android.ui.chat;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.type.SytetixIpcPreferencesMessageType;
import com.sytetix.android.lib.storage.preference.PreferenceStorage;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.util.AnalyticsUtil;
import com.sytetix.android.ui.util.KeyboardUtil;
import com.sytetix.android.ui.widgets.DynamicListView;
import com.sytetix.android.ui.widgets.SwipeTouchDetector;
import com.sytetix.protocol.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class QuickMessageActivity extends AbstractSytetixActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
		SwipeTouchDetector.DeleteRowListener, SwipeTouchDetector.SwipeListener, DialogInterface.OnDismissListener {

	private static Logger log = Logger.getLogger(QuickMessageActivity.class.getName());

	private ExpandableListView quickMessagesView;
	private DynamicListView<String> dynamicListView;

	private QuickMessageAdapter adapter;
	private EditQuickMessageAdapter editQuickMessageAdapter;
	private RelativeLayout myQuickMessageHeader;

	private TextView newMessageView;
	private EditText editMessageField;

	private AlertDialog editQuickMessageDialog;

	/**
	 * True from enterEditMode until saveAndExitEditMode; refreshUi reads it to rebuild the edit
	 * list after a reload.
	 */
	private boolean isEditMode;
	/**
	 * Set when the edit or add dialog is opened and cleared by onDismiss when the dialog closes.
	 */
	private boolean isEditDialogShowed;
	/**
	 * Index in userMessages that the dialog's save replaces; any value at or past the list size
	 * makes save append instead.
	 */
	private int currentPositionText;

	private View actionBarView;

	/**
	 * Replaced by refreshUi with the lists from preference storage; enterEditMode and refreshList
	 * cast it to ArrayList, so the storage has to return that type or the cast throws.
	 */
	private List<String> userMessages = new ArrayList<String>();
	private List<String> systemMessages = new ArrayList<String>();

	private SwipeTouchDetector swipeViewListener;
	private PreferenceStorage preferenceStorage;
	/**
	 * Row most recently swiped left; onDelete removes a row only when its position matches this,
	 * and -1 means no row is pending.
	 */
	private int indexToBeDeleted = -1;
	/**
	 * Filled when a message is picked; finish puts it in the result only if it is non-empty.
	 */
	private String selectedMessage;
	/**
	 * When true, tapping a message does not select it or close the activity.
	 */
	private Boolean isFromSettings;

	public static final String SELECTED_STRING_INTENT_KEY = "selectedMessage";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_messages);
		// If the activity is already finishing after the superclass onCreate, no storage or views
		// are set up.
		if (isFinishing()) {
			return;
		}
		Intent intent = getIntent();
		// A missing extra defaults to false, so messages are selectable.
		isFromSettings = intent.getBooleanExtra("com.sytetix.android.ui.SytetixIntentExtra", false);
		preferenceStorage = AbstractSytetixApplication.getInstance().getPreferenceStorage();
		setupActionBar();
		refreshUi();

	}

	private void refreshUi() {

		// false reads the user's messages and true the system ones; setupQuickMessageUI then
		// builds a fresh adapter over these new lists.
		userMessages = preferenceStorage.getQuickMessages(false);
		systemMessages = preferenceStorage.getQuickMessages(true);
		setupQuickMessageUI();

		// refresh edit view this way when we receive an update to quick messages
		if (isEditMode) {
			// Passing null works because enterEditMode never reads its view argument.
			enterEditMode(null);
		}
	}

	private void setupQuickMessageUI() {
		quickMessagesView = (ExpandableListView) findViewById(R.id.quick_message_list);
		dynamicListView = (DynamicListView) findViewById(R.id.edit_quick_message_list);
		myQuickMessageHeader = (RelativeLayout) findViewById(R.id.edit_quick_messages_header);
		TextView messageGroup = (TextView) findViewById(R.id.qmessage_group_name);
		messageGroup.setText(getString(R.string.my_quick_message_title));

		newMessageView = (TextView) findViewById(R.id.new_message_text);

		// Group titles are the map keys, so the two title strings must differ or the second put
		// would replace the first group's messages.
		Map<String, List<String>> child = new HashMap<String, List<String>>();
		child.put(getString(R.string.my_quick_message_title), userMessages);
		child.put(getString(R.string.quick_message_action_bar_title), systemMessages);

		// The header order fixes the group order: user messages are group 0 and system messages
		// group 1.
		adapter = new QuickMessageAdapter(this,
				Arrays.asList(new String[] { getString(R.string.my_quick_message_title), getString(R.string.quick_message_action_bar_title) }),
				child);
		quickMessagesView.setAdapter(adapter);

		quickMessagesView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				if (!isFromSettings) {
					quickMessageStringSelected(adapter.getChild(groupPosition, childPosition));
				}
				// Returning false leaves the click to the list's default handling.
				return false;
			}
		});

		newMessageView.setOnClickListener(this);
	}

	/**
	 * Replaces the action bar content with a custom view holding the edit, done and save controls;
	 * with no action bar, actionBarView stays null and both mode switches skip those controls.
	 */
	@SuppressLint("InflateParams")
	private void setupActionBar() {

		ActionBar actionBar = getActionBar();

		if (actionBar == null) {
			return;
		}

		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBarView = getLayoutInflater().inflate(R.layout.action_bar_quick_messages, null);
		actionBar.setCustomView(actionBarView);

	}

	/**
	 * Hides done and edit, shows save, and swaps the grouped list for the header, the reorderable
	 * list and the new-message view. A new edit adapter and swipe detector are built on every
	 * call, so after a reload they work on the current userMessages list.
	 */
	public void enterEditMode(View v) {
		isEditMode = true;
		// Clears any pending swipe so a stale position cannot be deleted.
		indexToBeDeleted = -1;
		TextView editButton = null;
		TextView done = null;
		TextView save = null;
	
		// Set Edit mode
		done = actionBarView != null ? (TextView) actionBarView.findViewById(R.id.tv_done) : null;
		if (done != null) {
			done.setVisibility(View.INVISIBLE);
		}
	
		editButton = actionBarView != null ? (TextView) actionBarView.findViewById(R.id.tv_edit) : null;
		if (editButton != null) {
			editButton.setVisibility(View.INVISIBLE);
		}
	
		save = actionBarView != null ? (TextView) actionBarView.findViewById(R.id.tv_save) : null;
		if (save != null) {
			save.setVisibility(View.VISIBLE);
		}
		quickMessagesView.setVisibility(View.GONE);
		myQuickMessageHeader.setVisibility(View.VISIBLE);
		dynamicListView.setVisibility(View.VISIBLE);
		newMessageView.setVisibility(View.VISIBLE);
	
		ArrayList<String> objects = (ArrayList<String>) userMessages;
		editQuickMessageAdapter = new EditQuickMessageAdapter(QuickMessageActivity.this, objects, this);
		dynamicListView.setOnItemClickListener(this);
		// The detector gets the row, remove and delete view ids and reports back through this
		// activity's delete and swipe callbacks.
		swipeViewListener = new SwipeTouchDetector(dynamicListView, editQuickMessageAdapter, R.id.message_view_swipe,
				R.id.remove_quick_message, R.id.delete_button, this, this);
		dynamicListView.setOnTouchListener(swipeViewListener);
		dynamicListView.setOnScrollListener(swipeViewListener.makeScrollListener());
	
		dynamicListView.setObjects(objects);
		dynamicListView.setAdapter(editQuickMessageAdapter);
		dynamicListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	/**
	 * Calls the superclass finish directly, skipping this class's override, so no result intent is
	 * set here.
	 */
	public void exitQuickMessagesActivity(View v) {
		super.finish();
	}

	/**
	 * The list is cleaned and saved before the grouped adapter is notified, so the grouped view
	 * shows the deduplicated messages.
	 */
	public void saveAndExitEditMode(View v) {
		isEditMode = false;
		indexToBeDeleted = -1;
		log.info("Save and exit edit mode");
		saveUserQuickMessages();
		KeyboardUtil.hideSoftInput(v);
	
		adapter.notifyDataSetChanged();
		TextView editButton = null;
		TextView done = null;
		TextView save = null;
		// Set Completion mode
		done = actionBarView != null ? (TextView) actionBarView.findViewById(R.id.tv_done) : null;
		if (done != null) {
			done.setVisibility(View.VISIBLE);
		}
		editButton = actionBarView != null ? (TextView) actionBarView.findViewById(R.id.tv_edit) : null;
		if (editButton != null) {
			editButton.setVisibility(View.VISIBLE);
		}
		save = actionBarView != null ? (TextView) actionBarView.findViewById(R.id.tv_save) : null;
		if (save != null) {
			save.setVisibility(View.INVISIBLE);
		}
		quickMessagesView.setVisibility(View.VISIBLE);
		myQuickMessageHeader.setVisibility(View.GONE);
		dynamicListView.setVisibility(View.GONE);
		newMessageView.setVisibility(View.GONE);
	}

	// Clean user quick message strings, store them and send them to the server
	private void saveUserQuickMessages() {
		cleanUserQuickMessageStrings(userMessages);
		preferenceStorage.updateUserQuickMessages(userMessages);
		// handleVapMessage shows a success toast when a PREFERENCE_UPDATE_MSG_TYPE message
		// arrives.
		preferenceStorage.sendQuickMessagesToServer(getProxy());
	}

	/**
	 * Trims each message but keeps one trailing space if it had any, then drops duplicates while
	 * keeping first-seen order. For example "Hi  " and "Hi " both become "Hi " and only one stays,
	 * while "Hi" is kept separately. The set is filled before userMessages is cleared, so passing
	 * userMessages itself loses nothing.
	 */
	private void cleanUserQuickMessageStrings(List<String> messages) {
		log.fine("Clean user messaages and remove duplicates");
		LinkedHashSet<String> set = new LinkedHashSet<String>();
		for (String messageString : messages) {
			set.add(messageString.endsWith(" ") ? messageString.trim() + " " : messageString.trim());
		}
		userMessages.clear();
		userMessages.addAll(set);
	}

	/**
	 * Records an analytics event and finishes; the overridden finish puts the message into the
	 * result.
	 */
	public void quickMessageStringSelected(String message) {
		selectedMessage = message;
		AnalyticsUtil.trackEvent("Quick Message Selected");
		finish();
	}

	@Override
	public void finish() {
		// With a null or empty selection no result is set, so the caller gets the default canceled
		// result.
		if(!StringUtil.isNullOrEmpty(selectedMessage)) {
			Intent result = new Intent();
			result.putExtra(SELECTED_STRING_INTENT_KEY, selectedMessage);
			setResult(Activity.RESULT_OK, result);
		}
		super.finish();
	}

	@Override
	public void handleVapMessage(int commandId, Object data) {
		super.handleVapMessage(commandId, data);
		if (commandId == SytetixIpcPreferencesMessageType.PREFERENCE_UPDATE_MSG_TYPE) {
			log.info("Quick messages update saved to server");
			super.toastShort(getString(R.string.quick_message_update_successful));
		} else if (commandId == SytetixIpcPreferencesMessageType.PREFERENCE_RESPONSE_MSG_TYPE) {
			// A preferences response reloads both lists and rebuilds the views, and the edit list
			// as well when in edit mode.
			refreshUi();
		}
	}

	/**
	 * Opens the edit dialog prefilled with the tapped row's text; position indexes userMessages
	 * directly, so the edit list has to stay in step with that list. A dialog is built only when
	 * none exists.
	 */
	@Override
	@SuppressLint("InflateParams")
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		isEditDialogShowed = true;
		String message = userMessages.get(position);
	
		currentPositionText = position;
		if (editQuickMessageDialog == null) {
			createEditDialog(getString(R.string.quick_message_dialog_title));
		}
	
		editMessageField.setText(message);
	
		editMessageField.requestFocus();
	
		if (isEditDialogShowed && !editQuickMessageDialog.isShowing()) {
			editQuickMessageDialog.show();
		}
	}

	/**
	 * Builds a non-cancelable dialog with a text field and cancel and save buttons, and stores it
	 * in editQuickMessageDialog. The title also picks the hint: the edit title for editing, the
	 * add hint otherwise. Cancel, and save with non-empty text, dismiss the dialog and set the
	 * field to null, so the next open builds a new one.
	 */
	private void createEditDialog(String title) {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		View customView = getLayoutInflater().inflate(R.layout.dialog_edit_quick_message, null);
		dialog.setCancelable(false);
	
		editMessageField = (EditText) customView.findViewById(R.id.quick_message_edit);
		getSytetixApp().makeHipaaCompliant(editMessageField);
		KeyboardUtil.setupAutocorrect(editMessageField, getSytetixApp().getSharedPrefs()
				.getAutocorrect());
		Button cancelButton = (Button) customView.findViewById(R.id.cancel_quick_message_update);
		Button saveButton = (Button) customView.findViewById(R.id.save_quick_message_update);
		TextView titleText = (TextView) customView.findViewById(R.id.dialog_title);
		titleText.setText(title);
		if (title.equalsIgnoreCase(getString(R.string.quick_message_dialog_title))) {
			editMessageField.setHint(getString(R.string.quick_message_dialog_title));
		} else {
			editMessageField.setHint(getString(R.string.quick_message_add_new_hint));
		}
	
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editQuickMessageDialog.dismiss();
				editQuickMessageDialog = null;
			}
		});
	
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Remove multiple spaces in quick messages and trim spaces from the front and back
				String text = editMessageField.getText().toString().trim().replaceAll("\\s+", " ");
				// Blank input keeps the dialog open; a duplicate closes it without changing the
				// list.
				if (!text.isEmpty()) {
					if (!isDuplicateMessage(text)) {
						// A position inside the list replaces that message. With 3 messages, the
						// add path sets position 4, so 3 > 4 fails and the text is appended.
						if (userMessages.size() > currentPositionText) {
							userMessages.set(currentPositionText, text);
						} else {
							AnalyticsUtil.trackEvent("Quick Message Added");
							userMessages.add(text);
						}
						refreshList();
					}
					editQuickMessageDialog.dismiss();
					editQuickMessageDialog = null;
				}
			}
	
		});
	
		dialog.setView(customView);
		editQuickMessageDialog = dialog.create();
		editQuickMessageDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				KeyboardUtil.showSoftInput(editMessageField);
			}
		});
	
		// onDismiss clears isEditDialogShowed however the dialog closes.
		editQuickMessageDialog.setOnDismissListener(this);
	}

	/**
	 * Exact, case-sensitive match against the current user messages; when editing, saving the
	 * unchanged text counts as a duplicate and leaves the list as it is.
	 */
	public boolean isDuplicateMessage(String message) {
		for (String msg : userMessages) {
			if (msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.new_message_text) {

			isEditDialogShowed = true;

			// Only a newly built dialog gets the past-the-end position and the add title.
			if (editQuickMessageDialog == null) {
				// a position past the end, so saving adds a new quick message
				currentPositionText = userMessages.size() + 1;
				createEditDialog(getString(R.string.add_new_quick_message_dialog_title));
			}

			editMessageField.requestFocus();

			if (isEditDialogShowed && !editQuickMessageDialog.isShowing()) {
				editQuickMessageDialog.show();
			}

		}
	}

	/**
	 * The detector may act after a swipe, and views are not reset afterwards.
	 */
	@Override
	public boolean canExecuteAfterSwipe() {
		return true;
	}

	@Override
	public boolean canResetViewsAfterSwipe() {
		return false;
	}

	/**
	 * Only left swipes are accepted; onSwipeLeft records the row that delete may then remove.
	 */
	@Override
	public boolean canSwipeLeft(int groupPosition, int position) {
		return true;
	}

	@Override
	public boolean canSwipeRight(int groupPosition, int position) {
		return false;
	}

	@Override
	protected Class<? extends AbstractSytetixActivity> getNextActivity(String event) {
		return null;
	}

	/**
	 * Deletes only when the detector reports a revealed delete on the row last swiped left, and
	 * always resets the swipe view afterwards. The first equal string is removed from
	 * userMessages, the reorderable list and the edit adapter; storage changes only when
	 * saveAndExitEditMode saves.
	 */
	@Override
	public void onDelete(int groupPosition, int position) {

		if (swipeViewListener.isDeleteRevealed() && position == indexToBeDeleted) {

			String string = editQuickMessageAdapter.getItem(position);
			userMessages.remove(string);
			dynamicListView.remove(string);
			editQuickMessageAdapter.remove(string);
			editQuickMessageAdapter.notifyDataSetChanged();
		}
		swipeViewListener.resetView();
	}

	@Override
	public void onSwipeLeft(int groupPosition, int position) {
		indexToBeDeleted = position;
	}

	@Override
	public void onSwipeRight(int groupPosition, int position) {

	}

	@Override
	public void onViewsReset(boolean swipeLeftEnabled) {

	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		isEditDialogShowed = false;
	}

	/**
	 * Pushes userMessages into the reorderable list and redraws the edit adapter; the dialog's
	 * save calls it after changing the list.
	 */
	public void refreshList() {
		ArrayList<String> objects = (ArrayList<String>) userMessages;
		dynamicListView.refresh(objects);
		editQuickMessageAdapter.notifyDataSetChanged();
	}

}
