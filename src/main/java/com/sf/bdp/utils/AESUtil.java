/*
 * Encrypts and decrypts byte arrays with AES in ECB mode and PKCS5 padding under one fixed 16-byte
 * ASCII key, which makes it AES-128. Both directions share doFinal and differ only in the cipher
 * mode.
 */
package com.sf.bdp.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * IoT 数据体的 AES 加解密（AES/ECB/PKCS5Padding，128 位密钥）
 */
public class AESUtil {

    private static final SecretKeySpec KEY = new SecretKeySpec("SfWtvMnnFtnImz44".getBytes(StandardCharsets.US_ASCII), "AES");

    public static byte[] encrypt(byte[] data) {
        return doFinal(Cipher.ENCRYPT_MODE, data);
    }

    public static byte[] decrypt(byte[] data) {
        return doFinal(Cipher.DECRYPT_MODE, data);
    }

    private static byte[] doFinal(int mode, byte[] data) {
        try {
            // A new Cipher is made on every call, since Cipher objects hold state between calls.
            // Padding rounds the output up to whole 16-byte blocks, so 20 bytes encrypt to 32.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, KEY);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // On decryption, bad padding or an input length that is not a multiple of 16 ends up
            // here as an unchecked exception.
            throw new RuntimeException("aes failed: " + e.getMessage(), e);
        }
    }
}
