/*
 * Listens for TCP connections on a configured port and handles protocol messages on them, using
 * the queueing and channel logic inherited from GxConnect. init reads the port and baud rate from
 * settings and builds a TcpServer whose received messages go to pushUnsynMsg. A synchronous send
 * keeps a reset event per message-type key and blocks until processMessage fills it with a reply
 * or the timeout expires. Other received messages try to enter a GxChannelManager channel, may be
 * unpacked, and are sent back through ts. Setup, teardown and sends lock on the class object.
 */
package com.melrero.device.reader.dal;

import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.HexUtils;
import com.melrero.device.reader.utils.SystemClock;

import java.util.HashMap;

public class GxSocketServer extends GxConnect {
    private static final int MSG_TIME_OUT = 3 * 1000; //3s
    /**
     * Held as BaseConnect but built as a TcpServer in init; null before init and after dispose,
     * which makes sends do nothing.
     */
    private BaseConnect ts;
    /**
     * Starts as 8160, but init always replaces it with the TcpServerPort setting before the server
     * is built.
     */
    private int port = 8160;
    /**
     * Unlike the client variant, the instance is created only once and kept after dispose.
     */
    public static GxSocketServer instance;
    /**
     * Reply slots keyed by msgType.toInt(); an entry is created on the first synchronous send of a
     * type and reused for later sends of the same type.
     */
    private HashMap<Integer, ClientManualResetEvent> dicMre = new HashMap<>();

    public static GxSocketServer getInstance() {
        if (instance == null) {
            synchronized (GxSocketServer.class) {
                if (instance == null) {
                    instance = new GxSocketServer();
                }
            }
        }
        return instance;
    }

    public GxSocketServer() {
        try {
            // Sets the connection kind to 3, which tells this transport apart from the client's 2.
            type = 3;
        } catch (Exception ex) {
        }
    }

    @Override
    public boolean init() {
        synchronized (GxSocketServer.class) {
            try {
                // Processing starts first, so it runs even when a bad setting makes init fail and
                // return false.
                startProcessMessage();
                port = Integer.parseInt(Settings.getUseSettingItem("TcpServerPort").Value);
                baudRate = Integer.parseInt(Settings.getUseSettingItem("TcpBaudRate").Value);

                ts = new TcpServer(port);
                ts.onMessageReceived = new HandlerMsgRecv() {
                    @Override
                    public void received(Message msg) {
                        pushUnsynMsg(msg);
                    }
                };
                // Success is logged only once every setting parsed and the server and its receive
                // handler are in place.
                GxwlLog.i("[GxSocketServer] initNormal success.");
                return true;
            } catch (Exception ex) {
                GxwlLog.e("[GxSocketServer] initNormal error." + ex.getMessage());
                return false;
            }
        }
    }

    @Override
    public void dispose() {
        if (ts != null) {
            synchronized (GxSocketServer.class) {
                try {
                    // Processing is stopped before the server is closed, and ts is nulled so a
                    // repeat dispose does nothing.
                    overProcessMessage();
                    ts.dispose();
                    ts = null;
                    GxwlLog.i("[GxSocketServer] disposeNormal success.");
                } catch (Exception ex) {
                    GxwlLog.e("[GxSocketServer] disposeNormal error.");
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
        // The lock covers send and wait together, so only one synchronous exchange runs at a time;
        // processMessage sets the event without this lock.
        synchronized (GxSocketServer.class) {
            if (msg != null && ts != null) {
                int mreKey = msg.msgType.toInt();
                if (dicMre == null) {
                    dicMre = new HashMap<>();
                }
                if (!dicMre.containsKey(mreKey)) {
                    ClientManualResetEvent cmre = new ClientManualResetEvent(false);
                    cmre.data = null;
                    dicMre.put(mreKey, cmre);
                } else {
                    dicMre.get(mreKey).data = null;
                    // Resetting the reused event and clearing its data make this call wait for a
                    // fresh reply, not one left by an earlier call of the same type.
                    dicMre.get(mreKey).evt.reset();
                }
                try {
                    ts.send(msg);
                    dicMre.get(mreKey).evt.waitOne(timeout);
                    // If no reply came before the timeout, msg keeps its own data; if one did, its
                    // payload and cData are copied into msg through ackUnpack.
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
        // The message is resent until getRtCode returns 0 or retry attempts are used; with retry 2
        // and no success that is two sends of up to timeout each.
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
        if (msg != null && ts != null) {
            synchronized (GxSocketServer.class) {
                ts.send(msg);
            }
            // Only outgoing messages whose mt_12 flag is "0" are logged, after the lock is
            // released.
            if (msg.msgType.mt_12.equals("0")) {
                GxwlLog.d("[gx-socket-server] send-[" + msg.getClass().getName() + "]-[" + HexUtils.bytes2HexString(msg.msgData) + "]");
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
        if (msg != null && ts != null) {
            synchronized (GxSocketServer.class) {
                ts.sendAwait(msg);
            }
            if (msg.msgType.mt_12.equals("0")) {
                GxwlLog.d("[gx-socket-server] send-[" + msg.getClass().getName() + "]-[" + HexUtils.bytes2HexString(msg.msgData) + "]");
            }
        }
    }

    /**
     * 发送异步消息
     *
     * @param msg
     */
    public void sendUnsynMsg(byte[] msg) {
        // Byte arrays go out under the same lock as messages but are never logged.
        if (msg != null && ts != null) {
            synchronized (GxSocketServer.class) {
                ts.send(msg);
            }
        }
    }

    /**
     * 异常处理发送异步消息
     *
     * @param msg
     * @param retry 重发次数
     */
    public void sendUnsynMsgRetry(Message msg, int retry) {
        if (msg != null && ts != null) {
            // Sends the same message retry times without waiting for a reply, taking the lock once
            // per copy.
            for (int i = 0; i < retry; i++) {
                synchronized (GxSocketServer.class) {
                    ts.send(msg);
                }
            }
        }
    }

    @Override
    public void processMessage(Message msg) {
        if (msg != null) {
            try {
                // Only class 0001, id 18, mt_12 "1" messages wake a waiting sendSynMsg, and only
                // if an event is already registered under their key; they are never echoed.
                if (msg.msgType.mt_8_11.equals("0001") && msg.msgType.msgId == 18 && msg.msgType.mt_12.equals("1")) {
                    int mreKey = msg.msgType.toInt();
                    if (dicMre.containsKey(mreKey)) {
                        dicMre.get(mreKey).data = msg;
                        dicMre.get(mreKey).evt.set();
                    }
                    return;
                } else {
                    if (msg.msgData != null) {
                        GxwlLog.d("[gx-socket-server] receive-[" + msg.getClass().getName() + "]-[" + HexUtils.bytes2HexString(msg.msgData) + "]");
                    }
                    // Once APP_BUSY has set the timestamp, messages arriving within
                    // enterChannelInterval skip the channel manager and keep their received
                    // contents.
                    if (SystemClock.now() - lastEnterChannelErrorTime > enterChannelInterval) {
                        int rtCode = GxChannelManager.getInstance().enterChannel(this);
                        if (rtCode == GxChannelManager.ENTER_CHANNEL_OK) {
                            //进入通道成功
                            msg = super.unpackMessage(msg);
                        } else if (rtCode == GxChannelManager.ENTER_CHANNEL_BASE_BUSY) {
                            //通道忙时只处理 0001 类的 20/0 号消息
                            if (msg.msgType.mt_8_11.equals("0001") && (msg.msgType.msgId == 20 || msg.msgType.msgId == 0)) {
                                // When the base channel is busy, only class 0001 messages with id
                                // 20 or 0 are unpacked.
                                msg = super.unpackMessage(msg);
                            }
                        } else if (rtCode == GxChannelManager.ENTER_CHANNEL_APP_BUSY) {
                            //最终通道忙时处理
                            lastEnterChannelErrorTime = SystemClock.now();
                        } else if (rtCode == GxChannelManager.ENTER_CHANNEL_ERROR) {
                            //进入通道错误
                        }
                    }
                    // A return code of zero or more, whether or not the message was unpacked,
                    // sends it back through sendUnsynMsg.
                    if (msg.getRtCode() >= 0) {
                        sendUnsynMsg(msg);
                    }
                }
            } catch (Exception ex) {
            }
        }
    }
}
