/*
 * Relays raw bytes between a serial port and the channel manager, with no message queue, no
 * channel entry and no reply matching. init opens an Rs232ClientTransport on the shared static
 * port at the "TransportRs232BaudRate" setting. Each received byte block is passed straight to
 * GxChannelManager.sendBaseTransport. Outbound data goes through sendUnsynMsg(byte[]) under the
 * class lock. The Message-based overrides have empty bodies, so synchronous or Message sends on
 * this object transmit nothing.
 */
package com.melrero.device.reader.dal;

import com.melrero.device.reader.dal.base.HandlerBaseRecv;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.GxwlLog;

public class GxRs232Transport extends GxConnect {
    private static GxRs232Transport instance;

    public static GxRs232Transport getInstance() {
        if (instance == null) {
            synchronized (GxRs232Transport.class) {
                if (instance == null) {
                    instance = new GxRs232Transport();
                }
            }
        }
        return instance;
    }

    /**
     * Static and shared by every instance; setPort changes it only for clients created by later
     * init or reInit calls, not for an open one.
     */
    private static String port = "/dev/ttyS1";

    public static void setPort(String sPort) {
        port = sPort;
    }

    //region 变量
    private Rs232ClientTransport client;
    //endregion

    public GxRs232Transport() {
        try {
            System.setProperty("java.ext.dirs", "system/etc");
            this.type = 0;
        } catch (Exception e) {
        }
    }

    @Override
    public boolean init() {
        synchronized ((GxRs232Transport.class)) {
            try {
                try {
                    // A missing or non-numeric setting is ignored, and baudRate keeps its previous
                    // value.
                    this.baudRate = Integer.parseInt(Settings.getUseSettingItem("TransportRs232BaudRate").Value);
                } catch (Exception e) {
                }
                this.client = new Rs232ClientTransport(port, this.baudRate);
                this.client.onReceived = new HandlerBaseRecv() {
                    public void received(byte[] b) {
                        // Bytes are forwarded directly from the receive callback.
                        processMessage(b);
                    }
                };
                GxwlLog.i("[GxRs232Transport] initNormal success.");
                return true;
            } catch (Exception ex) {
                GxwlLog.e("[GxRs232Transport] initNormal error." + ex.getMessage());
                return false;
            }
        }
    }


    @Override
    public void dispose() {
        // Checked again inside the lock because another thread may already have disposed and
        // cleared client.
        if (this.client != null) {
            synchronized ((GxRs232Transport.class)) {
                try {
                    if (this.client != null) {
                        this.client.dispose();
                        this.client = null;
                    }
                    GxwlLog.i("[GxRs232Transport] disposeNormal success.");
                } catch (Exception e) {
                    GxwlLog.e("[GxRs232Transport] disposeNormal error.");
                }
            }
        }
    }

    /**
     * Closes any current client and opens a new one with the current port and baud rate.
     */
    public void reInit() {
        try {
            synchronized (GxRs232Transport.class) {
                try {
                    if (this.client != null) {
                        this.client.dispose();
                        this.client = null;
                    }
                    // Unlike init, a bad baud setting is not ignored here: it jumps to the catch
                    // after the old client was disposed, leaving client null and all sends doing
                    // nothing.
                    this.baudRate = Integer.parseInt(Settings.getUseSettingItem("TransportRs232BaudRate").Value);
                    this.client = new Rs232ClientTransport(port, this.baudRate);
                    this.client.onReceived = new HandlerBaseRecv() {
                        public void received(byte[] b) {
                            processMessage(b);
                        }
                    };
                } catch (Exception ex) {
                    GxwlLog.e("[GxRs232Transport] reInit error." + ex.getMessage());
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * The Message-based send and process overrides here have empty bodies; only the byte[] methods
     * carry data.
     */
    @Override
    public void sendSynMsg(Message msg, int timeout) {
    }

    @Override
    public void sendSynMsg(Message msg) {
    }

    @Override
    public void sendUnsynMsg(Message msg) {
    }

    /**
     * The only outbound path; it writes nothing if msg is null or no client is open.
     */
    public void sendUnsynMsg(byte[] msg) {
        if (msg != null && this.client != null) {
            synchronized ((GxRs232Transport.class)) {
                this.client.send(msg);
            }
        }
    }

    public void processMessage(byte[] msg) {
        try {
            // Exceptions from forwarding are swallowed so one failed block does not propagate into
            // the receive callback.
            GxChannelManager.getInstance().sendBaseTransport(msg);
        } catch (Exception e) {

        }
    }

    @Override
    public void processMessage(Message msg) {
    }
}
