/*
 * Picks the TCP connection mode from the "TcpMode" setting and keeps one GxConnect for it. reInit
 * runs asynchronously on the thread pool. Under the class lock it disposes the current connection,
 * then builds and initializes either a GxSocketServer (0) or a GxSocketClient (1). The lock
 * serializes overlapping reInit calls.
 */
package com.melrero.device.reader.dal;

import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.ThreadPoolUtils;

public class GxSocket {
    private static final int TCP_MODE_SERVER = 0;
    private static final int TCP_MODE_CLIENT = 1;

    private static GxSocket instance;

    public static GxSocket getInstance() {
        if (instance == null) {
            synchronized (GxSocket.class) {
                if (instance == null) {
                    instance = new GxSocket();
                }
            }
        }
        return instance;
    }

    /**
     * Holds the last parsed "TcpMode" value and is overwritten by each reInit.
     */
    private int tcpType = TCP_MODE_SERVER;

    /**
     * Replaced on every successful reInit; null until the first one.
     */
    GxConnect connect;

    public void reInit() {
        // Returns immediately; the new connection appears later on a pool thread.
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                synchronized (GxSocket.class) {
                    try {
                        // The old connection is disposed before the setting is read, so a bad
                        // "TcpMode" value still leaves it disposed.
                        if (connect != null)
                            connect.dispose();
                        // A non-numeric value throws and is logged. A number other than 0 or 1
                        // creates nothing, and connect still refers to the connection just
                        // disposed.
                        tcpType = Integer.parseInt(Settings.getUseSettingItem("TcpMode").Value);
                        if (tcpType == TCP_MODE_SERVER) {
                            connect = new GxSocketServer();
                            // init's boolean result is ignored, so a failed start is not reported
                            // here.
                            connect.init();
                        } else if (tcpType == TCP_MODE_CLIENT) {
                            connect = new GxSocketClient();
                            connect.init();
                        }
                    } catch (Exception e) {
                        GxwlLog.e("[GxSocket] reInit error.");
                    }
                }
            }
        });
    }
}
