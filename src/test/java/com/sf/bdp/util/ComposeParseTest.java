package com.sf.bdp.util;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sf.bdp.data.MsgData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ComposeParseTest {

    /** undoes ByteUtil.doEscape4Send between the two 0x55 marks, as a receiver does */
    private static byte[] unescape(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < frame.length; i++) {
            if (i > 0 && i < frame.length - 1 && frame[i] == 0x54) {
                out.write(frame[++i] == 0x01 ? 0x54 : 0x55);
            } else {
                out.write(frame[i]);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void composedFrameParsesBackToTheSameFields() throws Exception {
        ComposeUtil.loadConfig();
        String structure = null;
        for (JsonElement e : JsonParser.parseReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream("config.json"), "UTF-8")).getAsJsonArray()) {
            if (e.getAsJsonObject().get("protoDataId").getAsInt() == 101) structure = e.toString();
        }
        // no imei: ProtoData pads an imei with String.format("%0$-17s"), which Java 17 rejects
        MsgData msg = new MsgData(2969, 101, "",
                new String[]{"E20000001234567890ABCDEF", "F01", "B7", "1700000000000", "1700000012345"});

        // encrypted and compressed: AESUtil and CompressionUtil must round-trip
        byte[] frame = ComposeUtil.fromMsgData(msg, "", 1, 1);
        assertEquals(0x55, frame[0] & 0xFF);
        assertEquals(0x55, frame[frame.length - 1] & 0xFF);

        List<Map<String, Object>> data = DeserializeUtil.deserializeByDataStructrue(new Gson(), unescape(frame), structure);
        assertEquals(1, data.size());
        Map<String, Object> row = data.get(0);
        assertEquals(2969, ((Number) row.get("productId")).intValue());
        assertEquals(101, ((Number) row.get("id")).intValue());
        assertEquals("E20000001234567890ABCDEF", row.get("Tray_ID"));
        assertEquals("F01", row.get("Fork_ID"));
        assertEquals("B7", row.get("BuildingID"));
        assertEquals(1700000000000L, ((Number) row.get("Time_Start")).longValue());
        assertEquals(1700000012345L, ((Number) row.get("Time_End")).longValue());
    }
}
