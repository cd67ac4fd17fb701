package com.calvanor.null_.utils.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decodes what the ad server sends encrypted: AES (ECB, PKCS5 padding) under the MD5 of the
 * password followed by the answer's pass (its CT-Encrypt header; none for the template's tbk).
 */
public final class Decryptor {

    /**
     * A Base64 text such as the template's tbk; null when it cannot be decrypted.
     */
    public static String decrypt(String text, String pwd) {
        try {
            byte[] data = decrypt(Base64.decode(text, Base64.DEFAULT), pwd, "");
            return data == null ? null : new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An encrypted answer body; null when it cannot be decrypted.
     */
    public static byte[] decrypt(byte[] data, String pwd, String pass) {
        try {
            byte[] key = MessageDigest.getInstance("MD5").digest((pwd + pass).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}
