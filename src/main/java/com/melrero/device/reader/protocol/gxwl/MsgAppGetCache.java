/*
 * Requests the tag data held in the board cache with message id 27. The first reply byte becomes
 * the return code: 0x00 means data is present, 0x01 empty, 0x02 timed out.
 */
package com.melrero.device.reader.protocol.gxwl;

import java.util.HashMap;

/**
 * APP 获取 Cache 中的标签数据
 */
public class MsgAppGetCache extends Message {
	
	public MsgAppGetCache()
	{
		try
		{
			this.msgType = new MsgType();
			this.msgType.mt_8_11 = "0001";
			this.msgType.msgId = 27;	//0x001B
			this.dataLen = 0;
		}
		catch(Exception ex)
		{
		
		}
	}
	
	public MsgAppGetCache(byte[] data)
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
	 * 4. 拆包数据
	 * */
	@Override
	public void ackUnpack()
	{ 
		/**
		 * Cache数据处理情况:
		 * 0x00 存在，
		 * 0x01 为空，
		 * 0x02 超时
		 * */
		HashMap<Byte, String> dicErrorMsg = new HashMap<Byte, String>(){
            private static final long serialVersionUID = 4874805818384737590L;
            {
				put((byte)0x00, "existing.");
				put((byte)0x01, "null.");
				put((byte)0x02, "over.");
		}};
		// 获取返回数据 1
		if(null != cData && cData.length > 0)
		{	
			// Only the status byte is decoded here, and any bytes after it are ignored. An unknown
			// code sets the return code without text.
			this.setRtCode(cData[0]);
			
			if(dicErrorMsg.containsKey(cData[0]))
				this.setRtMsg(dicErrorMsg.get(cData[0]));
		}
	}
	
}
