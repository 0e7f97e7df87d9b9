package com.shop.chaozhi.util;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for values kept in settings: AES/CBC/PKCS5Padding with a random 16-byte IV, stored as the
 * hex text of IV followed by ciphertext.
 */
public class AESUtils {
    private static final String TAG = "AESUtils";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static final SecureRandom sRandom = new SecureRandom();

    private AESUtils() {
    }

    /**
     * The key bytes written as hex: 32 hex digits give a 16-byte (AES-128) key.
     */
    public static byte[] fromCipheredKey(String hexKey) {
        byte[] key = fromHex(hexKey);
        if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
            throw new IllegalArgumentException("not a hex AES key");
        }
        return key;
    }

    /**
     * Encrypts the text (null counts as "") to hex text; decrypt gives it back.
     */
    public static String encrypt(byte[] key, String plain) {
        byte[] iv = new byte[IV_LENGTH];
        sRandom.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] data = cipher.doFinal((plain == null ? "" : plain).getBytes(UTF_8));
            byte[] out = new byte[IV_LENGTH + data.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(data, 0, out, IV_LENGTH, data.length);
            return toHex(out);
        } catch (GeneralSecurityException e) {
            // AES/CBC/PKCS5Padding is available on every platform.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decrypts what encrypt wrote. Returns "" (never null) for a null, damaged or foreign value, or
     * one written with another key, so callers can treat it as "not set".
     */
    public static String decrypt(byte[] key, String stored) {
        byte[] in = fromHex(stored);
        if (in == null || in.length < 2 * IV_LENGTH || in.length % IV_LENGTH != 0) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "decrypt failed", e);
            return "";
        }
    }

    /**
     * Upper-case hex digits, two per byte.
     */
    public static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
            out[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(out);
    }

    /**
     * Parses hex digits of either case; null for null, an odd length or a non-hex character.
     */
    private static byte[] fromHex(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }
}
