/*
 * Callback given the caller uuid when an incoming call notification is stopped.
 */
package com.sytetix.android.ui.voice.service;

public abstract interface IncomingCallNotificationServiceListener
{
  public abstract void onIncomingCallNotificationStopped(String callerUuid);
}
