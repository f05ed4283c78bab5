/*
 * Checks each way the app can learn its server by comparing the WebSocket URL the app ends up
 * with, in Configuration.webSocketUrl, against the port in the server config. Each test builds
 * that config through a lambda that also records it, so the test can read the HTTPS or HTTP port
 * it was given. The tests that use a site code start a loopback DNS responder over a generated
 * zone file. They point both the Android connectivity shadow and dnsjava at it, then clear the
 * dns.server property in finally. The Branch test replaces Branch's session start with a shadow
 * that feeds a fixed link result back on the main looper.
 */
package com.sytetix.android.me.session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.RestrictionsManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.me.AppHost;
import com.sytetix.android.me.app.SytetixMeApplication;
import com.sytetix.android.me.configuration.ConfigureWithCode;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.ui.configuration.ConfigurationActivity;
import com.sytetix.protocol.client.Configuration;
import com.sytetix.protocol.server.SytetixServerConfig;

import dns.ZoneDnsResponder;
import io.branch.referral.Branch;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.xbill.DNS.Name;
import org.xbill.DNS.ResolverConfig;

/**
 * Configuring the app: by hand on the settings screen behind the login screen's logo; by autoconfig from the
 * configuration server (HTTPS, the run's certificate); by an MDM restriction naming it; by the site's configuration code,
 * whose SRV and TXT records the site's DNS server gives (a code naming an unreachable host shows the error); and by
 * a Branch link that carries the code (the inter-app "open" action). Each ends with the next connection on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PlayServices.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ConfigureTest {
    @Test
    public void settingsScreenPointsTheNextConnectionAtTheServer() throws Exception {
        // A one-slot array lets the lambda, which may capture only effectively final locals, hand
        // the server config back; server[0] is read only after the AppHost has been built.
        SytetixServerConfig[] server = new SytetixServerConfig[1];
        try (AppHost host = new AppHost(config -> RunCertificate.https(server[0] = config))) {
            host.launch();
            SytetixMeLoginActivity login = host.next(SytetixMeLoginActivity.class);

            // holding the logo opens the settings: a secure connection on the server's HTTPS port
            long now = SystemClock.uptimeMillis();
            // Only a down event is sent, with no matching up, so the logo sees a touch that is
            // still held.
            login.findViewById(R.id.sytetix_logo).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
            ConfigurationActivity settings = host.next(ConfigurationActivity.class);
            tap(settings, R.string.setting_key_secure);
            // Tapping an EditTextPreference row opens its edit dialog; the text set next is stored
            // only when that dialog's positive button is clicked.
            EditTextPreference port = (EditTextPreference) tap(settings, R.string.setting_key_port);
            port.getEditText().setText(String.valueOf(server[0].httpsPort));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the work the dialog click posted, so it finishes before
            // the settings screen is left.
            shadowOf(Looper.getMainLooper()).idle();
            AppHost.show(settings);
            host.back();

            host.logIn(login, "dave", "dave-pw");
            host.next(SytetixMeNavigationActivity.class);
            assertEquals("Dave Davis", ((SytetixMeApplication) host.app).getLoggedInUser().getDisplayName());
            assertEquals("wss://127.0.0.1:" + server[0].httpsPort + "/vcp/", Configuration.webSocketUrl);
        }
    }

    @Test
    public void autoconfigFromTheConfigurationServerOverHttps() throws Exception {
        SytetixServerConfig[] server = new SytetixServerConfig[1];
        try (AppHost host = new AppHost(config -> RunCertificate.autoconfig(server[0] = config))) {
            SytetixSharedPreferences prefs = SytetixSharedPreferences.getInstance(host.app);
            prefs.setUseAutoConfigEnabled(true);
            // The autoconfig request goes to the server's HTTPS port, where the lambda above set
            // up the autoconfig answer.
            prefs.setAutoconfigHostPort(server[0].httpsPort);
            // only the autoconfig tells the server's port
            prefs.setVdsPort(1);

            host.home("dave", "dave-pw");
            assertEquals("wss://127.0.0.1:" + server[0].httpsPort + "/vcp/", Configuration.webSocketUrl);
        }
    }

    @Test
    public void mdmRestrictionNamesTheConfigurationServer() throws Exception {
        SytetixServerConfig[] server = new SytetixServerConfig[1];
        try (AppHost host = new AppHost(config -> RunCertificate.autoconfig(server[0] = config))) {
            SytetixSharedPreferences prefs = SytetixSharedPreferences.getInstance(host.app);
            // a fresh install on a managed device
            prefs.setUseAutoConfigEnabled(true);
            // Clearing the autoconfig host name leaves the restriction below as the only source of
            // the configuration server.
            prefs.setAutoconfigHostName(null);
            Bundle restrictions = new Bundle();
            restrictions.putString("server_autoconfig", "127.0.0.1:" + server[0].httpsPort);
            // Robolectric's RestrictionsManager shadow returns this bundle as the application
            // restrictions the app reads.
            shadowOf((RestrictionsManager) host.app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);

            host.home("dave", "dave-pw");
            assertEquals("wss://127.0.0.1:" + server[0].httpsPort + "/vcp/", Configuration.webSocketUrl);
        }
    }

    @Test
    public void configurationCodeFindsTheServerInTheSitesDns() throws Exception {
        SytetixServerConfig[] server = new SytetixServerConfig[1];
        // Resources close in reverse order, so the DNS responder stops before the host; the global
        // DNS settings that siteDns changed outlive both and are undone in finally.
        try (AppHost host = new AppHost(config -> RunCertificate.autoconfig(server[0] = config));
             ZoneDnsResponder dns = siteDns(server[0].httpsPort)) {
            SytetixSharedPreferences prefs = SytetixSharedPreferences.getInstance(host.app);
            // a fresh install: no configuration server yet
            prefs.setUseAutoConfigEnabled(true);
            prefs.setAutoconfigHostName(null);
            host.launch();
            SytetixMeLoginActivity login = host.next(SytetixMeLoginActivity.class);

            // the first run asks for the site's code; code 1 names a host where nothing answers:
            // the dialog and the login screen tell of it
            host.await("the code dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            // The code dialog is the support-library AlertDialog, unlike the
            // android.app.AlertDialog of the settings test, so it is cast to that type for
            // findViewById and getButton.
            android.support.v7.app.AlertDialog codeDialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            enterCode(codeDialog, "1");
            TextView codeError = codeDialog.findViewById(R.id.error);
            String unreachable = host.app.getString(R.string.configure_code_error_connection);
            // The same dialog object takes code 2 below, after this error has been shown in it.
            host.await(unreachable, () -> unreachable.contentEquals(codeError.getText()));
            TextView loginError = login.findViewById(R.id.login_error_message);
            assertEquals(host.app.getString(R.string.autoconfig_error_msg), loginError.getText().toString());
            AppHost.show(login);

            // code 2 names the server
            enterCode(codeDialog, "2");
            // The location name comes from the TXT record of code 2 in siteDns, and the test also
            // waits for the dialog to close.
            host.await("the site's name", () -> !codeDialog.isShowing() && "Run Hospital".equals(prefs.getLocationName()));
            AppHost.show(login);
            host.logIn(login, "dave", "dave-pw");
            host.next(SytetixMeNavigationActivity.class);
            assertEquals("wss://127.0.0.1:" + server[0].httpsPort + "/vcp/", Configuration.webSocketUrl);
        } finally {
            // The JVM-wide dns.server property and dnsjava's cached resolver settings would
            // otherwise carry into later tests; refresh makes dnsjava reread them without the
            // property.
            System.clearProperty("dns.server");
            ResolverConfig.refresh();
        }
    }

    @Test
    @Config(shadows = {AppHost.PlayServices.class, BranchLink.class})
    public void linkOpensTheAppWithItsSiteCode() throws Exception {
        SytetixServerConfig[] server = new SytetixServerConfig[1];
        try (AppHost host = new AppHost(config -> RunCertificate.autoconfig(server[0] = config));
             ZoneDnsResponder dns = siteDns(server[0].httpsPort)) {
            SytetixSharedPreferences prefs = SytetixSharedPreferences.getInstance(host.app);
            prefs.setUseAutoConfigEnabled(true);
            prefs.setAutoconfigHostName(null);
            // The open action starts the app, and the shadowed Branch session then supplies code
            // 2.
            host.view("voalteme://open");
            SytetixMeLoginActivity login = host.next(SytetixMeLoginActivity.class);
            // The site's name can arrive only after the shadow's callback, delayed by one second,
            // and the code lookup that follows it, hence the await.
            host.await("the site's name", () -> "Run Hospital".equals(prefs.getLocationName()));
            host.logIn(login, "dave", "dave-pw");
            host.next(SytetixMeNavigationActivity.class);
            assertEquals("wss://127.0.0.1:" + server[0].httpsPort + "/vcp/", Configuration.webSocketUrl);
        } finally {
            System.clearProperty("dns.server");
            ResolverConfig.refresh();
        }
    }

    /** Branch's link service, which a test does not reach: after its round trip, the link the user opened was made for site code 2. */
    @Implements(Branch.class)
    public static class BranchLink {
        @Implementation
        protected boolean initSession(Branch.BranchReferralInitListener callback, Uri data, Activity activity) {
            // Nothing is contacted: the link result is posted one second later on the main looper,
            // and true is returned at once.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    // The result marks the session as opened from a link and carries code 2, which
                    // siteDns maps to the run's server.
                    callback.onInitFinished(new JSONObject("{\"+clicked_branch_link\":true,\"code\":\"2\"}"), null);
                } catch (JSONException e) {
                    // The Runnable may not throw the checked JSONException, so it is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
            }, 1000);
            return true;
        }
    }

    /**
     * Fills the dialog's edit text and clicks its positive button; the outcome shows later, so
     * callers await it.
     */
    private static void enterCode(android.support.v7.app.AlertDialog codeDialog, String code) {
        ((EditText) codeDialog.findViewById(R.id.edit_text)).setText(code);
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The site's DNS server on 127.0.0.1 (port 53: DnsManager asks the network's DNS servers, and dnsjava 2.1.9 gives them
     * no other port), the device's and the JVM's DNS server: code 1 leads to a closed port, code 2 to the server.
     */
    private static ZoneDnsResponder siteDns(int serverPort) throws IOException {
        // Two resolvers are pointed at loopback: the link properties of the active network for the
        // app's DNS lookups, and the dns.server property for dnsjava, whose ResolverConfig keeps
        // its settings until refresh.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties link = new LinkProperties();
        link.addDnsServer(InetAddress.getLoopbackAddress());
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);
        System.setProperty("dns.server", "127.0.0.1");
        ResolverConfig.refresh();

        // A port that nothing listens on: binding port 0 gets a free port from the system, and the
        // socket closes before the port is used, so a connection to it is refused.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // ZoneDnsResponder takes the zone as a file, so the zone is written to a temp file that is
        // removed when the JVM exits.
        File zone = File.createTempFile("codelookup", ".zone");
        zone.deleteOnExit();
        // Each code's query name is written absolute, with a trailing dot; the SRV fields are
        // priority 0, weight 0, the port and the target localhost, and the TXT record carries the
        // site name.
        Files.writeString(zone.toPath(), "$TTL 60\n"
                + "@ IN SOA ns hostmaster 1 3600 600 86400 60\n"
                + "@ IN NS ns\n"
                + ConfigureWithCode.getQuery("1") + ". IN SRV 0 0 " + closed + " localhost.\n"
                + ConfigureWithCode.getQuery("1") + ". IN TXT \"name=Nowhere\"\n"
                + ConfigureWithCode.getQuery("2") + ". IN SRV 0 0 " + serverPort + " localhost.\n"
                + ConfigureWithCode.getQuery("2") + ". IN TXT \"name=Run Hospital\"\n");
        // The responder answers on loopback port 53 for names under ConfigureWithCode.DOMAIN_NAME,
        // the zone's origin.
        return new ZoneDnsResponder(new InetSocketAddress(InetAddress.getLoopbackAddress(), 53),
                Name.fromString(ConfigureWithCode.DOMAIN_NAME + "."), zone);
    }

    /** Taps the settings row of the preference with the given key. */
    private static Preference tap(Activity settings, int key) {
        // The settings screen is a PreferenceFragment in android.R.id.content, and the preference
        // is found by the key string behind the resource id.
        Preference preference = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference(settings.getString(key));
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity against the adapter's items; the row's position is
            // passed both as the position and as the id, with no view.
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
        // The preference is returned so that a caller can fill an EditTextPreference's dialog.
        return preference;
    }
}
