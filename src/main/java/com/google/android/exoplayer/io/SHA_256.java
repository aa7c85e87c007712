/*
 * Hashes the text's bytes, encoded in the platform default charset, with SHA-256 and returns the
 * 32-byte digest as 64 lower-case hex characters, or null if the algorithm is unavailable.
 */
package com.google.android.exoplayer.io;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA_256 {
    public static String getHashString(String text) {
        String hashPass = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] data = digest.digest(text.getBytes());
            hashPass = HexHelper.toString(data).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hashPass;
    }
}
