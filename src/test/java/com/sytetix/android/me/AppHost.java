package com.sytetix.android.me;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.sytetix.android.R;
import com.sytetix.android.lib.service.SytetixService;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.me.navigation.SytetixMeNavigationActivity;
import com.sytetix.android.me.session.SytetixMeLoginActivity;
import com.sytetix.android.ui.navigation.AbstractNavigationActivity;
import com.sytetix.protocol.client.Configuration;
import com.sytetix.protocol.server.SytetixServer;
import com.sytetix.protocol.server.SytetixServerConfig;
import com.sytetix.protocol.server.SytetixServerMain;
import com.sytetix.protocol.server.VolatileServerStorage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The host's side of an app run under Robolectric: a SytetixServer on free 127.0.0.1 ports with
 * the users of the data file (SytetixServerMain.loadData(storage) adds the directory, shift and
 * settings files), the app's default SharedPreferences pointing at it (autoconfig off), the
 * permissions the user grants, the system's part (starting the activities and the service the
 * app asks for) and the passing of time (main looper and real threads) until a condition holds.
 */
public class AppHost implements AutoCloseable {
    private static final long STEP_MILLIS = 25;

    public final Application app = RuntimeEnvironment.getApplication();
    public final VolatileServerStorage storage;
    public final SytetixServer server;
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final List<Intent> passedOver = new ArrayList<>();
    private final ServiceController<SytetixService> service;
    private int startId;

    public AppHost() throws Exception {
        this(config -> { });
    }

    /** As above, with the server's settings changed by the test (e.g. an HTTPS port with its keystore) before it starts. */
    public AppHost(Consumer<SytetixServerConfig> serverSettings) throws Exception {
        SytetixServerConfig config = new SytetixServerConfig();
        config.tcpPort = freePort();
        config.httpPort = freePort();
        serverSettings.accept(config);
        // the server's chat bot logs in over TCP with the client Configuration
        Configuration.configure();
        Configuration.port = config.tcpPort;
        storage = SytetixServerMain.loadUsers(SytetixServerMain.USERS_FILE_CLASSPATH);
        server = SytetixServerMain.start(config, storage);

        SytetixSharedPreferences vsp = SytetixSharedPreferences.getInstance(app);
        // autoconfig off; an autoconfig host (the server's) makes the app configure from these preferences
        vsp.setUseAutoConfigEnabled(false);
        vsp.setAutoconfigHostName("127.0.0.1");
        vsp.setVdsHostName("127.0.0.1");
        vsp.setVdsPort(config.httpPort);
        vsp.setVdsVcpPath("/vcp/");
        vsp.setSecureConnection(false);
        // configured on an earlier run: not the first run, which waits for Branch's install attribution
        vsp.setFirstTimeRun(false);
        // the content providers of the manifest (Firebase's init), which Android creates at the start of the process
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
        }
        // an unmanaged device: no MDM restrictions (Android's empty bundle; Robolectric's default is null)
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        // the device plays every sound the app asks for (Robolectric's media player needs each one's length)
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // what the user grants when the splash asks
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE);

        // Robolectric creates no service for startService/bindService: the host does
        service = Robolectric.buildService(SytetixService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SytetixService.class), service.get().onBind(new Intent()));
    }

    /** Starts the activity the launcher intent of the manifest names, as the home screen does. */
    public Activity launch() throws Exception {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Another app opens the URI: the activity whose intent filter takes it starts with it. */
    public Activity view(String uri) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityInfo target = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        return start(intent.setComponent(new ComponentName(target.packageName, target.name)));
    }

    /** Runs the app until it has asked the system to open a URI (another app's, the dialer's) that starts with the prefix; returns it. */
    public Uri opened(String prefix) throws Exception {
        Uri[] opened = new Uri[1];
        await("the opening of " + prefix, () -> {
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                passedOver.add(started);
            }
            for (Intent started : passedOver) {
                if (started.getData() != null && started.getData().toString().startsWith(prefix)) {
                    passedOver.remove(started);
                    opened[0] = started.getData();
                    return true;
                }
            }
            return false;
        });
        return opened[0];
    }

    /** Runs the app until it starts an activity of the given class, and starts that one. */
    public <T extends Activity> T next(Class<T> activityClass) throws Exception {
        Intent[] next = new Intent[1];
        await(activityClass.getSimpleName(), () -> {
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null && started.getComponent().getClassName().equals(activityClass.getName())) {
                    next[0] = started;
                    return true;
                }
                passedOver.add(started);
            }
            return false;
        });
        return activityClass.cast(start(next[0]));
    }

    /** Presses back on the screen in front; when it finishes, the screen behind it comes back to the front. */
    public Activity back() {
        int front = front();
        activities.get(front).get().onBackPressed();
        if (!activities.get(front).get().isFinishing()) {
            return activities.get(front).get();
        }
        activities.get(front).pause().stop().destroy();
        while (front > 0 && activities.get(--front).get().isFinishing()) {
        }
        return activities.get(front).restart().resume().get();
    }

    /** The device turns: the screen in front is built again from its saved state. */
    public Activity rotate() {
        return activities.get(front()).recreate().get();
    }

    /** The last screen not gone. */
    private int front() {
        int front = activities.size() - 1;
        while (activities.get(front).get().isDestroyed()) {
            front--;
        }
        return front;
    }

    /** The user leaves the app (home button) for the given time, then comes back to the screen in front. */
    public Activity leaveAndReturn(long millis) throws InterruptedException {
        int front = activities.size() - 1;
        for (; activities.get(front).get().isDestroyed() || activities.get(front).get().isFinishing(); front--) {
            if (!activities.get(front).get().isDestroyed()) {
                activities.get(front).pause().stop().destroy();
            }
        }
        ActivityController<? extends Activity> controller = activities.get(front).pause().stop();
        long back = System.currentTimeMillis() + millis;
        await("the time away", () -> System.currentTimeMillis() >= back);
        return controller.restart().resume().get();
    }

    /** Fills in the login screen and presses its sign-in button. */
    public void logIn(Activity login, String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    /** Launches the app and logs in as the given user: the home screen. */
    public SytetixMeNavigationActivity home(String username, String password) throws Exception {
        launch();
        logIn(next(SytetixMeLoginActivity.class), username, password);
        return next(SytetixMeNavigationActivity.class);
    }

    /** Lets the main looper, the app's threads and the server run until the condition holds. */
    public void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long waited = 0; waited < 20000; waited += STEP_MILLIS) {
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (started.getComponent() != null && started.getComponent().getClassName().equals(SytetixService.class.getName())) {
                    service.withIntent(started).startCommand(0, ++startId);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(STEP_MILLIS);
        }
        fail("timed out waiting for " + what + "; other activities started: " + passedOver);
    }

    /**
     * Touches a tab of the home screen: what its gesture listener does, without the double-touch
     * throttle (Robolectric's TabHost keeps the tab views with their listeners out of the layout).
     */
    public static void tab(AbstractNavigationActivity home, int index) throws Exception {
        home.setCurrentTab(index);
        Method changeTabFragment = AbstractNavigationActivity.class.getDeclaredMethod("changeTabFragment", int.class);
        changeTabFragment.setAccessible(true);
        changeTabFragment.invoke(home, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts an activity shows (a field's hint while it is empty), in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** Prints the activity and the texts it shows; returns the texts. */
    public static List<String> show(Activity activity) {
        List<String> texts = texts(activity);
        System.out.println("screen " + activity.getClass().getName() + " " + texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getTransformationMethod() instanceof PasswordTransformationMethod
                    ? "*".repeat(textView.getText().length()) : textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private Activity start(Intent intent) throws Exception {
        // as on a device, the screen in front (the last one not gone, e.g. after back()) pauses, the next one comes to
        // the front, and then the one behind stops, and goes away if it finished: the app is in the foreground throughout
        int last = activities.size() - 1;
        while (last >= 0 && activities.get(last).get().isDestroyed()) {
            last--;
        }
        ActivityController<? extends Activity> front = last >= 0 ? activities.get(last).pause() : null;
        ActivityController<? extends Activity> next = null;
        // an intent that reorders a screen to the front goes to the live one (onNewIntent), as Android does
        for (ActivityController<? extends Activity> existing : activities) {
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 && !existing.get().isDestroyed()
                    && !existing.get().isFinishing() && existing.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                next = existing;
                break;
            }
        }
        if (next == null) {
            next = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        } else if (next == front) {
            next.newIntent(intent).resume();
        } else {
            activities.remove(next);
            next.newIntent(intent).restart().resume().visible();
        }
        activities.remove(next);
        activities.add(next);
        if (front != null && front != next) {
            front.stop();
            if (front.get().isFinishing()) {
                front.destroy();
            }
        }
        return next.get();
    }

    @Override
    public void close() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isDestroyed()) {
                (i == activities.size() - 1 ? activities.get(i).pause().stop() : activities.get(i)).destroy();
            }
        }
        service.destroy();
        server.close();
    }

    /**
     * The device's Google Play services, which Robolectric lacks: present. Tests that use AppHost
     * run with {@code @Config(shadows = AppHost.PlayServices.class)}.
     */
    @Implements(GoogleApiAvailabilityLight.class)
    public static class PlayServices {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return ConnectionResult.SUCCESS;
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
