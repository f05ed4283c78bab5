package com.sytetix.android.me.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.squareup.leakcanary.internal.LeakCanaryInternals;
import com.sytetix.android.ui.app.AbstractSytetixApplication;

import org.robolectric.util.ReflectionHelpers;

/**
 * The application Robolectric creates for the manifest's SytetixMeApplication (its "Test" naming
 * rule), set up as a device is before onCreate: the install-time permissions of the manifest are
 * granted, the sticky battery broadcast the app's logging reads is there, and, as in a new
 * process, no application instance or LeakCanary watcher is left from an earlier test (onCreate
 * refuses a second of either).
 */
public class TestSytetixMeApplication extends SytetixMeApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ReflectionHelpers.setStaticField(AbstractSytetixApplication.class, "sytetixApplication", null);
        LeakCanaryInternals.installedRefWatcher = null;
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        base.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }
}
