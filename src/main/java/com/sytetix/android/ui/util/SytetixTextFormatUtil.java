/*
 * Formats phone numbers by stripping separators, then grouping the digits by how many there are,
 * recursing on the shorter remainder.
 */
package com.sytetix.android.ui.util;

import android.telephony.PhoneNumberUtils;

public class SytetixTextFormatUtil {

    public static String getFormattedPhoneNumber(String phoneNumber) {
        String numbers = PhoneNumberUtils.stripSeparators(phoneNumber);
        int length = numbers.length();
        StringBuilder builder = new StringBuilder();

        switch (length) {
            // Any length not listed, such as 12 or more, is handled like 11: the first ten digits
            // are formatted and the rest appended raw, so "15551234567" gives "(155) 512-34567".
            default:
            case 11:
                builder.append(getFormattedPhoneNumber(numbers.substring(0, 10)));
                builder.append(numbers.substring(10));
                break;
            case 8:
                builder.append(numbers.charAt(0));
                builder.append(" ");
                builder.append(getFormattedPhoneNumber(numbers.substring(1, length)));
                break;
            // "5551234567" gives "(555) " followed by the seven-digit form of "5551234", so "(555)
            // 555-1234".
            case 10:
                builder.append("(");
                for (int i = 0; i < 3; i++) {
                    builder.append(numbers.charAt(i));
                    if (i == 2) {
                        builder.append(") ");
                    }
                }
                builder.append(getFormattedPhoneNumber(numbers.substring(3, length)));
                break;
            case 7:
            case 6:
                // Puts a dash after the third digit, so "5551234" becomes "555-1234" and "123456"
                // becomes "123-456".
                for (int i = 0; i < length; i++) {
                    if (i == 3) {
                        builder.append("-");
                    }
                    builder.append(numbers.charAt(i));
                }
                break;
            case 5:
            case 4:
            case 3:
            case 2:
            case 1:
            case 0:
                return numbers;
            case 9:
                return numbers;
        }
        return builder.toString();
    }


}
