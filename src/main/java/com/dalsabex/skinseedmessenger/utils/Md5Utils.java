/*
 * Hex-encodes an MD5 digest, of raw bytes or of a string's UTF-8 bytes, turning each of the 16
 * digest bytes into two hex digits.
 */
package com.dalsabex.skinseedmessenger.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

    /**
     * The UTF-8 bytes of the text are hashed. Returns 32 lower-case hex digits.
     */
    public static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String md5(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff gives the byte's unsigned value 0..255, which %02x pads to two digits,
                // e.g. 10 becomes 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
