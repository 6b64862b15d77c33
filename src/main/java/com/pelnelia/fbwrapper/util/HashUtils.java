/*
 * Builds a lower-case hex SHA-1 digest of a string.
 */
package com.pelnelia.fbwrapper.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    public static String sha1Hex(String clearString) throws UnsupportedEncodingException,NoSuchAlgorithmException
    {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
        // With ISO-8859-1 each character becomes one byte, so the string length equals the byte
        // count.
        messageDigest.update(clearString.getBytes("iso-8859-1"), 0, clearString.length());
        byte[] sha1hash = messageDigest.digest();
        return toHex(sha1hash);
    }

    // Lower-case hex, high nibble first
    private static String toHex(byte[] bytes)
    {
        StringBuilder buffer = new StringBuilder();
        for (byte b : bytes) {
            for (int j = 0; j < 2; ++j) {
                // The byte is sign-extended to an int, and the 0x0F mask keeps just the four bits
                // in range. The left shift then moves the low nibble up for the second pass. For
                // example, 0xA3 gives 'a' then '3'.
                int value = (b >>> 4) & 0x0F;
                buffer.append((char) (value >= 0 && value <= 9?('0' + value):('a' - 10 + value)));
                b <<= 4;
            }
        }
        return buffer.toString();
    }
}
