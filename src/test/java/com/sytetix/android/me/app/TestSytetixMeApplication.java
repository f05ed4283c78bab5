package com.sytetix.android.me.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.squareup.leakcanary.internal.LeakCanaryInternals;
import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.storage.directory.DirectoryCache;
import com.sytetix.android.lib.system.SytetixLogging;
import com.sytetix.android.ui.app.AbstractSytetixApplication;

import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogManager;

/**
 * The application Robolectric creates for the manifest's SytetixMeApplication (its "Test" naming
 * rule), set up as a device is before onCreate: the install-time permissions of the manifest are
 * granted, the sticky battery broadcast the app's logging reads is there, and, as in a new
 * process, no application instance, LeakCanary watcher, directory cache or log file handler is
 * left from an earlier test (onCreate and the login refuse a second of each; logs go to this test's files).
 */
public class TestSytetixMeApplication extends SytetixMeApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ReflectionHelpers.setStaticField(AbstractSytetixApplication.class, "sytetixApplication", null);
        ReflectionHelpers.setStaticField(DirectoryCache.class, "instance", null);
        // nor the requests an earlier test left waiting for a server (they would go out at this login),
        // nor its preferences object (a new device's preferences are the defaults)
        ((List<?>) ReflectionHelpers.getField(SytetixMeMessenger.INSTANCE, "requestGroups")).clear();
        ReflectionHelpers.setStaticField(SytetixSharedPreferences.class, "instance", null);
        // nor the log file handler, which writes into the earlier test's files
        Handler logFile = ReflectionHelpers.getStaticField(SytetixLogging.class, "sytetixAsyncLogHandler");
        if (logFile != null) {
            logFile.close();
            LogManager.getLogManager().getLogger("").removeHandler(logFile);
            ReflectionHelpers.setStaticField(SytetixLogging.class, "sytetixLogHandler", null);
        }
        LeakCanaryInternals.installedRefWatcher = null;
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        base.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }
}
