/*
 * Builds an outgoing frame from IOTData records and a ProtoData header. The records are
 * serialized, joined, and then compressed and encrypted as the header's flags ask. The header's
 * length is set from that payload before the header is serialized. Header and payload bytes are
 * joined, passed through ByteUtil.doEscape4Send, and one 0x55 byte is appended after the escaped
 * bytes.
 */
package com.sf.bdp.composer;

import android.util.Log;

import com.google.common.primitives.Bytes;
import com.melrero.device.reader.utils.HexUtils;
import com.sf.bdp.model.IOTData;
import com.sf.bdp.model.ProtoData;
import com.sf.bdp.utils.AESUtil;
import com.sf.bdp.utils.ByteUtil;
import com.sf.bdp.utils.CompressionUtil;

import java.util.ArrayList;
import java.util.List;

public class MsgComposer {

    private static String Tag = MsgComposer.class.getName();

    /**
     * Wraps a single record in a one-element array so both overloads share one path.
     */
    public static byte[] compose(IOTData iotData, ProtoData protoData) {
        IOTData[] iotDataArray = new IOTData[] {iotData};
        return compose(iotDataArray, protoData);
    }

    public static byte[] compose(IOTData[] iotData, ProtoData protoData) {
        // convert iot data object to byte array
        Log.i("Tag","raw iot data length: " + iotData.length);

        byte[] iotDataInBytes = encryptIOTData(iotData, protoData);
        // This must come before toBytes so the serialized header carries the final payload size.
        // For example, a 48-byte encrypted payload with a second part length of 10 gives a len of
        // 58.
        protoData.setLen(iotDataInBytes.length + protoData.getSecondPartLen());
        byte[] protoDataInBytes = new byte[0];
        try {
            protoDataInBytes = protoData.toBytes();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // compose ProtoData bytes and IOTData bytes
        String composedHexData = HexUtils.bytes2HexString(protoDataInBytes) + HexUtils.bytes2HexString(iotDataInBytes);
        try {
            byte[] composedHex = HexUtils.hexString2Bytes(composedHexData);
            String resultStr = HexUtils.bytes2HexString(ByteUtil.doEscape4Send(composedHex,1, composedHex.length)) + "55";
            Log.i("Tag","composed escaped data hex: " + resultStr);
            return HexUtils.hexString2Bytes(resultStr);
        } catch (Exception ex) {
            throw new RuntimeException("failed to compose proto and iot data: " + ex);
        }
    }

    private static byte[] encryptIOTData(IOTData iotData, ProtoData protoData) {
        IOTData[] iotDataArray = new IOTData[] {iotData};
        return encryptIOTData(iotDataArray, protoData);
    }

    private static byte[] encryptIOTData(IOTData[] iotDatas, ProtoData protoData) {
        List<Byte> plainData = new ArrayList<Byte>();
        for (IOTData iotData : iotDatas) {
            try {
                // A record whose toBytes throws is skipped and the rest are kept, so the payload
                // may hold fewer records than were given.
                plainData.addAll(Bytes.asList(iotData.toBytes()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        byte[] data = Bytes.toArray(plainData);

        // Compression runs before encryption, and any flag value other than 1 leaves the data
        // unchanged.
        if (protoData.getCompress() == 1) {
            data = CompressionUtil.compress(data);
        }

        if (protoData.getEncrypt() == 1) {
            data = AESUtil.encrypt(data);
        }

        return data;
    }

}
