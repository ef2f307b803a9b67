/*
 * Reads or writes the channel guard switch with message id 83. The body starts with a one-byte
 * read/write flag, followed by tagged items: a tag byte, then its value, where tag 0x01 carries
 * the one-byte switch. onOff starts at Integer.MAX_VALUE to mean not set, so pack and ackPack emit
 * the 0x01 item only once a value has been given or parsed. The reply uses the same layout, with a
 * status byte where the flag was.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

/**
 * 读写通道防护开关配置
 */
public class MsgAppCCBChannelGuardOnOff extends Message {

	public MsgAppCCBChannelGuardOnOff() {
		try {
			this.msgType = new MsgType();
			this.msgType.mt_8_11 = "0001";
			this.msgType.msgId = 83; // 0x0053
			this.dataLen = 0;
		} catch (Exception ex) {

		}
	}
	
	/**
	 * 0x00 为读，0x01 为写
	 */
	private int rwType;

	public int getRwType() {
		return rwType;
	}

	public void setRwType(int rwType) {
		this.rwType = rwType;
	}

	/**
     * 开关
     */
    private int onOff = Integer.MAX_VALUE;
    
	/**
	 * Returns Integer.MAX_VALUE until a value is set or parsed, and pack and ackPack treat that
	 * value as absent.
	 */
	public int getOnOff() {
		return onOff;
	}

	public void setOnOff(int onOff) {
		this.onOff = onOff;
	}

	public MsgAppCCBChannelGuardOnOff(byte[] data) {
        this();
        try {
            if (null == data || data.length <= 0)
                return;

            BitBuffer byteb = BitBuffer.wrap(data);
            byteb.position(0);
            // The first byte is the read/write flag. Everything after it is tagged items.
            this.rwType = byteb.getIntUnsigned(8);			// 0x00 为读，0x01 为写
            // Tlv
            while ((byteb.position() / 8) < data.length) {
                // The position is divided by 8 to compare it with the byte length, so the loop
                // runs while whole bytes remain. Each pass takes one tag byte, and only tag 0x01
                // reads a following value byte, so any other tag advances by its tag byte alone.
                byte pid = byteb.getByte();
                switch (pid) {
                    // 开关
                    case 0x01:
                        this.onOff = byteb.getIntUnsigned(8);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * 1 封包数据
     */
    @Override
    public void pack() {
        BitBuffer byteb = BitBuffer.allocateDynamic();

        byteb.putLong(this.rwType, 8);	// 0x00 为读，0x01 为写
        // Tlv
        // 开关
        if (Integer.MAX_VALUE != this.onOff) {
            byteb.putInt(0x01, 8);
            byteb.put(this.onOff, 8);
        }
        // Example: rwType 1 with onOff 1 packs to the three bytes 01 01 01. With onOff unset, only
        // the single byte 01 is sent.
        cData = byteb.asByteArray();
        dataLen = cData.length;
    }

    /**
     * 2 封包返回数据
     */
    @Override
    public void ackPack() {
        try {
            BitBuffer byteb = BitBuffer.allocateDynamic();

            // The reply starts with the return code instead of rwType, then carries the same
            // optional switch item.
            byteb.putLong(this.getRtCode(), 8);
            // Tlv
            // 开关
            if (Integer.MAX_VALUE != this.onOff) {
                byteb.putInt(0x01, 8);
                byteb.putInt(this.onOff, 8);
            }
            cData = byteb.asByteArray();
            dataLen = cData.length;
        } catch (Exception ex) {

        }
    }

    /**
     * 3 拆包返回
     */
    @Override
    public void ackUnpack() {
        Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {
            private static final long serialVersionUID = 1L;

            {
                put((byte) 0x00, "Success.");
                put((byte) 0x01, "parameter error .");
            }
        };
        // 0x0001
        if (null != cData && cData.length == 1) {
            // A one-byte reply carries only the status. Longer replies also carry tagged items
            // after it.
            this.setRtCode(cData[0]);
            if (dicErrorMsg.containsKey(cData[0])) {
                this.setRtMsg(dicErrorMsg.get(cData[0]));
            }
        } else if (null != cData && cData.length > 1) {
            BitBuffer byteb = BitBuffer.wrap(cData);
            byteb.position(0);
            // The status is the first byte, and a code other than 0x00 or 0x01 leaves the message
            // text unset.
            this.setRtCode((byte) byteb.getIntUnsigned(8));
            if (dicErrorMsg.containsKey(this.getRtCode())) {
                this.setRtMsg(dicErrorMsg.get(this.getRtCode()));
            }

            // Tlv
            while ((byteb.position() / 8) < cData.length) {
                // Uses the same tag walk as the data constructor, updating onOff from tag 0x01.
                byte pid = byteb.getByte();
                switch (pid) {
                    // 开关
                    case 0x01:
                        this.onOff = byteb.getIntUnsigned(8);
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
