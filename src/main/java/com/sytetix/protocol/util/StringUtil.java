package com.sytetix.protocol.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class StringUtil {

    /**
     * Returns true if the specified string is null, empty or only whitespace
     */
    public static boolean isNullOrEmpty(String string) {
        // Whitespace-only strings count as empty.
        return string == null || string.trim().length() == 0;
    }


    /**
     * Convert the string literal "null" (any case) to null type
     */
    public static String convertNullLiteralToNull(String string) {
        // "NULL" and "Null" also map to null. " null" with spaces is returned unchanged.
        return (string != null && string.toLowerCase().equals("null")) ? null : string;
    }


    /**
     * Reads a UTF-8 string from the given stream
     */
    public static String readString(InputStream stream) throws IOException {
        byte[] buffer = new byte[1024];
        int offset = 0, nextSlice = 1;
        int read;
        // Reads one byte at a time until end of stream and does not close the stream.
        while ((read = stream.read()) != -1) {
            buffer[offset] = (byte) read;
            offset++;
            // Grows the buffer by 1024 bytes each time it fills, e.g. from 1024 to 2048. Decoding
            // happens once at the end, so multi-byte UTF-8 sequences that span a boundary stay
            // intact.
            if (offset == 1024 * nextSlice) buffer = Arrays.copyOfRange(buffer, 0, 1024 * ++nextSlice);
        }
        return new String(buffer, 0, offset, "UTF-8");
    }


    /**
     * Returns a preview of the passed in message if it is over maxChars. Otherwise returns
     * the message itself.
     */
    public static String getPreviewText(String longText, int maxChars) {
        // The preview can be maxChars+3 chars long because of the appended "...".
        return longText.length() > maxChars ? longText.substring(0, maxChars) + "..." : longText;
    }

    /**
     * Determine whether a string is a question based on if it ends with the given suffix
     */
    public static boolean isStringQuestion(String string, String suffix) {
        // Trailing whitespace is ignored, so "Why? " ends with "?".
        return !isNullOrEmpty(string) && string.trim().endsWith(suffix);
    }

    /**
     * Returns a String object representing the specified Iterable containing Strings,
     * separated by the delimiter (like java.lang.String.join() in Java 8).
     */
    public static String join(CharSequence delimiter, Iterable<String> elements) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;

        for (String string : elements) {
            if (first)
                first = false;
            else
                sb.append(delimiter);
            sb.append(string);
        }

        return sb.toString();
    }

    /**
     * Returns singular/plural based on grammatical number agreement
     */
    public static String getNumberAgreement(int quantity, String singular, String plural) {
        // Only exactly 1 takes the singular; 0 and -1 use the plural.
        return quantity == Math.abs(1) ? String.valueOf(quantity) + " " + singular :
                String.valueOf(quantity) + " " + plural;
    }

    /**
     * Returns true if 'string' contains 'substring' ignoring case and neither are null or empty
     */
    public static boolean safeContainsIgnoreCase(String string, String substring) {
        return !isNullOrEmpty(string) && !isNullOrEmpty(substring)
                && string.toLowerCase().contains(substring.toLowerCase());
    }

    /**
     * Returns the elements of `big` that are also contained in `small`
     */
    public static String[] getCommonElements(final String[] big, final String[] small) {
        // Keeps the order and duplicates of big. Membership in small is tested with equals.
        List<String> list = new ArrayList<String>(Arrays.asList(big));

        list.retainAll(new ArrayList<String>(Arrays.asList(small)));

        return list.toArray(new String[list.size()]);
    }

    public static SortedSet<String> sortAlphabetically(Set<String> strings) {
        // Collator gives locale-aware ordering. Strings the collator treats as equal collapse into
        // one entry.
        SortedSet<String> sortedSet = new TreeSet<String>(Collator.getInstance());
        sortedSet.addAll(strings);
        return sortedSet;
    }

    public static int safeCompareTo(String str1, String str2) {
        if (str1 == null) {
            // null sorts before any string.
            return str2 == null ? 0 : -1;
        } else if (str2 == null) {
            return 1;
        } else {
            return str1.compareTo(str2);
        }
    }

    public static Set<String> getSetFromStrings(String... strings) {
        return new HashSet<String>(Arrays.asList(strings));
    }

    public static String getSafeString(String string){
        return string == null ? "" : string;
    }
}
