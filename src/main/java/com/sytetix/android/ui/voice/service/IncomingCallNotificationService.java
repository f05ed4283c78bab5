/*
 * Bound service that drives the ringtone and vibration for the incoming call it currently holds.
 * startPlaying stores the notification, chooses the ringtone and whether to play or vibrate, tells
 * the audio listeners, arms a timeout, registers the call with VoiceInfoManager and posts a drawer
 * notification. When the timeout fires, or on stopPlaying(true), stopRingingAndInformListeners
 * makes VoiceInfoManager ignore the call and passes the caller uuid to each listener. stopFeedback
 * silences the audio listeners and the vibrator, and can also cancel the timeout and clear the
 * stored notification. Clients reach the instance through the binder's getService.
 */
package com.sytetix.android.ui.voice.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.sytetix.android.lib.service.SytetixSharedPreferences;
import com.sytetix.android.lib.storage.voice.BPartyInfo;
import com.sytetix.android.lib.voice.VoiceInfoManager;
import com.sytetix.android.ui.app.AbstractSytetixApplication;
import com.sytetix.android.ui.configuration.SytetixAppConfiguration;
import com.sytetix.android.ui.notification.AbstractDndManager;
import com.sytetix.android.ui.notification.SytetixNotification;
import com.sytetix.android.ui.util.SytetixAudioManager;
import com.sytetix.android.ui.util.SytetixVibrator;
import com.sytetix.protocol.vap.message.CallNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class IncomingCallNotificationService
  extends Service
{
  /**
   * Pattern handed to sytetixVibrator.start with repeat argument 1. It is not used while another
   * call is ongoing.
   */
  public static final int[] NOTIFICATION_VIBRATION_PATTERN = { 0, 500, 500 };
  /**
   * The call being announced; stopFeedback(true) sets it back to null.
   */
  private CallNotification callNotification;
  /**
   * The register and remove methods lock on the list object itself.
   */
  private final List<IncomingCallNotificationServiceListener> listeners = Collections.synchronizedList(new ArrayList());
  private final List<IncomingCallAudioListener> audioListeners = Collections.synchronizedList(new ArrayList());
  private VoiceInfoManager voiceInformationManager;
  private SytetixVibrator sytetixVibrator;
  private AbstractDndManager doNotDisturbManager;
  private final Handler ignoreHandler = new Handler();
  /**
   * Timeout task, replaced on each startPlaying and cancelled by stopFeedback(true).
   */
  private Runnable ignoreRunnable;
  private static final Logger log = Logger.getLogger(IncomingCallNotificationService.class.getName());

  public IBinder onBind( Intent intent )
  {
    return this.mBinder;
  }

  public int onStartCommand( Intent intent, int flags, int startId )
  {
    // After the process is killed the system may recreate the service and pass a null intent.
    return START_STICKY;
  }

  /**
   * Runs when the establishment timeout fires or on stopPlaying(true); an exception is logged, not
   * rethrown.
   */
  protected void stopRingingAndInformListeners()
  {
    try
    {
      if (this.callNotification != null) {
        this.voiceInformationManager.ignoreIncomingCall(this.callNotification.getCallerUuid());
      }
      for (IncomingCallNotificationServiceListener listener : this.listeners) {
        listener.onIncomingCallNotificationStopped(this.callNotification.getCallerUuid());
      }
      // Feedback is stopped last because stopFeedback(true) nulls callNotification, which the
      // steps above still read.
      stopFeedback(true);
    }
    catch (Exception e)
    {
      log.severe("Error finishing incoming call notification service: " + e.getMessage());
    }
  }

  public void onCreate()
  {
    super.onCreate();
    this.voiceInformationManager = VoiceInfoManager.getInstance();
    this.sytetixVibrator = SytetixVibrator.getInstance(getApplicationContext());
    this.doNotDisturbManager = AbstractSytetixApplication.getInstance().getDndManager();
  }

  private void stopFeedback( boolean removeCallbacks )
  {
    Iterator iterator = this.audioListeners.iterator();
    while (iterator.hasNext())
    {
      IncomingCallAudioListener audioListener = (IncomingCallAudioListener)iterator.next();
      audioListener.stopIncomingCallNotification();
    }
    // With false (stopRingingAndVibration) the timeout stays armed and the notification is kept,
    // so the timeout can still fire later and tell the listeners.
    if (removeCallbacks)
    {
      this.ignoreHandler.removeCallbacks(this.ignoreRunnable);
      this.callNotification = null;
    }
    this.sytetixVibrator.cancel();
  }

  /**
   * Fetches the singleton again; resetData sets this field to null.
   */
  public void resetVoiceInfo()
  {
    this.voiceInformationManager = VoiceInfoManager.getInstance();

  }

  private void resetData()
  {
    // Audio listeners are removed first, so the stopFeedback call below cancels the timeout,
    // clears the notification and stops the vibrator without calling them.
    this.audioListeners.clear();
    stopFeedback(true);
    this.listeners.clear();
    this.voiceInformationManager = null;
  }

  public void onDestroy()
  {
    resetData();
    super.onDestroy();
  }

  public void registerAudioListener( IncomingCallAudioListener listener )
  {
    synchronized (this.audioListeners)
    {
      this.audioListeners.add(listener);
    }
  }

  public void registerListener( IncomingCallNotificationServiceListener listener )
  {
    synchronized (this.listeners)
    {
      this.listeners.add(listener);
    }
  }

  public void removeListener( IncomingCallNotificationServiceListener listener )
  {
    synchronized (this.listeners)
    {
      this.listeners.remove(listener);
    }
  }

  public void startPlaying( CallNotification callNotif )
  {
    String ringtone;
    boolean play;
    boolean vibrate;
    this.callNotification = callNotif;
    // With a call ongoing the call-waiting ringtone always plays and nothing vibrates. Otherwise
    // the ringing setting decides, the DND override replaces it when that feature is on, and the
    // Bluetooth check forces it on. Example: ringing disabled, DND override on and allowed, so
    // play becomes true.
    if (this.voiceInformationManager.callOngoing())
    {
      play = true;
      vibrate = false;
      ringtone = SytetixAppConfiguration.getPhoneCallWaitingRingtone();
    }
    else
    {
      play = SytetixAudioManager.isRingingEnabled();
      if (this.doNotDisturbManager.isZenModeWithOverrideFeatureEnabled()) {
        play = this.doNotDisturbManager.isOverrideDoNotDisturbForIncomingCall();
      }
      if (AbstractSytetixApplication.getInstance().canPlayThroughVibrateWithBluetooth()) {
        play = true;
      }
      vibrate = true;
      ringtone = SytetixAppConfiguration.getPhoneRingtone();
    }
    if (play)
    {
      Iterator iterator = this.audioListeners.iterator();
      while (iterator.hasNext())
      {
        IncomingCallAudioListener audioListener = (IncomingCallAudioListener)iterator.next();
        audioListener.startIncomingCallNotification(ringtone);
      }
    }
    if (vibrate) {
      this.sytetixVibrator.start(NOTIFICATION_VIBRATION_PATTERN, 1);
    }
    // The old timeout is cancelled before a new one is made, so only one stays pending.
    this.ignoreHandler.removeCallbacks(this.ignoreRunnable);
    this.ignoreRunnable = new Runnable()
    {
      public void run()
      {
        IncomingCallNotificationService.this.stopRingingAndInformListeners();
      }
    };
    // The timeout is given in seconds; 30 gives 30 * 1000 = 30000 ms.
    this.ignoreHandler.postDelayed(this.ignoreRunnable, SytetixSharedPreferences.getInstance().getVoiceCallEstablishmentTimeoutSec().intValue() * 1000);

    this.voiceInformationManager.processingIncomingCall(new BPartyInfo(this.callNotification), this.callNotification.getCallerUuid());

    SytetixNotification.sendIncomingCallDrawerNotification(this);
  }

  /**
   * With false the listeners are not told and the call is reported as finished, not ignored. The
   * result is always true.
   */
  public boolean stopPlaying( boolean informListeners )
  {
    if (informListeners) {
      stopRingingAndInformListeners();
    } else if (this.callNotification != null) {
      this.voiceInformationManager.incomingCallFinished(this.callNotification.getCallerUuid());
    }
    stopFeedback(true);
    return true;
  }

  public void stopRingingAndVibration()
  {
    stopFeedback(false);
  }

  public CallNotification playingIncomingCallNotification()
  {
    return this.callNotification;
  }

  /**
   * Binder handed out by onBind; getService returns the running service instance.
   */
  public class IncomingCallNotificationBinder
    extends Binder
  {
    public IncomingCallNotificationBinder()
    {
    }

    public IncomingCallNotificationService getService()
    {
      return IncomingCallNotificationService.this;
    }
  }

  private final IBinder mBinder = new IncomingCallNotificationBinder();
}
