/*
 * Replaces the inherited call button handling with a permission-checked call: clicking the call
 * view opens a voice URI built from the contact's phone number, or asks for phone permission
 * first, and onPhonePermissionGranted opens the same URI later. Every other click goes to the
 * parent.
 */
package com.sytetix.android.me.menu;

import android.view.View;

import com.sytetix.android.R;
import com.sytetix.android.ui.interapp.actions.VoiceActionInfo;
import com.sytetix.android.ui.menu.contact.ContactProfileActivity;
import com.sytetix.android.ui.util.PermissionRequestManager;

/**
 * Small override in order to be able to change the phone call behaviour
 *
 */
public class SytetixMeContactProfileActivity extends ContactProfileActivity
{

    @Override
    public void onClick(final View view)
    {
        if (view.getId() == R.id.call_contact)
        {
            if (PermissionRequestManager.hasPhonePermission(this))
            {
                openUri(VoiceActionInfo.createUri(this, contact.getPhoneNum()));
            }
            else
            {
                PermissionRequestManager.askPhonePermission(this);
            }
        }
        else
        {
            // propagate
            super.onClick(view);
        }
    }

    @Override
    public void onPhonePermissionGranted()
    {
        openUri(VoiceActionInfo.createUri(this, contact.getPhoneNum()));
    }
}
