/*
 * Pairs a reply message with a manual-reset event, so a sender can block on evt until a receiver
 * stores the reply in data and sets the event. status gives the event's initial signalled state.
 */
package com.melrero.device.reader.dal;

import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.utils.ManualResetEvent;

/**
 * 同步数据封装类
 */
public class ClientManualResetEvent
{		
	public ClientManualResetEvent(boolean status)
	{		
		evt = new ManualResetEvent(status);
	}

	public Message data;
	public ManualResetEvent evt;
}
