/*
 * Hashes a string with MD5 and returns the digest run through HexHelper.toString in lower case, or
 * null if MD5 is unavailable.
 */
package com.google.android.exoplayer.io;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    public static String getHashString(String text) {
        String hashPass = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Uses the platform's default charset.
            byte[] data = digest.digest(text.getBytes());
            hashPass = HexHelper.toString(data).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hashPass;
    }
}
