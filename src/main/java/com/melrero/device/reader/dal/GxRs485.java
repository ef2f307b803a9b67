/*
 * Wraps an RS485 serial client as a lazily created singleton and connects it to GxConnect's
 * message handling. It works like GxRs232, but on another device path with type 1, and it
 * configures the client's RS485 address after opening. Received messages are queued through
 * pushUnsynMsg. processMessage either hands a class "0001" id 0x12 reply to the sendSynMsg waiting
 * on that type key, or unpacks the message through the channel manager and sends it back. Sends
 * and lifecycle changes lock on GxRs485.class, while processMessage signals waiters without that
 * lock.
 */
package com.melrero.device.reader.dal;

import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.HexUtils;
import com.melrero.device.reader.utils.SystemClock;

import java.util.HashMap;

public class GxRs485 extends GxConnect {

    /**
     * Created on the first getInstance call; because the constructor is public, separate instances
     * can also exist.
     */
    private static GxRs485 instance;

    public static GxRs485 getInstance() {
        if (instance == null) {
            synchronized (GxRs485.class) {
                if (instance == null) {
                    instance = new GxRs485();
                }
            }
        }
        return instance;
    }

    //region 变量
    private static final int MSG_TIME_OUT = 3000;
    /**
     * Null before init and after dispose; every send method checks it and does nothing while it is
     * null.
     */
    private Rs485Client client;
    /**
     * Maps msgType.toInt() to a reusable event whose data field receives the matching reply from
     * processMessage.
     */
    private HashMap<Integer, ClientManualResetEvent> dicMre = new HashMap<Integer, ClientManualResetEvent>();
    private String port;
    //endregion

    public GxRs485() {
        try {
            // Sets the JVM-wide system property on every construction.
            System.setProperty("java.ext.dirs", "system/etc");
            // Inherited type field; 1 here and 0 in GxRs232.
            this.type = 1;
            this.port = "/dev/ttyS3";
        } catch (Exception e) {

        }
    }

    public boolean init() {
        synchronized ((GxRs485.class)) {
            try {
                // Message processing is started before the client is created, so it is running
                // before any callback.
                startProcessMessage();//启动消息处理
                try {
                    // A missing or invalid "Rs485BaudRate" is ignored, and baudRate keeps its
                    // prior value.
                    this.baudRate = Integer.parseInt(Settings.getUseSettingItem("Rs485BaudRate").Value);
                } catch (Exception e) {
                }
                // If construction throws, init logs the error and returns false.
                this.client = new Rs485Client(this.port, this.baudRate);

                //设置 RS485地址
                this.client.setRs485Address( Integer.parseInt(Settings.getUseSettingItem("Rs485Address").Value) ) ;
                // Set only after the address call succeeds. If "Rs485Address" is missing or not a
                // number, init returns false with client already assigned but no callback
                // attached.
                this.client.onMessageReceived = new HandlerMsgRecv() {
                    public void received(Message msg) {
                        pushUnsynMsg(msg);
                    }
                };
                GxwlLog.i("[RS485] initNormal success.");
                return true;
            } catch (Exception ex) {
                GxwlLog.e("[RS485] initNormal error." + ex.getMessage());
                return false;
            }
        }
    }


    public void dispose() {
        if (this.client != null) {
            // The second null check inside the lock covers a concurrent dispose that cleared
            // client first.
            synchronized ((GxRs485.class)) {
                try {
                    // Stops processing and leaves the channel before closing the port, so nothing
                    // queued is handled against a closed client.
                    overProcessMessage();//停止消息处理
                    GxChannelManager.getInstance().leaveChannel(this);
                    if (this.client != null) {
                        this.client.dispose();
                        this.client = null;
                    }
                    GxwlLog.i("[RS485] disposeNormal success.");
                } catch (Exception e) {
                    GxwlLog.e("[RS485] disposeNormal error.");
                }
            }
        }
    }

    public void reInit() {
        try {
            // Leaves the channel before taking the class lock, then rebuilds the client.
            GxChannelManager.getInstance().leaveChannel(this);
            synchronized ((GxRs485.class)) {
                try {
                    if (this.client != null) {
                        overProcessMessage();//停止消息处理
                        // The callback is removed before dispose so no frame is queued during
                        // shutdown.
                        this.client.onMessageReceived = null;
                        this.client.dispose();
                        this.client = null;
                    }
                    startProcessMessage();//启动消息处理
                    // Defaults to address 0 when parsing fails. Both values are parsed in one try,
                    // so a bad baud rate also skips the address and leaves it 0; a bad address
                    // keeps the new baud rate.
                    int rs485Address = 0;
                    try {
                        this.baudRate = Integer.parseInt(Settings.getUseSettingItem("Rs485BaudRate").Value);
                        rs485Address = Integer.parseInt(Settings.getUseSettingItem("Rs485Address").Value);
                    } catch (Exception e) {
                    }

                    this.client = new Rs485Client(this.port, this.baudRate);
                    //设置 RS485地址
                    client.setRs485Address(rs485Address);

                    this.client.onMessageReceived = new HandlerMsgRecv() {
                        public void received(Message msg) {
                            // Queued as in init, so the receive thread never runs processMessage.
                            pushUnsynMsg(msg);
                        }
                    };
                    GxwlLog.i("[RS485] reInit successful.");
                } catch (Exception ex) {
                    // Rethrown so the outer catch logs it as a reInit error.
                    throw ex;
                }
            }
        } catch (Exception ex) {
            GxwlLog.e("[RS485] reInit error." + ex.getMessage());
        }
    }


    /**
     * Blocks up to timeout ms for the reply to msg's type while holding the class lock. On a
     * reply, msgData and the ack fields are copied into msg; on timeout, msg is unchanged.
     */
    public void sendSynMsg(Message msg, int timeout) {
        synchronized ((GxRs485.class)) {
            if (msg != null && this.client != null) {
                int mreKey = msg.msgType.toInt();
                if (this.dicMre == null)
                    this.dicMre = new HashMap<Integer, ClientManualResetEvent>();
                // A new key gets an unsignalled event. An existing one has its old reply cleared
                // and its event reset, so only a reply arriving after this send counts.
                if (!this.dicMre.containsKey(mreKey)) {
                    ClientManualResetEvent cmre = new ClientManualResetEvent(false);
                    cmre.data = null;
                    this.dicMre.put(mreKey, cmre);
                } else {
                    this.dicMre.get(mreKey).data = null;
                    this.dicMre.get(mreKey).evt.reset();
                }
                try {
                    this.client.send(msg);
                    // processMessage sets this event without taking the class lock, so the wait
                    // can end before the timeout.
                    this.dicMre.get(mreKey).evt.waitOne(timeout);
                    if (this.dicMre.get(mreKey).data != null) {
                        msg.msgData = this.dicMre.get(mreKey).data.msgData;
                        msg.ackUnpack(this.dicMre.get(mreKey).data.cData);
                    }
                } catch (Exception e) {
                }
            }
        }
    }


    public void sendSynMsg(Message msg) {
        // Default timeout of 3000 ms.
        sendSynMsg(msg, MSG_TIME_OUT);
    }


    /**
     * Repeats until rtCode is 0. Retry 2 with no replies means two sends and up to 2 × timeout ms
     * of waiting; retry ≤ 0 sends nothing.
     */
    public void sendSynMsgRetry(Message msg, int timeout, int retry) {
        for (int i = 0; i < retry; i++) {
            this.sendSynMsg(msg, timeout);
            if (msg.getRtCode() == 0)
                break;
        }
    }


    public void sendUnsynMsg(Message msg) {
        if (msg != null && this.client != null) {
            synchronized ((GxRs485.class)) {
                this.client.send(msg);
            }
            // Logging happens outside the lock and only for messages whose mt_12 is "0".
            if (msg.msgType.mt_12.equals("0"))
                GxwlLog.d("[RS485] send-[" + msg.getClass().getName() + "]-[" + HexUtils.bytes2HexString(msg.msgData) + "]");
        }
    }


    public void sendUnsynMsgAwait(Message msg) {
        if (msg != null && this.client != null) {
            synchronized ((GxRs485.class)) {
                this.client.sendAwait(msg);
            }
            if (msg.msgType.mt_12.equals("0"))
                GxwlLog.d("[RS485] send-[" + msg.getClass().getName() + "]-[" + HexUtils.bytes2HexString(msg.msgData) + "]");
        }
    }

    public void sendUnsynMsg(byte[] msg) {
        if (msg != null && this.client != null) {
            synchronized ((GxRs485.class)) {
                this.client.send(msg);
            }
        }
    }

    /**
     * Sends exactly retry copies without checking for answers, locking once per send.
     */
    public void sendUnsynMsgRetry(Message msg, int retry) {
        if (msg != null && this.client != null) {
            for (int i = 0; i < retry; i++) {
                synchronized ((GxRs485.class)) {
                    this.client.send(msg);
                }
            }
        }
    }

    public void processMessage(Message msg) {
        if (msg != null) {
            try {
                // A class "0001" id 0x12 message is the answer to sendSynMsg. If no event exists
                // for its key, it is dropped.
                if (msg.msgType.mt_8_11.equals("0001") && msg.msgType.msgId == 0x12) {
                    int mreKey = msg.msgType.toInt();
                    if (this.dicMre.containsKey(mreKey)) {
                        this.dicMre.get(mreKey).data = msg;
                        this.dicMre.get(mreKey).evt.set();
                    }
                } else {
                    // Received payload bytes are logged in hex before they are cleared.
                    if (msg.msgData != null) {
                        GxwlLog.d("[RS485] receive-[" + msg.getClass().getName() + "]-[" + HexUtils.bytes2HexString(msg.msgData) + "]");
                    }
                    // msgData is cleared before unpacking, so the reply built from this message
                    // starts without the received payload.
                    msg.msgData = null ;
                    // After APP_BUSY, channel entry is not retried until enterChannelInterval has
                    // passed since lastEnterChannelErrorTime. Meanwhile messages are sent back
                    // without unpacking.
                    if (SystemClock.now() - lastEnterChannelErrorTime > enterChannelInterval) {
                        int rtCode = GxChannelManager.getInstance().enterChannel(this);
                        if (rtCode == GxChannelManager.ENTER_CHANNEL_OK)
                            msg = super.unpackMessage(msg);
                        else if (rtCode == GxChannelManager.ENTER_CHANNEL_BASE_BUSY) {
                            // While the base side is busy, only class "0001" messages with id 0x14
                            // or 0 are still unpacked.
                            if (msg.msgType.mt_8_11.equals("0001") && (msg.msgType.msgId == 0x14 || msg.msgType.msgId == 0))
                                msg = super.unpackMessage(msg);
                        } else if (rtCode == GxChannelManager.ENTER_CHANNEL_APP_BUSY) {
                            lastEnterChannelErrorTime = SystemClock.now();
                        } else if (rtCode == GxChannelManager.ENTER_CHANNEL_ERROR) {

                        }
                    }
                    // The message is returned unless its rtCode is negative.
                    if (msg.getRtCode() >= 0)
                        this.sendUnsynMsg(msg);
                }
            } catch (Exception e) {

            }
        }
    }
}
