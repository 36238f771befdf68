package com.telretix.sikhworld.audio.plugin;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * The cipher that a recorded stream is written through into its .sw file.
 */
public class TuMaatPitaHumBarikTere {
    private static final String KEY = "SikhWorldAudio";

    public static Cipher getCipherEncrypt() throws GeneralSecurityException {
        // Each call builds a new cipher, so no state is shared between recordings.
        return new GuruKirpa(KEY).getCipher(Cipher.ENCRYPT_MODE);
    }
}
