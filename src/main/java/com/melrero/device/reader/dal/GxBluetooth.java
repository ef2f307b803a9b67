/*
 * Process-wide Bluetooth channel of type 4. It names the device UHF- plus its serial, wraps each
 * connected socket in a BluetoothClient, and routes every received message. Replies to synchronous
 * requests are matched by message-type key to a waiting ClientManualResetEvent in dicMre. Other
 * messages go through the channel manager, may be unpacked by the base class, and are sent back
 * asynchronously when their return code is non-negative. init sets the name and registers the
 * connection callback; dispose leaves the channel, closes the client and disables Bluetooth.
 */
package com.melrero.device.reader.dal;

import android.bluetooth.BluetoothSocket;

import com.melrero.device.reader.ReaderDevice;
import com.melrero.device.reader.dal.base.GxBase;
import com.melrero.device.reader.manager.bluetooth.BltSettings;
import com.melrero.device.reader.manager.bluetooth.HandlerBluetooth;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetReaderInfo;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.HexUtils;
import com.melrero.device.reader.utils.SystemClock;

import java.util.HashMap;

public class GxBluetooth extends GxConnect {
    private static GxBluetooth instance;
    private static final int MSG_TIME_OUT = 3 * 1000;
    private BluetoothClient client;
    /**
     * Holds one entry per message-type key, and the entry is reused across requests of that type.
     */
    private HashMap<Integer, ClientManualResetEvent> dicMre = new HashMap<Integer, ClientManualResetEvent>();

    public static GxBluetooth getInstance() {
        if (instance == null) {
            synchronized (GxBluetooth.class) {
                if (instance == null) {
                    instance = new GxBluetooth();
                }
            }
        }
        return instance;
    }

    public GxBluetooth() {
        this.type = 4;
    }

    @Override
    public boolean init() {
        boolean res = false;
        try {
            synchronized (GxBluetooth.class) {
                // Queries the serial only once, through a synchronous request on the base link,
                // and stores it only when the return code is 0. If the query fails and the serial
                // is still null, the name becomes UHF-null.
                if ((ReaderDevice.DEVICE_SERIAL == null) || ("".equals(ReaderDevice.DEVICE_SERIAL))) {
                    MsgAppGetReaderInfo msg = new MsgAppGetReaderInfo();
                    // 同步发送
                    GxBase.getInstance().sendSynMsg(msg);
                    if (msg.getRtCode() == 0) {
                        ReaderDevice.DEVICE_SERIAL = msg.getImei();
                    }
                }
                startProcessMessage();
                BltSettings.BLT_NAME = "UHF-" + ReaderDevice.DEVICE_SERIAL;
                BltSettings.getInstance().setConnCallback(new HandlerBluetooth() {
                    @Override
                    public void connected(BluetoothSocket socket) {
                        // 连接成功回调
                        onConnected(socket);
                    }
                });
                BltSettings.getInstance().enableBleDevice();
                GxwlLog.i("[GxBluetooth] init success.");
                res = true;
            }
        } catch (Exception ex) {
            GxwlLog.d("[GxBluetooth] init error." + ex.getMessage());
        }
        return res;
    }

    public void dispose() {
        synchronized (GxBluetooth.class) {
            try {
                // Message processing stops and the channel is released before the client closes,
                // so no message is routed to a client that is shutting down.
                overProcessMessage();
                GxChannelManager.getInstance().leaveChannel(this);
                if (client != null) {
                    client.dispose();
                    client = null;
                }
                BltSettings.getInstance().disableBleDevice();
                Thread.sleep(100);
                GxwlLog.i("[GxBluetooth] dispose success.");
            } catch (Exception ex) {
                GxwlLog.d("[GxBluetooth] dispose error.");
            }
        }
    }

    public void reInit() {
        try {
            dispose();
            init();
        } catch (Exception ex) {

        }
    }

    /**
     * A new socket replaces the current client, and the old client is closed first, so only one
     * socket is served at a time. open then injects a reader-time query that processMessage routes
     * like device traffic.
     */
    public void onConnected(BluetoothSocket bltSocket) {
        if (client != null) {
            onDisConnected();
        }
        client = new BluetoothClient(bltSocket);
        client.onMessageReceived = new HandlerMsgRecv() {
            @Override
            public void received(Message value) {
                processMessage(value);
            }
        };
        client.setDisconnectCallback(new HandlerBlt() {
            @Override
            public void disconnected() {
                onDisConnected();
            }
        });

        client.open();
    }

    public void onDisConnected() {
        GxChannelManager.getInstance().leaveChannel(GxBluetooth.this);
        if (client != null) {
            client.close();
            client = null;
        }
    }

    /**
     * Uses the default timeout of 3000 ms.
     */
    @Override
    public void sendSynMsg(Message msg) {
        sendSynMsg(msg, MSG_TIME_OUT);
    }

    @Override
    public void sendSynMsg(Message msg, int timeout) {
        // The class lock allows only one synchronous request at a time and also blocks init and
        // dispose for the length of the wait.
        synchronized (GxBluetooth.class) {
            if (msg != null && client != null) {
                int mreKey = msg.msgType.toInt();
                if (dicMre == null) {
                    dicMre = new HashMap<>();
                }

                // Reusing an entry clears its old reply and resets its event, so a reply left over
                // from an earlier request is not taken as this one's answer.
                if (!dicMre.containsKey(mreKey)) {
                    ClientManualResetEvent cmre = new ClientManualResetEvent(false);
                    cmre.data = null;
                    dicMre.put(mreKey, cmre);
                } else {
                    dicMre.get(mreKey).data = null;
                    dicMre.get(mreKey).evt.reset();
                }

                try {
                    client.send(msg);
                    // Returns when the reply arrives or when the timeout ends. If data is still
                    // null, msg is left unchanged.
                    dicMre.get(mreKey).evt.waitOne(timeout);
                    if (dicMre.get(mreKey).data != null) {

                        msg.msgData = dicMre.get(mreKey).data.msgData;
                        // The reply's payload is copied into the request and decoded there by
                        // ackUnpack, so the caller reads results from its own message.
                        msg.ackUnpack(dicMre.get(mreKey).data.cData);
                    }
                } catch (Exception ex) {

                }
            }
        }
    }

    @Override
    public void sendUnsynMsg(Message msg) {
        if (msg != null && client != null) {
            synchronized (GxRs232.class) {
                client.send(msg);
            }
            // Only messages whose mt_12 is "0" are logged.
            if (msg.msgType.mt_12.equals("0")) {
                GxwlLog.d("[GxBluetooth] send-[" + msg.getClass().getName() + "]-[" + HexUtils.bytes2HexString(msg.msgData) + "]");
            }
        }
    }

    @Override
    public void processMessage(Message msg) {
        if (msg != null) {
            try {
                // A message counts as a synchronous reply only when mt_8_11 is "0001" and msgId is
                // 18. It is stored only if a sender registered that key, and setting the event
                // wakes that sender.
                if ((msg.msgType.mt_8_11.equals("0001")) && (msg.msgType.msgId == 18)) {
                    //是同步型指令返回
                    int mreKey = msg.msgType.toInt();
                    if (dicMre.containsKey(mreKey)) {
                        dicMre.get(mreKey).data = msg;
                        dicMre.get(mreKey).evt.set();
                    }
                } else {
                    //是通知推送型指令返回
                    if (msg.msgData != null && !msg.isUnsynFlag()) {
                        GxwlLog.d("[GxBluetooth] receive-[" + msg.getClass().getName() + "]-[" + HexUtils.bytes2HexString(msg.msgData) + "]");
                    }

                    // After the app side reported busy, further attempts to enter the channel
                    // pause until enterChannelInterval has passed since that report.
                    if (SystemClock.now() - lastEnterChannelErrorTime > enterChannelInterval) {
                        int rtCode = GxChannelManager.getInstance().enterChannel(this);
                        if (rtCode == GxChannelManager.ENTER_CHANNEL_OK) {
                            //没忙碌
                            // 解包
                            msg = super.unpackMessage(msg);
                        } else if (rtCode == GxChannelManager.ENTER_CHANNEL_BASE_BUSY) {
                            //需要插队
                            //直接处理
                            if (msg.msgType.mt_8_11.equals("0001")
                                    && (msg.msgType.msgId == 20
                                    || msg.msgType.msgId == 0)) {
                                //  解包
                                msg = super.unpackMessage(msg);
                            }
                        } else if (rtCode == GxChannelManager.ENTER_CHANNEL_APP_BUSY) {
                            // Records the time the app side was busy, which starts the pause
                            // checked above; in this case the message is not unpacked.
                            lastEnterChannelErrorTime = SystemClock.now();
                        } else if (rtCode == GxChannelManager.ENTER_CHANNEL_ERROR) {
                        }
                    }

                    // Any message with a non-negative return code is sent back, whether it was
                    // unpacked or not; a negative code suppresses the send.
                    if (msg.getRtCode() >= 0) {
                        //触发回调事件
                        sendUnsynMsg(msg);
                    }
                }
            } catch (Exception ex) {

            }
        }
    }
}
