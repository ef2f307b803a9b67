/*
 * Gets the alarm response settings with message id 36, as a three-byte body: a one-byte output
 * GPIO port index followed by a 16-bit hold time. The data constructor and ackUnpack parse that
 * layout, ackPack writes it back, and pack sends an empty body.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

/**
 * APP 获取报警响应的属性（命令代码 36）
 */
public class MsgAppGetAlarmPerform extends Message {
	
	/**
	 * 输出GPIO端口索引
	 */
	private int gpoIndex;
	
	public int getGpoIndex() {
		return gpoIndex;
	}
	
	public void setGpoIndex(int gpoIndex) {
		this.gpoIndex = gpoIndex;
	}
	
	/**
	 * 保持时间
	 */
	private int keepTime;
	
	public int getKeepTime() {
		return keepTime;
	}
	
	public void setKeepTime(int keepTime) {
		this.keepTime = keepTime;
	}

	public MsgAppGetAlarmPerform()
	{
		try
		{
			this.msgType = new MsgType();
			this.msgType.mt_8_11 = "0001";
			this.msgType.msgId = 36;	//0x0024
			this.dataLen = 0;
		}
		catch(Exception ex)
		{
		
		}
	}
	
	public MsgAppGetAlarmPerform(byte[] data)
	{
		this();

		try {
			if (null == data 
					|| data.length <= 0)
					return;
				
            BitBuffer byteb = BitBuffer.wrap(data);
			byteb.position(0);
            // Fields are read in a fixed order: byte 0 is the port index, and bytes 1 and 2 are
            // the hold time. If reading fails, the exception is swallowed and any field not yet
            // read keeps 0.
            this.gpoIndex = byteb.getIntUnsigned(8);			// 输出GPIO端口索引
            this.keepTime = byteb.getIntUnsigned(16);			// 保持时间
		}
		catch(Exception ex)
		{
			
		}
	}
		
	/**
	 * 1 封包数据
	 * */
	@Override
	public void pack()
	{
	}	
	
	/**
	 * 2 封包返回数据
	 * */
	@Override
	public void ackPack()
	{	
		try
		{
			BitBuffer byteb = BitBuffer.allocateDynamic();
	        // Example: gpoIndex 2 and keepTime 500 give three bytes. gpoIndex must fit 8 bits (0
	        // to 255) and keepTime 16 bits (0 to 65535).
	        byteb.putInt(this.gpoIndex, 8);					// 输出GPIO端口索引
			byteb.putInt(this.keepTime, 16);				// 保持时间
			
			cData = byteb.asByteArray();
			dataLen = cData.length;
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * 4 拆包数据
	 * */
	@Override
	public void ackUnpack()
	{
		try {
			// 获取返回数据 0x0001
			if(null != cData && cData.length > 0)
			{	
				BitBuffer byteb = BitBuffer.wrap(cData);
				byteb.position(0);
				this.gpoIndex = byteb.getIntUnsigned(8);
				this.keepTime = byteb.getIntUnsigned(16);
				
				// The return code is set to success only after both fields are read. A failure
				// inside the try leaves it unchanged.
				this.setRtCode((byte)0x00);
			}
		}
		catch(Exception ex)
		{
			
		}
	}
}
