/*
 * Holds the result of a device authentication call as a code, a message and an access token. It
 * also keeps a shared table that maps result codes to Chinese descriptions: 0 is success, the
 * 1xxxx codes cover unknown, product, device and parameter errors, and the 2xxxx codes cover
 * signature and authentication failures.
 */
package com.melrero.device.reader.business.wzl;

import java.util.Hashtable;

public class AuthResponse {
    private int code;
    private String message;
    private String accessToken;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Filled by double-brace initialisation, which creates an anonymous Hashtable subclass whose
     * methods are synchronised. Looking up a code that is not listed, such as 30000, returns null.
     */
    public static Hashtable<Integer, String> hpResponse = new Hashtable<Integer, String>() {
        {
            put(0, "登录成功.");
            put(10000, "未知错误.");
            put(10001, "产品不存在.不存在此productId对应的产品.");
            put(10002, "设备不存在.不存在此deviceId对应的设备。设备未注册、已删除或已注销.");
            put(10003, "参数验证失败.缺少参数或参数格式错误.");
            put(20000, "签名错误.");
            put(20001, "设备鉴权失败.");
        }
    };
}
