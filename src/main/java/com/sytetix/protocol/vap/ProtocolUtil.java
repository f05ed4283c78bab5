/*
 * Parses, formats and compares dotted three-part protocol versions, held as lists of major, minor
 * and patch integers, and lists the versions this code supports. Feature constants give the minor
 * number from which a feature exists, for comparison with the MINOR_INDEX entry of a version.
 */
package com.sytetix.protocol.vap;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProtocolUtil
{
    public static final String PROTOCOL_3_3_0 = "3.3.0";
    public static final String PROTOCOL_3_4_0 = "3.4.0";
    public static final String PROTOCOL_3_5_0 = "3.5.0";
    public static final String PROTOCOL_3_6_0 = "3.6.0";
    public static final String PROTOCOL_3_7_0 = "3.7.0";

    /**
     * Ordered newest first; getLowestSupportedProtocol relies on the last entry being the lowest,
     * 3.3.0.
     */
    public static final String[] SUPPORTED_PROTOCOLS = { PROTOCOL_3_7_0,
            PROTOCOL_3_6_0, PROTOCOL_3_5_0, PROTOCOL_3_4_0, PROTOCOL_3_3_0 };

    // Version components
    public static final int MAJOR_INDEX = 0;
    public static final int MINOR_INDEX = 1;
    public static final int PATCH_LEVEL_INDEX = 2;

    // Version minor indexes of features
    // Keep shift assignments, protocol version 3.6.0
    public static final int KEEP_SHIFT_ASSIGNMENTS_MINIMUM_MINOR_INDEX = 6;
    /**
     * Evaluates to 7, matching 3.7.0.
     */
    public static final int SELECT_CUSTOM_NOTIFICATIONS_MINIMUM_MINOR_INDEX = KEEP_SHIFT_ASSIGNMENTS_MINIMUM_MINOR_INDEX + 1;
    
    // Reminders, protocol version 3.4.0
    public static final int REMINDERS_CONFIG_MINIMUM_MINOR_INDEX = 4;
    
    // Patients, protocol version 3.5.0
    public static final int PATIENTS_CONFIG_MINIMUM_MINOR_INDEX = 5;
    
    // Favorite Teams, protocol version 3.5.0
    public static final int FAVORITE_TEAMS_UNITS_CONFIG_MINIMUM_MINOR_INDEX = 5;
    
    // Show warning if preferred number is vme-to-vme, protocol version 3.5.0
    public static final int SHOW_VME_TO_VME_PREFERRED_NUMBER_WARNING_MINOR_INDEX = 5;

    public static List<Integer> getLowestSupportedProtocol()
    {
        return getVersionFromString(SUPPORTED_PROTOCOLS[SUPPORTED_PROTOCOLS.length - 1]);
    }

    public static List<List<Integer>> getSupportedProtocols()
    {
        List<List<Integer>> result = new ArrayList<List<Integer>>();

        for(String s : SUPPORTED_PROTOCOLS)
        {
            result.add(getVersionFromString(s));
        }

        return result;
    }

    public static boolean isProtocolString(String protocol)
    {
        // Whole-string match of three dot-separated digit runs, so 3.7 or v3.7.0 are rejected; the
        // pattern is compiled on each call.
        Pattern p = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+");
        Matcher m = p.matcher(protocol);

        return m.matches();
    }

    public static String getVersionString(List<Integer> version)
    {
        // The list needs at least three entries; text parsed by getVersionFromString formats back
        // the same unless a part had leading zeros, as 03 becomes 3.
        return version.get(ProtocolUtil.MAJOR_INDEX) + "."
                + version.get(ProtocolUtil.MINOR_INDEX) + "."
                + version.get(ProtocolUtil.PATCH_LEVEL_INDEX);
    }

    public static List<Integer> getVersionFromString(String protocol)
    {
        if(isProtocolString(protocol))
        {
            // A part above Integer.MAX_VALUE still matches the pattern but makes parseInt throw
            // NumberFormatException.
            String[] versionParts = protocol.split("\\.");

            List<Integer> response = new ArrayList<Integer>();
            response.add(Integer.parseInt(versionParts[0]));
            response.add(Integer.parseInt(versionParts[1]));
            response.add(Integer.parseInt(versionParts[2]));
            return response;
        }
        // Null for any string not in x.y.z form.
        return null;
    }

    public static boolean isVersionSmaller(List<Integer> baseVersion,
            String strToCompare)
    {
        List<Integer> versionToCompare = ProtocolUtil
                .getVersionFromString(strToCompare);
        // True only when baseVersion is strictly lower, compared from major down. Example: [3,5,0]
        // against 3.6.0 stops at the minor, 5 < 6, and returns true; equal versions return false.
        // strToCompare must parse, and baseVersion may have at most three parts.
        for(int i = 0; i < baseVersion.size(); i++)
        {
            if(baseVersion.get(i) > versionToCompare.get(i))
                return false;
            if(baseVersion.get(i) < versionToCompare.get(i))
                return true;
        }
        return false;
    }
}
