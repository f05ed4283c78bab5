// Stand-in for the SWIG binding of pjsua's pjsua_logging_config from the native pjsip library (which
// cannot run here): the settings com.sytetix.sip makes. The pjsua stand-in writes no log.
package org.pjsip.pjsua;

public class pjsua_logging_config {
    private long level;
    private long msg_logging;
    private pj_str_t log_filename;
    private long log_file_flags;

    public void setLevel(long level) {
        this.level = level;
    }

    public void setMsg_logging(long msg_logging) {
        this.msg_logging = msg_logging;
    }

    public void setLog_filename(pj_str_t log_filename) {
        this.log_filename = log_filename;
    }

    public void setLog_file_flags(long log_file_flags) {
        this.log_file_flags = log_file_flags;
    }
}
