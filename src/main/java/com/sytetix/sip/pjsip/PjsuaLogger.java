package com.sytetix.sip.pjsip;

import java.util.logging.Logger;

import org.pjsip.pjsua.PjlogCallback;

/**
 * class that redirects all reported calls to it, to the Java logger.
 * <p>
 * it just wraps the normal logging as it maps a pjsip log level to a text tag
 * and prepends it in the log.
 *
 */
public class PjsuaLogger extends PjlogCallback {

    /**
     * Forwards native pjsip log lines to java.util.logging.
     */
    private static final Logger log = Logger.getLogger(PjsuaLogger.class.getName());

    private static final String SIP_LOG_TAG = "SIP";
    private static final String FINEST_TAG = "[FINEST]";
    private static final String DEBUG_TAG = "[DEBUG]";
    private static final String FINE_TAG = "[FINE]";
    private static final String INFO_TAG = "[INFO]";
    private static final String WARNING_TAG = "[WARNING]";
    private static final String ERROR_TAG = "[ERROR]";

    @Override
    public void callLog(int level, String str, int len) {
        String prepend = "";

        // Every line is logged at INFO whatever the pjsip level. The level shows only as a text
        // tag, such as "SIP [WARNING] ...".
        prepend = prepend + SIP_LOG_TAG + " " + getPjLevelTag(level) + " " + str;
        log.info(prepend);
    }

    /**
     * Maps a pjsip logging level to text.
     *
     * @param level  The pjsip logging level
     * @return  The associated level in text format.
     */
    private String getPjLevelTag(int level) {
        // Levels 1 to 5 map to the tags below. Level 0 and anything above 5 get the FINEST tag.
        String tag = FINEST_TAG;
        switch (level) {
            case 1:
                tag = ERROR_TAG;
                break;
            case 2:
                tag = WARNING_TAG;
                break;
            case 3:
                tag = INFO_TAG;
                break;
            case 4:
                tag = DEBUG_TAG;
                break;
            case 5:
                tag = FINE_TAG;
                break;
            default:
                break;
        }
        return tag;
    }
}
