package com.sytetix.android.lib.voice;

/**
 * The Wi-Fi details attached to a call's statistics ({@link VoiceCallStats#getWifi()}).
 */
public class SytetixWifiInfo {
}
