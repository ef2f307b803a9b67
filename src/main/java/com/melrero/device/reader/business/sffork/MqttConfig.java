/*
 * Static holder for the MQTT connection values. SfForkPublisher.reInit reads these fields, so
 * loadMqttConfig has to run first; otherwise the client is built from nulls.
 */
package com.melrero.device.reader.business.sffork;

import com.melrero.device.reader.manager.DeviceSettings;
import com.melrero.device.reader.sqlite.Settings;

/**
 * 梯口机 MQTT 参数，由 loadMqttConfig 从 Settings 的 SfFork* 项读入
 */
public class MqttConfig {
    public static String BUILDING_ID;
    public static String FORK_ID;
    public static int PRODUCT_ID;
    public static String PRODUCT_KEY;
    /** 梯口机IMEI，同时作 MQTT 用户名与 clientId */
    public static String IMEI;
    public static String DEVICE_PWD;
    public static String SERVER_LINK;
    public static String FIRMWARE_VERSION;

    public static void loadMqttConfig() {
        BUILDING_ID = value("SfForkBuildingId");
        FORK_ID = value("SfForkId");
        // A non-numeric SfForkProductId throws NumberFormatException here. The two ids before it
        // are already replaced, and the fields after it keep their old values.
        PRODUCT_ID = Integer.parseInt(value("SfForkProductId"));
        PRODUCT_KEY = value("SfForkProductKey");
        IMEI = value("SfForkDeviceKey");
        DEVICE_PWD = value("SfForkDevicePassword");
        SERVER_LINK = value("SfForkServerLink");
        FIRMWARE_VERSION = DeviceSettings.getInstance().getAppVersion();
    }

    private static String value(String key) {
        return Settings.getUseSettingItem(key).Value;
    }
}
