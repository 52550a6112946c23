package com.albelor.xpos;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES block encryption (ECB, no padding) of data whose length is a multiple of 8: single DES for
 * an 8-byte key, triple DES for a 16-byte (K1 K2 K1) or 24-byte key.
 */
public class DesCipher {

    /**
     * @return the encrypted blocks, or null when the key or the data length does not fit
     */
    public static byte[] encrypt(byte[] key, byte[] data) {
        try {
            Cipher cipher;
            if (key.length == 8) {
                cipher = Cipher.getInstance("DES/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            } else {
                byte[] tripleKey = new byte[24];
                System.arraycopy(key, 0, tripleKey, 0, Math.min(key.length, 24));
                if (key.length == 16) {
                    // With a 16-byte key, bytes 16 to 23 repeat its first 8 bytes, giving K1 K2
                    // K1.
                    System.arraycopy(key, 0, tripleKey, 16, 8);
                }
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tripleKey, "DESede"));
            }
            // Data whose length is not a multiple of 8 throws here, which the catch below turns
            // into null.
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            MposLog.error("DES encrypt: " + e);
            return null;
        }
    }
}
