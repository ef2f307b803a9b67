/*
 * Lazily created singleton that keeps an HTTP host, a signing key and a master key. It computes
 * request signatures as the SHA-256 of the two keys followed by a timestamp. init and dispose have
 * empty bodies, so reInit only calls the two in that order.
 */
package com.melrero.device.reader.business.wzl;

import com.melrero.device.reader.utils.Sha256;

public class Ctwing {

    private static Ctwing instance;

    /**
     * Checks instance both before and after taking the class lock, so only the first callers pay
     * for synchronisation.
     */
    public static Ctwing getInstance() {
        if (instance == null) {
            synchronized (Ctwing.class) {
                if (instance == null) {
                    instance = new Ctwing();
                }
            }
        }
        return instance;
    }

    private String hostStr = "http://http.ctwing.cn:8991";
    private String signKey = "SIGN_KEY_PLACEHOLDER";
    private String masterKey = "";

    private AuthRequest requestParam;

    public void reInit() {
        dispose();
        init();
    }

    public void init() {

    }

    public void dispose() {

    }

    /**
     * Static, so it ignores the instance fields and callers pass the keys in. The int timestamp is
     * appended in decimal after the two keys; for example, 1700 adds the characters 1700 before
     * hashing.
     */
    public static String getSignature(String signKey, String masterKey, int timestamp) {
        return Sha256.getSha256(signKey + masterKey + timestamp);
    }
}
