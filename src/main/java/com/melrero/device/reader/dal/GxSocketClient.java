/*
 * Connects to a remote host over TCP as a client and exchanges protocol messages with it, on top
 * of the queueing and channel logic inherited from GxConnect. init reads the address, port and
 * baud rate from settings and builds a TcpClient that hands every received message to
 * pushUnsynMsg. sendSynMsg registers a reset event under the message's msgType.toInt() key, sends,
 * and waits until processMessage sees a matching reply or the timeout passes. Other incoming
 * messages go through GxChannelManager, may be unpacked, and are then sent back. Setup, teardown
 * and every send lock on the class object.
 */
package com.melrero.device.reader.dal;

import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.HexUtils;
import com.melrero.device.reader.utils.SystemClock;

import java.util.HashMap;

public class GxSocketClient extends GxConnect {
    private static final int MSG_TIME_OUT = 3 * 1000; //3s
    /**
     * Shared instance handed out by getInstance; replaced while its tc field is null.
     */
    private static GxSocketClient instance;
    private String hostAddress;
    private int port = 0;
    private TcpClient tc;
    /**
     * One reset event per message-type key, reused across synchronous sends of the same type; the
     * reply slot is written by processMessage and read by sendSynMsg.
     */
    private HashMap<Integer, ClientManualResetEvent> dicMre = new HashMap<>();

    public static GxSocketClient getInstance() {
        // A new instance is made whenever the current one has no TcpClient, which holds from
        // construction until init succeeds and again after dispose.
        if (instance == null || instance.tc == null) {
            synchronized (GxSocketClient.class) {
                if (instance == null || instance.tc == null) {
                    instance = new GxSocketClient();
                }
            }
        }
        return instance;
    }

    public GxSocketClient() {
        try {
            // Marks the connection kind as 2; the server variant uses 3.
            type = 2;
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean init() {
        boolean result = false;
        try {
            synchronized (GxSocketClient.class) {
                // Message processing is started before the settings are read, so it is already
                // running if a later step throws and init returns false.
                startProcessMessage();
                hostAddress = Settings.getUseSettingItem("TcpClientIp").Value;
                // A non-numeric port or baud rate throws here, and the catch below turns that into
                // a false result.
                port = Integer.parseInt(Settings.getUseSettingItem("TcpClientPort").Value);
                baudRate = Integer.parseInt(Settings.getUseSettingItem("TcpBaudRate").Value);
                tc = new TcpClient(hostAddress, port);
                tc.onMessageReceived = new HandlerMsgRecv() {
                    @Override
                    public void received(Message msg) {
                        pushUnsynMsg(msg);
                    }
                };
                result = true;
            }
        } catch (Exception ex) {
        }
        return result;
    }

    @Override
    public void dispose() {
        // The null check makes a second dispose a no-op, and nulling tc makes later sends skip
        // sending.
        if (tc != null) {
            synchronized (GxSocketClient.class) {
                try {
                    overProcessMessage();
                    tc.dispose();
                    tc = null;
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * 发送同步消息
     *
     * @param msg
     * @param timeout
     */
    @Override
    public void sendSynMsg(Message msg, int timeout) {
        // The class lock is held for the whole wait, so other senders on this class block for up
        // to the timeout; processMessage does not take this lock, so it can still deliver the
        // reply.
        synchronized (GxSocketClient.class) {
            if (msg != null && tc != null) {
                int mreKey = msg.msgType.toInt();
                if (dicMre == null) {
                    dicMre = new HashMap<>();
                }
                if (!dicMre.containsKey(mreKey)) {
                    ClientManualResetEvent cmre = new ClientManualResetEvent(false);
                    cmre.data = null;
                    dicMre.put(mreKey, cmre);
                } else {
                    // Clearing the old reply and resetting the event keep a stale answer from an
                    // earlier send of the same type from being taken as this one's.
                    dicMre.get(mreKey).data = null;
                    dicMre.get(mreKey).evt.reset();
                }
                try {
                    tc.send(msg);
                    dicMre.get(mreKey).evt.waitOne(timeout);
                    // After a timeout data is still null and msg is left as it was; otherwise the
                    // reply's payload and cData are copied into msg.
                    if (dicMre.get(mreKey).data != null) {
                        msg.msgData = dicMre.get(mreKey).data.msgData;
                        msg.ackUnpack(dicMre.get(mreKey).data.cData);
                    }
                } catch (Exception ex) {
                }
            }
        }
    }

    @Override
    public void sendSynMsg(Message msg) {
        sendSynMsg(msg, MSG_TIME_OUT);
    }

    /**
     * 异常处理
     * 发送同步消息 (未收到应答时重发)
     *
     * @param msg
     * @param timeout
     * @param retry
     */
    public void sendSynMsgRetry(Message msg, int timeout, int retry) {
        // With retry 3 and no reply code of 0 this sends three times; it stops as soon as
        // getRtCode returns 0, and a retry of 0 or less sends nothing.
        for (int i = 0; i < retry; i++) {
            sendSynMsg(msg, timeout);
            if (msg.getRtCode() == 0) {
                break;
            }
        }
    }

    /**
     * 发送异步消息
     *
     * @param msg
     */
    @Override
    public void sendUnsynMsg(Message msg) {
        if (msg != null && tc != null) {
            synchronized (GxSocketClient.class) {
                tc.send(msg);
            }
            // Only messages whose mt_12 flag is "0" are logged, and logging happens after the lock
            // is released.
            if (msg.msgType.mt_12.equals("0")) {
                GxwlLog.d("[gx-socket-client] send-[" + msg.getClass().getName() + "]-[" + HexUtils.bytes2HexString(msg.msgData) + "]");
            }
        }
    }

    /**
     * 发送异步消息
     *
     * @param msg
     */
    @Override
    public void sendUnsynMsgAwait(Message msg) {
        if (msg != null && tc != null) {
            synchronized (GxSocketClient.class) {
                tc.sendAwait(msg);
            }
            if (msg.msgType.mt_12.equals("0")) {
                GxwlLog.d("[gx-socket-client] send-[" + msg.getClass().getName() + "]-[" + HexUtils.bytes2HexString(msg.msgData) + "]");
            }
        }
    }

    /**
     * 发送异步消息
     *
     * @param msg
     */
    public void sendUnsynMsg(byte[] msg) {
        // Raw bytes are sent without any logging.
        if (msg != null && tc != null) {
            synchronized (GxSocketClient.class) {
                tc.send(msg);
            }
        }
    }

    /**
     * 异常处理
     * 发送异步消息
     *
     * @param msg
     * @param retry 重发次数
     */
    public void sendUnsynMsgRetry(Message msg, int retry) {
        if (msg != null && tc != null) {
            // Each repeat takes the lock on its own, with no check for a reply, so other sends can
            // fall between the copies.
            for (int i = 0; i < retry; i++) {
                synchronized (GxSocketClient.class) {
                    tc.send(msg);
                }
            }
        }
    }

    @Override
    public void processMessage(Message msg) {
        if (msg != null) {
            try {
                // A message of class 0001, id 18, with mt_12 "1" counts as a reply: it is handed
                // to the waiting sendSynMsg only if an event exists under its key, and is neither
                // unpacked nor echoed.
                if (msg.msgType.mt_8_11.equals("0001") && msg.msgType.msgId == 18 && msg.msgType.mt_12.equals("1")) {
                    int mreKey = msg.msgType.toInt();
                    if (dicMre.containsKey(mreKey)) {
                        dicMre.get(mreKey).data = msg;
                        dicMre.get(mreKey).evt.set();
                    }
                    return;
                } else {
                    if(msg.msgData!=null) {
                        GxwlLog.d("[gx-socket-client] receive-[" + msg.getClass().getName() + "]-[" + HexUtils.bytes2HexString(msg.msgData) + "]");
                    }
                    // After an APP_BUSY result stamps lastEnterChannelErrorTime, channel entry is
                    // skipped until more than enterChannelInterval has passed, and the message
                    // goes on as received.
                    if(SystemClock.now() - lastEnterChannelErrorTime > enterChannelInterval) {
                        int rtCode = GxChannelManager.getInstance().enterChannel(this);
                        if (rtCode == GxChannelManager.ENTER_CHANNEL_OK) {
                            //进入通道成功
                            msg = super.unpackMessage(msg);
                        } else if (rtCode == GxChannelManager.ENTER_CHANNEL_BASE_BUSY) {
                            //通道忙时只处理 0001 类的 20/0 号消息
                            if (msg.msgType.mt_8_11.equals("0001") && (msg.msgType.msgId == 20 || msg.msgType.msgId == 0)) {
                                // Under BASE_BUSY, class 0001 messages with id 20 or 0 are still
                                // unpacked; all others pass through unchanged.
                                msg = super.unpackMessage(msg);
                            }
                        } else if (rtCode == GxChannelManager.ENTER_CHANNEL_APP_BUSY) {
                            //最终通道忙时处理
                            lastEnterChannelErrorTime = SystemClock.now();
                        } else if (rtCode == GxChannelManager.ENTER_CHANNEL_ERROR) {
                            //进入通道错误
                        }
                    }
                    // Whatever msg now holds, unpacked or not, is sent back when its return code
                    // is zero or more.
                    if (msg.getRtCode()>=0) {
                        sendUnsynMsg(msg);
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

}
