/*
 * Builds and parses the body of a device setup message. It carries building and fork identifiers,
 * platform product credentials, the device IMEI and password, and an MQTT server address. The body
 * is seven ASCII strings, each preceded by a 16-bit byte length, with a 32-bit product id between
 * the second and third string. pack() writes this layout to cData and dataLen, the byte-array
 * constructor reads it back in the same order, and ackUnpack() reads the one-byte reply code.
 * Nothing in the body names a field, so the encoder and decoder must keep the same field order.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

/**
 * 梯口机设置
 */
public class MsgAppSetSfFork extends Message {

    /**
     * Sets msgId 0x43 with an empty body; the byte-array constructor calls this first, so a
     * decoded message keeps this type.
     */
    public MsgAppSetSfFork() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0001";
            this.msgType.msgId = 0x43;
            this.dataLen = 0;
        } catch (Exception ex) {

        }
    }

    /**
     * Building identifier, sent first in the body as a length-prefixed ASCII string.
     */
    private String buildingId;

    public String getBuildingId() {
        return this.buildingId;
    }

    public void setBuildingId(String buildingId) {
        this.buildingId = buildingId;
    }

    /**
     * 梯口ID
     */
    private String forkId;

    public String getForkId() {
        return this.forkId;
    }

    public void setForkId(String forkId) {
        this.forkId = forkId;
    }

    /**
     * 所属平台产品ID
     */
    private long productId;

    public long getProductId() {
        return this.productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    /**
     * 所属平台产品key
     */
    private String productKey;

    public String getProductKey() {
        return this.productKey;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    /**
     * 所属平台产品secret
     */
    private String productPwd;

    public String getProductPwd() {
        return this.productPwd;
    }

    public void setProductPwd(String productPwd) {
        this.productPwd = productPwd;
    }

    /**
     * 梯口机IMEI
     */
    private String deviceImei;

    public String getDeviceImei() {
        return this.deviceImei;
    }

    public void setDeviceImei(String deviceImei) {
        this.deviceImei = deviceImei;
    }

    /**
     * 梯口机密码
     */
    private String devicePwd;

    public String getDeivcePwd() {
        return this.devicePwd;
    }

    public void setDeivcePwd(String devicePwd) {
        this.devicePwd = devicePwd;
    }

    /**
     * MQTT服务连接地址
     */
    private String mqttServerLink;

    public String getMqttServerLink() {
        return this.mqttServerLink;
    }

    public void setMqttServerLink(String mqttServerLink) {
        this.mqttServerLink = mqttServerLink;
    }

    /**
     * Decoding stops at the first exception and leaves later fields at their defaults. Null or
     * empty data leaves every string null and productId at 0.
     */
    public MsgAppSetSfFork(byte[] data) {
        this();
        if (data != null && data.length > 0) {
            try {
                BitBuffer buff = BitBuffer.wrap(data);
                buff.position(0);
                // A zero length leaves the field null rather than empty, so an empty string packed
                // by pack() decodes as null.
                int len = buff.getIntUnsigned(16);
                if (len > 0) {
                    this.buildingId = new String(buff.get(new byte[len]), "ASCII");
                }
                len = buff.getIntUnsigned(16);
                if (len > 0) {
                    this.forkId = new String(buff.get(new byte[len]), "ASCII");
                }

                // productId is read as an unsigned 32-bit value into a long, so values up to
                // 4294967295 stay non-negative.
                this.productId = buff.getLongUnsigned(32);

                len = buff.getIntUnsigned(16);
                if (len > 0) {
                    this.productKey = new String(buff.get(new byte[len]), "ASCII");
                }
                len = buff.getIntUnsigned(16);
                if (len > 0) {
                    this.productPwd = new String(buff.get(new byte[len]), "ASCII");
                }
                len = buff.getIntUnsigned(16);
                if (len > 0) {
                    this.deviceImei = new String(buff.get(new byte[len]), "ASCII");
                }
                len = buff.getIntUnsigned(16);
                if (len > 0) {
                    this.devicePwd = new String(buff.get(new byte[len]), "ASCII");
                }
                len = buff.getIntUnsigned(16);
                if (len > 0) {
                    this.mqttServerLink = new String(buff.get(new byte[len]), "ASCII");
                }
            } catch (Exception ex) {

            }
        }
    }

    @Override
    public void pack() {
        try {
            // Each string costs 2 length bytes plus its ASCII bytes. With buildingId "B1", forkId
            // "F2", productId 7 and the other five strings null, the body is 4 + 4 + 4 + 5 × 2 =
            // 22 bytes.
            BitBuffer buff = BitBuffer.allocateDynamic();
            byte[] bDat;
            // A null string is written as a zero length with no bytes, the same as an empty one.
            if (this.buildingId != null && "" != this.buildingId) {
                bDat = this.buildingId.getBytes("ASCII");
                buff.putInt(bDat.length, 16);
                if (bDat.length > 0) {
                    buff.put(bDat);
                }
            } else {
                buff.putInt(0, 16);
            }
            if (this.forkId != null && "" != this.forkId) {
                bDat = this.forkId.getBytes("ASCII");
                buff.putInt(bDat.length, 16);
                if (bDat.length > 0) {
                    buff.put(bDat);
                }
            } else {
                buff.putInt(0, 16);
            }

            // The product id takes exactly 4 bytes between forkId and productKey, matching the
            // 32-bit read in the constructor.
            buff.putLong(this.productId, 32);

            if (this.productKey != null && "" != this.productKey) {
                bDat = this.productKey.getBytes("ASCII");
                buff.putInt(bDat.length, 16);
                if (bDat.length > 0) {
                    buff.put(bDat);
                }
            } else {
                buff.putInt(0, 16);
            }
            if (this.productPwd != null && "" != this.productPwd) {
                bDat = this.productPwd.getBytes("ASCII");
                buff.putInt(bDat.length, 16);
                if (bDat.length > 0) {
                    buff.put(bDat);
                }
            } else {
                buff.putInt(0, 16);
            }
            if (this.deviceImei != null && "" != this.deviceImei) {
                bDat = this.deviceImei.getBytes("ASCII");
                buff.putInt(bDat.length, 16);
                if (bDat.length > 0) {
                    buff.put(bDat);
                }
            } else {
                buff.putInt(0, 16);
            }
            if (this.devicePwd != null && "" != this.devicePwd) {
                bDat = this.devicePwd.getBytes("ASCII");
                buff.putInt(bDat.length, 16);
                if (bDat.length > 0) {
                    buff.put(bDat);
                }
            } else {
                buff.putInt(0, 16);
            }
            if (this.mqttServerLink != null && "" != this.mqttServerLink) {
                bDat = this.mqttServerLink.getBytes("ASCII");
                buff.putInt(bDat.length, 16);
                if (bDat.length > 0) {
                    buff.put(bDat);
                }
            } else {
                buff.putInt(0, 16);
            }
            this.cData = buff.asByteArray();
            this.dataLen = this.cData.length;
        } catch (Exception ex) {

        }
    }

    /**
     * Only a one-byte reply is read, and its value becomes the return code. Codes 0x00 and 0x01
     * also set a text message; other codes leave the message unchanged.
     */
    @Override
    public void ackUnpack() {
        Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {
            {
                put((byte) 0x00, "Success.");
                put((byte) 0x01, "error.");
            }
        };
        if (this.cData != null && this.cData.length == 1) {
            this.setRtCode(this.cData[0]);
            if (dicErrorMsg.containsKey(this.cData[0])) {
                this.setRtMsg(dicErrorMsg.get(this.cData[0]));
            }
        }
    }

}
