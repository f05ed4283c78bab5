/*
 * Extends the base call statistics with a call id string, a duration, wifi details and a
 * media-active time string, exposed through plain getters and setters. The base-stats constructor
 * leaves these extra fields unset, and the copy constructor carries all four over from another
 * instance.
 */
package com.sytetix.android.lib.voice;

import com.sytetix.sip.stats.CallStats;

public class VoiceCallStats extends CallStats {

    private String uuid;
    private long duration;
    private SytetixWifiInfo wifi;
    private String mediaActiveTime;

    /**
     * The added fields keep their defaults: null for the strings and wifi, 0 for duration.
     */
    public VoiceCallStats(CallStats callStats) {
        super(callStats);
    }

    public VoiceCallStats(VoiceCallStats voiceCallStats) {
        super(voiceCallStats);
        this.uuid = voiceCallStats.uuid;
        this.duration = voiceCallStats.duration;
        // The same SytetixWifiInfo object is shared between both instances, not duplicated.
        this.wifi = voiceCallStats.wifi;
        this.mediaActiveTime = voiceCallStats.mediaActiveTime;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getMediaActiveTime() {
        return mediaActiveTime;
    }

    public void setMediaActiveTime(String mediaActiveTime) {
        this.mediaActiveTime = mediaActiveTime;
    }

    public SytetixWifiInfo getWifi() {
        return wifi;
    }

    public void setWifi(SytetixWifiInfo wifi) {
        this.wifi = wifi;
    }

}
