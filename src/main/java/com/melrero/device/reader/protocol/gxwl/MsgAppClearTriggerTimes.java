/*
 * Asks for tag trigger counts to be cleared, using message id 66. The first reply byte is mapped
 * to a return code, where 0x00 is success and 0x01 is save failure.
 */
package com.melrero.device.reader.protocol.gxwl;

import java.util.HashMap;

/**
 * APP清除标签的触发次数
 */
public class MsgAppClearTriggerTimes extends Message {
	
	public MsgAppClearTriggerTimes()
	{
		try
		{
			this.msgType = new MsgType();
			this.msgType.mt_8_11 = "0001";
			this.msgType.msgId = 66; // 0x0042
			this.dataLen = 0;
		}
		catch(Exception ex)
		{
		}
	}
	
	public MsgAppClearTriggerTimes(byte[] data)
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
		 *  异常码
		 *  */
		HashMap<Byte, String> dicErrorMsg = new HashMap<Byte, String>(){
            private static final long serialVersionUID = 4874805818384737590L;
            {
				put((byte)0x00, "Success.");
				put((byte)0x01, "Save failure.");
		}};
		// 获取返回数据 1
		if(null != cData && cData.length > 0)
		{	
			// Only the first byte is used and any extra bytes are ignored. An unmapped code sets
			// the return code but no text.
			this.setRtCode(cData[0]);
			
			if(dicErrorMsg.containsKey(cData[0]))
				this.setRtMsg(dicErrorMsg.get(cData[0]));
		}
	}
	
}
