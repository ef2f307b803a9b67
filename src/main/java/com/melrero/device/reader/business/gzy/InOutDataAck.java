/*
 * Maps the nested reply shape custom.waringInfo.{waringstatus, waringtime}, and each level skips
 * unknown keys. If the custom or waringInfo object is missing, its getter returns null, so callers
 * must check each level before reading the ints. Those ints default to 0.
 */
package com.melrero.device.reader.business.gzy;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 进出门上报应答（Jackson 反序列化）：custom.waringInfo 中的报警状态与亮灯时长[ms]
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InOutDataAck {
    private Custom custom;

    public Custom getCustom() {
        return custom;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Custom {
        private WaringInfo waringInfo;

        public WaringInfo getWaringInfo() {
            return waringInfo;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class WaringInfo {
        private int waringstatus;
        private int waringtime;

        public int getWaringstatus() {
            return waringstatus;
        }

        public int getWaringtime() {
            return waringtime;
        }
    }
}
