/*
 * Covers three parts of the com.sf.bdp code. First, an encrypted, compressed frame is composed
 * from MsgData and deserialized back using the structure for protoDataId 101 from config.json.
 * Second, a GB32960 frame is built by hand with a long cell-voltage list followed by a temperature
 * unit, and parsed. Third, the MQTT publish and subscribe clients are pointed at a port where no
 * broker listens. unescape reverses the sender's escaping so the deserializer sees the frame's
 * plain bytes.
 */
package com.sf.bdp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sf.bdp.data.MsgData;
import com.sf.bdp.iot.mqtt.MqttPubClient;
import com.sf.bdp.iot.mqtt.MqttSubClient;
import com.sf.bdp.parser.GB32960Parser;

import org.eclipse.paho.client.mqttv3.MqttException;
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
            // The first and last bytes are the 0x55 marks and are copied unchanged. Inside them,
            // 0x54 starts a two-byte escape: 0x54 0x01 becomes 0x54, and 0x54 followed by any
            // other byte becomes 0x55. For example, 54 02 becomes 55.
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
        // The structure for id 101 is read from config.json on the test classpath. If no entry has
        // that id, structure stays null.
        for (JsonElement e : JsonParser.parseReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream("config.json"), "UTF-8")).getAsJsonArray()) {
            if (e.getAsJsonObject().get("protoDataId").getAsInt() == 101) structure = e.toString();
        }
        // no imei: ProtoData pads an imei with String.format("%0$-17s"), which Java 17 rejects
        MsgData msg = new MsgData(2969, 101, "",
                new String[]{"E20000001234567890ABCDEF", "F01", "B7", "1700000000000", "1700000012345"});

        // encrypted and compressed: AESUtil and CompressionUtil must round-trip
        byte[] frame = ComposeUtil.fromMsgData(msg, "", 1, 1);
        // Both ends must be the 0x55 marks, which unescape leaves untouched.
        assertEquals(0x55, frame[0] & 0xFF);
        assertEquals(0x55, frame[frame.length - 1] & 0xFF);

        // Deserializing with the same structure must give one row. Its five fields must match the
        // MsgData values in order, along with the productId and id passed to MsgData.
        List<Map<String, Object>> data = DeserializeUtil.deserializeByDataStructure(new Gson(), unescape(frame), structure);
        assertEquals(1, data.size());
        Map<String, Object> row = data.get(0);
        assertEquals(2969, ((Number) row.get("productId")).intValue());
        assertEquals(101, ((Number) row.get("id")).intValue());
        assertEquals("E20000001234567890ABCDEF", row.get("Tray_ID"));
        assertEquals("F01", row.get("Fork_ID"));
        assertEquals("B7", row.get("BuildingID"));
        // Numbers are read through Number.longValue, so the check works whatever numeric type the
        // parser chose.
        assertEquals(1700000000000L, ((Number) row.get("Time_Start")).longValue());
        assertEquals(1700000012345L, ((Number) row.get("Time_End")).longValue());
    }

    @Test
    public void gb32960UnitAfterTwoHundredCellsIsRead() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(new byte[]{24, 1, 2, 3, 4, 5}, 0, 6);
        // unit 8: one subsystem (serial 1, voltage, current) of 200 cells, all in frame 1
        body.write(new byte[]{8, 1, 1, 0x10, 0x00, 0x20, 0x00, 0, (byte) 200, 0, 1, (byte) 200}, 0, 12);
        for (int i = 0; i < 200; i++) {
            body.write(new byte[]{0x0E, 0x10}, 0, 2);
        }
        // unit 9: one subsystem with two probes, 20 and 21
        body.write(new byte[]{9, 1, 1, 0, 2, 20, 21}, 0, 7);
        byte[] b = body.toByteArray();
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        msg.write(new byte[]{0x23, 0x23, 2, (byte) 0xFE}, 0, 4);
        msg.write("TESTVIN0000000001".getBytes(), 0, 17);
        // The body length goes in two bytes, high byte first. Here it is 6 + 12 + 400 + 7 = 425
        // bytes, which is 0x01A9, so the bytes are 0x01 and 0xA9.
        msg.write(new byte[]{1, (byte) (b.length >> 8), (byte) b.length}, 0, 3);
        msg.write(b, 0, b.length);
        // This zero is a placeholder for the check byte, which is filled in below.
        msg.write(0);
        byte[] frame = msg.toByteArray();
        // The check byte becomes the XOR of every byte from index 2 up to the one before it, so
        // the two leading marks are left out. Starting from the zero placeholder leaves just that
        // XOR.
        for (int i = 2; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }

        JsonArray data = JsonParser.parseString(GB32960Parser.parse(2969, frame)).getAsJsonObject()
                .getAsJsonObject("body").getAsJsonArray("data");
        assertEquals(2, data.size());
        // The voltages come back as one comma-joined string with 200 entries.
        assertEquals(200, data.get(0).getAsJsonObject().get("monomerVoltages").getAsString().split(",").length);
        assertEquals("20,21", data.get(1).getAsJsonObject().get("batteriesTemperature").getAsString());
    }

    @Test
    public void mqttClientsReportAnUnreachableBroker() throws Exception {
        ComposeUtil.loadConfig();
        // Port 1 on loopback has no broker, so both clients must report the failure as an
        // MqttException.
        MqttPubClient pub = new MqttPubClient("tcp://127.0.0.1:1", "/sf/iot/t", "f-pub");
        assertThrows(MqttException.class, () -> pub.iotSendMsg(2969, 101, 0, 0, "E200", "F01", "B7", "1", "2"));
        MqttSubClient sub = new MqttSubClient("tcp://127.0.0.1:1", "/sf/iot/t", "f-sub");
        // start with a null argument must also throw MqttException.
        assertThrows(MqttException.class, () -> sub.start(null));
    }
}
