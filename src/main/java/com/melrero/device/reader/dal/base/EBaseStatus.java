package com.melrero.device.reader.dal.base;

/**
 * 基础模块状态
 */
public class EBaseStatus {
    //通信超时
    public static int TIMEOUT = 0;
    //空闲
    public static int FREE = 1;
    //盘存中
    public static int INVENTORY = 2;
}
