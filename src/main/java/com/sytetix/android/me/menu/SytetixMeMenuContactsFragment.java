/*
 * Makes a left swipe on a contact row place a call instead of the parent's action, unless edit
 * mode is on. onSwipeLeft saves the row's group and row positions in public fields, then either
 * calls at once or asks for phone permission. callWithPermissionGranted reads those saved
 * positions back, so it must run after a swipe. The permission result handler either retries the
 * call or warns the user.
 */
package com.sytetix.android.me.menu;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;

import com.sytetix.android.ui.interapp.actions.VoiceActionInfo;
import com.sytetix.android.ui.menu.contact.ContactAdapter;
import com.sytetix.android.ui.menu.contact.MenuContactsFragment;
import com.sytetix.android.ui.util.DialogUtil;
import com.sytetix.android.ui.util.PermissionRequestManager;
import com.sytetix.protocol.vap.datamodel.Contact;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

/**
 * Overrides the default {@link MenuContactsFragment} behaviour so that a left swipe calls the contact.
 *
 */
public class SytetixMeMenuContactsFragment extends MenuContactsFragment
{

    private static Logger log = Logger.getLogger(SytetixMeMenuContactsFragment.class.getName());
    /**
     * Set by onSwipeLeft and read by callWithPermissionGranted, which may run later after a
     * permission prompt; each new swipe overwrites them.
     */
    public int globalGroupPosition;
    public int globalRowPosition;

    @Override
    protected void setupUi(final View rootView)
    {

        // The list, map and adapter are built before super.setupUi so the inherited setup runs
        // with them already assigned; the LinkedHashMap keeps contacts in insertion order.
        headerList = new ArrayList<>();
        contacts = new LinkedHashMap<>();

        adapter = new ContactAdapter(navigationActivity, headerList, contacts, true, false);
        super.setupUi(rootView);
    }

    @Override
    public void onSwipeLeft(final int groupPosition, final int rowPosition)
    {
        globalGroupPosition = groupPosition;
        globalRowPosition = rowPosition;
        boolean editModeDisabled = !editMode;
        if (editModeDisabled)
        {
            if (PermissionRequestManager.hasPhonePermission(getActivity()))
            {
                callWithPermissionGranted();
            }
            else
            {
                PermissionRequestManager.askPhonePermissionInFragment(this);
            }
        }
        else
        {
            super.onSwipeLeft(groupPosition, rowPosition);
        }
    }

    public void callWithPermissionGranted()
    {
        final Contact contact = adapter.getChild(globalGroupPosition, globalRowPosition);
        log.info("Call user with phone number : " + contact.getPhoneNum());
        // Builds a voice URI from the contact's number and hands it to the application to open.
        final Uri uri = VoiceActionInfo.createUri(getActivity(), contact.getPhoneNum());

        getSytetixApp().openUri(uri, false);
    }

    @Override
    public SytetixMeMenuContactsFragment newInstance()
    {
        return new SytetixMeMenuContactsFragment();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults)
    {
        // The parent handles the result first; the call follows only for this manager's request
        // code, with at least one permission name and at least two results.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Discriminate manager code only.
        if (requestCode == PermissionRequestManager.PERMISSIONS_REQUEST_CODE && permissions.length > 0 && grantResults.length > 1)
        {
            if (permissions[0].equalsIgnoreCase(Manifest.permission.CALL_PHONE) || permissions[0].equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE))
            {
                // Both of the first two results must be granted; for example, CALL_PHONE granted
                // but the second result denied shows the warning instead of calling.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                {
                    callWithPermissionGranted();
                }
                else
                {
                    // Permission denied, warn the user.
                    DialogUtil.showPhonePermissionWarning(getActivity());
                }
            }
        }

    }
}
