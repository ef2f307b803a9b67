/*
 * Reads and writes stored settings of type EnumSettingKeys.SETTINGS_TYPE_USE, returning reads as
 * JSON text built by one shared Jackson mapper.
 */
package com.melrero.device.reader.web.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melrero.device.reader.sqlite.EnumSettingKeys;
import com.melrero.device.reader.sqlite.Settings;

public class ConfigController {

    private static ConfigController instance;
    ObjectMapper mapper = new ObjectMapper();
    public static ConfigController getInstance() {
        if(instance==null){
            synchronized (ConfigController.class) {
                if(instance==null) {
                    instance = new ConfigController();
                }
            }
        }
        return instance;
    }

    /**
     * Returns "" when the lookup or serialization throws; a null Settings result is written by
     * Jackson as the text "null".
     */
    public String getSetting(String settingName){
        String rt = "";
        try{
            Settings settings = Settings.getSettingItem(EnumSettingKeys.SETTINGS_TYPE_USE, settingName);
            rt = mapper.writeValueAsString(settings);
        }catch (Exception e){

        }


        return rt;
    }

    /**
     * Writes the value through Settings and returns its success flag.
     */
    public boolean setSetting(String key, String value){

        return Settings.setUseSettingItem(key,value);
    }


}
