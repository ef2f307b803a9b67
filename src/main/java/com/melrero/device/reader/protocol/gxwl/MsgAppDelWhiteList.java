/*
 * Deletes whitelist tags using message id 34 and decodes a one-byte status reply, where 0x00 is
 * success and 0x01 is failure.
 */
package com.melrero.device.reader.protocol.gxwl;

import java.util.Hashtable;

/**
 * APP 删除白名单标签（命令代码 22）
 */
public class MsgAppDelWhiteList extends Message {

	public MsgAppDelWhiteList()
	{
		try
		{
			this.msgType = new MsgType();
			this.msgType.mt_8_11 = "0001";
			this.msgType.msgId = 34;	//0x0022
			this.dataLen = 0;
		}
		catch(Exception ex)
		{
		
		}
	}
	
	public MsgAppDelWhiteList(byte[] data)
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
		// 异常码
		Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>(){
			private static final long serialVersionUID = 1L;
			{
				put((byte)0x00, "Success.");
				put((byte)0x01, "Del Fail.");
		}};
		// 获取返回数据 0x0001
		if(null != cData && cData.length == 1)
		{	
			// A reply whose length is not exactly one byte leaves the return code and text
			// untouched. The clear-trigger message differs: it reads the first byte of any
			// non-empty reply.
			this.setRtCode(cData[0]);
			
			if(dicErrorMsg.containsKey(cData[0]))
				this.setRtMsg(dicErrorMsg.get(cData[0]));
		}
	}
}
