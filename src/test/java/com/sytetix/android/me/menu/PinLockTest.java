/*
 * Runs one session for carol with a PIN required, a short timeout, and a device with a secure lock
 * screen and a fingerprint. After login the PIN is set, its SHA-256 awaited on the server node and
 * the fingerprint offer accepted. Staying away past the timeout brings up the lock, where a wrong
 * PIN shows an error and the right one closes it. The PIN is then changed in the settings, and the
 * old one is typed MAX_PIN_TRIES times, with a rotation in between, until the login screen
 * appears.
 */
package com.sytetix.android.me.menu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.session.SytetixMeLoginActivity;
import com.sytetix.android.me.session.SytetixMePinLockActivity;
import com.sytetix.android.ui.app.AbstractSytetixActivity;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.menu.settings.PinLockSetActivity;
import com.sytetix.android.ui.menu.settings.SettingsActivity;
import com.sytetix.android.ui.navigation.AbstractNavigationActivity;
import com.sytetix.android.ui.util.EncodingUtil;
import com.sytetix.protocol.server.ServerDirectoryNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * The PIN lock the configuration requires: set at the first login (with the fingerprint offer of a
 * device that has a fingerprint), asked for when the user comes back to the app, changed in the
 * settings; MAX_PIN_TRIES wrong PINs log the user out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class)
public class PinLockTest {
    /** The configured lock timeout; the user stays away longer. */
    private static final int PIN_TIMEOUT_MILLIS = 1000;

    @Test
    public void pinIsSetAskedForOnReturnChangedAndWrongOnesLogOut() throws Exception {
        try (AppHost host = new AppHost()) {
            AbstractSytetixApplication app = (AbstractSytetixApplication) host.app;
            // the autoconfig's require_pin and pin_timeout; a device with a screen lock and a fingerprint
            SytetixSharedPreferences.getInstance(app).setPinRequired(true);
            SytetixSharedPreferences.getInstance(app).setPinTimeout(PIN_TIMEOUT_MILLIS);
            ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
            fingerprints.setIsHardwareDetected(true);
            fingerprints.setDefaultFingerprints(1);
            shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
            ServerDirectoryNode carol = host.storage.getUser("3");

            host.home("carol", "carol-pw");
            PinLockSetActivity set = host.next(PinLockSetActivity.class);
            setPin(set, "1234", "carol-pw");
            // The server node holds the PIN's SHA-256 encoding, not the digits, so the expected
            // PIN is encoded the same way before comparing.
            host.await("the PIN on the server", () -> EncodingUtil.encodeStringSHA256("1234").equals(carol.getPin()));
            // The offer is a dialog fragment found by its tag; it is polled because it may not
            // exist right after setPin.
            host.await("the fingerprint offer", () -> set.getFragmentManager().findFragmentByTag("enableFingerprintDialogFragment") != null);
            DialogFragment offer = (DialogFragment) set.getFragmentManager().findFragmentByTag("enableFingerprintDialogFragment");
            ((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs what the click posted, so the preference is set before
            // the next line reads it.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(SytetixSharedPreferences.getInstance().getSharedPrefs().getBoolean(AbstractSytetixApplication.AUTHENTICATE_USING_FINGERPRINT, false));

            SytetixMePinLockActivity lock = away(host);
            ((EditText) lock.findViewById(R.id.pin)).setText("9999");
            assertTrue(lock.findViewById(R.id.label_incorrect_pin).isShown());
            ((EditText) lock.findViewById(R.id.pin)).setText("1234");
            assertTrue(lock.isFinishing());

            AbstractNavigationActivity home = (AbstractNavigationActivity) host.back();
            Screens.menuTab(home);
            Screens.tap(home, home.getString(R.string.menu_fragment_list_item_settings));
            host.next(SettingsActivity.class).findViewById(R.id.settings_pin).performClick();
            PinLockSetActivity change = host.next(PinLockSetActivity.class);
            setPin(change, "5678", "carol-pw");
            host.await("the new PIN on the server", () -> EncodingUtil.encodeStringSHA256("5678").equals(carol.getPin()));
            host.await("the PIN changed screen to close", change::isFinishing);

            // the old PIN is a wrong one now
            lock = away(host);
            // Logged in is asserted before each try, so only the last wrong PIN may log out. The
            // rotation comes after the try at MAX_PIN_TRIES - 2: if MAX_PIN_TRIES were 3, tries 0
            // and 1 go to the first lock screen and try 2, the last, to the recreated one, which
            // must still count the earlier two.
            for (int tries = 0; tries < AbstractSytetixActivity.MAX_PIN_TRIES; tries++) {
                assertTrue(app.isLoggedIn());
                ((EditText) lock.findViewById(R.id.pin)).setText("1234");
                if (tries == AbstractSytetixActivity.MAX_PIN_TRIES - 2) {
                    // turning the device keeps the count
                    lock = (SytetixMePinLockActivity) host.rotate();
                }
            }
            host.next(SytetixMeLoginActivity.class);
            assertFalse(app.isLoggedIn());
        }
    }

    /** The user is away longer than the timeout: coming back, the PIN is asked for. */
    private static SytetixMePinLockActivity away(AppHost host) throws Exception {
        // The extra 100 ms puts the absence past the timeout rather than exactly on it.
        host.leaveAndReturn(PIN_TIMEOUT_MILLIS + 100);
        return host.next(SytetixMePinLockActivity.class);
    }

    /** Types the PIN twice and the password, and presses Done. */
    private static void setPin(PinLockSetActivity set, String pin, String password) {
        ((EditText) set.findViewById(R.id.first_pin)).setText(pin);
        ((EditText) set.findViewById(R.id.second_pin)).setText(pin);
        ((EditText) set.findViewById(R.id.password)).setText(password);
        ((EditText) set.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }
}
