/*
 * Relays raw bytes between an RS485 serial port and the channel manager, with no message queue or
 * reply matching. init reads the line settings from one colon-separated setting and opens an
 * Rs485ClientTransport on the shared static port. Each received block is forwarded directly to
 * GxChannelManager.sendBaseTransport. The byte[] send path writes under the class lock, while the
 * Message-based overrides have empty bodies.
 */
package com.melrero.device.reader.dal;

import com.melrero.device.reader.dal.base.HandlerBaseRecv;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.GxwlLog;

public class GxRs485Transport extends GxConnect {
    private static GxRs485Transport instance;

    public static GxRs485Transport getInstance() {
        if (instance == null) {
            synchronized (GxRs485Transport.class) {
                if (instance == null) {
                    instance = new GxRs485Transport();
                }
            }
        }
        return instance;
    }

    /**
     * Static and shared by all instances; setPort affects only clients created afterwards by init
     * or reInit.
     */
    private static String port = "/dev/ttyS3";

    public static void setPort(String sPort) {
        port = sPort;
    }

    //region 变量
    private Rs485ClientTransport client;
    //endregion

    public GxRs485Transport() {
        try {
            System.setProperty("java.ext.dirs", "system/etc");
            this.type = 1;
        } catch (Exception e) {
        }
    }

    @Override
    public boolean init() {
        synchronized ((GxRs485Transport.class)) {
            // Defaults of 8 data bits, parity 0 and 1 stop bit are used when the setting is absent
            // or malformed.
            int iDataBits = 8;
            int iParity = 0;
            int iStopBits = 1;
            try {
                // The expected format is "baud:dataBits:parity:stopBits", for example
                // "9600:8:0:1". Any other count of parts leaves all defaults and the previous
                // baudRate.
                String[] arrRs485Param = Settings.getUseSettingItem("TransportRs485Param").Value.split(":");
                if (arrRs485Param != null && arrRs485Param.length == 4) {
                    // Fields are parsed in order inside one try. With "9600:8:x:1", baudRate
                    // becomes 9600 and data bits 8, while parity and stop bits keep their
                    // defaults.
                    this.baudRate = Integer.parseInt(arrRs485Param[0]);
                    iDataBits = Integer.parseInt(arrRs485Param[1]);
                    iParity = Integer.parseInt(arrRs485Param[2]);
                    iStopBits = Integer.parseInt(arrRs485Param[3]);
                }
            } catch (Exception e) {

            }
            try {
                // Failure to open the port is logged, and init returns false.
                this.client = new Rs485ClientTransport(port, this.baudRate, iDataBits, iParity, iStopBits);
                this.client.onReceived = new HandlerBaseRecv() {
                    public void received(byte[] b) {
                        // Bytes are forwarded directly from the receive callback, with no queue.
                        processMessage(b);
                    }
                };
                GxwlLog.i("[GxRs485Transport] initNormal success.");
                return true;
            } catch (Exception ex) {
                GxwlLog.e("[GxRs485Transport] initNormal error." + ex.getMessage());
                return false;
            }
        }
    }


    @Override
    public void dispose() {
        if (this.client != null) {
            // Re-checked inside the lock in case a concurrent dispose already cleared client.
            synchronized ((GxRs485Transport.class)) {
                try {
                    if (this.client != null) {
                        this.client.dispose();
                        this.client = null;
                    }
                    GxwlLog.i("[GxRs485Transport] disposeNormal success.");
                } catch (Exception e) {
                    GxwlLog.e("[GxRs485Transport] disposeNormal error.");
                }
            }
        }
    }

    /**
     * Runs dispose, a 100 ms pause and init while holding the class lock; Java locks are
     * reentrant, so the nested synchronized blocks in dispose and init do not block. init's
     * boolean result is ignored, so a failed reopen is visible only in its log.
     */
    public void reInit() {
        try {
            synchronized (GxRs485Transport.class) {
                try {
                    // 以正常方式释放，并等待 100 毫秒
                    this.dispose();
                    Thread.sleep(100);

                    init();

                } catch (Exception ex) {
                    GxwlLog.e("[GxRs485Transport] reInit error." + ex.getMessage());
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * These Message-based overrides have empty bodies; data goes only through the byte[] methods.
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
     * Writes nothing when msg is null or no client is open.
     */
    public void sendUnsynMsg(byte[] msg) {
        if (msg != null && this.client != null) {
            synchronized ((GxRs485Transport.class)) {
                this.client.send(msg);
            }
        }
    }

    public void processMessage(byte[] msg) {
        try {
            // Exceptions are swallowed so a failed forward does not propagate into the receive
            // callback.
            GxChannelManager.getInstance().sendBaseTransport(msg);
        } catch (Exception e) {

        }
    }

    @Override
    public void processMessage(Message msg) {
    }
}
