package com.melrero.device.reader.business.wzl;

/**
 * 设备鉴权请求（Ctwing 只持有它，尚无字段被使用）
 */
public class AuthRequest {
}
