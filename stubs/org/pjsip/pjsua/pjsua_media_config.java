// Stand-in for the SWIG binding of pjsua's pjsua_media_config from the native pjsip library (which
// cannot run here): the settings com.sytetix.sip makes. The pjsua stand-in has no audio to apply
// them to.
package org.pjsip.pjsua;

/**
 * Setters only keep each value in a private field nothing reads, and there are no getters; the
 * SWIG class has getters too and writes each value into the native struct.
 */
public class pjsua_media_config {
    private long clock_rate;
    private long snd_clock_rate;
    private long channel_count;
    private long ptime;
    private long ec_tail_len;
    private long ec_options;
    private long snd_play_latency;
    private long snd_rec_latency;
    private long quality;
    private int jb_init;
    private int jb_min_pre;
    private int jb_max_pre;
    private int jb_max;
    private int snd_auto_close_time;
    private int no_vad;

    public void setClock_rate(long clock_rate) {
        this.clock_rate = clock_rate;
    }

    public void setSnd_clock_rate(long snd_clock_rate) {
        this.snd_clock_rate = snd_clock_rate;
    }

    public void setChannel_count(long channel_count) {
        this.channel_count = channel_count;
    }

    public void setPtime(long ptime) {
        this.ptime = ptime;
    }

    public void setEc_tail_len(long ec_tail_len) {
        this.ec_tail_len = ec_tail_len;
    }

    public void setEc_options(long ec_options) {
        this.ec_options = ec_options;
    }

    public void setSnd_play_latency(long snd_play_latency) {
        this.snd_play_latency = snd_play_latency;
    }

    public void setSnd_rec_latency(long snd_rec_latency) {
        this.snd_rec_latency = snd_rec_latency;
    }

    public void setQuality(long quality) {
        this.quality = quality;
    }

    public void setJb_init(int jb_init) {
        this.jb_init = jb_init;
    }

    public void setJb_min_pre(int jb_min_pre) {
        this.jb_min_pre = jb_min_pre;
    }

    public void setJb_max_pre(int jb_max_pre) {
        this.jb_max_pre = jb_max_pre;
    }

    public void setJb_max(int jb_max) {
        this.jb_max = jb_max;
    }

    public void setSnd_auto_close_time(int snd_auto_close_time) {
        this.snd_auto_close_time = snd_auto_close_time;
    }

    public void setNo_vad(int no_vad) {
        this.no_vad = no_vad;
    }
}
