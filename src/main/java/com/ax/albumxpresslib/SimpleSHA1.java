/*
 * Computes a SHA-1 digest of a string's ISO-8859-1 bytes and returns it as 40 lowercase hex
 * characters, two per digest byte, high nibble first.
 */
package com.ax.albumxpresslib;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SimpleSHA1 {

    private static String convertToHex(byte[] data) {

        StringBuilder buf = new StringBuilder();
        for (byte byteData : data) {
            // Example: byte 0xA5 gives halfbyte 10, then 5, appending 'a' then '5'; the do-while
            // runs exactly twice per byte.
            int halfbyte = (byteData >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = byteData & 0x0F;
            } while(two_halfs++ < 1);
        }
        return buf.toString();
    }

    public static String SHA1(String text)
            throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");

        byte[] sha1hash;
        md.update(text.getBytes("iso-8859-1"), 0, text.length());
        sha1hash = md.digest();

        return convertToHex(sha1hash);
    }
}
