package com.sytetix.android.ui.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that notifies the application that it has been updated.
 * 
 */
public class SytetixAppUpdateReceiver extends BroadcastReceiver
{
    /**
     * Assumes the application context is an AbstractSytetixApplication; any other type throws
     * ClassCastException.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        ((AbstractSytetixApplication) context.getApplicationContext()).onApplicationUpdate();
    }
}
