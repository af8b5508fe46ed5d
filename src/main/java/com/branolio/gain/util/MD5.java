/*
 * Hashes the string's UTF-8 bytes with the platform MessageDigest and writes each of the 16 digest
 * bytes as two characters from a lookup table; the method belongs to an instance, so callers
 * create an MD5 object first.
 */
package com.branolio.gain.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of a string, as 32 upper-case hex digits. A null input is digested as "".
 */
public class MD5 {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public String getMD5ofStr(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest((input == null ? "" : input).getBytes("UTF-8"));
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // The mask after the shift drops the sign bits Java keeps on negative bytes, so
                // byte 0xAB gives 'A' and then 'B'.
                out[2 * i] = HEX[(digest[i] >> 4) & 0x0f];
                out[2 * i + 1] = HEX[digest[i] & 0x0f];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
