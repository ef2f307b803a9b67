/*
 * Builds outgoing binary packets from message data, with the body layout taken either from an
 * explicit JSON string or from a list of message structures loaded by loadConfig into shared
 * static state. Each fromMsgData variant fills a ProtoData header (IMEI flag cleared when the IMEI
 * is empty), resolves one or more IOTData bodies through getIOTData and hands both to MsgComposer.
 * loadConfig must run before any call that passes a blank json, since the lookup loops over
 * iotDatas. fromAuth follows the same path for an authentication response.
 */
package com.sf.bdp.util;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melrero.device.reader.utils.HexUtils;
import com.sf.bdp.composer.MsgComposer;
import com.sf.bdp.data.Auth;
import com.sf.bdp.data.IotData;
import com.sf.bdp.data.MsgData;
import com.sf.bdp.model.IOTData;
import com.sf.bdp.model.IOTField;
import com.sf.bdp.model.ProtoData;
import com.sf.bdp.utils.ByteUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 消息组装工具
 */
public class ComposeUtil {


    private static Gson gson = new Gson();
    private static String Tag = ComposeUtil.class.getName();
    private static String configJson = "";
    /**
     * Stays null until loadConfig succeeds, and keeps its previous value when reading fails.
     */
    private static List<IotData> iotDatas = null;


    public static void loadConfig() {
        // Reads config.json from the classpath as UTF-8.
        loadConfig( ComposeUtil.class.getClassLoader().getResourceAsStream("config.json"), "UTF-8");
    }

    public static void loadConfig(InputStream config, String encode) {
        try {
            // An IOException is only printed, so a failed read leaves configJson and iotDatas
            // unchanged.
            configJson = IOUtils.toString(config, encode);
            Type listType = new TypeToken<List<IotData>>() {
            }.getType();
            iotDatas = gson.fromJson(configJson, listType);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * With a blank json the body comes from the loaded config, matched on product id and data id;
     * otherwise the json is parsed directly and the field values in msgData are not used.
     */
    public static byte[] fromMsgData(MsgData msgData, String json,int encrypt, int compress) throws Exception {

        ProtoData protoData = new ProtoData(msgData.getProductId(), msgData.getImei(), encrypt, compress);
        if (StringUtils.isEmpty(msgData.getImei())) {
            protoData.setImeiFlag(0);
        }
        protoData.setProductId(msgData.getProductId());
        Log.i(Tag, "fromMsgData composed protoData:{}" + gson.toJson(protoData));

        IOTData iotData = getIOTData(msgData, json);
        Log.i(Tag, "fromMsgData IOTData field set from IotData:{}" + gson.toJson(iotData));

        return MsgComposer.compose(iotData, protoData);
    }

    public static byte[] fromMsgData(MsgData[] msgData, String json, int encrypt, int compress) throws Exception {
        // An empty or null array is rejected because the shared header is built from the first
        // element.
        if (ArrayUtils.isEmpty(msgData)) {
            throw new Exception("输入数据为空");
        }
        ProtoData protoData = new ProtoData(msgData[0].getProductId(), msgData[0].getImei(), encrypt, compress);
        if (StringUtils.isEmpty(msgData[0].getImei())) {
            protoData.setImeiFlag(0);
        }
        Log.i(Tag, "fromMsgData composed protoData:{}" + gson.toJson(protoData));

        IOTData[] iotData = getIOTData(msgData, json);
        Log.i(Tag, "fromMsgData IOTData field set from IotData:{}" + gson.toJson(iotData));

        return MsgComposer.compose(iotData, protoData);
    }


    /**
     * Only the loaded config is used here, and the given bytes replace the configured field
     * encoding. Bits are packed as a 10-bit id, 5-bit cmd, 1-bit multiple, then the configured
     * length, then 8 bits per byte; for id 5, cmd 2, multiple 0 the first 16 bits are 00000001
     * 01000100, i.e. 0x01 0x44. The length comes from the config, not from fields.length.
     */
    public static byte[] fromMsgData(MsgData msgData, byte[] fields) throws Exception {

        IOTData iotData = getIOTData(msgData, "");
        StringBuilder bits = new StringBuilder();
        bits.append(ByteUtil.int2BinaryStringWithLen(iotData.getId(), 10))
                .append(ByteUtil.int2BinaryStringWithLen(iotData.getCmd(), 5))
                .append(ByteUtil.int2BinaryStringWithLen(iotData.getMultiple(), 1))
                .append(ByteUtil.toExtendedBinaryString(iotData.getLength()));
        for (byte field : fields) {
            bits.append(ByteUtil.int2BinaryStringWithLen(field, 8));
        }
        return HexUtils.hexString2Bytes(ByteUtil.binaryStr2Hex(bits.toString()));
    }

    private static IOTData getIOTData(MsgData msgData, String json) throws Exception {
        IOTData iotData = new IOTData();
        if (StringUtils.isBlank(json)) {
            // The loop does not break, so if several entries match, the last one wins; with no
            // match the result keeps its defaults and no field values are set.
            for (IotData candidate : iotDatas) {
                if (candidate.getProductId().equals(msgData.getProductId()) && candidate.getProtoDataId().equals(msgData.getDataId())) {
                    iotData.setId(candidate.getProtoDataId());
                    iotData.setCmd(candidate.getCmd());
                    iotData.setDesc(candidate.getDesc());
                    iotData.setLength(candidate.getLength());
                    iotData.setFields(candidate.getFields());
                    iotData.setMultiple(candidate.getMultiple());
                }
            }

            if (iotData.getFields() != null && !iotData.getFields().isEmpty()) {
                for (int i = 0; i < iotData.getFields().size(); i++) {
                    IOTField iotField = iotData.getFields().get(i);
                    // Values are assigned by position, so getFieldValues must hold at least as
                    // many entries as the structure has fields or get(i) throws.
                    iotField.setValue(msgData.getFieldValues().get(i)); //相同字段赋不同值
                }
            }
        } else {
            iotData = gson.fromJson(json, IOTData.class);
        }
        return iotData;
    }

    private static IOTData[] getIOTData(MsgData[] msgData, String json) {
        IOTData[] iotData = new IOTData[msgData.length];
        if (StringUtils.isBlank(json)) {
            IotData structure = new IotData();
            for (IotData candidate : iotDatas) { //全部的报文结构
                // Every element is encoded with the structure matched by the first message's
                // product id and data id.
                if (candidate.getProductId().equals(msgData[0].getProductId()) && candidate.getProtoDataId().equals(msgData[0].getDataId())) {
                    structure = candidate; //只保存一种报文类型
                }
            }

            for (int i = 0; i < iotData.length; i++) {
                iotData[i] = new IOTData();
                iotData[i].setId(structure.getProtoDataId());
                iotData[i].setCmd(structure.getCmd());
                iotData[i].setDesc(structure.getDesc());
                iotData[i].setLength(structure.getLength());
                List<IOTField> iotFields = new ArrayList<>();
                for (IOTField iotField : structure.getFields()) {
                    // Cloning gives each element its own field objects, so assigning values for
                    // one message does not overwrite another.
                    iotFields.add((IOTField) iotField.clone());//每个数据的相同结构字段值独立
                }
                iotData[i].setFields(iotFields);
                // 多数据体拼接
                if (i != msgData.length - 1) {
                    iotData[i].setMultiple(1);
                } else {
                    iotData[i].setMultiple(0);
                }
                if (iotData[i].getFields() != null && !iotData[i].getFields().isEmpty()) {
                    for (int j = 0; j < iotData[i].getFields().size(); j++) {
                        IOTField iotField = iotData[i].getFields().get(j);
                        iotField.setValue(msgData[i].getFieldValues().get(j)); //相同字段赋不同值
                    }
                }
            }
        } else {
            iotData = gson.fromJson(json, IOTData[].class);
        }
        return iotData;
    }

    /**
     * 鉴权响应组装成数据包
     */
    public static byte[] fromAuth(Auth auth) throws Exception {
        //设置protoData
        IOTData iotData = gson.fromJson(auth.toIOTDataJson(), IOTData.class);
        // The header is built with the auth's product id and a null IMEI.
        ProtoData protoData = new ProtoData(auth.getProductId(), null);
        return MsgComposer.compose(iotData, protoData);
    }

    public static void main(String[] args) {
        ComposeUtil composeUtil = new ComposeUtil();


        try {
            // Loads the config from a local file and prints the first entry's proto data id as a
            // check.
            composeUtil.loadConfig(new FileInputStream(new File("C:\\Users\\developer\\Desktop\\bdq\\src\\main\\java\\com\\sf\\bdp\\util\\config.json")), "UTF-8");



            System.out.println(iotDatas.get(0).getProtoDataId());

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }


}
