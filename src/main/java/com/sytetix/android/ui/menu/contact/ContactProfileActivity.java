/*
 * Shows one contact's name, formatted phone number and a status bubble that says whether it is a
 * system or a user contact. Back and edit actions sit in a custom action bar. The contact arrives
 * as a serializable extra. Edit opens EditContactProfileActivity for a result, and
 * onActivityResult either closes this screen after a delete or shows the edited contact.
 */
package com.sytetix.android.ui.menu.contact;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.util.SytetixTextFormatUtil;
import com.sytetix.android.ui.widgets.StatusBubbleView;
import com.sytetix.protocol.vap.datamodel.Contact;

public class ContactProfileActivity extends AbstractSytetixActivity implements View.OnClickListener {
    protected Contact contact;
    /**
     * Computed once in onCreate; it decides whether the edit action is visible.
     */
    private boolean isSystemContact;
    private TextView contactName;
    private TextView contactPhone;
    protected Button callButton;

    public static final int CONTACT_EDIT_REQ_CODE = 1;
    public static final String CONTACT_EDIT_TRIGGER = "edit.trigger";
    public static final String CONTACT_VOICE_TRIGGER = "voice.trigger";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_profile);

        // The contact must be set before setupUi, which reads it right away.
        contact = (Contact)getExtraSerializableData();
        isSystemContact = getSytetixApp().getPreferenceStorage().isSystemContact(contact);

        setupUi();
        setupActionbar(getActionBar());
    }

    private void setupUi() {
        contactName = (TextView) findViewById(R.id.contact_info_name);
        contactPhone = (TextView) findViewById(R.id.contact_info_phone);
        callButton = (Button) findViewById(R.id.call_contact);
        StatusBubbleView bubble = (StatusBubbleView) findViewById(R.id.status_bubble);
        // The bubble text switches between the system and user status strings.
        bubble.getOutput().setText(getString(getSytetixApp().getPreferenceStorage().isSystemContact(contact) ? R.string.system_contact_status : R.string.user_contact_status));
        updateContactInfo();
        callButton.setOnClickListener(this);
    }

    /**
     * Refreshes only name and phone. The status bubble and edit visibility are not recomputed
     * after an edit.
     */
    private void updateContactInfo() {
        contactName.setText(contact.getDisplayName());
        contactPhone.setText(SytetixTextFormatUtil.getFormattedPhoneNumber(contact.getPhoneNum()));
    }

    private void setupActionbar(ActionBar bar) {
        View view = getLayoutInflater().inflate(R.layout.actionbar_contact_profile, null);
        // The view is inflated before this check, so it is built even without an action bar. With
        // no bar, the back and edit controls are never wired.
        if (bar == null) return;
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(view);

        TextView back = (TextView) view.findViewById(R.id.action_bar_contact_profile_back_button);
        TextView edit = (TextView) view.findViewById(R.id.actionbar_edit_contact);
        // System contacts cannot be edited here, so their edit action is hidden.
        edit.setVisibility(isSystemContact ? View.GONE : View.VISIBLE);

        back.setOnClickListener(this);
        edit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_bar_contact_profile_back_button:
                finish();
                break;
            case R.id.actionbar_edit_contact:
                Intent intent = new Intent(this, getNextActivity(CONTACT_EDIT_TRIGGER));
                // Passes the current contact to the edit screen under this extra key.
                intent.putExtra("com.sytetix.android.ui.SytetixIntentExtra", contact);
                startActivityForResult(intent, CONTACT_EDIT_REQ_CODE);
                break;
            default:
                break;
        }
    }

    @Override
    protected Class<? extends AbstractSytetixActivity> getNextActivity(String trigger) {
        // Only the edit trigger maps to an activity; any other trigger, CONTACT_VOICE_TRIGGER
        // included, throws.
        if (trigger.equals(ContactProfileActivity.CONTACT_EDIT_TRIGGER)) {
            return EditContactProfileActivity.class;
        } else {
            throw new RuntimeException("Unsupported activity change trigger: " + trigger);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CONTACT_EDIT_REQ_CODE) {
            // Any result other than RESULT_OK, such as a cancelled edit, leaves the screen
            // unchanged.
            if (resultCode == Activity.RESULT_OK) {
                // Falls back to 0 when the result extra is absent.
                switch (data.getIntExtra("edit_contact_result", 0)) {
                case EditContactProfileActivity.DELETE_CONTACT_RESULT:
                    finish();
                    break;
                case EditContactProfileActivity.ADD_EDIT_RESULT:
                    Contact editedContact = (Contact) data.getSerializableExtra("edited_contact");
                    // A null edited contact keeps the current one on screen.
                    if (editedContact != null) {
                        contact = editedContact;
                        updateContactInfo();
                    }
                    break;
                }
            }
        }
    }
}
