/*
 * Integer codes for GPI settings: trigger level, trigger edge and two sets of trigger-report
 * types. Codes repeat across groups, with 0x0 and 0x1 appearing in every group, so a value only
 * has meaning alongside the group it was chosen from.
 */
package com.melrero.device.reader.gpio;

public class EnumGpio {


    // GPI触发电平类型
    public static final int GPI_LEVEL_LOW = 0x0; // ! < 低电平
    public static final int GPI_LEVEL_HIGHT = 0x1; // ! < 高电平
    // GPI触发沿类型
    public static final int GPI_FALLING = 0x0; // ! < 下跌沿
    public static final int GPI_RISING = 0x1; // ! < 上升沿
    // GPI触发报告类型
    public static final int GPI_TRIGGER_OVER_OFF = 0x0; // ! < 无触发
    public static final int GPI_TRIGGER_OVER_LOW = 0x1; // ! < 低电平
    public static final int GPI_TRIGGER_OVER_HIGHT = 0x2; // ! < 高电平
    public static final int GPI_TRIGGER_OVER_RISING = 0x3; // ! < 上升沿
    public static final int GPI_TRIGGER_OVER_FALLING = 0x4; // ! < 下跌沿
    public static final int GPI_TRIGGER_OVER_RISING_FALLING = 0x5; // ! < 上升沿或下跌沿
    /**
     * Only the OVER group has this delay code; the STERT group stops at 0x5.
     */
    public static final int GPI_TRIGGER_OVER_DELAY = 0x6; // ! < 延时

    // GPI触发报告类型
    public static final int GPI_TRIGGER_STERT_OFF = 0x0; // ! < 无触发
    public static final int GPI_TRIGGER_STERT_LOW = 0x1; // ! < 低电平
    public static final int GPI_TRIGGER_STERT_HIGHT = 0x2; // ! < 高电平
    public static final int GPI_TRIGGER_STERT_RISING = 0x3; // ! < 上升沿
    public static final int GPI_TRIGGER_STERT_FALLING = 0x4; // ! < 下跌沿
    public static final int GPI_TRIGGER_STERT_RISING_FALLING = 0x5; // ! < 上升沿或下跌沿

}
