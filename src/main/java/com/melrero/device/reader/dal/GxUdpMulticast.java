/*
 * Runs the reader's UDP multicast discovery and remote-configuration service. init loads the
 * target group settings, resolves the device serial if it is still unknown, and then process
 * starts two pooled loops. One loop periodically multicasts a status line built by getCastStr. The
 * other joins a server group and hands each received datagram to processMsg, which parses
 * ^KEY:VALUE,...$ commands. Commands addressed to this reader go to GxChannelManager as protocol
 * messages, and a fixed serial and MAC pair can extend the casting window or start an upgrade.
 * keepRun, the two sockets and keepRunWaitObject are shared by both loops, and dispose closes the
 * sockets, clears keepRun and wakes the loops so they exit.
 */
package com.melrero.device.reader.dal;

import com.melrero.device.reader.ReaderDevice;
import com.melrero.device.reader.dal.base.GxBase;
import com.melrero.device.reader.manager.ethernet.EthSettings;
import com.melrero.device.reader.manager.upgrade.UpgradeApk;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetReaderInfo;
import com.melrero.device.reader.protocol.gxwl.MsgAppReset;
import com.melrero.device.reader.protocol.gxwl.MsgAppRestoreDefault;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetEthernetIP;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetTcpMode;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.StringUtils;
import com.melrero.device.reader.utils.SystemClock;
import com.melrero.device.reader.utils.ThreadPoolUtils;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.URLDecoder;

public class GxUdpMulticast {
    private static GxUdpMulticast instance = null;

    /**
     * Lazily creates the shared instance, checking a second time under the class lock so
     * concurrent first callers get one object; init and dispose lock the same class object.
     */
    public static GxUdpMulticast getInstance() {
        if (instance == null) {
            synchronized (GxUdpMulticast.class) {
                if (instance == null) {
                    instance = new GxUdpMulticast();
                }
            }
        }
        return instance;
    }

    /**
     * Group and port the status line is sent to; init overwrites both from Settings, and because
     * they are static every instance shares them.
     */
    private static String castAddress = "230.1.1.168";
    private static int castPort = 8161;
    /**
     * Group and port the listener joins to receive commands; unlike the cast target, these are
     * never reloaded from Settings.
     */
    private static String castServerAddress = "230.1.1.169";
    private static int castServerPort = 8162;
    /**
     * Run flag read by both loops; init sets it and dispose clears it, and while it is true a
     * second init returns without starting another pair of loops.
     */
    private boolean keepRun = false;
    /**
     * Milliseconds the cast loop waits between sends.
     */
    private int interval = 8000;

    /**
     * Monitor both loops wait on, so dispose can wake them at once with notifyAll instead of
     * letting them sleep out their timeouts.
     */
    private Object keepRunWaitObject = new Object();

    /**
     * Last status line built; getCastStr returns it unchanged when building a new one fails.
     */
    private String castStr = "";
    /**
     * Every accepted command must start with msgPref and end with msgSuf, and the outgoing status
     * line is wrapped in the same pair.
     */
    private String msgPref = "^";
    private String msgSuf = "$";


    /**
     * Serial used both in the status line and to decide whether a command targets this reader;
     * init fills it from the reader when it is empty.
     */
    private String deviceSerial = ReaderDevice.DEVICE_SERIAL;

    /**
     * Sockets are created lazily inside the loops and are closed and nulled by dispose.
     */
    MulticastSocket ms = null;
    MulticastSocket msServer = null;
    DatagramPacket dataPacket = null;

    /**
     * Casting only happens while no more than castKeepTime ms have passed since lastCastTime,
     * which a RUN_CAST command refreshes; with the 8000 ms interval, one RUN_CAST yields about 22
     * sends over the following 180000 ms.
     */
    private long lastCastTime = 0;
    private long castKeepTime = 180000;

    public GxUdpMulticast() {

    }

    /**
     * Starts the service once: returns 1 without doing anything if the loops are already running,
     * otherwise 0, including when loading settings or looking up the serial failed.
     */
    public int init() {
        synchronized (GxUdpMulticast.class) {
            try {
                if (keepRun) {
                    return 1;
                }

                // Set before anything can fail so the loops started by process see it true; a
                // failure in the settings block below is swallowed and the loops still start.
                keepRun = true;
                try {
                    castAddress = Settings.getUseSettingItem("230.1.1.168").Value;
                    castPort = Integer.parseInt(Settings.getUseSettingItem("8161").Value);

                    // The serial query is a synchronous round trip through GxBase; only a zero
                    // return code copies the IMEI into deviceSerial and
                    // ReaderDevice.DEVICE_SERIAL, otherwise the serial stays empty.
                    if (deviceSerial == null || "".equals(deviceSerial)) {
                        MsgAppGetReaderInfo msgAppGetReaderInfo = new MsgAppGetReaderInfo();
                        GxBase.getInstance().sendSynMsg(msgAppGetReaderInfo);
                        if (msgAppGetReaderInfo.getRtCode() == 0) {
                            deviceSerial = msgAppGetReaderInfo.getImei();
                            ReaderDevice.DEVICE_SERIAL = deviceSerial;
                        }
                    }
                } catch (Exception e3) {
                }

                process();
            } catch (Exception e1) {
            }
        }

        return 0;
    }

    /**
     * Submits the two loops to the thread pool and returns at once; each loop swallows its own
     * exceptions and keeps going while keepRun is true.
     */
    public void process() {
        //UDP组播传播,向外广播该设备的一些信息
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                while (keepRun) {
                    try {
                        // Waiting before sending means the first status line goes out one interval
                        // after start; a notifyAll from dispose cuts the wait short.
                        synchronized (keepRunWaitObject) {
                            keepRunWaitObject.wait(interval);
                        }

                        // Created on first use with TTL 32 and reused for every later send until
                        // dispose nulls it.
                        if (ms == null) {
                            ms = new MulticastSocket();
                            ms.setTimeToLive(32);
                        }

                        long nowCastTime = SystemClock.now();
                        // When the last RUN_CAST is older than castKeepTime the send is skipped,
                        // but the loop keeps running.
                        if ((nowCastTime - lastCastTime) <= castKeepTime) {
                            // The status line is rebuilt every time so it reflects the current
                            // network and TCP settings, and the group name is resolved again on
                            // each send.
                            byte data[] = getCastStr().getBytes();
                            InetAddress address = InetAddress.getByName(castAddress);
                            dataPacket = new DatagramPacket(data, data.length, address, castPort);
                            ms.send(dataPacket);

                        }
                    } catch (Exception e) {
                    }
                }
            }
        });

        //启动监听组播服务器端消息
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                while (keepRun) {
                    try {
                        synchronized (keepRunWaitObject) {
                            // Pause between receives; a notifyAll from dispose ends it early.
                            keepRunWaitObject.wait(3000);
                        }

                        // Bound to castServerPort and joined to the server group once, then reused
                        // for every receive.
                        if (msServer == null) {
                            InetAddress address = InetAddress.getByName(castServerAddress);
                            msServer = new MulticastSocket(castServerPort);
                            msServer.setTimeToLive(32);
                            msServer.joinGroup(address);
                        }

                        // A fresh 1024-byte buffer for each datagram; the socket cuts a longer
                        // datagram down to the buffer size.
                        byte[] buf = new byte[1024];
                        DatagramPacket dpServer = new DatagramPacket(buf, buf.length);
                        // Blocks until a datagram arrives; closing msServer in dispose makes this
                        // throw, and the catch lets the loop recheck keepRun.
                        msServer.receive(dpServer);
                        if (dpServer.getLength() > 0) {
                            processMsg(new String(buf, 0, dpServer.getLength()));
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Parses one command and acts on it. An exception thrown here, such as a non-numeric port in
     * SET_TCP_MODE, reaches the listener loop's catch, and the message is dropped.
     */
    public void processMsg(String msg) {

        if (msg != null) {
            String s = msg.trim();
            // Only framed text is handled, e.g. ^SERIAL_NO:123,COMMAND:RESET$; the frame markers
            // are stripped, and the rest is split into comma-separated KEY:VALUE pairs.
            if (!s.isEmpty() && s.startsWith(msgPref) && s.endsWith(msgSuf)) {
                GxwlLog.i("[udp] receive message[" + s + "]");
                s = StringUtils.trimEnd(StringUtils.trimStart(s, msgPref), msgSuf);
                String[] paramArray = s.split(",");
                if (paramArray != null && paramArray.length > 0) {
                    String sSerialNo = "";
                    String sMac = "";
                    String sCommand = "";
                    String sParam = "";

                    for (int i = 0; i < paramArray.length; i++) {
                        // Each pair is split on every colon and only the text between the first
                        // and second colon is kept as the value; unknown keys are ignored and a
                        // repeated key keeps its last value.
                        String[] kvArray = paramArray[i].split(":");
                        if (kvArray != null) {
                            if (kvArray[0].equals("SERIAL_NO")) {
                                sSerialNo = kvArray[1];
                            } else if (kvArray[0].equals("MAC")) {
                                sMac = kvArray[1];
                            } else if (kvArray[0].equals("COMMAND")) {
                                sCommand = kvArray[1];
                            } else if (kvArray[0].equals("PARAM")) {
                                sParam = kvArray[1];
                            }
                        }
                    }
                    String RFID_READER_INFORMATION = deviceSerial; //读写器通用字符串描述
                    // The local MAC has its colons turned into dashes and is upper-cased, while
                    // the received MAC is compared exactly as sent, so a command targets this
                    // reader when either its serial matches or its MAC is in that form.
                    String MAC = EthSettings.getInstance().getEthMac().replace(":", "-").toUpperCase();
                    //开始校验设备自身序列号
                    if (RFID_READER_INFORMATION.equals(sSerialNo) || MAC.toUpperCase().equals(sMac)) {
                        // Each recognised command is packed into its protocol message and handed
                        // to GxChannelManager.processMessage; an unknown command does nothing.
                        if (sCommand.equals("RD")) {   //恢复默认设置
                            MsgAppRestoreDefault msgAppRestoreDefault = new MsgAppRestoreDefault();
                            msgAppRestoreDefault.setCheckCode(1520805210);
                            msgAppRestoreDefault.pack();
                            GxChannelManager.getInstance().processMessage(msgAppRestoreDefault);
                        } else if (sCommand.equals("RESET")) {    //重启设备
                            MsgAppReset msgAppReset = new MsgAppReset();
                            GxChannelManager.getInstance().processMessage(msgAppReset);
                        } else if (sCommand.equals("SET_ETH_IP_AUTO")) {    //设置自动获取有线网络参数
                            MsgAppSetEthernetIP msgAppSetEthernetIP = new MsgAppSetEthernetIP();
                            // Auto mode is requested with setAutoIp(0); the static branch below
                            // uses 1.
                            msgAppSetEthernetIP.setAutoIp(0);
                            msgAppSetEthernetIP.pack();
                            GxChannelManager.getInstance().processMessage(msgAppSetEthernetIP);
                        } else if (sCommand.equals("SET_ETH_IP_STATIC")) {  //设置有线设置参数
                            // PARAM is ip|mask|gateway with optional |dns1|dns2. Fewer than three
                            // fields sends nothing, and DNS is set only when exactly five fields
                            // are given, so the fourth field of a four-field PARAM is not used.
                            String[] arrParam = sParam.split("\\|");
                            if (arrParam != null) {
                                MsgAppSetEthernetIP msgAppSetEthernetIP = null;
                                if (arrParam.length >= 3) {
                                    msgAppSetEthernetIP = new MsgAppSetEthernetIP();
                                    msgAppSetEthernetIP.setAutoIp(1);
                                    msgAppSetEthernetIP.setIp(arrParam[0]);
                                    msgAppSetEthernetIP.setMask(arrParam[1]);
                                    msgAppSetEthernetIP.setGateway(arrParam[2]);

                                    if (arrParam.length == 5) {
                                        msgAppSetEthernetIP.setDns1(arrParam[3]);
                                        msgAppSetEthernetIP.setDns2(arrParam[4]);
                                    }
                                }

                                if (msgAppSetEthernetIP != null) {
                                    msgAppSetEthernetIP.pack();
                                    GxChannelManager.getInstance().processMessage(msgAppSetEthernetIP);

                                }
                            }
                        } else if (sCommand.equals("SET_TCP_MODE")) {    ///设置Tcp连接模式
                            String[] arrParam = sParam.split("\\|");
                            // Requires exactly mode|serverPort|clientIp|clientPort; any other
                            // field count is ignored.
                            if (arrParam != null && arrParam.length == 4) {
                                MsgAppSetTcpMode msgAppSetTcpMode = new MsgAppSetTcpMode();
                                msgAppSetTcpMode.setTcpMode(Integer.parseInt(arrParam[0]));
                                msgAppSetTcpMode.setServerPort(Integer.parseInt(arrParam[1]));
                                msgAppSetTcpMode.setClientIp(arrParam[2]);
                                msgAppSetTcpMode.setClientPort(Integer.parseInt(arrParam[3]));
                                msgAppSetTcpMode.pack();
                                GxChannelManager.getInstance().processMessage(msgAppSetTcpMode);
                            }
                        }
                    } else {
                        // A command not addressed to this reader is handled only when its serial
                        // and MAC both equal these fixed values; here the received MAC is
                        // upper-cased before the comparison.
                        if (sSerialNo.equals("00000000000000000000") && sMac.toUpperCase().equals("FF-FF-FF-FF-FF-FF-FF")) {
                            if (sCommand.equals("RUN_CAST")) {
                                // Restarts the casting window checked by the cast loop.
                                lastCastTime = SystemClock.now();
                            } else if (sCommand.equals("HTTP_UP")) {
                                try {
                                    // PARAM may be URL-encoded; if decoding fails, the raw text is
                                    // split instead. At least two pipe-separated fields are
                                    // required, and only the first is passed to
                                    // UpgradeApk.fromHttp.
                                    sParam = URLDecoder.decode(sParam, "ascii");
                                } catch (Exception e) {
                                }
                                String[] arrParam = sParam.split("\\|");
                                if (arrParam != null && arrParam.length >= 2) {

                                    UpgradeApk.getInstance().fromHttp(arrParam[0]);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Refreshes the Ethernet state through EthSettings and builds the status line; on any
     * exception the previous castStr is returned unchanged.
     */
    private String getCastStr() {
        try {
            // In DHCP mode, the values just read are also written back to Settings, so the stored
            // Ethernet settings track the lease.
            if (EthSettings.getInstance().getStatic()) {
                EthSettings.getInstance().get();
            } else {
                EthSettings.getInstance().getDhcp();
                Settings.setUseSettingItem("EthernetIp", EthSettings.getInstance().mEthIpAddress);
                Settings.setUseSettingItem("EthernetMask", EthSettings.getInstance().mEthMask);
                Settings.setUseSettingItem("EthernetGateway", EthSettings.getInstance().mEthGateway);
                Settings.setUseSettingItem("EthernetDns1", EthSettings.getInstance().mEthDns1);
                Settings.setUseSettingItem("EthernetDns2", EthSettings.getInstance().mEthDns2);
            }

            String RFID_READER_INFORMATION = deviceSerial; //读写器通用字符串描述
            String IP = EthSettings.getInstance().mEthIpAddress; //IP
            String MASK = EthSettings.getInstance().mEthMask; //掩码
            String GATEWAY = EthSettings.getInstance().mEthGateway; //网关
            String MAC = EthSettings.getInstance().getEthMac().replace(":", "-").toUpperCase(); //MAC
            // TcpMode 0 is reported as SERVER and any other number as CLIENT; a non-numeric
            // setting makes parseInt throw and ends the build.
            int tcpMode = Integer.parseInt(Settings.getUseSettingItem("TcpMode").Value);
            String MODE = "";
            if (tcpMode == 0) {
                MODE = "SERVER";
            } else {
                MODE = "CLIENT";
            }

            String PORT = Settings.getUseSettingItem("TcpServerPort").Value; //端口
            String HOST_SERVER_IP = Settings.getUseSettingItem("TcpClientIp").Value;
            String HOST_SERVER_PORT = Settings.getUseSettingItem("TcpClientPort").Value;
            String NET_STATE = "NORMAL";
            String DHCP_SW = "";
            if (EthSettings.getInstance().getStatic()) {
                DHCP_SW = "STATIC";
            } else {
                DHCP_SW = "DHCP";
            }

            //MODE 0: server ; 1:client
            castStr = msgPref + "RFID_READER_INFORMATION:" + RFID_READER_INFORMATION + ",IP:" + IP + ",MASK:" + MASK
                    + ",GATEWAY:" + GATEWAY + ",MAC:" + MAC + ",PORT:" + PORT + ",HOST_SERVER_IP:" + HOST_SERVER_IP
                    + ",HOST_SERVER_PORT:" + HOST_SERVER_PORT + ",MODE:" + MODE + ",NET_STATE:" + NET_STATE + ",DHCP_SW:" + DHCP_SW + msgSuf;
        } catch (Exception e) {

        }

        return castStr;
    }

    /**
     * The null checks let it run when the sockets were never created, and because keepRun ends
     * false, init can start the loops again afterwards.
     */
    public void dispose() {
        synchronized (GxUdpMulticast.class) {
            try {
                if (ms != null) {
                    ms.close();
                    ms = null;
                }
                if (msServer != null) {
                    msServer.close();
                    msServer = null;
                }

                // Cleared after the sockets are closed; notifyAll then ends both waits so the
                // loops see the flag promptly rather than after up to 8000 or 3000 ms.
                keepRun = false;
                synchronized (keepRunWaitObject) {
                    keepRunWaitObject.notifyAll();
                }
            } catch (Exception e1) {
            }
        }
    }

}
