/*
 * Parses a TCP packet with ParseUtil against a JSON field layout, then returns the "data" list,
 * one map per body.
 */
package com.sf.bdp.util;

import com.google.gson.Gson;
import com.sf.bdp.model.Protocol;

import java.util.List;
import java.util.Map;

public class DeserializeUtil {

    public static List<Map<String, Object>> deserializeByDataStructure(Gson gson, byte[] data, String dataStructure) {
        String dataParse = ParseUtil.parse(Protocol.TCP, "", data, dataStructure);
        Map<String, Object> map = gson.fromJson(dataParse, Map.class);
        return (List<Map<String, Object>>) map.get("data");
    }

}
