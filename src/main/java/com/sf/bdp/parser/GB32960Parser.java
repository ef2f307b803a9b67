/*
 * Decodes one binary telemetry frame into a JSON string with a "head" object and a "body" object.
 * parse checks the frame's minimum size, its two-byte start marker, its declared body length and
 * its checksum, returning null on the last three failures. It then copies the body into its own
 * buffer and passes it to parserAdapter, which picks one parser by the command byte. Every body
 * parser returns an object whose "data" array holds flat records; real-time reports hold a run of
 * tagged info units, each becoming one or more records. All reads are sequential on Netty buffers,
 * so the order of reads in each parser must match the byte order on the wire.
 */
package com.sf.bdp.parser;

import android.util.Log;

import com.melrero.device.reader.utils.HexUtils;
import com.sf.bdp.utils.ByteUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class GB32960Parser {

    private static String Tag = GB32960Parser.class.getName();

    public static void main(String[] args) {
    }

    /**
     * Returns the JSON text, or null on a bad marker, short body or failed checksum; fewer than 25
     * bytes throws instead. 25 is the smallest frame: 2 marker + 1 cmd + 1 resp + 17 VIN + 1
     * encrypt + 2 length + 1 check bytes with an empty body. productId is only passed on to
     * real-time records.
     */
    public static String parse(int productId, byte[] msg) {
        // Reads come from a copy, so msg itself is left untouched for the checksum call below; the
        // finally block releases the copy even when a read throws.
        ByteBuf buf = Unpooled.copiedBuffer(msg);
        try {
            if (buf.readableBytes() < 25) {
                throw new RuntimeException("malformed message!");
            }
            // head parse
            short stx = buf.readShort();
            // Both marker bytes are 0x23, so the result does not depend on the byte order
            // ByteUtil.toBytes uses; the digits-only string also makes hex letter case irrelevant.
            if (!Objects.equals(HexUtils.bytes2HexString(ByteUtil.toBytes(stx)), "2323")) {
                Log.e(Tag, "proto header error!");
                return null;
            }
            int cmd = buf.readUnsignedByte();
            int resp = buf.readUnsignedByte();

            byte[] vinArray = new byte[17];
            buf.readBytes(vinArray);
            // The 17 VIN bytes are decoded with the platform default charset, and any padding
            // bytes stay in the string.
            String vin = new String(vinArray);

            int encrypt = buf.readUnsignedByte();
            int length = buf.readUnsignedShort();
            // body parse
            if (buf.readableBytes() < length + 1) {
                Log.e(Tag, "proto data length error！");
                return null;
            }
            byte[] body = new byte[length];
            buf.readBytes(body);
            // tail parse
            int check = buf.readUnsignedByte();
            if(!ByteUtil.checkSum(msg)){
                return null;
            }

            // build json
            JSONObject headData = new JSONObject();
            headData.put("stx", stx);
            headData.put("cmd", cmd);
            headData.put("resp", resp);
            headData.put("vin", vin);
            headData.put("encrypt", encrypt);
            headData.put("length", length);
            headData.put("check", check);

            // The body gets its own buffer so body parsers see exactly length readable bytes
            // starting at index 0; parserAdapter releases it. An unsupported command yields a null
            // body.
            JSONObject bodyData = parserAdapter(productId, vin, cmd, Unpooled.copiedBuffer(body));

            JSONObject resultData = new JSONObject();
            resultData.put("head", headData);
            resultData.put("body", bodyData);

            return resultData.toJSONString();
        } finally {
            buf.release();
        }
    }

    /**
     * Takes ownership of buf and releases it whatever the outcome, including when a parser throws
     * because the body is shorter than its fields. vin and productId are used only for commands 2
     * and 3.
     */
    private static JSONObject parserAdapter(int productId, String vin, int cmd, ByteBuf buf) {
        try {
            switch (cmd) {
                case 1: // vehicle login
                    return parseVehicleLogin(buf);
                case 4: // vehicle logout
                    return parseVehicleLogout(buf);
                case 5: // platform login
                    return parsePlatformLogin(buf);
                case 6: // platform logout
                    return parsePlatformLogout(buf);
                case 2: // real-time report
                case 3: // reissued report
                    return parseRealTime(productId, vin, buf);
                default:
                    return null;
            }

        } finally {
            buf.release();
        }
    }

    /**
     * Reads a 6-byte time, 2-byte serial, 20-byte ICCID, then a count and a per-code length
     * followed by count codes of that length. The single record is wrapped in a "data" array to
     * match the shape of the other parsers.
     */
    private static JSONObject parseVehicleLogin(ByteBuf buf) {
        JSONObject object = new JSONObject();
        JSONArray iotJsonList = new JSONArray();


        byte[] time = new byte[6];
        buf.readBytes(time);
        object.put("vehicleLoginTime", ByteUtil.toDateStr(time));
        object.put("serial", buf.readUnsignedShort());

        byte[] iccid = new byte[20];
        buf.readBytes(iccid);
        object.put("iccid", new String(iccid));

        int chargeableSubSystemNum = buf.readUnsignedByte();
        object.put("chargeableSubSystemNum", chargeableSubSystemNum);
        int chargeableSystemCodeLength = buf.readUnsignedByte();
        object.put("chargeableSystemCodeLength", chargeableSystemCodeLength);
        // At most 255 × 255 bytes are required, so the product cannot overflow. For example, 3
        // codes of 8 bytes need 24 bytes remaining. Earlier fixed reads are not guarded and throw
        // from Netty if the body is too short.
        if (buf.readableBytes() < chargeableSubSystemNum * chargeableSystemCodeLength) {
            Log.e(Tag, "length too short!");
            return null;
        }

        List<String> codes = new ArrayList<>();
        for (int i = 0; i < chargeableSubSystemNum; i++) {
            byte[] codeArray = new byte[chargeableSystemCodeLength];
            buf.readBytes(codeArray);
            codes.add(new String(codeArray));
        }
        // With zero subsystems the joined value is an empty string, not null.
        object.put("chargeableSystemCode", StringUtils.join(codes, ','));

        iotJsonList.add(object);
        JSONObject result = new JSONObject();
        result.put("data", iotJsonList);
        return result;
    }

    /**
     * The body is just a 6-byte time and a 2-byte serial.
     */
    private static JSONObject parseVehicleLogout(ByteBuf buf) {
        JSONObject object = new JSONObject();
        JSONArray iotJsonList = new JSONArray();

        byte[] time = new byte[6];
        buf.readBytes(time);
        object.put("vehicleLogoutTime", ByteUtil.toDateStr(time));
        object.put("serial", buf.readUnsignedShort());

        iotJsonList.add(object);
        JSONObject result = new JSONObject();
        result.put("data", iotJsonList);
        return result;
    }

    /**
     * Consumes exactly 41 bytes: 6 time, 2 serial, 12 name, 20 password and 1 encryption rule
     * byte; name and password are decoded as raw strings, padding included.
     */
    private static JSONObject parsePlatformLogin(ByteBuf buf) {
        JSONObject object = new JSONObject();
        JSONArray iotJsonList = new JSONArray();

        byte[] time = new byte[6];
        buf.readBytes(time);
        object.put("platformLoginTime", ByteUtil.toDateStr(time));
        object.put("serial", buf.readUnsignedShort());

        byte[] name = new byte[12];
        buf.readBytes(name);
        object.put("platformName", new String(name));
        byte[] password = new byte[20];
        buf.readBytes(password);
        object.put("platformPassword", new String(password));
        object.put("encryptRule", buf.readUnsignedByte());

        iotJsonList.add(object);
        JSONObject result = new JSONObject();
        result.put("data", iotJsonList);
        return result;
    }

    /**
     * Same 8-byte layout as vehicle logout, stored under a platform-specific time key.
     */
    private static JSONObject parsePlatformLogout(ByteBuf buf) {
        JSONObject object = new JSONObject();
        JSONArray iotJsonList = new JSONArray();

        byte[] time = new byte[6];
        buf.readBytes(time);
        object.put("platformLogoutTime", ByteUtil.toDateStr(time));
        object.put("serial", buf.readUnsignedShort());

        iotJsonList.add(object);
        JSONObject result = new JSONObject();
        result.put("data", iotJsonList);
        return result;
    }

    /**
     * Every record from this frame shares the same sendTime, productId and VIN; an empty or
     * unknown first unit yields an empty "data" array.
     */
    private static JSONObject parseRealTime(int productId, String vin, ByteBuf buf) {
        JSONObject object = new JSONObject();
        JSONArray iotJsonList = new JSONArray();

        // buf is a fresh copy starting at reader index 0, so the count of readable bytes here also
        // equals the absolute end index compared against readerIndex below.
        int endIndex = buf.readableBytes();
        byte[] time = new byte[6];
        buf.readBytes(time);
        String sendTime = ByteUtil.toDateStr(time);

        // stops at the first unknown info unit, since its length is unknown
        boolean unknownInfoUnit = false;
        // Records parsed before an unknown unit are kept; the remaining bytes are skipped.
        while (buf.readerIndex() < endIndex && !unknownInfoUnit) {
            int infoId = buf.readUnsignedByte();
            // Each unit starts from a fresh record carrying the shared fields; the VIN is stored
            // under the "imei" key.
            JSONObject gbJson = new JSONObject();
            gbJson.put("productId", productId);
            gbJson.put("imei", vin);
            gbJson.put("id", infoId);
            gbJson.put("sendTime", sendTime);
            // The receive time is the local clock at parse time, taken per unit, so units of one
            // frame can differ by a second. A new formatter per unit also avoids sharing one
            // SimpleDateFormat, which is not thread-safe.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String receiveTime = simpleDateFormat.format(new Date().getTime());
            gbJson.put("receiveTime", receiveTime);
            // Units 2, 8 and 9 append one record per item themselves; the other units append
            // exactly one record.
            switch (infoId) {
                case 1: // vehicle overview
                    iotJsonList.add(parseRealTimeOverview(gbJson, buf));
                    break;
                case 2: // drive motors
                    parseRealTimeMotor(iotJsonList, gbJson, buf);
                    break;
                case 3: // fuel cell
                    iotJsonList.add(parseRealTimeFuel(gbJson, buf));
                    break;
                case 4: // engine
                    iotJsonList.add(parseRealTimeEngine(gbJson, buf));
                    break;
                case 5: // vehicle position
                    iotJsonList.add(parseRealTimeVehiclePos(gbJson, buf));
                    break;
                case 6: // extreme values
                    iotJsonList.add(parseRealTimeExtreme(gbJson, buf));
                    break;
                case 7: // alerts
                    iotJsonList.add(parseRealTimeAlert(gbJson, buf));
                    break;
                case 8: // rechargeable storage voltages
                    parseRealTimeChargerVoltage(iotJsonList, gbJson, buf);
                    break;
                case 9: // rechargeable storage temperatures
                    parseRealTimeChargerTemperature(iotJsonList, gbJson, buf);
                    break;
                default:
                    Log.i(Tag, "unsupported custom data type!" + infoId);
                    unknownInfoUnit = true;
            }
        }
        object.put("data", iotJsonList);
        return object;
    }

    /**
     * Reads a fixed 20 bytes; all values are stored raw, without scaling or offsets.
     */
    private static JSONObject parseRealTimeOverview(JSONObject object, ByteBuf buf) {
        object.put("vehicleStatus", buf.readUnsignedByte());
        object.put("chargeStatus", buf.readUnsignedByte());
        object.put("workMode", buf.readUnsignedByte());
        object.put("speed", buf.readUnsignedShort());
        object.put("totalMileage", buf.readUnsignedInt());
        object.put("totalVoltage", buf.readUnsignedShort());
        object.put("totalCurrent", buf.readUnsignedShort());
        object.put("SOC", buf.readUnsignedByte());
        object.put("DC-DC", buf.readUnsignedByte());
        object.put("gear", buf.readUnsignedByte());
        object.put("insulationResistance", buf.readUnsignedShort());
        object.put("expeditePedal", buf.readUnsignedByte());
        object.put("brakePedal", buf.readUnsignedByte());
        return object;
    }

    /**
     * A count byte precedes 12 bytes per motor. Each motor gets a shallow clone of the header
     * record, which is safe because the header holds only immutable values; the header itself is
     * never added. A count of zero adds no records.
     */
    private static void parseRealTimeMotor(JSONArray iotJSONList, JSONObject header, ByteBuf buf) {
        int motorSum = buf.readUnsignedByte();
        for (int i = 1; i <= motorSum; i++) {
            JSONObject tempObject = (JSONObject) header.clone();
            tempObject.put("serial", buf.readUnsignedByte());
            tempObject.put("status", buf.readUnsignedByte());
            tempObject.put("controllerTemperature", buf.readUnsignedByte());
            tempObject.put("rotationalSpeed", buf.readUnsignedShort());
            tempObject.put("torque", buf.readUnsignedShort());
            tempObject.put("motorTemperature", buf.readUnsignedByte());
            tempObject.put("inputVoltage", buf.readUnsignedShort());
            tempObject.put("inputCurrent", buf.readUnsignedShort());
            iotJSONList.add(tempObject);
        }
    }

    /**
     * The fixed fields take 8 bytes, then one byte per temperature probe for batterySum probes,
     * then 10 more bytes. With 4 probes the unit is 22 bytes.
     */
    private static JSONObject parseRealTimeFuel(JSONObject object, ByteBuf buf) {
        object.put("batteryVoltage", buf.readUnsignedShort());
        object.put("batteryCurrent", buf.readUnsignedShort());
        object.put("consumptionRate", buf.readUnsignedShort());
        int batterySum = buf.readUnsignedShort();
        object.put("batterySum", batterySum);

        List<String> temperatures = new ArrayList<>();
        for (int i = 0; i < batterySum; i++) {
            temperatures.add(String.valueOf(buf.readUnsignedByte()));
        }
        object.put("temperatures", StringUtils.join(temperatures, ','));

        object.put("highTemperature", buf.readUnsignedShort());
        object.put("highTemperatureSerial", buf.readUnsignedByte());
        object.put("highThickness", buf.readUnsignedShort());
        object.put("highThicknessSerial", buf.readUnsignedByte());
        object.put("highPressure", buf.readUnsignedShort());
        object.put("highSensorSerial", buf.readUnsignedByte());
        object.put("DC/DC", buf.readUnsignedByte());

        return object;
    }

    /**
     * Reads a fixed 5 bytes.
     */
    private static JSONObject parseRealTimeEngine(JSONObject object, ByteBuf buf) {
        object.put("engineStatus", buf.readUnsignedByte());
        object.put("crankshaftSpeed", buf.readUnsignedShort());
        object.put("fuelConsumptionRate", buf.readUnsignedShort());
        return object;
    }

    /**
     * Reads a fixed 9 bytes; longitude and latitude are stored as raw unsigned integers, without
     * scaling.
     */
    private static JSONObject parseRealTimeVehiclePos(JSONObject object, ByteBuf buf) {
        object.put("positionStatus", buf.readUnsignedByte());
        object.put("longitude", buf.readUnsignedInt());
        object.put("latitude", buf.readUnsignedInt());
        return object;
    }

    /**
     * Reads a fixed 14 bytes: two voltage extremes of 4 bytes each and two temperature extremes of
     * 3 bytes each.
     */
    private static JSONObject parseRealTimeExtreme(JSONObject object, ByteBuf buf) {
        object.put("highestVoltageOfBatterySystemID", buf.readUnsignedByte());
        object.put("highestVoltageOfBatteryID", buf.readUnsignedByte());
        object.put("highestVoltageOfBatteryValue", buf.readUnsignedShort());
        object.put("lowestVoltageOfBatterySystemID", buf.readUnsignedByte());
        object.put("lowestVoltageOfBatteryID", buf.readUnsignedByte());
        object.put("lowestVoltageOfBatteryValue", buf.readUnsignedShort());
        object.put("highestTemperatureOfSystemID", buf.readUnsignedByte());
        object.put("highestTemperatureOfProbeSystemID", buf.readUnsignedByte());
        object.put("highestTemperatureValue", buf.readUnsignedByte());
        object.put("lowestTemperatureSystemID", buf.readUnsignedByte());
        object.put("lowestTemperatureProbeID", buf.readUnsignedByte());
        object.put("lowestTemperatureValue", buf.readUnsignedByte());
        return object;
    }

    /**
     * After a 5-byte fixed part come four lists, each a count byte followed by that many 4-byte
     * codes. Counts of 2, 0, 0 and 1 give 5 + 9 + 1 + 1 + 5 = 21 bytes. An empty list is stored as
     * an empty string.
     */
    private static JSONObject parseRealTimeAlert(JSONObject object, ByteBuf buf) {
        object.put("highestWarnLevel", buf.readUnsignedByte());
        object.put("commonWarnLevel", buf.readUnsignedInt());

        int batteryErrorCount = buf.readUnsignedByte();
        object.put("errorsOfBattery", batteryErrorCount);
        List<String> batteryErrors = new ArrayList<>();
        for (int i = 0; i < batteryErrorCount; i++) {
            batteryErrors.add(String.valueOf(buf.readUnsignedInt()));
        }
        object.put("errorsOfBatteryList", StringUtils.join(batteryErrors, ','));

        int motorErrorCount = buf.readUnsignedByte();
        object.put("errorsOfMotor", motorErrorCount);
        List<String> motorErrors = new ArrayList<>();
        for (int i = 0; i < motorErrorCount; i++) {
            motorErrors.add(String.valueOf(buf.readUnsignedInt()));
        }
        object.put("errorsOfMotorList", StringUtils.join(motorErrors, ','));

        int engineErrorCount = buf.readUnsignedByte();
        object.put("errorsOfEngine", engineErrorCount);
        List<String> engineErrors = new ArrayList<>();
        for (int i = 0; i < engineErrorCount; i++) {
            engineErrors.add(String.valueOf(buf.readUnsignedInt()));
        }
        object.put("errorsOfEngineList", StringUtils.join(engineErrors, ','));

        int otherErrorCount = buf.readUnsignedByte();
        object.put("errorsOfOther", otherErrorCount);
        List<String> otherErrors = new ArrayList<>();
        for (int i = 0; i < otherErrorCount; i++) {
            otherErrors.add(String.valueOf(buf.readUnsignedInt()));
        }
        object.put("errorsOfOtherList", StringUtils.join(otherErrors, ','));
        return object;
    }

    /**
     * Per pack it reads 7 fixed bytes, then one or more frames of cell voltages, each voltage
     * being 2 bytes.
     */
    private static void parseRealTimeChargerVoltage(JSONArray iotJSONList, JSONObject header, ByteBuf buf) {
        int batterySum = buf.readUnsignedByte();
        for (int i = 1; i <= batterySum; i++) {
            JSONObject tempObject = (JSONObject) header.clone();
            tempObject.put("serial", buf.readUnsignedByte());
            tempObject.put("voltage", buf.readUnsignedShort());
            tempObject.put("current", buf.readUnsignedShort());
            int monomerNum = buf.readUnsignedShort();
            tempObject.put("monomerNum", monomerNum);

            /*
            if data is broken, frameIndex and dataLength are useful, or can do nothing
             */
            // a frame holds up to 200 cells: 200 cells are one frame, 201 are two
            int frameSum = (monomerNum - 1) / 200;
            List<String> monomerList = new ArrayList<>();
            // Runs frameSum + 1 times. For 450 cells, (450 − 1) / 200 = 2, so three frames are
            // read. For 0 cells, Java division truncates −1 / 200 to 0, so one frame is still
            // read. Each frame is a 2-byte index, a 1-byte count and count 2-byte values.
            for (int index = 0; index <= frameSum; index++) {
                int frameIndex = buf.readUnsignedShort();
                int dataLength = buf.readUnsignedByte();
                for (int j = 0; j < dataLength; j++) {
                    monomerList.add(String.valueOf(buf.readUnsignedShort()));
                }
            }
            // Bytes are consumed by each frame's own count, so the read position stays aligned
            // even when the totals disagree; only this pack's voltages become "-1".
            if (monomerList.size() != monomerNum) {
                Log.e(Tag, "data consistency error!");
                tempObject.put("monomerVoltages", "-1");
            } else {
                tempObject.put("monomerVoltages", StringUtils.join(monomerList, ','));
            }
            iotJSONList.add(tempObject);

        }
    }

    /**
     * A count byte precedes, per pack, a serial byte, a 2-byte probe count and one byte per probe;
     * each pack becomes its own cloned record.
     */
    private static void parseRealTimeChargerTemperature(JSONArray iotJSONList, JSONObject header, ByteBuf buf) {
        int batterySum = buf.readUnsignedByte();
        for (int i = 1; i <= batterySum; i++) {
            JSONObject tempObject = (JSONObject) header.clone();
            tempObject.put("batterySerial", buf.readUnsignedByte());
            int batteryProbeSum = buf.readUnsignedShort();
            tempObject.put("batteryProbeSum", batteryProbeSum);
            List<String> temperatures = new ArrayList<>();
            for (int j = 0; j < batteryProbeSum; j++) {
                temperatures.add(String.valueOf(buf.readUnsignedByte()));
            }
            tempObject.put("batteriesTemperature", StringUtils.join(temperatures, ','));
            iotJSONList.add(tempObject);
        }
    }
}
