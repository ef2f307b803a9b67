package com.sf.bdp.util;

import com.google.common.primitives.Longs;
import com.google.gson.Gson;
import com.melrero.device.reader.utils.HexUtils;
import com.sf.bdp.model.DataType;
import com.sf.bdp.model.IOTData;
import com.sf.bdp.model.IOTField;
import com.sf.bdp.model.Protocol;
import com.sf.bdp.utils.AESUtil;
import com.sf.bdp.utils.ByteUtil;
import com.sf.bdp.utils.CompressionUtil;
import com.sf.bdp.utils.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ParseUtil {

    public static String parse(Protocol protocol, String sourceIp, byte[] msg, String dataStructure) {
        JSONObject object = new JSONObject();
        String msgInBinary = ByteUtil.toBinaryString(msg);
        ByteUtil.toHexString(msg);
        int stx = Integer.parseInt(msgInBinary.substring(0, 8), 2); //8
        int imeiFlag = Integer.parseInt(msgInBinary.substring(8, 9), 2); //1
        int tsFlag = Integer.parseInt(msgInBinary.substring(9, 10), 2); //1
        int msgTTLFlag = Integer.parseInt(msgInBinary.substring(10, 11), 2); //1
        int ver = Integer.parseInt(msgInBinary.substring(11, 14), 2); //3
        int chk = Integer.parseInt(msgInBinary.substring(14, 15), 2); //1
        int productIdFlag = Integer.parseInt(msgInBinary.substring(15, 16), 2); //1
        // 扩展字节Len
        int len = getMsgLen(msg, 2, 6, true);
        int lenByteSize =  Integer.toBinaryString(len).length() / 8 + 1;
        int index = 16 + (8 * lenByteSize);
        int packetType = Integer.parseInt(msgInBinary.substring(index, index + 1), 2); //1
        // 是否应答
        int ack = Integer.parseInt(msgInBinary.substring(index + 1, index + 2), 2); //1
        int priority = Integer.parseInt(msgInBinary.substring(index + 2, index + 5), 2); //3
        // 包ID
        int packetId = Integer.parseInt(msgInBinary.substring(index + 5, index + 16), 2); //11

        // 传输模式
        int transMode = Integer.parseInt(msgInBinary.substring(index + 16, index + 18), 2); //2
        //校验类型
        int chkType = Integer.parseInt(msgInBinary.substring(index + 18, index + 20), 2); //2
        //加密类型
        int encrypt = Integer.parseInt(msgInBinary.substring(index + 20, index + 22), 2); //2
        //压缩类型
        int compress = Integer.parseInt(msgInBinary.substring(index + 22, index + 24), 2); //2

        String imei = null;
        int tsStartIndex = 5 + lenByteSize;
        if (imeiFlag == 1) {
            imei = new String(Arrays.copyOfRange(msg, 5 + lenByteSize, 5 + lenByteSize + 17)).replaceAll("\u0000", "");
            tsStartIndex = 5 + lenByteSize + 17;
        }

        long timestamp = 0;
        int msgTTLStartIndex = tsStartIndex;
        if (tsFlag == 1) {
            timestamp = Longs.fromByteArray(Arrays.copyOfRange(msg, tsStartIndex, tsStartIndex + 8));
            msgTTLStartIndex = tsStartIndex + 8;
        }

        int msgTTL = 0;
        int productIdStartIndex = msgTTLStartIndex;
        if (msgTTLFlag == 1) {
            msgTTL = ByteUtil.ushortToInt(msg, msgTTLStartIndex);
            productIdStartIndex = msgTTLStartIndex + 2;
        }

        int productId = 0;
        int iotStartIndex = productIdStartIndex;
        if (productIdFlag == 1) {
            productId = ByteUtil.ushortToInt(msg, productIdStartIndex);
            iotStartIndex = productIdStartIndex + 2;
        }

        object.put("stx", stx);
        object.put("imeiFlag", imeiFlag);
        object.put("tsFlag", tsFlag);
        object.put("msgTTLFlag", msgTTLFlag);
        object.put("ver", ver);
        object.put("chk", chk);
        object.put("productIdFlag", productIdFlag);
        object.put("len", len);
        object.put("packetType", packetType);
        object.put("ack", ack);
        object.put("priority", priority);
        object.put("packetId", packetId);
        object.put("transMode", transMode);
        object.put("chkType", chkType);
        object.put("encrypt", encrypt);
        object.put("compress", compress);
        object.put("imei", imei);
        object.put("timestamp", timestamp);
        object.put("msgTTL", msgTTL);
        object.put("productId", productId);

        int iotDataLen = msg.length - iotStartIndex - 1; //最后一位是checksum
        byte[] iotData = new byte[iotDataLen];
        System.arraycopy(msg, iotStartIndex, iotData, 0, iotDataLen);
        if (encrypt == 1) {
            iotData = AESUtil.decrypt(iotData);
        }

        if (compress == 1) {
            iotData = CompressionUtil.decompress(iotData);
        }

        if (imei == null || "".equals(imei)) {
            imei = sourceIp;
        }

        return stx == 0x55 ? iotParser(iotData, productId, imei, timestamp, dataStructure) : "malformed message!";
    }

    private static String iotParser(byte[] iotData, int productId, String imei, long timestamp, String dataStructure) {
        JSONObject json = new JSONObject();
        JSONArray iotJsonList = new JSONArray();
        int multiple;
        int startPosition = 0;
        byte protoId = -1;
        try {
            String msgInBinary = ByteUtil.toBinaryString(iotData);
            do {
                int id = Integer.parseInt(msgInBinary.substring((startPosition * 8), startPosition * 8 + 10), 2);
                int cmd = Integer.parseInt(msgInBinary.substring(startPosition * 8 + 10, (startPosition * 8 + 15)), 2);
                multiple = Integer.parseInt(msgInBinary.substring(startPosition * 8 + 15, (startPosition * 8 + 16)), 2);
                if (2 != cmd && cmd != 4 && cmd != 6) {
                    break;
                }
                int len = getMsgLen(iotData, 2 + startPosition, 6 + startPosition, true);
                int lenByteSize = Integer.toBinaryString(len).length() / 8 + 1;
                byte[] data = new byte[len];
                System.arraycopy(iotData, startPosition + 2 + lenByteSize, data, 0, len);
                startPosition += (2 + lenByteSize + len);
                JSONObject iotJson = new JSONObject();
                iotJson.put("productId", productId);
                iotJson.put("id", id);
                iotJson.put("imei", imei);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                String packetTime = sdf.format(timestamp);
                iotJson.put("sendTime", packetTime);
                String receivedTime = sdf.format(new Date().getTime());
                iotJson.put("receiveTime", receivedTime);
                parserAdapter(iotJson, productId, id, data, dataStructure);
                iotJsonList.add(iotJson);
            } while (multiple == 1);
        } catch (Exception e) {
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
            String dateDir = sdf1.format(new Date().getTime());
            String errPath = imei + "/" + dateDir + "/err/" + imei + "-" + dateDir + ".err";
            if (isRelativeWithinBase(errPath)) {
                FileUtil.appendStr2File(errPath, "Data parse error, id: " + protoId + ", cause: " + ExceptionUtils.getMessage(e) + "\n\n");
            }

            JSONObject debugJson = new JSONObject();
            debugJson.put("productId", productId);
            debugJson.put("imei", imei);
            debugJson.put("id", (int) protoId);
            debugJson.put("sendTime", timestamp);
            throw new RuntimeException(debugJson.toJSONString());
        }
        json.put("data", iotJsonList);
        return json.toJSONString();
    }

    private static boolean isRelativeWithinBase(String relativePath) {
        if (relativePath.startsWith("/") || relativePath.startsWith("\\") || new File(relativePath).isAbsolute()) {
            return false;
        }
        for (String part : relativePath.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return false;
            }
        }
        return true;
    }

    private static int getMsgLen(byte[] msg, int startIndex, int maxEndIndex, boolean extended) {
        if (extended) {
            String lenBinaryString = "";
            int i = startIndex;
            while (i < maxEndIndex) {
                if (((msg[i] >> 7) & 0x1) == 0x1) {
                    String temp = String.format("%7s", Integer.toBinaryString(msg[i] & 0x7F)).replace(' ', '0');
                    lenBinaryString = temp.concat(lenBinaryString);
                    i++;
                } else {
                    String temp = String.format("%8s", Integer.toBinaryString(msg[i] & 0xFF)).replace(' ', '0');
                    lenBinaryString = temp.concat(lenBinaryString);
                    break;
                }
            }
            return Integer.parseInt(lenBinaryString, 2);
        } else {
            return ByteUtil.ushortToInt(msg, startIndex);
        }
    }

    private static JSONObject parserAdapter(JSONObject object, int productId, int id, byte[] msg, String dataStructure) {

        //获取字段信息
        try {
            IOTData data = new Gson().fromJson(dataStructure,IOTData.class);
            List<IOTField> fields = data.getFields();
            //通过index排序
            Collections.sort(fields, new Comparator<IOTField>() {

                @Override
                public int compare(IOTField o1, IOTField o2) {
                    return o1.getIndex() - o2.getIndex();
                }
            });

            int startPos = 0;
            for (IOTField field : fields) {
                String name = field.getName();
                String type = field.getType();
                int length = field.getLength();
                switch (DataType.valueOf(type.toUpperCase())) {

                    case UNBYTE:
                        if (HexUtils.bytes2HexString(Arrays.copyOfRange(msg, startPos, startPos + 1)).equalsIgnoreCase("FF")) {
                            object.put(name, "none");
                        } else {
                            object.put(name, ByteUtil.ubyteToShort(msg, startPos));
                        }
                        break;
                    case UNWORD:
                        object.put(name, ByteUtil.ushortToInt(msg, startPos));
                        break;
                    case UNDWORD:
                        if (HexUtils.bytes2HexString(Arrays.copyOfRange(msg, startPos, startPos + 4)).equalsIgnoreCase("FFFFFFFF")) {
                            object.put(name, "none");
                        } else {
                            object.put(name, ByteUtil.uintToLong(msg, startPos));
                        }
                        break;
                    case BYTE:
                        object.put(name, ByteUtil.toByte(msg, startPos));
                        break;
                    case WORD:
                        object.put(name, ByteUtil.toShort(msg, startPos));
                        break;
                    case DWORD:
                        object.put(name, ByteUtil.toInt(msg, startPos));
                        break;
                    case LONG:
                        object.put(name, Longs.fromByteArray(Arrays.copyOfRange(msg, startPos, startPos + 8)));
                        break;
                    case ASCII:
                        object.put(name, new String(Arrays.copyOfRange(msg, startPos, startPos + length)).replaceAll("\u0000", ""));
                        break;
                    case STRING:
                        byte[] nul = {0};
                        object.put(name, new String(Arrays.copyOfRange(msg, startPos, startPos + length), "UTF-8").replace(new String(nul), ""));
                        break;
                    case PLAIN:
                        object.put(name, ByteUtil.toHexString(Arrays.copyOfRange(msg, startPos, startPos + length)));
                        break;
                    case BINARY:
                        object.put(name, ByteUtil.toBinaryString(msg, startPos, length));
                        break;
                    default:
                        break;
                }
                startPos += length;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return object;
    }
}
