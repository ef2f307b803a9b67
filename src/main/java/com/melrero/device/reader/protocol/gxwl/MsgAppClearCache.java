/*
 * Asks the board to clear its cache with message id 28. The body is whatever super.pack produces,
 * and any non-empty reply counts as success.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * APP 清空 Cache 中的数据
 */
public class MsgAppClearCache extends Message {
	
	public MsgAppClearCache()
	{
		try
		{
			this.msgType = new MsgType();
			this.msgType.mt_8_11 = "0001";
			this.msgType.msgId = 28;	//0x001C
			this.dataLen = 0;
		}
		catch(Exception ex)
		{
		
		}
	}
	
	public MsgAppClearCache(byte[] data)
	{
		this();
	}
		
	/**
	 * 1 封包数据
	 * */
	@Override
	public void pack()
	{
		super.pack();
	}
			
	/**
	 * 4 拆包数据
	 * */
	@Override
	public void ackUnpack()
	{ 
		// 获取返回数据 0x0001
		if(null != cData && cData.length > 0)
		{	
			// The reply content is not inspected: any non-empty reply sets return code 0x00.
			this.setRtCode((byte)0x00);
		}
	}
}
