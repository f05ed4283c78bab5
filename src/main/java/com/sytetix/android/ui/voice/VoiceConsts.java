/*
 * Shared constants for voice messaging: integer request and message-type codes, string keys and
 * trigger names for passing voice data, broadcast action names for voice requests and the
 * proximity lock, a log prefix for call metrics, and a cap of 30 history records per request.
 */
package com.sytetix.android.ui.voice;

public class VoiceConsts
{
  public static final int VOICE_INV_REQ = 0;
  public static final int VOICE_HANG_REQ = 1;
  public static final int VOICE_HOLD_REQ = 2;
  public static final int VOICE_RESUM_REQ = 4;
  /**
   * The VOICE_TYPE_* codes overlap numerically with the request codes (VOICE_TYPE_REQ and
   * VOICE_HANG_REQ are both 1), so a value can only be read correctly alongside the key it was
   * stored under.
   */
  public static final int VOICE_TYPE_REQ = 1;
  public static final int VOICE_TYPE_RESP = 2;
  public static final int VOICE_TYPE_STACK_RSP = 3;
  public static final String VOICE_TRIGGER = "voice.trigger";
  public static final String CALL_METRICS_TRIGGER = "call.metrics.trigger";
  public static final String DIALER_TRIGGER = "dialer.trigger";
  public static final String VOICE_MSG_TYPE = "voiceMsgType";
  public static final String VOICE_REQ_KEY = "voiceReq";
  public static final String VOICE_DST_ID_KEY = "voiceDstId";
  public static final String VOICE_RESP_KEY = "voiceResp";
  public static final String VOICE_STACK_RSP_KEY = "voiceStackRsp";
  public static final String VOICE_BCAST_NAME = "com.sytetix.library.VoiceReqs";
  public static final String VOICE_BCAST_PROXIMITY_LOCK_ACQUIRED = "com.sytetix.library.ProximityLockAcquired";
  public static final String VOICE_BCAST_PROXIMITY_LOCK_RELEASED = "com.sytetix.library.ProximityLockReleased";
  public static final String VOICE_STATS_TAG = "CALL METRICS: ";
  public static final int VOICE_WIFI_OFF = 8;
  public static final int VOICE_WIFI_ON = 16;
  public static final int MAX_HISTORY_RECORDS_PER_REQ = 30;
  public static final int VOICE_BRING_ACT_TO_FRONT = 32;
}
