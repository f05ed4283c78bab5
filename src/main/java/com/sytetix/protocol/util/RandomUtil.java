package com.sytetix.protocol.util;

import java.util.Random;

/**
 * Utility class for randomness
 */
public class RandomUtil {

    public static final int ASCII_START = 33;
    public static final int ASCII_END = 126;
    public static final int ASCII_UPPERCASE_START = 65;
    public static final int ASCII_UPPERCASE_END = 'Z';
    public static final int ASCII_LOWERCASE_START = 97;
    public static final int ASCII_LOWERCASE_END = 'z';
    public static final int ASCII_NUMBERS_START = 48;
    public static final int ASCII_NUMBERS_END = '9';


    private static final Random random = new Random();


    /**
     * Uses the shared generator, so every int value, including negatives and zero, can be
     * returned.
     */
    public static int randomInt() {
        return random.nextInt();
    }

    /**
     * Random positive int in entire applicable range
     */
    public static int randomPositiveInt() {
        int next;
        // Redraws until the value is at least 1, so the result is uniform over
        // 1..Integer.MAX_VALUE. About half of all draws are rejected.
        do {
            next = randomInt();
        } while (next < 1);
        return next;
    }

    /**
     * Random int in entire applicable range, excluding zero
     */
    public static int randomNonZeroInt() {
        int next;
        // Only zero is redrawn, so the rest of the int range stays uniform.
        do {
            next = randomInt();
        } while (next == 0);
        return next;
    }

    /**
     * Random int in range 0 to bound-1
     * @param bound, exclusive
     */
    public static int randomInt(int bound) {
        // bound must be positive; Random.nextInt throws IllegalArgumentException otherwise.
        return random.nextInt(bound);
    }

    /**
     * Random int in range min to min+range-1
     * @param range, exclusive
     */
    public static int randomRangedInt(int min, int range) {
        // range must be positive, and min+range-1 must fit in an int or the sum wraps.
        return randomInt(range) + min;
    }

    /**
     * Random int in range min to upperExcl-1
     * @param min, inclusive
     * @param upperExcl, exclusive
     */
    public static int randomConstraintedInt(int min, int upperExcl) {
        // upperExcl must be greater than min. For example, (97, 123) gives range 26, i.e.
        // 'a'..'z'.
        return randomRangedInt(min, upperExcl - min);
    }

    /**
     * Random long in range 0 to range-1
     * @param range, exclusive
     */
    public static long randomLong(long range) {
        long bits, val;
        do {
            // Shifting left and then unsigned right clears the sign bit, giving a uniform value in
            // 0..Long.MAX_VALUE.
            bits = (random.nextLong() << 1) >>> 1;
            val = bits % range;
        } while (bits-val+(range-1) < 0L);
        return val;
    }

    /**
     * Random long in range min to min+range-1
     * @param min, inclusive
     * @param range, exclusive
     */
    public static long randomRangedLong(long min, long range) {
        return randomLong(range) + min;
    }

    /**
     * Random long in range min to upperExcl-1
     * @param min, inclusive
     * @param upperExcl, exclusive
     */
    public static long randomConstraintedLong(long min, long upperExcl) {
        return randomRangedLong(min, upperExcl - min);
    }

    public static char randomLowercaseChar() {
        return (char) randomConstraintedInt(ASCII_LOWERCASE_START, ASCII_LOWERCASE_END+1);
    }

    public static char randomUppercaseChar() {
        return (char) randomConstraintedInt(ASCII_UPPERCASE_START, ASCII_UPPERCASE_END+1);
    }

    public static char randomNumericChar() {
        return (char) randomConstraintedInt(ASCII_NUMBERS_START, ASCII_NUMBERS_END+1);
    }

    /**
     * There are 94 printable chars (33..126), minus 10 digits and 52 letters, which leaves 32.
     */
    public static char randomAsciiNonAlphanumericChar() {
        // There are 32 printable non-alphanumeric ASCII chars
        return mapToNonAlphanumericAscii(randomInt(32));
    }

    /**
     * Generates random char in allowed printable ASCII range, including symbols
     */
    public static char randomAsciiChar() {
        return (char) randomConstraintedInt(ASCII_START, ASCII_END+1);
    }

    public static char randomAsciiChar(boolean numbers, boolean lowercase,
                                       boolean uppercase, boolean symbols) {
        int type;

        // The index order here (symbols, numbers, uppercase, lowercase) defines the type codes
        // below and differs from the parameter order. If all four flags are false, the loop below
        // never ends.
        boolean[] toUse = new boolean[] { symbols, numbers, uppercase, lowercase };

        // Pick a random index between 0 and 3, until we pick one that's enabled
        do {
            // Each enabled class is equally likely, not each char. With numbers and lowercase
            // enabled, each digit has a 1/20 chance and each letter 1/52.
            type = randomInt(4);
        } while (!toUse[type]);

        char randChar;

        if (type == 0) {
            randChar = randomAsciiNonAlphanumericChar();
        }
        else if (type == 1) {
            randChar = randomNumericChar();
        }
        else if (type == 2) {
            randChar = randomUppercaseChar();
        }
        else if (type == 3) {
            randChar = randomLowercaseChar();
        }
        else {
            throw new RuntimeException("Random char type " + type + " shouldn't exist");
        }

        return randChar;
    }

    public static String randomAsciiString(int maxLength) {
        // maxLength is the exact length. Zero gives "", and a negative value throws
        // NegativeArraySizeException.
        char[] arr = new char[maxLength];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = randomAsciiChar();
        }
        return new String(arr);
    }

    /**
     * Note: this function provides string consisting only of chars present in provided ascii range --
     * not continuous subset of characters as might be expected
     */
    public static String randomAsciiString(int maxLength, boolean numbers, boolean lowercase,
                                           boolean uppercase, boolean symbols) {
        char[] arr = new char[maxLength];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = randomAsciiChar(numbers, lowercase, uppercase, symbols);
        }
        return new String(arr);
    }

    public static String randomAlphabeticString(int length) {
        return randomAsciiString(length, false, true, true, false);
    }

    public static String randomAlphanumericString(int length) {
        return randomAsciiString(length, true, true, true, false);
    }

    /**
     * Generates random alphabetic email of format localName@domainName.suffix, with a random
     * three-letter suffix
     * @param localNameLength
     * @param domainNameLength
     */
    public static String randomEmail(int localNameLength, int domainNameLength) {
        return randomEmail(localNameLength, domainNameLength, randomAlphabeticString(3));
    }

    /**
     * Generates random alphabetical email
     * @param localNameLength
     * @param domainNameLength
     * @param domainSuffix
     */
    public static String randomEmail(int localNameLength, int domainNameLength, String domainSuffix) {
        return randomAlphabeticString(localNameLength) + "@" + randomAlphabeticString(domainNameLength) +
                "." + domainSuffix;
    }

    /**
     * Generates random value from 1 up to (excluding) maxVal*(2^(min(attemptNum, maxAttempts)-1))
     * @param maxAttempts
     * @param maxVal
     * @param attemptNum
     */
    public static int exponentialBackoff(int maxAttempts, int maxVal, int attemptNum) {
        if (attemptNum < 1 || maxAttempts < 1 || maxVal < 1) {
            throw new IllegalArgumentException("exponential backoff arguments cannot be less than 1");
        }
        // The exponent is clamped at maxAttempts. For example, maxVal 100 on attempt 3 gives a
        // bound of 400, so the result is in 1..399. maxVal * 2^(n-1) must fit in an int.
        return RandomUtil.randomConstraintedInt(1, maxVal * (int) Math.pow(2,
                (attemptNum <= maxAttempts ? attemptNum : maxAttempts) - 1));
    }


    /**
     * Maps 0..31 onto the symbols by jumping over the digit block and then the letter blocks. The
     * checks must run in ascending order because each jump can land inside the next block. For
     * example, 0 -> 33, 15 -> 48 -> 58, and 31 -> 64 -> 74 -> 100 -> 126.
     */
    static char mapToNonAlphanumericAscii(int number) {
        int asciiIntVal = number + ASCII_START;

        if (asciiIntVal >= ASCII_NUMBERS_START) {
            asciiIntVal += (ASCII_NUMBERS_END- ASCII_NUMBERS_START) + 1;
        }

        if (asciiIntVal >= ASCII_UPPERCASE_START) {
            asciiIntVal += (ASCII_UPPERCASE_END- ASCII_UPPERCASE_START) + 1;
        }

        if (asciiIntVal >= ASCII_LOWERCASE_START) {
            asciiIntVal += (ASCII_LOWERCASE_END- ASCII_LOWERCASE_START) + 1;
        }

        return (char) asciiIntVal;
    }

}
