/*
 * Identifies the device from Build fields; the model checks are exact and case-sensitive.
 */
package com.sytetix.android.util;

import android.os.Build;

import java.util.Locale;
import java.util.logging.Logger;

public class SystemUtil {
    private static final Logger log = Logger.getLogger(SystemUtil.class.getName());

    /**
     * The manufacturer matches as a case-insensitive substring, unlike the whole-name match in
     * isSpectralink.
     */
    public static boolean isSpectralinkPivot() {
        if (!Build.MANUFACTURER.toLowerCase(Locale.US).contains("spectralink")) {
            return false;
        }

        // Keeps only digits, so abc8123 becomes 8123 and passes. An empty or over-long digit
        // string makes parseInt throw, which is logged and gives false.
        String buildString = Build.VERSION.INCREMENTAL.replaceAll("[^0-9]", "");
        try {
            int build = Integer.parseInt(buildString);
            // Only firmware builds from 7897 up to (but not including) 9000 count
            return build >= 7897 && build < 9000;
        } catch (Exception e) {
            log.severe("Exception parsing build number " +  e.toString());
        }

        return false;
    }

    public static boolean isMc40() {
        return Build.MODEL.equals("MC40N0");
    }

    public static boolean isCt50() {
        return Build.MODEL.equals("CT50");
    }

    public static boolean isTc51() {
        return Build.MODEL.equals("TC51");
    }

    public static boolean isTc52() {
        return Build.MODEL.equals("TC52");
    }
    
    public static boolean isSpectralink() {
        return Build.MANUFACTURER.equalsIgnoreCase("Spectralink");
    }
}
