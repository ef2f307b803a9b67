/*
 * Hashes UTF-8 text with SHA-256 and returns the digest as lower-case hex.
 */
package com.melrero.device.reader.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Sha256 {
    /** UTF-8 文本的 SHA-256，小写十六进制。 */
    public static String getSha256(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            // HexUtils gives upper case, hence the lowering; any digest failure is rethrown as an
            // unchecked exception.
            return HexUtils.bytes2HexString(d).toLowerCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
