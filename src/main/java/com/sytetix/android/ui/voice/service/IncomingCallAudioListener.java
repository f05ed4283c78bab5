/*
 * Callback that starts incoming-call sound with the given ringtone and stops it again.
 */
package com.sytetix.android.ui.voice.service;

public abstract interface IncomingCallAudioListener
{
  public abstract void startIncomingCallNotification(String ringtone);
  
  public abstract void stopIncomingCallNotification();
}
