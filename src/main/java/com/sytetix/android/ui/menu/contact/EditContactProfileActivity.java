/*
 * Shows a single contact for creation or editing, and saves, deletes or cancels it. onCreate reads
 * the launch extra: a Contact opens it for editing, and a String starts a new contact with that
 * number filled in. It then builds the fields and the custom action bar. The right action-bar
 * button saves through addContact, the left one cancels, and the delete button removes the
 * contact. Saving and deleting both push the user contact list to the server. Every path ends in
 * finish(int), which reports the outcome to the caller.
 */
package com.sytetix.android.ui.menu.contact;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.storage.preference.PreferenceStorage;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.protocol.vap.datamodel.Contact;

import java.io.Serializable;
import java.util.List;

public class EditContactProfileActivity extends AbstractSytetixActivity implements View.OnClickListener {

    /**
     * Extra key under which finish(int) returns the saved contact, only for ADD_EDIT_RESULT.
     */
    public static final String EDITED_CONTACT = "edited_contact";
    /**
     * Outcome codes placed in the EDIT_CONTACT_RESULT extra; the activity result code itself is
     * always RESULT_OK.
     */
    public static final int CANCEL_RESULT = 0;
    public static final int DELETE_CONTACT_RESULT = 1;
    public static final int ADD_EDIT_RESULT = 2;

    public static final String EDIT_CONTACT_RESULT = "edit_contact_result";

    private Button deleteContact;
    private EditText name;
    private EditText number;

    /**
     * Null for a new contact only until setupData creates an empty one; after that it is the
     * object that gets saved, removed or returned.
     */
    private Contact displayedContact;
    /**
     * Fixed once in onCreate and never changed, so the screen stays in create or edit mode for its
     * lifetime.
     */
    private boolean isNewContact;
    private String phoneNumToSave;

    private TextView abLeftTextButton;
    private TextView abRightTextButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_contact_profile);

        // Any other extra type, or none, leaves both fields null and opens a blank new contact.
        Serializable data = getExtraSerializableData();
        if (data instanceof Contact) {
            this.displayedContact = (Contact) data;
        } else if (data instanceof String) {
            this.phoneNumToSave = (String) data;
        }
        // Must be computed here, before setupData replaces a null displayedContact with a fresh
        // one.
        this.isNewContact = this.displayedContact == null;

        setupUi();
        setupUiListeners();
        setupActionbar(getActionBar());
        setupData();
        updateActionbar();
        // Pan mode keeps the layout size while the keyboard is up; onPause switches it back.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onPause() {
        // Restores resize mode and keeps the keyboard hidden once this screen is no longer in
        // front.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onPause();
    }

    private void setupData() {
        if(!isNewContact) {
            // Missing name or number are shown as empty fields rather than the text "null".
            name.setText(displayedContact.getDisplayName() != null ? displayedContact.getDisplayName()  : "");
            number.setText(displayedContact.getPhoneNum() != null ? displayedContact.getPhoneNum()  : "");
        } else {
            // A blank Contact gives addContact an object to fill in, so it never has to handle
            // null.
            displayedContact = new Contact();
            if (phoneNumToSave != null) {
                displayedContact.setPhoneNum(phoneNumToSave);
                number.setText(phoneNumToSave);
            }
        }
        // A new contact has nothing stored yet, so the delete button is hidden.
        deleteContact.setVisibility(isNewContact ? View.GONE : View.VISIBLE);
    }

    private void setupUi() {
        deleteContact = (Button) findViewById(R.id.delete_contact_button);
        number = (EditText) findViewById(R.id.contact_number);
        getSytetixApp().makeHipaaCompliant(number);
        name = (EditText) findViewById(R.id.contact_name);
        getSytetixApp().makeHipaaCompliant(name);
    }

    private void setupUiListeners() {
        deleteContact.setOnClickListener(this);
    }

    @SuppressLint("InflateParams")
    private void setupActionbar(ActionBar actionBar) {
        // With no action bar the text buttons stay null, and updateActionbar then does nothing.
        View actionBarView = getLayoutInflater().inflate(R.layout.action_bar_contacts, null);

        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(actionBarView);

        abLeftTextButton = (TextView) actionBarView.findViewById(R.id.action_bar_contacts_left_button);
        abRightTextButton = (TextView) actionBarView.findViewById(R.id.actionbar_right_text_button);

        abLeftTextButton.setOnClickListener(this);
        abRightTextButton.setOnClickListener(this);

        updateActionbar();
    }

    private void updateActionbar() {
        if (abLeftTextButton == null || abRightTextButton == null) {
            return;
        }
        // The right button reads Save for a new contact and Done when editing.
        abLeftTextButton.setText(getString(R.string.cancel));
        if (isNewContact) {
            abRightTextButton.setText(getString(R.string.save));
        } else {
            abRightTextButton.setText(getString(R.string.done));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.actionbar_right_text_button) {
            addContact();
        } else if (id == R.id.action_bar_contacts_left_button) {
            finish(CANCEL_RESULT);
        } else if (id == R.id.delete_contact_button) {
            PreferenceStorage preferenceStorage = getSytetixApp().getPreferenceStorage();
            // The false flag selects the same user list that getContacts(false) returns. The
            // change is synced to the server before the screen closes.
            preferenceStorage.removeContact(false, displayedContact);
            preferenceStorage.sendUserContactsToServer(getProxy());
            finish(DELETE_CONTACT_RESULT);
        }
    }

    private void addContact() {
        // The number is checked before the name, so only one error shows at a time.
        // Whitespace-only input counts as empty, but the untrimmed text is what gets saved.
        if (number.getText().toString().trim().length() == 0) {
            number.setError(getString(R.string.error_field_required));
            return;
        }
        if (name.getText().toString().trim().length() == 0) {
            name.setError(getString(R.string.error_field_required));
            return;
        }

        String displayName = name.getText().toString();
        String phoneNum = number.getText().toString();

        // Searches the stored user contacts for the first one equal to displayedContact and
        // updates it in place. The search runs before displayedContact's own fields change.
        if (!isNewContact) {
            // Update the stored copy of the contact if present, otherwise add it
            List<Contact> contacts = AbstractSytetixApplication.getInstance().getPreferenceStorage().getContacts(false);
            boolean contains = false;
            for (Contact c : contacts) {
                if (c.equals(displayedContact)) {
                    contains = true;
                    c.setDisplayName(displayName);
                    c.setPhoneNum(phoneNum);
                    break;
                }
            }
            displayedContact.setDisplayName(displayName);
            displayedContact.setPhoneNum(phoneNum);
            if (!contains) {

                // Only reached when no stored contact matched, so the edited contact is added
                // instead of being lost.
                AbstractSytetixApplication.getInstance().getPreferenceStorage().addContact(false, displayedContact);

            }
        } else {
            displayedContact.setDisplayName(displayName);
            displayedContact.setPhoneNum(phoneNum);
            getSytetixApp().getPreferenceStorage().addContact(false, displayedContact);
        }
        // Both the create and edit paths sync the whole user contact list before closing.
        getSytetixApp().getPreferenceStorage().sendUserContactsToServer(getProxy());
        finish(ADD_EDIT_RESULT);
    }

    public void finish(int result) {
        // A result is set only when the screen was started for a result; otherwise it just closes.
        if(getCallingActivity() != null) {
            Intent intent = new Intent();
            intent.putExtra(EDIT_CONTACT_RESULT, result);
            if(result == ADD_EDIT_RESULT) {
                intent.putExtra(EDITED_CONTACT, displayedContact);
            }
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String message) {
        return null;
    }
}
