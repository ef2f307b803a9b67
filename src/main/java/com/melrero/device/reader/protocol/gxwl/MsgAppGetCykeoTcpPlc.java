/*
 * Gets the TCP PLC settings with message id 72: a one-byte switch followed by a 16-bit read
 * timeout. The data constructor and ackUnpack parse this layout, ackPack writes it, and pack sends
 * an empty body.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * 获取 TCP PLC 配置
 */
public class MsgAppGetCykeoTcpPlc extends Message {

    public MsgAppGetCykeoTcpPlc() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0001";
            this.msgType.msgId = 72; // 0x0048
            this.dataLen = 0;
        } catch (Exception ex) {

        }
    }

    /**
     * 开关
     */
    private int onOff;

    public int getOnOff() {
        return onOff;
    }

    public void setOnOff(int onOff) {
        this.onOff = onOff;
    }
    
    /**
     * 读卡超时时间
     */
    private int readTimeout = 0;
    
	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public MsgAppGetCykeoTcpPlc(byte[] data) {
        this();

        try {
            if (null == data || data.length <= 0)
                return;

            BitBuffer byteb = BitBuffer.wrap(data);
            byteb.position(0);
            this.onOff = byteb.getIntUnsigned(8);
			// If reading the timeout fails, the exception is swallowed, so onOff keeps its parsed
			// value and readTimeout stays 0.
			this.readTimeout = byteb.getIntUnsigned(16);
        } catch (Exception ex) {

        }
    }

    /**
     * 1 封包数据
     */
    @Override
    public void pack() {

    }

    /**
     * 2 封包返回数据
     */
    @Override
    public void ackPack() {
        try {
            BitBuffer byteb = BitBuffer.allocateDynamic();
            // Example: onOff 1 with readTimeout 3000 packs to three bytes. Setting readTimeout to
            // Integer.MAX_VALUE drops the timeout and packs one byte, while the default 0 is
            // written like any other value.
            byteb.putLong(this.onOff, 8);
			// 读卡超时时间
			if (Integer.MAX_VALUE != this.readTimeout) {
				byteb.putInt(this.readTimeout, 16);
			}
            cData = byteb.asByteArray();
            dataLen = cData.length;
        } catch (Exception ex) {

        }
    }

    /**
     * 4 拆包数据
     */
    @Override
    public void ackUnpack() {
        // 0x0001
        if (null != cData && cData.length > 0) {
            BitBuffer byteb = BitBuffer.wrap(cData);
            byteb.position(0);

            this.onOff = byteb.getIntUnsigned(8);
			// There is no try here, unlike the constructor, so any read error reaches the caller
			// and the return code is left unset.
			this.readTimeout = byteb.getIntUnsigned(16);
            this.setRtCode((byte) 0x00);
        }
    }
}
