/*
 * Starts and stops the reader service's components according to a service type held in a static
 * field. init and dispose switch on SERVICE_TYPE and run either the normal startup or one of two
 * serial-transport modes. reInit tears everything down, reloads the type from settings and starts
 * again on a worker thread. Normal startup first finds a baud rate the base board answers on and
 * reads the device serial to build a host name. It then starts each channel, GPIO helper and
 * business module whose setting is "1", plus several that always start. Startup and teardown hold
 * the class lock and share the initialized flag, so a second init does nothing until a dispose
 * clears the flag.
 */
package com.melrero.device.reader;

import android.content.Context;

import com.melrero.device.reader.business.Bus6b6CPingPong;
import com.melrero.device.reader.business.BusAntennaLed;
import com.melrero.device.reader.business.BusCcbChannelGuard;
import com.melrero.device.reader.business.BusChannelGuard;
import com.melrero.device.reader.business.BusEas;
import com.melrero.device.reader.business.BusEasAlarm;
import com.melrero.device.reader.business.BusHttpReport;
import com.melrero.device.reader.business.BusJSZY;
import com.melrero.device.reader.business.BusNxpAntennaLed;
import com.melrero.device.reader.business.BusResumeCache;
import com.melrero.device.reader.business.BusSFFork;
import com.melrero.device.reader.business.BusUdpReport;
import com.melrero.device.reader.business.BusWhitelistCheck;
import com.melrero.device.reader.business.BusWxlf;
import com.melrero.device.reader.business.cykeo.BusPlcReport;
import com.melrero.device.reader.dal.GxBluetooth;
import com.melrero.device.reader.dal.GxChannelManager;
import com.melrero.device.reader.dal.GxRs232;
import com.melrero.device.reader.dal.GxRs232Transport;
import com.melrero.device.reader.dal.GxRs485;
import com.melrero.device.reader.dal.GxRs485Transport;
import com.melrero.device.reader.dal.GxSocket;
import com.melrero.device.reader.dal.GxUdpMulticast;
import com.melrero.device.reader.dal.base.GxBase;
import com.melrero.device.reader.gpio.Beep;
import com.melrero.device.reader.gpio.Gin;
import com.melrero.device.reader.gpio.WatchDog;
import com.melrero.device.reader.gpio.Wiegand;
import com.melrero.device.reader.manager.DeviceSettings;
import com.melrero.device.reader.manager.ethernet.EthSettings;
import com.melrero.device.reader.manager.wifi.WifiOperator;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetReaderInfo;
import com.melrero.device.reader.protocol.gxwl.MsgBaseGetCapabilities;
import com.melrero.device.reader.protocol.gxwl.MsgBaseInventoryEpc;
import com.melrero.device.reader.protocol.gxwl.MsgBaseStop;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.ThreadPoolUtils;

import java.util.HashMap;
import java.util.Map;

public class ReaderDevice {

    /**
     * Lazily created by getInstance and shared by every caller.
     */
    private static ReaderDevice instance;

    /**
     * Service types are compared against SERVICE_TYPE in init and dispose; reInit loads
     * SERVICE_TYPE from the "ServiceType" setting as an integer.
     */
    public static final int SERVICE_TYPE_DISABLE = 0;

    public static final int SERVICE_TYPE_NORMAL = 1;

    /**
     * init and dispose have no case for 7 or for SERVICE_TYPE_DISABLE, so with either value they
     * start and stop nothing.
     */
    public static final int SERVICE_TYPE_TRANSPORTSOKCET = 7;
    public static final int SERVICE_TYPE_TRANSPORT485 = 8;
    public static final int SERVICE_TYPE_TRANSPORT232 = 9;

    public static final int SERVICE_TYPE_BURN_IN = 10;

    public static Context BASE_CONTEXT = null;

    /**
     * Empty until getDeviceSerial stores the IMEI reported by the base board; while it is null or
     * empty, getDeviceSerial queries the board again.
     */
    public static String DEVICE_SERIAL = "";
    public static int SERVICE_TYPE = SERVICE_TYPE_NORMAL;

    /**
     * Inverse of HM_BAUD_RATE: it turns an actual rate back into its index, for example 115200 to
     * 2.
     */
    public static HashMap<Integer, Integer> HM_BAUD_RATE_REVERSE = new HashMap<Integer, Integer>() {{
        put(9600, 0);
        put(19200, 1);
        put(115200, 2);
        put(230400, 3);
        put(460800, 4);
    }};

    /**
     * Index-to-rate table; tryBaseBaudRate walks its values when probing, and 2 maps to 115200.
     */
    public static HashMap<Integer, Integer> HM_BAUD_RATE = new HashMap<Integer, Integer>() {{
        put(0, 9600);
        put(1, 19200);
        put(2, 115200);
        put(3, 230400);
        put(4, 460800);
    }};

    /**
     * Index 0 to 3 gives 5 to 8 data bits; HM_DATA_BITS_INDEX holds the reverse pairs.
     */
    public static HashMap<Integer, Integer> HM_DATA_BITS = new HashMap<Integer, Integer>() {{
        put(0, 5);
        put(1, 6);
        put(2, 7);
        put(3, 8);
    }};

    public static HashMap<Integer, Integer> HM_DATA_BITS_INDEX = new HashMap<Integer, Integer>() {{
        put(5, 0);
        put(6, 1);
        put(7, 2);
        put(8, 3);
    }};

    /**
     * Index-to-value table for parity; every pair here appears reversed in HM_PARITY_INDEX, so a
     * value converted through one table and back returns the same index.
     */
    public static HashMap<Integer, Integer> HM_PARITY = new HashMap<Integer, Integer>() {{
        put(0, 2);
        put(1, 1);
        put(2, 3);
        put(3, 4);
        put(4, 0);
    }};

    public static HashMap<Integer, Integer> HM_PARITY_INDEX = new HashMap<Integer, Integer>() {{
        put(2, 0);
        put(1, 1);
        put(3, 2);
        put(4, 3);
        put(0, 4);
    }};

    /**
     * Indexes 0 and 1 both give 1 stop bit. The reverse table maps 1 back to index 0 and 2 to
     * index 2, so index 1 is never produced by the reverse lookup.
     */
    public static HashMap<Integer, Integer> HM_STOP_BITS = new HashMap<Integer, Integer>() {{
        put(0, 1);
        put(1, 1);
        put(2, 2);
    }};

    public static HashMap<Integer, Integer> HM_STOP_BITS_INDEX = new HashMap<Integer, Integer>() {{
        put(1, 0);
        put(2, 2);
    }};

    /**
     * Set true only at the very end of a successful initNormal and cleared by every dispose
     * method; the init methods return 1 early while it is true.
     */
    private boolean initialized = false;

    /**
     * Double-checked creation under the class lock: the second null check stops a second instance
     * when two threads both pass the first check before either has assigned it.
     */
    public static ReaderDevice getInstance() {
        if (instance == null) {
            synchronized (ReaderDevice.class) {
                if (instance == null) {
                    instance = new ReaderDevice();
                }
            }
        }
        return instance;
    }

    /**
     * Dispatches on the current SERVICE_TYPE. Burn-in mode also goes through initNormal here, and
     * initBurnIn is a separate entry point. Any value without a case starts nothing, and the
     * method returns 0 in every case.
     */
    public int init() {
        switch (SERVICE_TYPE) {
            case SERVICE_TYPE_NORMAL:
                initNormal();
                break;
            case SERVICE_TYPE_TRANSPORT485:
                initRs485Transport();
                break;
            case SERVICE_TYPE_TRANSPORT232:
                initRs232Transport();
                break;
            case SERVICE_TYPE_BURN_IN:
                initNormal();
                break;
        }

        return 0;
    }

    /**
     * Returns true once the base board answers a reader-info query with return code 0. It tries
     * the saved rate first and only probes the others if that fails.
     */
    public boolean tryBaseBaudRate() {
        try {
            String oldBaudRate = Settings.getUseSettingItem("BaseBaudRate").Value;
            MsgAppGetReaderInfo msg = new MsgAppGetReaderInfo();
            // Obtains the GxBase instance, then waits 500 ms before the first query is sent on it.
            GxBase.getInstance();
            Thread.sleep(500);
            GxBase.getInstance().sendSynMsg(msg , 1000);
            if (msg.getRtCode() != 0) {
                // Probe each supported baud rate until the base board answers
                for (Map.Entry<Integer, Integer> entry : HM_BAUD_RATE.entrySet()) {
                    // The setting stores the rate itself, such as "115200", not its table index,
                    // and reOpen follows the write so the link is reopened with that candidate in
                    // place.
                    Settings.setUseSettingItem("BaseBaudRate", "" + entry.getValue());
                    GxBase.getInstance().reOpen();
                    Thread.sleep(500);
                    // A fresh message is made for each attempt, so a return code left from the
                    // previous query is not read again.
                    msg = new MsgAppGetReaderInfo();
                    GxBase.getInstance().sendSynMsg(msg , 1000);
                    // On success the probed rate stays saved as BaseBaudRate, and later starts try
                    // it first.
                    if (msg.getRtCode() == 0)
                        return true;
                }
                // When no rate answers, the original setting is written back and the link reopened
                // before false is returned.
                Settings.setUseSettingItem("BaseBaudRate", oldBaudRate);
                GxBase.getInstance().reOpen();
                return false;
            } else
                return true;
        } catch (Exception e) {
            // Any exception, including an interrupted sleep, reports failure without further
            // handling.
            return false;
        }
    }

    /**
     * Runs only while DEVICE_SERIAL is empty. It reads the IMEI, saves a default host name of
     * "UHF-" followed by the serial when none is stored, and restarts the network links. All
     * exceptions are swallowed.
     */
    private void getDeviceSerial()
    {
        try
        {
            if(DEVICE_SERIAL == null || "".equals(DEVICE_SERIAL)){
                MsgAppGetReaderInfo msgGetInfo = new MsgAppGetReaderInfo();
                GxBase.getInstance().sendSynMsg(msgGetInfo);
                if (msgGetInfo.getRtCode() == 0) {
                    // If the query fails, DEVICE_SERIAL keeps its empty value and the next call
                    // queries again.
                    DEVICE_SERIAL = msgGetInfo.getImei();
                }

                Settings settings = Settings.getUseSettingItem("DeviceHostName");
                String deviceHostName;
                if (settings.Value == null || settings.Value.equals("")) {
                    // For a serial of 8612 this gives "UHF-8612". It is persisted, so later runs
                    // reuse the stored name instead of rebuilding it.
                    deviceHostName = "UHF-" + DEVICE_SERIAL;
                    Settings.setUseSettingItem("DeviceHostName", deviceHostName);
                } else {
                    deviceHostName = settings.Value;
                }

                DeviceSettings.getInstance().setDeviceHostName(deviceHostName);
                // Ethernet is restarted, and Wi-Fi is disconnected and reconnected only when
                // already open, after the new host name has been handed to DeviceSettings.
                EthSettings.getInstance().reStart();
                if(WifiOperator.getInstance().isWifiOpened()) {
                    WifiOperator.getInstance().disconnect();
                    WifiOperator.getInstance().reconnect();
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Holds the class lock for the whole sequence. It returns 1 if already initialized and 0
     * otherwise, even after a failure. If any step throws, an error beep sounds and initialized
     * stays false, so the next call repeats every step from the start.
     */
    public int initNormal() {
        synchronized (ReaderDevice.class) {

            try {
                if (initialized)
                    return 1;

                // A failed baud probe only sounds an error beep; startup continues, but the device
                // serial and host name are not read.
                if (!tryBaseBaudRate()) {
                    Beep.getInstance().err();
                } else {
                    getDeviceSerial();
                }

                //无论以太网，485连接情况长连接都要打开
                GxChannelManager.getInstance().init();

                // Each optional component below starts only when its setting exists and its value
                // is exactly "1".
                Settings settings = Settings.getUseSettingItem("EnableEthernet");
                if (settings != null &&
                        settings.Value.equals("1")) {
                    GxSocket.getInstance().reInit();
                }

                settings = Settings.getUseSettingItem("EnableRs232");
                if (settings != null &&
                        settings.Value.equals("1")) {
                    GxRs232.getInstance().reInit();
                }

                settings = Settings.getUseSettingItem("EnableRs485");
                if (settings != null &&
                        settings.Value.equals("1")) {
                    GxRs485.getInstance().reInit();
                }

                settings = Settings.getUseSettingItem("EnableWiegand");
                if (settings != null &&
                        settings.Value.equals("1")) {
                    Wiegand.getInstance().init();
                }

                settings = Settings.getUseSettingItem("EnableUdp");
                if (settings != null &&
                        settings.Value.equals("1")) {
                    GxUdpMulticast.getInstance().init();
                }

                settings = Settings.getUseSettingItem("EnableBluetooth");
                if (settings != null &&
                        settings.Value.equals("1")) {
                    GxBluetooth.getInstance().init();
                }

                settings = Settings.getUseSettingItem("EnableWhitelistCheck");
                if (settings != null &&
                        settings.Value.equals("1")) {
                    BusWhitelistCheck.getInstance().reInit();
                }

                settings = Settings.getUseSettingItem("EnableUdpReport");
                if (settings != null &&
                        settings.Value.equals("1")) {
                    BusUdpReport.getInstance().reInit();
                }

                settings = Settings.getUseSettingItem("EnableBusSfFork");
                if (settings != null &&
                        settings.Value.equals("1")) {
                    BusSFFork.getInstance().reInit();
                }

                settings = Settings.getUseSettingItem("EnableHttpReport");
                if (settings != null &&
                        settings.Value.equals("1")) {
                    BusHttpReport.getInstance().reInit();
                }

                settings = Settings.getUseSettingItem("EnableCacheResume");
                if (settings != null &&
                        settings.Value.equals("1")) {
                    BusResumeCache.getInstance().reInit();
                }

                settings = Settings.getUseSettingItem("EnableInventoryHybrid");
                if (settings != null &&
                        settings.Value.equals("1")) {
                    Bus6b6CPingPong.getInstance().reInit();
                }

                settings = Settings.getUseSettingItem("EnableWatchDog");
                if (settings != null &&
                        settings.Value.equals("1"))
                {
                    WatchDog.getInstance().reInit();
                }

                settings = Settings.getUseSettingItem("EnableGin");
                if (settings != null
                        && settings.Value.equals("1"))
                {
                    Gin.getInstance().reInit();
                }

                // These modules start on every normal startup, whatever the settings hold.
                BusEas.getInstance().init();

                BusEasAlarm.getInstance().init();

                BusChannelGuard.getInstance().reInit();
                BusPlcReport.getInstance().reInit();
                BusNxpAntennaLed.getInstance().reInit();
                BusCcbChannelGuard.getInstance().reInit();

                BusJSZY.getInstance().reInit();

                BusWxlf.getInstance().reInit();

                settings = Settings.getUseSettingItem("EnableBusLedBoard");
                if (settings != null &&
                        settings.Value.equals("1")) {
                    BusAntennaLed.getInstance().reInit();
                }

                settings = Settings.getUseSettingItem("GroupReportOnOff");
                if (settings != null &&
                        settings.Value.equals("1")) {
                    BusGroupReport.getInstance().reInit();
                }

                // Reached only when no earlier step threw; the normal beep and the flag mark a
                // complete startup.
                Beep.getInstance().normal();
                initialized = true;

                GxwlLog.i("===================== [uhf service on created] ====================");
            } catch (Exception ex) {
                GxwlLog.e("[ReaderDevice]application create error || " + ex.getMessage());
                Beep.getInstance().err();
            }
            return 0;
        }
    }

    /**
     * Runs the normal startup and then starts an EPC inventory on every antenna the reader
     * reports. Exceptions are ignored and it always returns 0.
     */
    public int initBurnIn() {

        try {
            initNormal();

            //开启多天线和带频
            MsgBaseInventoryEpc msg = new MsgBaseInventoryEpc();

            // Enable every antenna the reader reports
            MsgBaseGetCapabilities msgBaseGetCapabilities = new MsgBaseGetCapabilities();
            // Capabilities are queried with a 1000 ms timeout; if the query fails, the inventory
            // is limited to the first antenna (mask 1).
            GxBase.getInstance().sendSynMsg(msgBaseGetCapabilities, 1000);
            if (msgBaseGetCapabilities.getRtCode() == 0) {
                long antEnable = 0;
                // Entry i holds 1L << i, so OR-ing entries 0 to n-1 sets the low n bits.
                HashMap<Integer, Long> hpAntEnum = new HashMap<Integer, Long>() {{
                    put(0, 0x00000001L);
                    put(1, 0x00000002L);
                    put(2, 0x00000004L);
                    put(3, 0x00000008L);
                    put(4, 0x00000010L);
                    put(5, 0x00000020L);
                    put(6, 0x00000040L);
                    put(7, 0x00000080L);
                    put(8, 0x00000100L);
                    put(9, 0x00000200L);
                    put(10, 0x00000400L);
                    put(11, 0x00000800L);
                    put(12, 0x00001000L);
                    put(13, 0x00002000L);
                    put(14, 0x00004000L);
                    put(15, 0x00008000L);
                    put(16, 0x00010000L);
                    put(17, 0x00020000L);
                    put(18, 0x00040000L);
                    put(19, 0x00080000L);
                    put(20, 0x00100000L);
                    put(21, 0x00200000L);
                    put(22, 0x00400000L);
                    put(23, 0x00800000L);
                    put(24, 0x01000000L);
                    put(25, 0x02000000L);
                    put(26, 0x04000000L);
                    put(27, 0x08000000L);
                    put(28, 0x10000000L);
                    put(29, 0x20000000L);
                    put(30, 0x40000000L);
                    put(31, 0x80000000L);
                }};
                // A count of 4 gives 0x1 | 0x2 | 0x4 | 0x8 = 0xF. A count of 0 or above 32 falls
                // back to mask 1, which keeps the lookups inside the 32 table entries.
                if (msgBaseGetCapabilities.getAntennaCount() > 0 &&
                        msgBaseGetCapabilities.getAntennaCount() <= 32) {
                    for (int i = 0; i < msgBaseGetCapabilities.getAntennaCount(); i++) {
                        antEnable = antEnable | hpAntEnum.get(i);
                    }
                } else
                    antEnable = 1;

                msg.setAntennaEnable(antEnable);
            } else {
                msg.setAntennaEnable(1L);
            }
            // Inventory mode 1 is set on the message before the synchronous send.
            msg.setInventoryMode(1);
            GxBase.getInstance().sendSynMsg(msg);
        }
        catch (Exception e) {}
        return 0;
    }

    /**
     * Startup for the RS-485 transport mode. Ethernet, RS-232 and the watchdog are optional here;
     * the plain GxRs485 channel is not started, and GxRs485Transport is started last. A long beep
     * signals success, and an error beep plus a log line signal failure.
     */
    public int initRs485Transport() {
        synchronized (ReaderDevice.class) {
            try {
                if (initialized)
                    return 1;
                GxChannelManager.getInstance().init();

                Settings settings = Settings.getUseSettingItem("EnableEthernet");
                if (settings != null &&
                        settings.Value.equals("1")) {
                    GxSocket.getInstance().reInit();
                }

                settings = Settings.getUseSettingItem("EnableRs232");
                if (settings != null &&
                        settings.Value.equals("1")) {
                    GxRs232.getInstance().reInit();
                }

                settings = Settings.getUseSettingItem("EnableWatchDog");
                if (settings != null &&
                        settings.Value.equals("1")) {
                    WatchDog.getInstance().reInit();
                }

                GxRs485Transport.getInstance().init();
                Beep.getInstance().longBeep();
            } catch (Exception e) {
                Beep.getInstance().err();
                GxwlLog.e("[ReaderDevice]application create error.");
            }
            return 0;
        }
    }

    /**
     * Mirror of initRs485Transport with the serial roles swapped. RS-485 is the optional port, and
     * GxRs232Transport is started last.
     */
    public int initRs232Transport() {
        synchronized (ReaderDevice.class) {
            try {
                if (initialized)
                    return 1;
                GxChannelManager.getInstance().init();

                Settings settings = Settings.getUseSettingItem("EnableEthernet");
                if (settings != null &&
                        settings.Value.equals("1")) {
                    GxSocket.getInstance().reInit();
                }

                settings = Settings.getUseSettingItem("EnableRs485");
                if (settings != null &&
                        settings.Value.equals("1")) {
                    GxRs485.getInstance().reInit();
                }

                settings = Settings.getUseSettingItem("EnableWatchDog");
                if (settings != null &&
                        settings.Value.equals("1")) {
                    WatchDog.getInstance().reInit();
                }

                GxRs232Transport.getInstance().init();
                Beep.getInstance().longBeep();
            } catch (Exception e) {
                Beep.getInstance().err();
                GxwlLog.e("[ReaderDevice]application create error.");
            }
            return 0;
        }
    }

    /**
     * In both transport modes the GxBase transport flag is cleared before the matching teardown
     * runs. Types without a case dispose nothing.
     */
    public void dispose() {
        switch (SERVICE_TYPE) {
            case SERVICE_TYPE_NORMAL:
                disposeNormal();
                break;
            case SERVICE_TYPE_TRANSPORT485:
                GxBase.getInstance().setTransport(false);
                disposeRs485Transport();
                break;
            case SERVICE_TYPE_TRANSPORT232:
                GxBase.getInstance().setTransport(false);
                disposeRs232Transport();
                break;
            case SERVICE_TYPE_BURN_IN:
                disposeNormal();
                break;
        }
    }

    /**
     * Clears initialized before tearing down, so a following init runs in full even if a dispose
     * call throws partway. GxBase is disposed after the other listed components. Business modules,
     * the socket and the watchdog are not touched here.
     */
    public void disposeNormal() {
        synchronized (ReaderDevice.class) {
            try {
                initialized = false;

                Gin.getInstance().dispose();
                GxRs232.getInstance().dispose();
                GxRs485.getInstance().dispose();
                GxChannelManager.getInstance().dispose();
                Wiegand.getInstance().dispose();
                GxUdpMulticast.getInstance().dispose();
                GxBluetooth.getInstance().dispose();
                GxBase.getInstance().dispose();
                GxwlLog.i("===================== [uhf service disposed] ====================");
            } catch (Exception ex) {
                GxwlLog.e("[ReaderDevice]application disposeNormal error.");
            }
        }
    }

    /**
     * The stop message is packed and passed to the channel manager before the normal teardown
     * disposes the channels. Any exception skips the rest silently, including disposeNormal.
     */
    public void disposeBurnIn() {
        try {
            MsgBaseStop msg = new MsgBaseStop();
            msg.pack();
            GxChannelManager.getInstance().processMessage(msg);
            disposeNormal();
        } catch (Exception e) {
        }
    }

    /**
     * Teardown for RS-485 transport mode. The channel manager, the RS-232 port and the transport
     * are disposed before GxBase.
     */
    public void disposeRs485Transport() {
        synchronized (ReaderDevice.class) {
            initialized = false;
            GxChannelManager.getInstance().dispose();
            GxRs232.getInstance().dispose();
            GxRs485Transport.getInstance().dispose();
            GxBase.getInstance().dispose();
        }
    }

    /**
     * Same teardown as the RS-485 variant, with RS-485 as the plain port and the RS-232 transport
     * disposed.
     */
    public void disposeRs232Transport() {
        synchronized (ReaderDevice.class) {
            initialized = false;
            GxChannelManager.getInstance().dispose();
            GxRs485.getInstance().dispose();
            GxRs232Transport.getInstance().dispose();
            GxBase.getInstance().dispose();
        }
    }

    /**
     * Rebuilds the service off the caller's thread. The class lock is held across dispose, the
     * type reload and init, so no other startup or teardown interleaves. The nested methods lock
     * the same class again, which Java monitors allow.
     */
    public void reInit() {
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                synchronized (ReaderDevice.class) {
                    try {
                        dispose();
                        // The old type selects what dispose tears down, and the newly read type
                        // selects what init starts. If parsing fails, the old setup is already
                        // disposed, init is skipped and only the log line records it.
                        SERVICE_TYPE = Integer.parseInt(Settings.getUseSettingItem("ServiceType").Value);
                        // Waits 100 ms between teardown and the new startup.
                        Thread.sleep(100);
                        init();
                    } catch (Exception e) {
                        GxwlLog.e("[ReaderDevice] reInit error.");
                    }
                }
            }
        });
    }
}
