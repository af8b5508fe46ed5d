package com.branolio.gain.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 over UTF-8 text with hex-encoded cipher text, and hex-to-text decoding.
 * <p>
 * ECB with PKCS5 padding keeps the result deterministic: the same text always gives the same hex
 * string, so stored values can be looked up by their encrypted form. The 16-byte key is the MD5
 * digest of the given passphrase.
 */
public class AES {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Encrypts text into upper-case hex (at least 32 digits). A null or empty text gives "".
     */
    public static String encrypt(String passphrase, String text) throws Exception {
        if (text == null || text.length() == 0) {
            return "";
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(passphrase));
        return toHex(cipher.doFinal(text.getBytes(UTF8)));
    }

    /**
     * Decrypts hex made by {@link #encrypt}. A null or empty input gives ""; anything that is not
     * such cipher text throws.
     */
    public static String decrypt(String passphrase, String hex) throws Exception {
        if (hex == null || hex.length() == 0) {
            return "";
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(passphrase));
        return new String(cipher.doFinal(toBytes(hex)), UTF8);
    }

    /**
     * Decodes hex-encoded UTF-8 bytes (either case) into text, e.g. "e4bda0e5a5bd" to "你好". A null
     * input, or one that is not whole hex bytes, gives "".
     */
    public static String hex2String(String hex) {
        if (hex == null) {
            return "";
        }
        try {
            return new String(toBytes(hex.trim()), UTF8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static SecretKeySpec key(String passphrase) throws Exception {
        byte[] raw = MessageDigest.getInstance("MD5").digest(passphrase.getBytes(UTF8));
        return new SecretKeySpec(raw, "AES");
    }

    private static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0x0f];
            out[2 * i + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }

    private static byte[] toBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
