/*
 * Models a 6C tag report in both directions: ackUnpack decodes a baseband frame into fields, and
 * pack and ackPack encode the fields back into the same layout for forwarding to the host. Each
 * byte array and its hex string move together, through the setters or, for the reserved and
 * EPC-block pairs, directly in ackUnpack, so the two views stay in step. Optional fields use
 * sentinel values such as 0, 0xFF or -1 to mean absent, and pack leaves those fields out. toBytes
 * then stores the finished frame as msgData.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;
import com.melrero.device.reader.utils.HexUtils;

import java.nio.charset.StandardCharsets;

/**
 * 6C 标签数据上报 (基带主动上传, 0x00).
 * <pre>
 * 数据: EPC长度(16) | EPC | PC(16) | 天线号(8) | 可选参数(PID(8) + 值):
 * 0x01 RSSI(8) | 0x02 读取结果(8) | 0x03 TID(长度16+数据) | 0x04 用户区(长度16+数据) | 0x05 保留区(长度16+数据) |
 * 0x0D EPC区(长度16+数据) | 0x0E 缓存序号(32) | 0x0F UTC 秒(32)+微秒(32) | 0x10 读取次数(32) |
 * 0x11 方向(8, 0 进 1 出) | 0x12 设备序列号(长度16+ASCII)
 * </pre>
 * 字节数组字段与其十六进制文本字段由 setter 同时维护.
 */
public class LogBaseEpcInfo extends Message {
    private String epc;
    private byte[] bEpc;
    private short pc;
    private byte antId;
    /**
     * 0 表示无 RSSI, pack 不写 0x01
     */
    private byte rssi;
    /**
     * 0xFF 表示无结果, pack 不写 0x02
     */
    private byte result = (byte) 0xFF;
    private String tid;
    private byte[] bTid;
    private String userdata;
    private byte[] bUser;
    private String reserved;
    private byte[] bRes;
    private String epcBlock;
    private byte[] bEpcBlock;
    /**
     * Zero means absent; pack writes PID 0x0E only when the value is above 0.
     */
    private long serialNumber;
    /**
     * Zero seconds means there is no timestamp, and then the microseconds are not written either.
     */
    private long lUtcSecond;
    private long lUtcMicroseconds;
    /**
     * Zero means absent; pack writes PID 0x10 only for a positive count.
     */
    private int totalCount;
    /**
     * -1 表示未设置
     */
    private int direction = -1;
    private String deviceSerial;

    public LogBaseEpcInfo() {
        try {
            msgType = new MsgType();
            msgType.mt_8_11 = "0010";
            msgType.msgId = 0x00;
            msgType.mt_12 = "1";
            dataLen = 0;
        } catch (Exception e) {
        }
    }

    /**
     * Null passes through, so clearing one view also clears the other.
     */
    private static String hex(byte[] b) {
        return b == null ? null : HexUtils.bytes2HexString(b);
    }

    private static byte[] bytes(String s) {
        return s == null ? null : HexUtils.hexString2Bytes(s);
    }

    public String getEpc() {
        return epc;
    }

    public void setEpc(String epc) {
        this.epc = epc;
        // Keeps the byte form in step with the text.
        this.bEpc = bytes(epc);
    }

    public byte[] getbEpc() {
        return bEpc;
    }

    public void setbEpc(byte[] bEpc) {
        this.bEpc = bEpc;
        this.epc = hex(bEpc);
    }

    public short getPc() {
        return pc;
    }

    public void setPc(short pc) {
        this.pc = pc;
    }

    public byte getAntId() {
        return antId;
    }

    public void setAntId(byte antId) {
        this.antId = antId;
    }

    public byte getRssi() {
        return rssi;
    }

    public void setRssi(byte rssi) {
        this.rssi = rssi;
    }

    public byte getResult() {
        return result;
    }

    public void setResult(byte result) {
        this.result = result;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
        this.bTid = bytes(tid);
    }

    public byte[] getbTid() {
        return bTid;
    }

    public void setbTid(byte[] bTid) {
        this.bTid = bTid;
        this.tid = hex(bTid);
    }

    public String getUserdata() {
        return userdata;
    }

    public void setUserdata(String userdata) {
        this.userdata = userdata;
        this.bUser = bytes(userdata);
    }

    public byte[] getbUser() {
        return bUser;
    }

    public void setbUser(byte[] bUser) {
        this.bUser = bUser;
        this.userdata = hex(bUser);
    }

    public String getReserved() {
        return reserved;
    }

    public byte[] getbRes() {
        return bRes;
    }

    public String getEpcBlock() {
        return epcBlock;
    }

    public byte[] getbEpcBlock() {
        return bEpcBlock;
    }

    public long getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(long serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setSerialNumber(Long serialNumber) {
        // A null boxed value becomes 0, which pack treats as no serial number.
        this.serialNumber = serialNumber == null ? 0 : serialNumber;
    }

    public long getlUtcSecond() {
        return lUtcSecond;
    }

    public void setlUtcSecond(long lUtcSecond) {
        this.lUtcSecond = lUtcSecond;
    }

    public long getlUtcMicroseconds() {
        return lUtcMicroseconds;
    }

    public void setlUtcMicroseconds(long lUtcMicroseconds) {
        this.lUtcMicroseconds = lUtcMicroseconds;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    private static void putData(BitBuffer bb, int pid, byte[] data) {
        // Writes the PID, a 16-bit length and the bytes only for non-null data; an empty array
        // still writes the PID and a length of 0.
        if (data != null) {
            bb.putInt(pid, 8);
            bb.putInt(data.length, 16);
            bb.put(data);
        }
    }

    private static byte[] getData(BitBuffer bb) {
        // Reads a 16-bit byte count and then that many bytes.
        return bb.get(new byte[bb.getIntUnsigned(16)]);
    }

    @Override
    public void pack() {
        BitBuffer bb = BitBuffer.allocateDynamic();
        // Example: EPC 12 34, PC 0x3000, antenna 1 and no optional fields pack to 00 02 12 34 30
        // 00 01, with dataLen 7.
        bb.putInt(bEpc == null ? 0 : bEpc.length, 16);
        if (bEpc != null) {
            bb.put(bEpc);
        }
        // The masks turn signed short and byte values into their unsigned bit patterns; for
        // example, a pc of -1 is written as 0xFFFF.
        bb.putInt(pc & 0xFFFF, 16);
        bb.putInt(antId & 0xFF, 8);
        // An RSSI of 0 cannot be sent, because 0 is the absent marker.
        if (rssi != 0) {
            bb.putInt(0x01, 8);
            bb.putInt(rssi & 0xFF, 8);
        }
        if (result != (byte) 0xFF) {
            bb.putInt(0x02, 8);
            bb.putInt(result & 0xFF, 8);
        }
        putData(bb, 0x03, bTid);
        putData(bb, 0x04, bUser);
        putData(bb, 0x05, bRes);
        putData(bb, 0x0D, bEpcBlock);
        if (serialNumber > 0) {
            bb.putInt(0x0E, 8);
            bb.putLong(serialNumber, 32);
        }
        if (lUtcSecond > 0) {
            bb.putInt(0x0F, 8);
            bb.putLong(lUtcSecond, 32);
            bb.putLong(lUtcMicroseconds, 32);
        }
        if (totalCount > 0) {
            bb.putInt(0x10, 8);
            bb.putLong(totalCount, 32);
        }
        // Any value of 0 or more is written, while -1 leaves PID 0x11 out.
        if (direction >= 0) {
            bb.putInt(0x11, 8);
            bb.putInt(direction, 8);
        }
        if (deviceSerial != null && deviceSerial.length() > 0) {
            // The serial text goes out as US-ASCII, the same charset ackUnpack uses to read it
            // back.
            putData(bb, 0x12, deviceSerial.getBytes(StandardCharsets.US_ASCII));
        }
        cData = bb.asByteArray();
        dataLen = cData.length;
    }

    /**
     * 转发给上位机时与 pack 相同
     */
    @Override
    public void ackPack() {
        // Forwarding rebuilds cData from the fields instead of reusing the received bytes.
        pack();
    }

    /**
     * 读取结果不清除 (GxBase 在解析前置 0), 其余字段按本帧重置后解析
     */
    @Override
    public void ackUnpack() {
        // Clearing through the setters nulls both the byte view and the hex view in one step.
        setbEpc(null);
        pc = 0;
        antId = 0;
        rssi = 0;
        setbTid(null);
        setbUser(null);
        bRes = null;
        reserved = null;
        bEpcBlock = null;
        epcBlock = null;
        serialNumber = 0;
        lUtcSecond = 0;
        lUtcMicroseconds = 0;
        totalCount = 0;
        // Reset to -1 rather than 0, because 0 is a valid direction.
        direction = -1;
        deviceSerial = null;
        // With no data, every field ends up cleared except result.
        if (cData == null || cData.length == 0) {
            return;
        }
        // Any read past the end is swallowed, leaving the fields decoded up to that point.
        try {
            BitBuffer bb = BitBuffer.wrap(cData);
            // The EPC length is in bytes; a length of 0 leaves the EPC null.
            int len = bb.getIntUnsigned(16);
            if (len > 0) {
                setbEpc(bb.get(new byte[len]));
            }
            pc = (short) bb.getIntUnsigned(16);
            antId = (byte) bb.getIntUnsigned(8);
            // position() is in bits, so the loop stops once every data byte has been consumed.
            while (bb.position() / 8 < cData.length) {
                switch (bb.getIntUnsigned(8)) {
                    case 0x01:
                        rssi = (byte) bb.getIntUnsigned(8);
                        break;
                    case 0x02:
                        result = (byte) bb.getIntUnsigned(8);
                        break;
                    case 0x03:
                        setbTid(getData(bb));
                        break;
                    case 0x04:
                        setbUser(getData(bb));
                        break;
                    case 0x05:
                        bRes = getData(bb);
                        reserved = hex(bRes);
                        break;
                    case 0x0D:
                        bEpcBlock = getData(bb);
                        epcBlock = hex(bEpcBlock);
                        break;
                    case 0x0E:
                        // Unsigned reads keep values above 0x7FFFFFFF positive in the long fields.
                        serialNumber = bb.getLongUnsigned(32);
                        break;
                    case 0x0F:
                        lUtcSecond = bb.getLongUnsigned(32);
                        lUtcMicroseconds = bb.getLongUnsigned(32);
                        break;
                    case 0x10:
                        totalCount = (int) bb.getLongUnsigned(32);
                        break;
                    case 0x11:
                        direction = bb.getIntUnsigned(8);
                        break;
                    case 0x12:
                        deviceSerial = new String(getData(bb), StandardCharsets.US_ASCII);
                        break;
                    // An unknown PID consumes only its own byte, so the following byte is read as
                    // the next PID.
                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 生成整帧并作为 msgData 保存 (UDP 上报直接发送 msgData)
     */
    @Override
    public byte[] toBytes() {
        // super.toBytes() builds the frame from cData without calling pack, so pack must run first
        // for the fields to appear in the frame.
        msgData = super.toBytes();
        return msgData;
    }
}
