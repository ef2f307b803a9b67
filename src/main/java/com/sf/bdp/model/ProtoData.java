/*
 * Builds a packet header as a bit string and converts it to bytes. Part one holds a start byte,
 * flag bits and the version. Part two holds a length followed by packet type, ack, priority,
 * packet ID and the transport, check, encryption and compression modes. Part three holds the
 * optional IMEI, timestamp, message TTL and product ID. The constructors set the product ID and
 * IMEI together with their flag bits, and every other field keeps its initial value unless a
 * setter changes it before toBytes.
 */
package com.sf.bdp.model;

import com.melrero.device.reader.utils.HexUtils;
import com.sf.bdp.utils.ByteUtil;

public class ProtoData {

    /**
     * 8bit unsigned int
     * 01010101 (85)
     */
    @BinLen(8)
    private int stx = 0x55;

    /**
     * 设备IMEI号标志位
     * 1bit, on/off
     */
    @BinLen(1)
    private int imeiFlag = 0;

    /**
     * 时间戳标志位
     * 1bit, on/off
     */
    @BinLen(1)
    private int tsFlag = 1;

    /**
     * 消息过期时间标志位
     * 1bit, on/off
     */
    @BinLen(1)
    private int msgTTLFlag = 0;

    /**
     * 协议版本号
     * 3bit
     */
    @BinLen(3)
    private int ver = 0;

    /**
     * 包头校验和
     * 1bit
     */
    @BinLen(1)
    private int chk = 0;

    /**
     * 产品编码
     * 1bit, on/off
     * product id is located after second part
     */
    @BinLen(1)
    private int productIdFlag = 0;

    /**
     * 包长度
     * extendable bit
     */
    @BinLen(8)
    private int len = 0;

    /**
     * 1bit, [0 - query, 1 - answer]
     * 包类型，包含查询包和应答包
     */
    @BinLen(1)
    private int packetType = 0;

    /**
     * 1bit, [0 - no require, 1 - require]
     * 应答标志要求
     */
    @BinLen(1)
    private int ack = 0;

    /**
     * 有效期的优先级
     * 3bit
     */
    @BinLen(3)
    private int priority = 0;

    /**
     * 包id
     * [0, 2047]
     * 表示包ID由 11 个 bit 表示，最大包 ID 为 2047。
     */
    @BinLen(11)
    private int packetId = 0;

    /**
     * 2bit
     * 传输模式
     */
    @BinLen(2)
    private int transMode = 0;

    /**
     * 2bit
     * 校验类型
     */
    @BinLen(2)
    private int chkType = 0;

    /**
     * 2bit
     * 加密方式
     */
    @BinLen(2)
    private int encrypt = 1;

    /**
     * 2bit
     * 压缩方式
     */
    @BinLen(2)
    private int compress = 1;

    /**
     * 136bit, 设备的 IMEI 编号(如有)
     */
    @BinLen(136)
    private String imei = null;

    /**
     * 64bit, 消息发送时间戳
     */
    @BinLen(64)
    private long timestamp = System.currentTimeMillis();

    /**
     * 16bit, 消息的有效期
     */
    @BinLen(16)
    private int msgTTL = -1;

    /**
     * 16bit, 产品ID
     */
    @BinLen(16)
    private int productId = -1;

    /**
     * A negative productId stays at -1 with its flag off, so it is left out of the packet. A null
     * imei is also left out. Otherwise "12345" becomes "12345" followed by twelve '\0' characters,
     * and the replace also turns any space already inside the given value into '\0'.
     */
    public ProtoData(int productId, String imei) {
        if (productId >= 0) {
            this.productId = productId;
            this.productIdFlag = 1;
        }
        if (imei != null) {
            // 截断或以'\0'补齐到17个字符
            this.imei = imei.length() > 17 ? imei.substring (0, 17) : String.format ("%-17s", imei).replace (" ", "\0");
            this.imeiFlag = 1;
        }
    }

    /**
     * Runs the two-argument constructor first, then replaces the default encryption and
     * compression modes of 1. Each goes into a 2-bit field.
     */
    public ProtoData(int productId, String imei, int encrypt, int compress) {
        this(productId, imei);
        this.encrypt = encrypt;
        this.compress = compress;
    }

    /**
     * body part length
     */
    public int getSecondPartLen () {

        // Counts bytes, not bits, and leaves out the length itself. The 3 covers the 24 bits of
        // fixed part-two fields written after the length (1+1+3+11+2+2+2+2). With IMEI, timestamp
        // and product ID the total is 3+17+8+2 = 30. With the defaults, where only the timestamp
        // flag is on, it is 3+8 = 11.
        int result = 0;

        result += 3;

        // 17 bytes for imei
        if (this.imeiFlag == 1) {
            result += 17;
        }

        // 8 bytes for timestamp
        if (this.tsFlag == 1) {
            result += 8;
        }

        // 2 bytes for message ttl
        if (this.msgTTLFlag == 1) {
            result += 2;
        }

        // 2 bytes for product id
        if (this.productIdFlag == 1) {
            result += 2;
        }

        return result;
    }

    public byte[] toBytes() {

        // Part one totals 16 bits: 8 for the start byte, then 1, 1, 1, 3, 1 and 1 for the flags,
        // version and check bit.
        StringBuilder sb = new StringBuilder();

        ///////////////// part 1 /////////////////////
        // insert stx
        sb.append(ByteUtil.int2BinaryStringWithLen(this.stx, 8));

        // insert imei flag
        sb.append (ByteUtil.int2BinaryStringWithLen(this.imeiFlag, 1));

        // insert ts flag
        sb.append (ByteUtil.int2BinaryStringWithLen(this.tsFlag, 1));

        // insert msg ttl flag
        sb.append (ByteUtil.int2BinaryStringWithLen(this.msgTTLFlag, 1));

        // insert version
        sb.append (ByteUtil.int2BinaryStringWithLen(this.ver, 3));

        // insert check byte
        sb.append (ByteUtil.int2BinaryStringWithLen(this.chk, 1));

        // insert product id flag
        sb.append (ByteUtil.int2BinaryStringWithLen(this.productIdFlag, 1));


        ///////////////// part 2 /////////////////////
        // insert length
        sb.append(ByteUtil.toExtendedBinaryString(this.len));

        // insert packet type
        sb.append(ByteUtil.int2BinaryStringWithLen(this.packetType, 1));

        // insert ack
        sb.append(ByteUtil.int2BinaryStringWithLen(this.ack, 1));

        // insert priority
        sb.append(ByteUtil.int2BinaryStringWithLen(this.priority, 3));

        // insert packet id
        sb.append(ByteUtil.int2BinaryStringWithLen(this.packetId, 11));

        // insert trans mode
        sb.append (ByteUtil.int2BinaryStringWithLen(this.transMode, 2));

        // insert check type
        sb.append (ByteUtil.int2BinaryStringWithLen(this.chkType, 2));

        // insert encryption
        sb.append (ByteUtil.int2BinaryStringWithLen(this.encrypt, 2));

        // insert compression
        sb.append (ByteUtil.int2BinaryStringWithLen(this.compress, 2));


    ///////////////// part 3 /////////////////////
        // insert imei
        if (this.imei != null) {
            // Each trailing field is written when its own value is set (imei not null, the others
            // not -1), not according to the flag bits in part one. A setter that changes a value
            // should therefore change its flag as well. Each of the 17 IMEI characters takes 8
            // bits, giving 136.
            for (int i = 0; i < this.imei.length(); i++) {
                sb.append(ByteUtil.int2BinaryStringWithLen(this.imei.charAt(i), 8));
            }
        }

        // insert timestamp
        if (this.timestamp != -1) {
            // The timestamp is taken at construction, so it is written unless set to -1. It takes
            // 64 bits.
            sb.append(ByteUtil.int2BinaryStringWithLen(this.timestamp, 64));
        }

        // insert msg ttl
        if (this.msgTTL != -1) {
            // msgTTL starts at -1, so it appears only after setMsgTTL gives it another value.
            sb.append(ByteUtil.int2BinaryStringWithLen(this.msgTTL, 16));
        }

        // insert product id
        if (this.productId != -1) {
            // Written whenever productId is not -1, which a constructor call with a non-negative
            // ID ensures.
            sb.append(ByteUtil.int2BinaryStringWithLen(this.productId, 16));
        }

        // The fixed segments all come to whole bytes: 16 bits in part one, 24 after the length, 8
        // per IMEI character, then 64, 16 and 16. The check can therefore fail only through the
        // length encoding or a segment of unexpected width.
        if (sb.toString ().length () % 8 != 0) {
            throw new RuntimeException ("proto data binary not divided by 8");
        }

        // The checked bits become hex text, then the returned bytes.
        return HexUtils.hexString2Bytes(ByteUtil.binaryStr2Hex(sb.toString()));
    }

    public int getStx() {
        return stx;
    }

    public void setStx(int stx) {
        this.stx = stx;
    }

    public int getImeiFlag() {
        return imeiFlag;
    }

    public void setImeiFlag(int imeiFlag) {
        this.imeiFlag = imeiFlag;
    }

    public int getTsFlag() {
        return tsFlag;
    }

    public void setTsFlag(int tsFlag) {
        this.tsFlag = tsFlag;
    }

    public int getMsgTTLFlag() {
        return msgTTLFlag;
    }

    public void setMsgTTLFlag(int msgTTLFlag) {
        this.msgTTLFlag = msgTTLFlag;
    }

    public int getVer() {
        return ver;
    }

    public void setVer(int ver) {
        this.ver = ver;
    }

    public int getChk() {
        return chk;
    }

    public void setChk(int chk) {
        this.chk = chk;
    }

    public int getProductIdFlag() {
        return productIdFlag;
    }

    public void setProductIdFlag(int productIdFlag) {
        this.productIdFlag = productIdFlag;
    }

    public int getLen() {
        return len;
    }

    public void setLen(int len) {
        this.len = len;
    }

    public int getPacketType() {
        return packetType;
    }

    public void setPacketType(int packetType) {
        this.packetType = packetType;
    }

    public int getAck() {
        return ack;
    }

    public void setAck(int ack) {
        this.ack = ack;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPacketId() {
        return packetId;
    }

    public void setPacketId(int packetId) {
        this.packetId = packetId;
    }

    public int getTransMode() {
        return transMode;
    }

    public void setTransMode(int transMode) {
        this.transMode = transMode;
    }

    public int getChkType() {
        return chkType;
    }

    public void setChkType(int chkType) {
        this.chkType = chkType;
    }

    public int getEncrypt() {
        return encrypt;
    }

    public void setEncrypt(int encrypt) {
        this.encrypt = encrypt;
    }

    public int getCompress() {
        return compress;
    }

    public void setCompress(int compress) {
        this.compress = compress;
    }

    public String getImei() {
        return imei;
    }

    /**
     * Stores the value as given, without the 17-character padding the constructor applies, and
     * leaves imeiFlag unchanged.
     */
    public void setImei(String imei) {
        this.imei = imei;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        // A value of -1 drops the timestamp from toBytes. tsFlag is set separately.
        this.timestamp = timestamp;
    }

    public int getMsgTTL() {
        return msgTTL;
    }

    /**
     * Any value other than -1 adds the TTL to toBytes, but msgTTLFlag must be set on its own.
     */
    public void setMsgTTL(int msgTTL) {
        this.msgTTL = msgTTL;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        // The same rule applies here: -1 omits the product ID, and productIdFlag changes only
        // through its own setter.
        this.productId = productId;
    }
}
