package com.telretix.sikhworld.audio.plugin;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES keyed from a key text: its first 16 bytes of SHA-256.
 */
public class GuruKirpa {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final String keyText;

    public GuruKirpa(String key) {
        keyText = key;
    }

    Cipher getCipher(int mode) throws GeneralSecurityException {
        // SHA-256 gives 32 bytes, and copyOf keeps the first 16 as an AES-128 key. The same key
        // text always gives the same key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(UTF8));
        // PKCS5 padding fills out whole 16-byte blocks: 20 bytes become 32, and 16 bytes also
        // become 32.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"));
        return cipher;
    }

    /**
     * Encrypts the bytes and gives them as Base64 text with no line breaks.
     */
    public String bachale(byte[] data) {
        try {
            return Base64.encodeToString(getCipher(Cipher.ENCRYPT_MODE).doFinal(data), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // A cipher failure gives "" rather than an exception.
            return "";
        }
    }

    /**
     * Reverses bachale to the UTF-8 text; "" when the text cannot be read.
     */
    public String rakhLe(String text) {
        try {
            // Bad Base64, a wrong key and bad padding all land in the catch and give "".
            return new String(getCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.DEFAULT)), UTF8);
        } catch (Exception e) {
            return "";
        }
    }
}
