package com.google.android.exoplayer.io;

public class HexHelper {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    // Two upper-case hex digits per byte, e.g. {0x0a, (byte) 0xff} gives "0AFF"
    public static String toString(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            hex[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(hex);
    }

    // Reads two hex digits of either case per byte, e.g. "0aff" gives {0x0a, (byte) 0xff}
    public static byte[] toByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
