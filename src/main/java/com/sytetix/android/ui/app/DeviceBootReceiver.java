/*
 * Reacts to a broadcast by starting the app's logging when external storage is mounted and
 * writable, then logging that boot completed.
 */
package com.sytetix.android.ui.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.util.logging.Logger;

public class DeviceBootReceiver extends BroadcastReceiver
{
    private static Logger log = Logger.getLogger(DeviceBootReceiver.class.getName());

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // initialize logging if the external storage is mounted and writable

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && Environment.getExternalStorageDirectory().canWrite())
        {
            AbstractSytetixApplication.getInstance().initializeSytetixLogging();
        }
        
        // Logged even when the logging setup above was skipped.
        log.info("Device boot completed");
    }
}
