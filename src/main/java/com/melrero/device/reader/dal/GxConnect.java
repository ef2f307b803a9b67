/*
 * Decodes each incoming protocol frame into a typed command object, carries out the command, and
 * hands back the object to answer with. The category string in the frame's type picks one of four
 * groups: reader commands handled on the device, baseband commands passed through
 * `GxChannelManager`, test commands that are mostly passed through, and upgrade transfers.
 * Subclasses supply the transport through the abstract send methods and `processMessage`.
 * Asynchronous frames queued by `pushUnsynMsg` reach `processMessage` on one worker thread started
 * by `startProcessMessage` and stopped by `overProcessMessage`. Several handlers send their reply
 * with `sendUnsynMsgAwait` before restarting a link, so the reply leaves on the link as it is
 * still configured.
 */
package com.melrero.device.reader.dal;

import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkUtils;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melrero.device.reader.BusGroupReport;
import com.melrero.device.reader.ReaderDevice;
import com.melrero.device.reader.business.Bus6b6CPingPong;
import com.melrero.device.reader.business.BusAlarm;
import com.melrero.device.reader.business.BusAntennaLed;
import com.melrero.device.reader.business.BusCcbChannelGuard;
import com.melrero.device.reader.business.BusChannelGuard;
import com.melrero.device.reader.business.BusEas;
import com.melrero.device.reader.business.BusEasAlarm;
import com.melrero.device.reader.business.BusGpiTrigger;
import com.melrero.device.reader.business.BusGpiTriggerTimes;
import com.melrero.device.reader.business.BusHttpReport;
import com.melrero.device.reader.business.BusJSZY;
import com.melrero.device.reader.business.BusNxpAntennaLed;
import com.melrero.device.reader.business.BusResumeCache;
import com.melrero.device.reader.business.BusSFFork;
import com.melrero.device.reader.business.BusUdpReport;
import com.melrero.device.reader.business.BusWhitelistCheck;
import com.melrero.device.reader.business.BusWxlf;
import com.melrero.device.reader.business.cykeo.BusPlcReport;
import com.melrero.device.reader.entity.WifiHotspotInfo;
import com.melrero.device.reader.gpio.Beep;
import com.melrero.device.reader.gpio.Gin;
import com.melrero.device.reader.gpio.Gout;
import com.melrero.device.reader.gpio.WatchDog;
import com.melrero.device.reader.manager.DeviceSettings;
import com.melrero.device.reader.manager.calendar.DateTimeSettings;
import com.melrero.device.reader.manager.ethernet.EthSettings;
import com.melrero.device.reader.manager.upgrade.UpgradeApk;
import com.melrero.device.reader.manager.upgrade.UpgradeWhitelist;
import com.melrero.device.reader.manager.upgrade.UploadWhitelist;
import com.melrero.device.reader.manager.wifi.WifiOperator;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgAppAckCache;
import com.melrero.device.reader.protocol.gxwl.MsgAppCCBChannelGuardOnOff;
import com.melrero.device.reader.protocol.gxwl.MsgAppClearCache;
import com.melrero.device.reader.protocol.gxwl.MsgAppClearTriggerTimes;
import com.melrero.device.reader.protocol.gxwl.MsgAppDelWhiteList;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetAlarmPerform;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetBaseVersion;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetCache;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetCykeoTcpPlc;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetDWChannelGuard;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetEas;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetEthernetIP;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetEthernetMac;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetGpiState;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetGpiTrigger;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetGpiTriggerTimes;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetHostName;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetHttpReport;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetJszy;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetReaderInfo;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetReaderTime;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetResume;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetRs485;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetSerialParam;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetSfFork;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetTcpMode;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetUdpReport;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetWhiteList;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetWhiteListOnOff;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetWiegand;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetWifiConnectStatus;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetWifiHotspotSearch;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetWifiIp;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetWifiOnOff;
import com.melrero.device.reader.protocol.gxwl.MsgAppGroupReportOnOff;
import com.melrero.device.reader.protocol.gxwl.MsgAppHeartbeat;
import com.melrero.device.reader.protocol.gxwl.MsgAppHttpUpgrade;
import com.melrero.device.reader.protocol.gxwl.MsgAppNxpAntennaLed;
import com.melrero.device.reader.protocol.gxwl.MsgAppReset;
import com.melrero.device.reader.protocol.gxwl.MsgAppRestoreDefault;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetAlarmPerform;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetBeep;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetBeepOnOff;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetCykeoTcpPlc;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetDWChannelGuard;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetEas;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetEthernetIP;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetGpiTrigger;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetGpo;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetHostName;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetHttpReport;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetJszy;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetReaderTime;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetResume;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetRs485;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetSerialParam;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetSfFork;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetTcpMode;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetUdpReport;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetWhiteList;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetWhiteListOnOff;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetWiegand;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetWifiHotspot;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetWifiHotspotSearch;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetWifiIp;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetWifiOnOff;
import com.melrero.device.reader.protocol.gxwl.MsgAppTcpHighSpeed;
import com.melrero.device.reader.protocol.gxwl.MsgAppWatchDog;
import com.melrero.device.reader.protocol.gxwl.MsgAppWifiRoamingDetection;
import com.melrero.device.reader.protocol.gxwl.MsgBaseDestroyEpc;
import com.melrero.device.reader.protocol.gxwl.MsgBaseDestroyGJb;
import com.melrero.device.reader.protocol.gxwl.MsgBaseDestroyGb;
import com.melrero.device.reader.protocol.gxwl.MsgBaseGetAntennaHub;
import com.melrero.device.reader.protocol.gxwl.MsgBaseGetAutoDormancy;
import com.melrero.device.reader.protocol.gxwl.MsgBaseGetBaseband;
import com.melrero.device.reader.protocol.gxwl.MsgBaseGetCapabilities;
import com.melrero.device.reader.protocol.gxwl.MsgBaseGetFreqRange;
import com.melrero.device.reader.protocol.gxwl.MsgBaseGetFrequency;
import com.melrero.device.reader.protocol.gxwl.MsgBaseGetGbBaseband;
import com.melrero.device.reader.protocol.gxwl.MsgBaseGetGjbBaseband;
import com.melrero.device.reader.protocol.gxwl.MsgBaseGetPower;
import com.melrero.device.reader.protocol.gxwl.MsgBaseGetResidenceTime;
import com.melrero.device.reader.protocol.gxwl.MsgBaseGetTagLog;
import com.melrero.device.reader.protocol.gxwl.MsgBaseInventory6b;
import com.melrero.device.reader.protocol.gxwl.MsgBaseInventoryEpc;
import com.melrero.device.reader.protocol.gxwl.MsgBaseInventoryGJb;
import com.melrero.device.reader.protocol.gxwl.MsgBaseInventoryGb;
import com.melrero.device.reader.protocol.gxwl.MsgBaseInventoryMonzaQT;
import com.melrero.device.reader.protocol.gxwl.MsgBaseLock6b;
import com.melrero.device.reader.protocol.gxwl.MsgBaseLock6bGet;
import com.melrero.device.reader.protocol.gxwl.MsgBaseLockEpc;
import com.melrero.device.reader.protocol.gxwl.MsgBaseLockGJb;
import com.melrero.device.reader.protocol.gxwl.MsgBaseLockGb;
import com.melrero.device.reader.protocol.gxwl.MsgBaseSetAntennaHub;
import com.melrero.device.reader.protocol.gxwl.MsgBaseSetAutoDormancy;
import com.melrero.device.reader.protocol.gxwl.MsgBaseSetBaseband;
import com.melrero.device.reader.protocol.gxwl.MsgBaseSetFreqRange;
import com.melrero.device.reader.protocol.gxwl.MsgBaseSetFrequency;
import com.melrero.device.reader.protocol.gxwl.MsgBaseSetGbBaseband;
import com.melrero.device.reader.protocol.gxwl.MsgBaseSetGjbBaseband;
import com.melrero.device.reader.protocol.gxwl.MsgBaseSetPower;
import com.melrero.device.reader.protocol.gxwl.MsgBaseSetResidenceTime;
import com.melrero.device.reader.protocol.gxwl.MsgBaseSetTagLog;
import com.melrero.device.reader.protocol.gxwl.MsgBaseStop;
import com.melrero.device.reader.protocol.gxwl.MsgBaseSuperRW;
import com.melrero.device.reader.protocol.gxwl.MsgBaseWrite6b;
import com.melrero.device.reader.protocol.gxwl.MsgBaseWriteEpc;
import com.melrero.device.reader.protocol.gxwl.MsgBaseWriteGJb;
import com.melrero.device.reader.protocol.gxwl.MsgBaseWriteGb;
import com.melrero.device.reader.protocol.gxwl.MsgTestCarrierWave;
import com.melrero.device.reader.protocol.gxwl.MsgTestDCbias;
import com.melrero.device.reader.protocol.gxwl.MsgTestDCbiasAuto;
import com.melrero.device.reader.protocol.gxwl.MsgTestDCbiasGet;
import com.melrero.device.reader.protocol.gxwl.MsgTestGetEpcEncryParam;
import com.melrero.device.reader.protocol.gxwl.MsgTestGetRssiCalibration;
import com.melrero.device.reader.protocol.gxwl.MsgTestGetWorkingMode;
import com.melrero.device.reader.protocol.gxwl.MsgTestPowerCalibration;
import com.melrero.device.reader.protocol.gxwl.MsgTestPowerCalibrationGet;
import com.melrero.device.reader.protocol.gxwl.MsgTestR2000GainSet;
import com.melrero.device.reader.protocol.gxwl.MsgTestR2000RegisterRW;
import com.melrero.device.reader.protocol.gxwl.MsgTestRssiDetection;
import com.melrero.device.reader.protocol.gxwl.MsgTestSerialNoSet;
import com.melrero.device.reader.protocol.gxwl.MsgTestSetEpcEncryParam;
import com.melrero.device.reader.protocol.gxwl.MsgTestSetRssiCalibration;
import com.melrero.device.reader.protocol.gxwl.MsgTestSetWorkingMode;
import com.melrero.device.reader.protocol.gxwl.MsgTestVSWRcheck;
import com.melrero.device.reader.protocol.gxwl.MsgUpgradeApp;
import com.melrero.device.reader.protocol.gxwl.MsgUpgradeBaseband;
import com.melrero.device.reader.protocol.gxwl.ParamEasAction;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.IpUtils;
import com.melrero.device.reader.utils.StringUtils;
import com.melrero.device.reader.utils.ThreadPoolUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Abstract base shared by every link type; it owns the inbound message queue and its worker, while
 * subclasses own the actual channel and decide what is done with the object `unpackMessage`
 * returns.
 */
public abstract class GxConnect {

    public GxConnect(){

    }

    /**
     * Both fields are public and start at -1 and 115200; nothing in this class reads `type`, and
     * `baudRate` is only exposed through the getter and setter below for subclasses and callers.
     */
    public int type = -1;
    public int baudRate = 115200;

    public int getBaudRate(){
        return this.baudRate;
    }

    public void setBaudRate(int baudRate){
        this.baudRate = baudRate;
    }

    protected long lastEnterChannelErrorTime = 0;
    protected long enterChannelInterval = 1500;

    /**
     * `init` reports through its boolean whether the subclass's link came up; `dispose` releases
     * it. `unpackMessage` never calls either directly and instead restarts links through the
     * singletons' `reInit`.
     */
    public abstract boolean init();
    public abstract void dispose();


    public abstract void sendSynMsg(Message message);
    public abstract void sendSynMsg(Message message, int msWaitTimeout);
    public abstract void sendUnsynMsg(Message message);
    /**
     * By default this just calls `sendUnsynMsg`. `unpackMessage` always uses this method, never
     * `sendUnsynMsg`, to push a reply out before a step that restarts the link or the device, so a
     * subclass can override it to block until the bytes are written.
     */
    public void sendUnsynMsgAwait(Message message){
        this.sendUnsynMsg(message);
    }

    /**
     * FIFO buffer between any thread calling `pushUnsynMsg` and the single worker in
     * `startProcessMessage`. Every read and write happens inside `synchronized (queueMessage)`,
     * and the same object is the monitor used for wait and notify.
     */
    private Queue<Message> queueMessage = new LinkedList<>();
    /**
     * Capacity check used by `pushUnsynMsg`. The test is `size > queueMessageMax`, so a push is
     * refused only once the queue already holds more than this many entries.
     */
    private int queueMessageMax = 60;

    /**
     * Producer side of the queue. It never blocks. When the queue is over capacity the thrown
     * exception is caught right here, so the message is dropped with only a log line and the
     * caller gets no error.
     */
    public void pushUnsynMsg(Message message){
        try{
            synchronized (queueMessage){
                if(queueMessage.size() > queueMessageMax){
                    throw  new Exception("[GxConnect] queue is full.");
                }

                queueMessage.offer(message);
                // Wakes the worker if it is parked in `queueMessage.wait()`. This happens inside
                // the same synchronized block as the offer, so the worker cannot check for an
                // empty queue between the two steps and miss the wake-up.
                queueMessage.notify();
            }
        }catch (Exception e){
            GxwlLog.d("[GxConnect]pushUnsynMsg error.");
        }
    }

    /**
     * Run flag read by the worker loop on every pass. `startProcessMessage` sets it and
     * `overProcessMessage` clears it. While it is true, further calls to `startProcessMessage` do
     * nothing, so only one worker is started per run.
     */
    protected boolean keepProcess = false;
    /**
     * Run counter. Each worker captures the value current when it was started and exits as soon as
     * the counter has moved on, so a worker left over from an earlier run ends even if
     * `keepProcess` has been set to true again.
     */
    private int processRun = 0;
    /**
     * Starts the consumer on `ThreadPoolUtils`. It must be called after construction for any
     * queued message to be processed. Calling it again while running is a no-op; calling it after
     * `overProcessMessage` starts a fresh worker with a new run number.
     */
    public void startProcessMessage(){
        if(!keepProcess){
            keepProcess = true;
            // A reInit run by the worker itself starts a new run: the old worker then leaves.
            final int run = ++processRun;
            ThreadPoolUtils.run(new Runnable() {
                @Override
                public void run() {
                    // Checked after every message and after every wake-up. For example, once
                    // `overProcessMessage` clears the flag and notifies, the woken worker re-tests
                    // this condition and leaves.
                    while (keepProcess && run == processRun) {
                        try {
                            Message dealMessage = null;
                            synchronized (queueMessage) {
                                // An empty queue parks the worker on the monitor. `continue` sends
                                // it back through the loop condition after waking, so stop
                                // requests and spurious wake-ups are both rechecked before it
                                // polls.
                                if (queueMessage.size() <= 0) {
                                    queueMessage.wait();
                                    continue;
                                }
                                dealMessage = queueMessage.poll();
                            }
                            // `processMessage` runs outside the lock, so producers can keep
                            // pushing while a slow message is handled. Messages are still handled
                            // strictly one at a time and in arrival order, because there is only
                            // one consumer.
                            if(dealMessage != null){
                                processMessage(dealMessage);
                            }
                        } catch (Exception e) {
                            GxwlLog.d("[GxConnect]startProcessMessage error.");
                        }
                    }
                }
            });
        }
    }

    /**
     * Stops the consumer and throws away every message still waiting. The worker ends after
     * finishing the message it is currently processing, if any; that message is not cancelled.
     */
    public void overProcessMessage(){
        try{
            // Cleared before the notify, so the woken worker sees it and leaves its loop.
            keepProcess = false;
            if(queueMessage != null){
                synchronized (queueMessage){
                    // Pending messages are discarded, not processed, so work queued just before
                    // the stop is lost.
                    queueMessage.clear();
                    queueMessage.notify();
                }
            }
        }catch (Exception e){
            GxwlLog.d("[GxConnect]overProcessMessage error.");
        }
    }


    /**
     * Receives each dequeued message on the worker thread. Subclasses decide how it is decoded and
     * answered, typically through `unpackMessage`.
     */
    public abstract void  processMessage(Message message);


    /**
     * 传入一个数据包，返回一个命令对象.
     * @param message
     * @return null或消息实体
     */
    protected Message unpackMessage(Message message){
        // `rtMessage` stays null unless the whole dispatch finishes, so any uncaught exception in
        // a handler, such as a `NumberFormatException` from parsing a stored setting, makes the
        // method return null. A handler that never reassigns `message` returns the incoming
        // request object itself. Handlers that have already replied through `sendUnsynMsgAwait`
        // usually end that way.
        Message rtMessage = null;

        try{
            // Category "0001" holds reader-level commands. Most are answered from the settings
            // store, the GPIO singletons or the Android network stack without touching the
            // baseband. Ids not listed fall into `default` and are forwarded to the baseband
            // unchanged.
            if(message.msgType.mt_8_11.equals("0001")){
                boolean isTransport = false;
                switch (message.msgType.msgId){
                    // 获取读写器信息
                    case 0x00:
                        // The reply is filled in two stages. First the baseband is queried
                        // synchronously with an 1800 ms timeout to fill its own fields. Then the
                        // application version, system version, build date and elapsed power-on
                        // seconds are written over it from `DeviceSettings`, and a success code is
                        // forced regardless of what the baseband answered.
                        MsgAppGetReaderInfo msgAppGetReaderInfo = new MsgAppGetReaderInfo();
                        GxChannelManager.getInstance().sendBaseSynMsg(this, msgAppGetReaderInfo, 1800);
                        msgAppGetReaderInfo.setAppVersions(DeviceSettings.getInstance().getAppVersion());
                        msgAppGetReaderInfo.setSystemVersions(DeviceSettings.getInstance().getSystemVersion());
                        msgAppGetReaderInfo.setAppBuildDate(DeviceSettings.getInstance().getBuildDate());
                        msgAppGetReaderInfo.setPowerOnTime(DeviceSettings.getInstance().getEapsedRealtimeS());
                        msgAppGetReaderInfo.msgData = null;
                        msgAppGetReaderInfo.setRtCode((byte) 0);
                        message = msgAppGetReaderInfo;
                        break;
                    // 获取基带版本号
                    case 0x01:
                        // The version request is built empty and answered entirely by the
                        // baseband, using the channel manager's default synchronous timeout.
                        MsgAppGetBaseVersion msgAppGetBaseVersion = new MsgAppGetBaseVersion();
                        message = msgAppGetBaseVersion;
                        GxChannelManager.getInstance().sendBaseSynMsg(this, message);
                        break;
                    // 设置串口参数
                    case 0x02:
                        MsgAppSetSerialParam msgAppSetSerialParam = new MsgAppSetSerialParam(message.cData);

                        try{
                            // The wire carries a baud-rate index. It is mapped to a rate through
                            // `HM_BAUD_RATE`, then back to an index through the reverse table, and
                            // only indices 0 to 3 are accepted on this port (RS485 below accepts
                            // up to 4). A rejected index sets code 1 and throws into the local
                            // catch, which makes this object the reply.
                            int iBaudRate = ReaderDevice.HM_BAUD_RATE.get(msgAppSetSerialParam.getSerialBaudrate());
                            int iBaudRateIndex = ReaderDevice.HM_BAUD_RATE_REVERSE.get(iBaudRate);
                            if(iBaudRateIndex < 0 || iBaudRateIndex > 3){
                                msgAppSetSerialParam.setRtCode((byte)0x01);
                                throw new Exception("not support.");
                            }

                            // On a successful save the reply goes out first and the serial port is
                            // re-initialised afterwards, so the acknowledgement travels at the old
                            // rate. `message` is left as the request in that case. If the save
                            // fails, nothing is sent and the request object is returned without a
                            // code being set.
                            if(Settings.setUseSettingItem("Rs232BaudRate", "" + iBaudRate)){
                                msgAppSetSerialParam.setRtCode((byte) 0x00);
                                this.sendUnsynMsgAwait(msgAppSetSerialParam);
                                GxRs232.getInstance().reInit();
                            }
                        }catch (Exception e){
                            message = msgAppSetSerialParam;
                        }

                        break;
                    // 读取串口参数
                    case 0x03:
                        MsgAppGetSerialParam msgAppGetSerialParam = new MsgAppGetSerialParam();
                        // Reads the stored rate, for example the default 115200, and turns it back
                        // into the index the protocol uses through `HM_BAUD_RATE_REVERSE`. A
                        // non-numeric stored value throws to the outer catch and the method
                        // returns null.
                        int iBaudRate = Integer.parseInt(Settings.getUseSettingItem("Rs232BaudRate").Value);
                        msgAppGetSerialParam.setSerialBaudrate(ReaderDevice.HM_BAUD_RATE_REVERSE.get(iBaudRate));
                        msgAppGetSerialParam.setRtCode((byte) 0x00);
                        message = msgAppGetSerialParam;
                        break;

                    // 设置以太网参数
                    case 0x04:
                        MsgAppSetEthernetIP msgAppSetEthernetIP = new MsgAppSetEthernetIP(message.cData);

                        // An `autoIp` of 0 switches ethernet to DHCP; no addresses are checked or
                        // stored. The reply is sent before `EthSettings.set`, the socket re-init
                        // and the interface restart, because those drop the connection the command
                        // arrived on.
                        if(msgAppSetEthernetIP.getAutoIp() == 0) {
                            EthSettings.getInstance().enableStatic(false);
                            msgAppSetEthernetIP.setRtCode((byte) 0x00);
                            this.sendUnsynMsgAwait(msgAppSetEthernetIP);
                            EthSettings.getInstance().set();
                            GxSocket.getInstance().reInit();
                            EthSettings.getInstance().reStart();
                        }
                        else if(msgAppSetEthernetIP.getAutoIp() == 1) {
                            // Static mode is enabled before the addresses are checked, so a
                            // rejected request with code 1 still leaves the static flag set in
                            // `EthSettings`.
                            EthSettings.getInstance().enableStatic(true);

                            // All five addresses must pass `IPCheck`, including both DNS servers.
                            // For example, an empty second DNS fails the request as a whole and
                            // nothing is stored.
                            if(!EthSettings.IPCheck(msgAppSetEthernetIP.getIp())
                                    || !EthSettings.IPCheck(msgAppSetEthernetIP.getMask())
                                    || !EthSettings.IPCheck(msgAppSetEthernetIP.getGateway())
                                    || !EthSettings.IPCheck(msgAppSetEthernetIP.getDns1())
                                    || !EthSettings.IPCheck(msgAppSetEthernetIP.getDns2())){

                                msgAppSetEthernetIP.setRtCode((byte) 0x01);
                            }else{
                                // Each address is written both to the live `EthSettings` field and
                                // to the persistent setting, so the values survive a restart and
                                // `set()` below applies them right away.
                                EthSettings.getInstance().mEthIpAddress = msgAppSetEthernetIP.getIp();
                                Settings.setUseSettingItem("EthernetIp", msgAppSetEthernetIP.getIp());
                                EthSettings.getInstance().mEthMask = msgAppSetEthernetIP.getMask();
                                Settings.setUseSettingItem("EthernetMask", msgAppSetEthernetIP.getMask());
                                EthSettings.getInstance().mEthGateway = msgAppSetEthernetIP.getGateway();
                                Settings.setUseSettingItem("EthernetGateway", msgAppSetEthernetIP.getGateway());
                                EthSettings.getInstance().mEthDns1 = msgAppSetEthernetIP.getDns1();
                                Settings.setUseSettingItem("EthernetDns1", msgAppSetEthernetIP.getDns1());
                                EthSettings.getInstance().mEthDns2 = msgAppSetEthernetIP.getDns2();
                                Settings.setUseSettingItem("EthernetDns2", msgAppSetEthernetIP.getDns2());
                                msgAppSetEthernetIP.setRtCode((byte) 0x00);
                                // As in DHCP mode, the acknowledgement leaves before the link is
                                // restarted. Afterwards `message` is still set to this same
                                // object, so the caller gets it back as well. For an `autoIp`
                                // other than 0 or 1, nothing is changed and the object is returned
                                // with whatever code it was parsed with.
                                this.sendUnsynMsgAwait(msgAppSetEthernetIP);
                                EthSettings.getInstance().set();
                                GxSocket.getInstance().reInit();
                                EthSettings.getInstance().reStart();
                            }
                        }
                        message = msgAppSetEthernetIP;

                        break;


                    // 读取以太网参数
                    case 0x05:
                        MsgAppGetEthernetIP msgAppGetEthernetIP = new MsgAppGetEthernetIP();
                        // Mode 1 means static in the reply, matching the set command above. The
                        // static flag comes from `EthSettings`, not from the settings store.
                        msgAppGetEthernetIP.setAutoIp((byte) (EthSettings.getInstance().getStatic()
                                ? 1
                                : 0));

                        // In static mode the configured values are loaded through `get()`. In DHCP
                        // mode the live lease is read through `getDhcp()` and copied into the
                        // stored settings, so the stored ethernet values always mirror the last
                        // reported lease.
                        if(msgAppGetEthernetIP.getAutoIp() == 1){
                            EthSettings.getInstance().get();
                        }else {
                            EthSettings.getInstance().getDhcp();
                            Settings.setUseSettingItem("EthernetIp", EthSettings.getInstance().mEthIpAddress);
                            Settings.setUseSettingItem("EthernetMask", EthSettings.getInstance().mEthMask);
                            Settings.setUseSettingItem("EthernetGateway", EthSettings.getInstance().mEthGateway);
                            Settings.setUseSettingItem("EthernetDns1", EthSettings.getInstance().mEthDns1);
                            Settings.setUseSettingItem("EthernetDns2", EthSettings.getInstance().mEthDns2);
                        }

                        msgAppGetEthernetIP.setIp(EthSettings.getInstance().mEthIpAddress);
                        msgAppGetEthernetIP.setMask(EthSettings.getInstance().mEthMask);
                        msgAppGetEthernetIP.setGateway(EthSettings.getInstance().mEthGateway);
                        msgAppGetEthernetIP.setDns1(EthSettings.getInstance().mEthDns1);
                        msgAppGetEthernetIP.setDns2(EthSettings.getInstance().mEthDns2);
                        msgAppGetEthernetIP.setRtCode((byte)0x00);
                        message = msgAppGetEthernetIP;
                        break;

                    // 读取以太网 MAC
                    case 0x06:
                        MsgAppGetEthernetMac msgAppGetEthernetMac = new MsgAppGetEthernetMac();
                        msgAppGetEthernetMac.setMac(EthSettings.getInstance().getEthMac());
                        msgAppGetEthernetMac.setRtCode((byte) 0x00);
                        message = msgAppGetEthernetMac;
                        break;

                    // 设置网络连接模式
                    case 0x07:
                        MsgAppSetTcpMode msgAppSetTcpMode = new MsgAppSetTcpMode(message.cData);

                        try{
                            // The mode is saved before any other field is checked, so a request
                            // rejected for a bad client IP has already changed the stored mode.
                            Settings.setUseSettingItem("TcpMode", "" + msgAppSetTcpMode.getTcpMode());
                            // `Integer.MAX_VALUE` is the value these message classes use for a
                            // field the request did not carry. A port is only stored when it was
                            // supplied and is positive, so a request carrying only a mode leaves
                            // both ports as they were.
                            if(msgAppSetTcpMode.getServerPort() != Integer.MAX_VALUE && msgAppSetTcpMode.getServerPort() > 0){
                                Settings.setUseSettingItem("TcpServerPort", "" + msgAppSetTcpMode.getServerPort());
                            }
                            // The client IP is optional. When present it must pass `IPCheck`;
                            // otherwise the code is 1 and the exception makes this object the
                            // reply without the socket being restarted.
                            if(msgAppSetTcpMode.getClientIp() != null && msgAppSetTcpMode.getClientIp() != ""){
                                if(!EthSettings.IPCheck(msgAppSetTcpMode.getClientIp())){
                                    msgAppSetTcpMode.setRtCode((byte)0x01);
                                    throw new Exception("ClientIp error.");
                                }

                                Settings.setUseSettingItem("TcpClientIp", msgAppSetTcpMode.getClientIp());

                            }

                            if(msgAppSetTcpMode.getClientPort() != Integer.MAX_VALUE
                                    && msgAppSetTcpMode.getClientPort() > 0){
                                Settings.setUseSettingItem("TcpClientPort", "" + msgAppSetTcpMode.getClientPort());
                            }

                            // On success the reply is sent before `GxSocket` is re-initialised
                            // with the new mode, and `message` remains the request.
                            msgAppSetTcpMode.setRtCode((byte)0x00);
                            this.sendUnsynMsgAwait(msgAppSetTcpMode);
                            GxSocket.getInstance().reInit();
                        }catch (Exception e){
                            message = msgAppSetTcpMode;
                        }
                        break;

                    // 读取网络连接模式
                    case 0x08:
                        MsgAppGetTcpMode msgAppGetTcpMode = new MsgAppGetTcpMode();
                        // All four values come straight from the store as strings. A missing or
                        // non-numeric port throws to the outer catch and yields null rather than a
                        // partial reply.
                        int tcpMode = Integer.parseInt(Settings.getUseSettingItem("TcpMode").Value);
                        int tcpServerPort = Integer.parseInt(Settings.getUseSettingItem("TcpServerPort").Value);
                        String tcpClientIp = Settings.getUseSettingItem("TcpClientIp").Value;
                        int tcpClientPort = Integer.parseInt(Settings.getUseSettingItem("TcpClientPort").Value);

                        msgAppGetTcpMode.setTcpMode(tcpMode);
                        msgAppGetTcpMode.setServerPort(tcpServerPort);
                        msgAppGetTcpMode.setClientIp(tcpClientIp);
                        msgAppGetTcpMode.setClientPort(tcpClientPort);
                        msgAppGetTcpMode.setRtCode((byte) 0x00);
                        message = msgAppGetTcpMode;
                        break;

                    // 设置 GPIO 输出口状态
                    case 0x09:
                        MsgAppSetGpo msgAppSetGpo = new MsgAppSetGpo(message.cData);

                        // Each of the four outputs is switched only if its field was supplied,
                        // that is not `Integer.MAX_VALUE`. The success code is set when at least
                        // one output was touched; a request with no outputs returns the parsed
                        // object with its code unchanged.
                        if(Integer.MAX_VALUE != msgAppSetGpo.getGpo1()){
                            Gout.getInstance().onOff(1, msgAppSetGpo.getGpo1());
                            msgAppSetGpo.setRtCode((byte)0x00);
                        }

                        if(Integer.MAX_VALUE != msgAppSetGpo.getGpo2()){
                            Gout.getInstance().onOff(2, msgAppSetGpo.getGpo2());
                            msgAppSetGpo.setRtCode((byte)0x00);
                        }

                        if(Integer.MAX_VALUE != msgAppSetGpo.getGpo3()){
                            Gout.getInstance().onOff(3, msgAppSetGpo.getGpo3());
                            msgAppSetGpo.setRtCode((byte)0x00);
                        }

                        if(Integer.MAX_VALUE != msgAppSetGpo.getGpo4()){
                            Gout.getInstance().onOff(4, msgAppSetGpo.getGpo4());
                            msgAppSetGpo.setRtCode((byte)0x00);
                        }

                        message = msgAppSetGpo;
                        break;

                    // 读取 GPI 输入口状态
                    case 0x0A:
                        MsgAppGetGpiState msgAppGetGpiState = new MsgAppGetGpiState();
                        // `GpiAmount` caps which inputs are reported. Keys are compared with `<=`,
                        // so with `GpiAmount` 2 and inputs 0 to 3 in `Gin`, the entries for 0, 1
                        // and 2 are returned and 3 is dropped.
                        int gpiAmount = Integer.parseInt(Settings.getUseSettingItem("GpiAmount").Value);
                        HashMap<Integer, Integer> rtGpiState = new HashMap<>();
                        Iterator<Map.Entry<Integer, Integer>> iter = Gin.getInstance().getState().entrySet().iterator();
                        while (iter.hasNext()){
                            Map.Entry<Integer, Integer> entry = iter.next();
                            Integer key = entry.getKey();
                            if(key <= gpiAmount){
                                rtGpiState.put(key, entry.getValue());
                            }
                        }
                        msgAppGetGpiState.setHpGpiState(rtGpiState);
                        msgAppGetGpiState.setRtCode((byte) 0x00);
                        message = msgAppGetGpiState;
                        break;

                    // 设置 GPI 触发方式
                    case 0x0B:
                        MsgAppSetGpiTrigger msgAppSetGpiTrigger = new MsgAppSetGpiTrigger(message.cData);
                        int gpiPort = msgAppSetGpiTrigger.getGpiPort();
                        int gpiAmount1 = Integer.parseInt(Settings.getUseSettingItem("GpiAmount").Value);

                        // Ports are valid from 0 to `GpiAmount - 1`. With an amount of 4, port 4
                        // is rejected with code 1.
                        if(gpiPort >= gpiAmount1){
                            msgAppSetGpiTrigger.setRtCode((byte) 0x01);
                            message = msgAppSetGpiTrigger;
                        }else {
                            Settings settings = null;
                            ObjectMapper mapper = new ObjectMapper();

                            // Each port has its own settings row, `GpiParamPort0` to
                            // `GpiParamPort7`. A port above 7 that passes the amount check finds
                            // no row, leaves `settings` null, and the request object is returned
                            // unchanged.
                            switch (gpiPort) {
                                case 0:
                                    settings = Settings.getUseSettingItem("GpiParamPort0");
                                    break;
                                case 1:
                                    settings = Settings.getUseSettingItem("GpiParamPort1");
                                    break;
                                case 2:
                                    settings = Settings.getUseSettingItem("GpiParamPort2");
                                    break;
                                case 3:
                                    settings = Settings.getUseSettingItem("GpiParamPort3");
                                    break;
                                case 4:
                                    settings = Settings.getUseSettingItem("GpiParamPort4");
                                    break;
                                case 5:
                                    settings = Settings.getUseSettingItem("GpiParamPort5");
                                    break;
                                case 6:
                                    settings = Settings.getUseSettingItem("GpiParamPort6");
                                    break;
                                case 7:
                                    settings = Settings.getUseSettingItem("GpiParamPort7");
                                    break;
                            }

                            if (settings != null) {
                                // The trigger is copied into a get-type object so that the stored
                                // JSON has exactly the shape case 0x0C reads back with
                                // `readValue`.
                                MsgAppGetGpiTrigger msgAppGetGpiTrigger = new MsgAppGetGpiTrigger();
                                msgAppGetGpiTrigger.setGpiPort(msgAppSetGpiTrigger.getGpiPort());
                                msgAppGetGpiTrigger.setTriggerStart(msgAppSetGpiTrigger.getTriggerStart());
                                msgAppGetGpiTrigger.setHexTriggerCommand(msgAppSetGpiTrigger.getHexTriggerCommand());
                                msgAppGetGpiTrigger.setTriggerCommand(msgAppSetGpiTrigger.getTriggerCommand());
                                msgAppGetGpiTrigger.setTriggerOver(msgAppSetGpiTrigger.getTriggerOver());
                                // The over-delay time and level-upload switch are copied only when
                                // supplied. Otherwise they keep the defaults of a fresh
                                // `MsgAppGetGpiTrigger`, not the previously stored values.
                                if(Integer.MAX_VALUE != msgAppSetGpiTrigger.getOverDelayTime()) {
                                    msgAppGetGpiTrigger.setOverDelayTime(msgAppSetGpiTrigger.getOverDelayTime());
                                }

                                if(Integer.MAX_VALUE != msgAppSetGpiTrigger.getLevelUploadSwitch()){
                                    msgAppGetGpiTrigger.setLevelUploadSwitch(msgAppSetGpiTrigger.getLevelUploadSwitch());
                                }

                                // Jackson writes the object to JSON, the row is saved, and
                                // `BusGpiTrigger` is re-initialised so the trigger logic picks up
                                // the new port setup at once.
                                settings.Value = mapper.writeValueAsString(msgAppGetGpiTrigger);
                                settings.save();
                                BusGpiTrigger.getInstance().reInit();
                                msgAppSetGpiTrigger.setRtCode((byte) 0x00);
                                message = msgAppSetGpiTrigger;
                            }
                        }
                        break;

                    // 读取 GPI 触发方式
                    case 0x0C:
                        MsgAppGetGpiTrigger msgAppGetGpiTrigger = new MsgAppGetGpiTrigger(message.cData);
                        int gpiPort1 = msgAppGetGpiTrigger.getGpiPort();
                        int gpiAmount2 = Integer.parseInt(Settings.getUseSettingItem("GpiAmount").Value);

                        // Uses the same bounds as the set command: port at or above `GpiAmount`
                        // gives code 1, and ports above 7 find no row and fall through with the
                        // request unchanged.
                        if(gpiPort1 >= gpiAmount2){
                            msgAppGetGpiTrigger.setRtCode((byte) 0x01);
                            message = msgAppGetGpiTrigger;
                        }else {
                            String strMsgTrigger = "";

                            switch (gpiPort1) {
                                case 0:
                                    strMsgTrigger = Settings.getUseSettingItem("GpiParamPort0").Value;
                                    break;
                                case 1:
                                    strMsgTrigger = Settings.getUseSettingItem("GpiParamPort1").Value;
                                    break;
                                case 2:
                                    strMsgTrigger = Settings.getUseSettingItem("GpiParamPort2").Value;
                                    break;
                                case 3:
                                    strMsgTrigger = Settings.getUseSettingItem("GpiParamPort3").Value;
                                    break;
                                case 4:
                                    strMsgTrigger = Settings.getUseSettingItem("GpiParamPort4").Value;
                                    break;
                                case 5:
                                    strMsgTrigger = Settings.getUseSettingItem("GpiParamPort5").Value;
                                    break;
                                case 6:
                                    strMsgTrigger = Settings.getUseSettingItem("GpiParamPort6").Value;
                                    break;
                                case 7:
                                    strMsgTrigger = Settings.getUseSettingItem("GpiParamPort7").Value;
                                    break;
                            }

                            // The stored JSON is parsed back into a fresh `MsgAppGetGpiTrigger`,
                            // which replaces the parsed request. A malformed stored string makes
                            // Jackson throw, so the outer catch returns null.
                            if (strMsgTrigger != null && strMsgTrigger != "") {
                                ObjectMapper mapper = new ObjectMapper();
                                msgAppGetGpiTrigger = mapper.readValue(strMsgTrigger, MsgAppGetGpiTrigger.class);

                                if(msgAppGetGpiTrigger != null) {
                                    msgAppGetGpiTrigger.setRtCode((byte) 0x00);
                                    message = msgAppGetGpiTrigger;
                                }
                            }
                        }
                        break;

                    // 设置韦根参数
                    case 0x0D:
                        MsgAppSetWiegand msgAppSetWiegand = new MsgAppSetWiegand(message.cData);

                        try{
                            // Nothing can be configured while `EnableWiegand` is 0; that gives
                            // code 1 and no setting changes.
                            int EnableWiegand = Integer.parseInt(Settings.getUseSettingItem("EnableWiegand").Value);

                            if(EnableWiegand == 0){
                                msgAppSetWiegand.setRtCode((byte) 0x01);
                                throw new Exception("Wiegand disabled.");
                            }

                            // Fields are checked and saved one at a time. A bad format after a
                            // valid switch leaves the new switch value stored. Codes: 2 for switch
                            // or format out of range, 3 for content out of range.
                            if(msgAppSetWiegand.getWiegandSwitch() < 0 || msgAppSetWiegand.getWiegandSwitch() > 1){
                                msgAppSetWiegand.setRtCode((byte) 0x02);
                                throw new Exception("WiegandSwitch error.");
                            }
                            Settings.setUseSettingItem("WiegandOnOff", ""+msgAppSetWiegand.getWiegandSwitch());

                            if(msgAppSetWiegand.getWiegandFormat() < 0 || msgAppSetWiegand.getWiegandFormat() > 2){
                                msgAppSetWiegand.setRtCode((byte) 0x02);
                                throw new Exception("WiegandFormat error.");
                            }
                            Settings.setUseSettingItem("WiegandFormat", ""+msgAppSetWiegand.getWiegandFormat());

                            if(msgAppSetWiegand.getWiegandContent() < 0 || msgAppSetWiegand.getWiegandContent() > 1){
                                msgAppSetWiegand.setRtCode((byte) 0x03);
                                throw new Exception("WiegandContent error.");
                            }
                            Settings.setUseSettingItem("WiegandDataType", ""+msgAppSetWiegand.getWiegandContent());

                            // Only after all three fields are stored does the channel manager
                            // reload them, so a partial update never reaches the running Wiegand
                            // output.
                            GxChannelManager.getInstance().loadWiegandSetting();
                            msgAppSetWiegand.setRtCode((byte)(0x00));
                        }catch (Exception e){

                        }
                        // The local catch is empty, so whatever code was set before the throw (1,
                        // 2 or 3) is what the reply carries.
                        message = msgAppSetWiegand;
                        break;

                    // 读取韦根参数
                    case 0x0E:
                        MsgAppGetWiegand msgAppGetWiegand = new MsgAppGetWiegand();
                        int iWiganSwitch = Integer.parseInt(Settings.getUseSettingItem("WiegandOnOff").Value);
                        int iWiganFormat = Integer.parseInt(Settings.getUseSettingItem("WiegandFormat").Value);
                        int iWiganContent = Integer.parseInt(Settings.getUseSettingItem("WiegandDataType").Value);
                        msgAppGetWiegand.setWiegandSwitch(iWiganSwitch);
                        msgAppGetWiegand.setWiegandFormat(iWiganFormat);
                        msgAppGetWiegand.setWiegandContent(iWiganContent);
                        msgAppGetWiegand.setRtCode((byte) 0x00);
                        message = msgAppGetWiegand;
                        break;

                    // 复位读写器
                    case 0x0F:
                        // The reset is forwarded to the baseband without waiting for an answer.
                        // The 350 ms pause gives the frame time to go out before `Gout` resets the
                        // baseband and the device reboots.
                        MsgAppReset msgAppReset = new MsgAppReset(message.cData);
                        message = msgAppReset;
                        GxChannelManager.getInstance().sendBaseUnsynMsg(this, message);
                        Thread.sleep(350);
                        Gout.getInstance().resetBase();
                        DeviceSettings.getInstance().reboot();
                        break;

                    // 设置读写器时间
                    case 0x10:
                        MsgAppSetReaderTime msgAppSetReaderTime = new MsgAppSetReaderTime(message.cData);
                        // The date and time carried in the request become the system clock through
                        // `DateTimeSettings`; the reply is the same object with code 0.
                        DateTimeSettings.getInstance().setDateTime(msgAppSetReaderTime.getSystemTime());
                        msgAppSetReaderTime.setRtCode((byte) 0x00);
                        message = msgAppSetReaderTime;
                        break;

                    // 读取读写器时间
                    case 0x11:
                        MsgAppGetReaderTime msgAppGetReaderTime = new MsgAppGetReaderTime();
                        msgAppGetReaderTime.setSystemTime(new Date());
                        msgAppGetReaderTime.setRtCode((byte) 0x00);
                        message = msgAppGetReaderTime;
                        break;

                    // 心跳
                    case 0x12:
                        // The heartbeat is echoed back as parsed, with code 0, and changes no
                        // state.
                        MsgAppHeartbeat msgAppHeartbeat = new MsgAppHeartbeat(message.cData);
                        msgAppHeartbeat.setRtCode((byte) 0x00);
                        message = msgAppHeartbeat;
                        break;

                    // This id is recognised but does nothing. Because `isTransport` stays false it
                    // is not forwarded, and the request object is returned unchanged.
                    case 0x13:
                        break;

                    // 恢复出厂设置
                    case 0x14:
                        MsgAppRestoreDefault msgAppRestoreDefault = new MsgAppRestoreDefault(message.cData);
                        try{
                            // The restore only runs when the request's check code equals the fixed
                            // constant here. Any other value does nothing and returns the request
                            // object unchanged.
                            if(msgAppRestoreDefault.getCheckCode() == 0x5AA5A55AL){
                                // Order matters. The baseband is told first without waiting, then
                                // the client gets its reply, and after a 100 ms pause the logs,
                                // baseband defaults and stored settings are reset. The GPI trigger
                                // and the whole device are re-initialised last, so they start from
                                // the restored settings.
                                GxChannelManager.getInstance().sendBaseUnsynMsg(this, msgAppRestoreDefault);
                                msgAppRestoreDefault.setRtCode((byte) 0x00);
                                this.sendUnsynMsg(msgAppRestoreDefault);
                                Thread.sleep(100);
                                DeviceSettings.getInstance().clearLog();
                                Gout.getInstance().restoreDefaultBase();
                                Settings.resetUseSettings();
                                Gout.getInstance().resetBase();
                                BusGpiTrigger.getInstance().reInit();
                                ReaderDevice.getInstance().reInit();
                            }
                        }catch (Exception e){
                            // Any exception during the restore sequence gives code 1 and this
                            // object becomes the return value. The steps already done before the
                            // failure are not rolled back.
                            msgAppRestoreDefault.setRtCode((byte) 0x01);
                            message = msgAppRestoreDefault;
                        }
                        break;

                    // 设置 RS485 参数
                    case 0x15:
                        MsgAppSetRs485 msgAppSetRs485 = new MsgAppSetRs485(message.cData);
                        try{
                            // The RS485 address is saved before the baud rate is checked, so a
                            // rejected rate still changes the address.
                            Settings.setUseSettingItem("Rs485Address", "" + msgAppSetRs485.getAddress());


                            int rs485BaudRate = ReaderDevice.HM_BAUD_RATE.get(msgAppSetRs485.getBaudRate());
                            int iBaudRateIndex = ReaderDevice.HM_BAUD_RATE_REVERSE.get(rs485BaudRate);
                            // RS485 accepts indices 0 to 4, one more than the RS232 handler above.
                            // As there, the reply is sent before `GxRs485` is re-initialised, and
                            // on success the request object is what the method returns.
                            if(iBaudRateIndex < 0 || iBaudRateIndex > 4){
                                msgAppSetRs485.setRtCode((byte)0x01);
                                throw new Exception("not support.");
                            }
                            Settings.setUseSettingItem("Rs485BaudRate", ""+rs485BaudRate);

                            msgAppSetRs485.setRtCode((byte) 0x00);
                            this.sendUnsynMsgAwait(msgAppSetRs485);
                            GxRs485.getInstance().reInit();
                        }catch (Exception e){
                            message = msgAppSetRs485;
                        }
                        break;

                    // 读取 RS485 参数
                    case 0x16:
                        MsgAppGetRs485 msgAppGetRs485 = new MsgAppGetRs485();
                        int iRs485Address = Integer.parseInt(Settings.getUseSettingItem("Rs485Address").Value);
                        int rs485BaudRate = Integer.parseInt(Settings.getUseSettingItem("Rs485BaudRate").Value);
                        int iRs485BaudRateIndex = ReaderDevice.HM_BAUD_RATE_REVERSE.get(rs485BaudRate);

                        msgAppGetRs485.setBaudRate(iRs485BaudRateIndex);
                        msgAppGetRs485.setAddress(iRs485Address);
                        msgAppGetRs485.setRtCode((byte) 0x00);
                        message = msgAppGetRs485;
                        break;

                    // 设置断点续传
                    case 0x17:
                        MsgAppSetResume msgAppSetResume = new MsgAppSetResume(message.cData);
                        try{
                            // The flag is stored as the raw number received. Only the value 1
                            // turns `autoCache` on; any other value, such as 2, turns it off.
                            Settings.setUseSettingItem("EnableCacheResume", "" +msgAppSetResume.getOnOff());

                            msgAppSetResume.setRtCode((byte) 0x00);
                            this.sendUnsynMsgAwait(msgAppSetResume);
                            // The channel manager's `autoCache` flag is updated after the reply
                            // has gone out, and `BusResumeCache` is then re-initialised to match.
                            if(msgAppSetResume.getOnOff() == 1) {
                                GxChannelManager.getInstance().autoCache = true;
                            }else{
                                GxChannelManager.getInstance().autoCache = false;
                            }
                            BusResumeCache.getInstance().reInit();
                        }catch (Exception e){
                            message = msgAppSetResume;
                        }

                        break;

                    // 读取断点续传
                    case 0x18:
                        MsgAppGetResume msgAppGetResume = new MsgAppGetResume();
                        int iOnOff = Integer.parseInt(Settings.getUseSettingItem("EnableCacheResume").Value);
                        msgAppGetResume.setOnOff(iOnOff);
                        msgAppGetResume.setRtCode((byte) 0x00);
                        message = msgAppGetResume;
                        break;

                    // 高速以太网
                    case 0x19:
                        MsgAppTcpHighSpeed msgAppTcpHighSpeed = new MsgAppTcpHighSpeed(message.cData);
                        // `sgType` picks read (0) or write (1) in one command id. Any other type
                        // leaves the request object unchanged.
                        if(msgAppTcpHighSpeed.getSgType() == 0){
                             iOnOff = Integer.parseInt(Settings.getUseSettingItem("EnableTcpHighSpeed").Value);
                            msgAppTcpHighSpeed.setOnOff(iOnOff);
                            msgAppTcpHighSpeed.setRtCode((byte) 0x00);
                            message = msgAppTcpHighSpeed;
                        } else if(msgAppTcpHighSpeed.getSgType() == 1){
                            // On a write, 1 selects a stored `TcpBaudRate` of 460800 and any other
                            // supplied value selects 115200. Both the rate and the flag are
                            // stored, and an absent value changes neither.
                            if(Integer.MAX_VALUE != msgAppTcpHighSpeed.getOnOff()) {

                                if(msgAppTcpHighSpeed.getOnOff() == 1) {
                                    Settings.setUseSettingItem("TcpBaudRate", "460800");
                                }else{
                                    Settings.setUseSettingItem("TcpBaudRate", "115200");
                                }

                                Settings.setUseSettingItem("EnableTcpHighSpeed", "" + msgAppTcpHighSpeed.getOnOff());
                            }
                            msgAppTcpHighSpeed.setRtCode((byte) 0x00);
                            // The write reply clears the on/off field back to `Integer.MAX_VALUE`,
                            // the same marker the parser uses for an absent field, so the answer
                            // carries no state value.
                            msgAppTcpHighSpeed.setOnOff(Integer.MAX_VALUE);
                            message = msgAppTcpHighSpeed;
                        }
                        break;

                    // 读取离线缓存
                    case 0x1b:
                        MsgAppGetCache msgAppGetCache = new MsgAppGetCache();
                        // When a cache exists `getCache()` is called, but its return value is not
                        // used here. The code 0 only reports that the cache was present; 1 means
                        // there was none.
                        if (BusResumeCache.getInstance().isCache()) {
                            BusResumeCache.getInstance().getCache();
                            msgAppGetCache.setRtCode((byte) 0);
                        }else{
                            msgAppGetCache.setRtCode((byte) 0x01);
                        }
                        message = msgAppGetCache;
                        break;

                    // 清空离线缓存
                    case 0x1c:
                        MsgAppClearCache msgAppClearCache = new MsgAppClearCache();
                        if(BusResumeCache.getInstance().clear()){
                            msgAppClearCache.setRtCode((byte) 0);
                        }else{
                            msgAppClearCache.setRtCode((byte) 0x01);
                        }
                        message = msgAppClearCache;
                        break;

                    // 确认离线缓存
                    case 0x1d:
                        MsgAppAckCache msgAppAckCache = new MsgAppAckCache(message.cData);
                        // A positive serial number deletes that cached record. The result of the
                        // delete is ignored and `message` is never reassigned, so the request
                        // object itself is returned.
                        if(msgAppAckCache.getSerialNumber() > 0) {
                            if(BusResumeCache.getInstance().delete6CById(msgAppAckCache.getSerialNumber())){

                            }
                        }
                        break;

                    // 设置声音开关
                    case 0x1e:
                        MsgAppSetBeepOnOff msgAppSetBeepOnOff = new MsgAppSetBeepOnOff(message.cData);

                        try{
                            // Only 0 and 1 are accepted. The mapping is inverted: 0 sets
                            // `autoBeep` to true and 1 sets it to false. If the save fails, the
                            // same code 1 is used as for a bad value.
                            if(msgAppSetBeepOnOff.getOnOff() != 0 && msgAppSetBeepOnOff.getOnOff() != 1){
                                throw new Exception("parameter error.");
                            }else{
                                if(Settings.setUseSettingItem("EnableBeepOnOff", msgAppSetBeepOnOff.getOnOff()+"")){
                                    if(msgAppSetBeepOnOff.getOnOff() == 0){
                                        GxChannelManager.getInstance().autoBeep = true;
                                    }else{
                                        GxChannelManager.getInstance().autoBeep = false;
                                    }
                                    msgAppSetBeepOnOff.setRtCode((byte) 0);
                                }else{
                                    throw new Exception("save sqlite error.");
                                }

                            }
                        }catch (Exception e){
                            msgAppSetBeepOnOff.setRtCode((byte) 1);
                        }
                        message = msgAppSetBeepOnOff;
                        break;

                    // 设置蜂鸣器
                    case 0x1f:
                        MsgAppSetBeep msgAppSetBeep = new MsgAppSetBeep(message.cData);

                        // `onOff` 0 silences the buzzer. Otherwise `beepType` 0 gives one short
                        // beep and 1 turns it on continuously. Any other type makes no sound but
                        // still replies with code 0.
                        if(msgAppSetBeep.getOnOff() == 0){
                            Beep.getInstance().BeepState(false);
                        }else {
                            if(msgAppSetBeep.getBeepType() == 0){
                                Beep.getInstance().shortBeep();
                            }else if(msgAppSetBeep.getBeepType() == 1){
                                Beep.getInstance().BeepState(true);
                            }
                        }

                        msgAppSetBeep.setRtCode((byte) 0);
                        message = msgAppSetBeep;

                        break;

                    // 读取白名单
                    case 0x20:
                        MsgAppGetWhiteList msgAppGetWhiteList = new MsgAppGetWhiteList(message.cData);
                        msgAppGetWhiteList.setRtCode((byte) 0);

                        // The whitelist is read out in pages. Packet 0 starts a new export with
                        // `start()`; later requests pass the packet number back as a cursor to
                        // `pullData`.
                        if(0 == msgAppGetWhiteList.getPacketNumber()){
                            byte[] packData = UploadWhitelist.getInstance().start();
                            if(packData != null && packData.length > 0) {
                                // A page shorter than `UploadWhitelist.PACKAGE_SIZE` is the last
                                // one and is marked with packet number 0xFFFFFFFF. A full page
                                // keeps the packet number from the request, so the client asks
                                // again with the next cursor.
                                if (packData.length < UploadWhitelist.PACKAGE_SIZE) {
                                    msgAppGetWhiteList.setRtCode((byte) 0);
                                    msgAppGetWhiteList.setPacketNumber(0xFFFFFFFFL);
                                    msgAppGetWhiteList.setPacketContent(packData);
                                } else {
                                    msgAppGetWhiteList.setRtCode((byte) 0);
                                    msgAppGetWhiteList.setPacketContent(packData);
                                }
                            }else{
                                // An empty or missing page returns code 1 with the end marker and
                                // no content, so the client stops paging.
                                msgAppGetWhiteList.setRtCode((byte) 0x01);
                                msgAppGetWhiteList.setPacketNumber(0xFFFFFFFFL);
                                msgAppGetWhiteList.setPacketContent(null);
                            }
                        }else{
                            // The cursor is the request's packet number narrowed with
                            // `intValue()`.
                            int cursor = msgAppGetWhiteList.getPacketNumber().intValue();
                            byte[] packData = UploadWhitelist.getInstance().pullData(cursor);
                            if(packData != null && packData.length > 0) {
                                if (packData.length < UploadWhitelist.PACKAGE_SIZE) {
                                    msgAppGetWhiteList.setRtCode((byte) 0);
                                    msgAppGetWhiteList.setPacketNumber(0xFFFFFFFFL);
                                    msgAppGetWhiteList.setPacketContent(packData);
                                } else {
                                    msgAppGetWhiteList.setRtCode((byte) 0);
                                    msgAppGetWhiteList.setPacketContent(packData);
                                }
                            }else{
                                msgAppGetWhiteList.setRtCode((byte) 0x01);
                                msgAppGetWhiteList.setPacketNumber(0xFFFFFFFFL);
                                msgAppGetWhiteList.setPacketContent(null);
                            }
                        }

                        message = msgAppGetWhiteList;
                        break;

                    // 导入白名单
                    case 0x21:
                        MsgAppSetWhiteList msgAppSetWhiteList = new MsgAppSetWhiteList(message.cData);
                        msgAppSetWhiteList.setRtCode((byte) 0);

                        // Import mirrors the export. Packet 0 opens the transfer, with or without
                        // a first block of content; 0xFFFFFFFF closes it; any other number is
                        // written as a data block at that index. Each step returns code 1 when
                        // `UpgradeWhitelist` reports failure.
                        if(0 == msgAppSetWhiteList.getPacketNumber()){
                            if(msgAppSetWhiteList.getPacketContent() != null && msgAppSetWhiteList.getPacketContent().length > 0) {
                                if (UpgradeWhitelist.getInstance().start(msgAppSetWhiteList.getPacketContent())) {
                                    msgAppSetWhiteList.setRtCode((byte) 0);
                                } else {
                                    msgAppSetWhiteList.setRtCode((byte) 0x01);
                                }
                            }else{
                                if (UpgradeWhitelist.getInstance().start()) {
                                    msgAppSetWhiteList.setRtCode((byte) 0);
                                } else {
                                    msgAppSetWhiteList.setRtCode((byte) 0x01);
                                }
                            }
                        }else if(0xFFFFFFFFL == msgAppSetWhiteList.getPacketNumber()){
                            if(UpgradeWhitelist.getInstance().end()){
                                msgAppSetWhiteList.setRtCode((byte) 0);
                            }else{
                                msgAppSetWhiteList.setRtCode((byte) 0x01);
                            }
                        }else{
                            if(UpgradeWhitelist.getInstance().pushData(msgAppSetWhiteList.getPacketNumber().intValue(), msgAppSetWhiteList.getPacketContent())){
                                msgAppSetWhiteList.setRtCode((byte) 0);
                            }else{
                                msgAppSetWhiteList.setRtCode((byte) 0x01);
                            }
                        }
                        message = msgAppSetWhiteList;
                        break;

                    // 删除白名单
                    case 0x22:
                        MsgAppDelWhiteList msgAppDelWhiteList = new MsgAppDelWhiteList(message.cData);
                        // All whitelist entries are cleared through `BusWhitelistCheck` and the
                        // reply is always code 0; the request carries nothing this handler reads.
                        BusWhitelistCheck.getInstance().clear();
                        msgAppDelWhiteList.setRtCode((byte) 0);
                        message = msgAppDelWhiteList;
                        break;

                    // 报警器联动控制
                    case 0x23:
                        MsgAppSetAlarmPerform msgAppSetAlarmPerform = new MsgAppSetAlarmPerform(message.cData);
                        // Each value is saved only when positive, so a zero index or zero keep
                        // time keeps the stored one. `BusAlarm` is re-initialised either way.
                        if(msgAppSetAlarmPerform.getGpoIndex() > 0){
                            Settings.setUseSettingItem("BusAlarmGpoIndex", ""+msgAppSetAlarmPerform.getGpoIndex());
                        }
                        if(msgAppSetAlarmPerform.getKeepTime() > 0){
                            Settings.setUseSettingItem("BusAlarmKeep", ""+msgAppSetAlarmPerform.getKeepTime());
                        }
                        BusAlarm.getInstance().reInit();
                        msgAppSetAlarmPerform.setRtCode((byte) 0);
                        message = msgAppSetAlarmPerform;
                        break;

                    // 读取报警器联动控制
                    case 0x24:
                        MsgAppGetAlarmPerform msgAppGetAlarmPerform = new MsgAppGetAlarmPerform();
                        int gpoIndex = Integer.parseInt(Settings.getUseSettingItem("BusAlarmGpoIndex").Value);
                        int keepTime = Integer.parseInt(Settings.getUseSettingItem("BusAlarmKeep").Value);
                        msgAppGetAlarmPerform.setGpoIndex(gpoIndex);
                        msgAppGetAlarmPerform.setKeepTime(keepTime);
                        msgAppGetAlarmPerform.setRtCode((byte) 0);
                        message = msgAppGetAlarmPerform;
                        break;

                    // 设置白名单开关
                    case 0x25:
                        MsgAppSetWhiteListOnOff msgAppSetWhiteListOnOff = new MsgAppSetWhiteListOnOff(message.cData);
                        try{
                            // On/off must be 0 or 1 and the match area 0 to 2. A bad value gives
                            // code 1 before anything is stored.
                            if(msgAppSetWhiteListOnOff.getOnOrOff() != 0
                                    && msgAppSetWhiteListOnOff.getOnOrOff() != 1){
                                throw new Exception("on off error.");
                            }

                            if((msgAppSetWhiteListOnOff.getFilterArea() < 0
                                    || msgAppSetWhiteListOnOff.getFilterArea() > 2)){
                                throw new Exception("match area error.");
                            }

                            Settings.setUseSettingItem("WhitelistCheckType", "" + msgAppSetWhiteListOnOff.getFilterArea());
                            Settings.setUseSettingItem("EnableWhitelistCheck", ""+msgAppSetWhiteListOnOff.getOnOrOff());

                            // Switching off releases the check through `dispose()`; switching on
                            // rebuilds it through `reInit()` so the new match area applies.
                            if(msgAppSetWhiteListOnOff.getOnOrOff() == 0){
                                BusWhitelistCheck.getInstance().dispose();
                            }
                            if(msgAppSetWhiteListOnOff.getOnOrOff() == 1){
                                BusWhitelistCheck.getInstance().reInit();
                            }

                            msgAppSetWhiteListOnOff.setRtCode((byte) 0);
                        }catch (Exception e){
                            msgAppSetWhiteListOnOff.setRtCode((byte) 1);
                        }
                        message = msgAppSetWhiteListOnOff;
                        break;

                    // 读取白名单开关
                    case 0x26:
                        MsgAppGetWhiteListOnOff msgAppGetWhiteListOnOff = new MsgAppGetWhiteListOnOff();
                        msgAppGetWhiteListOnOff.setOnOrOff(Integer.parseInt(Settings.getUseSettingItem("EnableWhitelistCheck").Value));
                        msgAppGetWhiteListOnOff.setFilterArea(Integer.parseInt(Settings.getUseSettingItem("WhitelistCheckType").Value));
                        msgAppGetWhiteListOnOff.setRtCode((byte) 0);
                        message = msgAppGetWhiteListOnOff;
                        break;

                    // 设置Udp同步数据
                    case 0x27:
                        MsgAppSetUdpReport msgAppSetUdpReport = new MsgAppSetUdpReport(message.cData);
                        try {
                            // Only 0 and 1 are accepted. The enable flag is saved before the IP is
                            // checked, so turning reporting on with a bad IP stores the flag as 1
                            // but skips `reInit`.
                            if(msgAppSetUdpReport.getOnOff() != 0 && msgAppSetUdpReport.getOnOff() != 1){
                                throw new Exception("parameter error.");
                            }else{
                                Settings.setUseSettingItem("EnableUdpReport", ""+msgAppSetUdpReport.getOnOff());

                                // When enabling, the target IP, port and interval are stored and
                                // the UDP reporter restarts. When disabling, only the flag is
                                // stored and the reporter is disposed, so the old target settings
                                // stay stored.
                                if(msgAppSetUdpReport.getOnOff() == 1){
                                    if(!EthSettings.IPCheck(msgAppSetUdpReport.getReportIp())){
                                        throw new Exception("parameter error.");
                                    }

                                    Settings.setUseSettingItem("UdpReportIp", ""+msgAppSetUdpReport.getReportIp());
                                    Settings.setUseSettingItem("UdpReportPort", ""+msgAppSetUdpReport.getReportPort());
                                    Settings.setUseSettingItem("UdpReportInterval", ""+msgAppSetUdpReport.getCycle());

                                    BusUdpReport.getInstance().reInit();
                                }else{
                                    BusUdpReport.getInstance().dispose();
                                }

                                // Reaching this line is the only way to get code 0. Both rejected
                                // cases fall into the empty catch, which leaves the code as
                                // parsed.
                                msgAppSetUdpReport.setRtCode((byte) 0);
                            }
                        }catch (Exception e){

                        }
                        message = msgAppSetUdpReport;
                        break;

                    // 读取Udp同步数据
                    case 0x28:
                        MsgAppGetUdpReport msgAppGetUdpReport = new MsgAppGetUdpReport();
                        msgAppGetUdpReport.setOnOff(Integer.parseInt(Settings.getUseSettingItem("EnableUdpReport").Value));
                        msgAppGetUdpReport.setReportIp(Settings.getUseSettingItem("UdpReportIp").Value);
                        msgAppGetUdpReport.setReportPort(Integer.parseInt(Settings.getUseSettingItem("UdpReportPort").Value));
                        msgAppGetUdpReport.setCycle(Integer.parseInt(Settings.getUseSettingItem("UdpReportInterval").Value));
                        msgAppGetUdpReport.setRtCode((byte) 0);
                        message = msgAppGetUdpReport;
                        break;

                    // 设置Http同步数据
                    case 0x29:
                        MsgAppSetHttpReport msgAppSetHttpReport = new MsgAppSetHttpReport(message.cData);
                        try {
                            // All four numeric settings are stored whenever on/off is valid, even
                            // when reporting is being turned off.
                            if(msgAppSetHttpReport.getOnOff() != 0 && msgAppSetHttpReport.getOnOff() != 1){
                                throw new Exception("parameter error.");
                            }else{
                                Settings.setUseSettingItem("EnableHttpReport", ""+msgAppSetHttpReport.getOnOff());
                                Settings.setUseSettingItem("HttpReportCycle", ""+msgAppSetHttpReport.getCycle());
                                Settings.setUseSettingItem("HttpReportFormat", ""+msgAppSetHttpReport.getFormat());
                                Settings.setUseSettingItem("HttpReportTimeout", ""+msgAppSetHttpReport.getTimeout());

                                // The URL list is stored as a JSON array through Jackson only when
                                // it is non-empty, so an empty list keeps the previously stored
                                // URLs.
                                if(msgAppSetHttpReport.getLsUrl() != null && msgAppSetHttpReport.getLsUrl().size() > 0){
                                    ObjectMapper mapperData = new ObjectMapper();
                                    String sUrl = mapperData.writeValueAsString(msgAppSetHttpReport.getLsUrl());
                                    Settings.setUseSettingItem("HttpReportUrlList", sUrl);
                                }

                                if(msgAppSetHttpReport.getOnOff() == 1){
                                    BusHttpReport.getInstance().reInit();
                                }else{
                                    BusHttpReport.getInstance().dispose();
                                }

                                msgAppSetHttpReport.setRtCode((byte) 0);
                            }
                        }catch (Exception e){

                        }
                        message = msgAppSetHttpReport;
                        break;

                    // 读取Http同步数据
                    case 0x2a:
                        MsgAppGetHttpReport msgAppGetHttpReport = new MsgAppGetHttpReport();
                        msgAppGetHttpReport.setOnOff(Integer.parseInt(Settings.getUseSettingItem("EnableHttpReport").Value));
                        msgAppGetHttpReport.setCycle(Integer.parseInt(Settings.getUseSettingItem("HttpReportCycle").Value));
                        msgAppGetHttpReport.setFormat(Integer.parseInt(Settings.getUseSettingItem("HttpReportFormat").Value));
                        msgAppGetHttpReport.setTimeout(Integer.parseInt(Settings.getUseSettingItem("HttpReportTimeout").Value));

                        String sUrl = Settings.getUseSettingItem("HttpReportUrlList").Value;
                        String lsUrl[] = null;
                        // A stored URL string that is not a JSON array is tolerated. The parse
                        // error is swallowed and the reply is sent without a URL list instead of
                        // failing.
                        try {
                            ObjectMapper mapperData = new ObjectMapper();
                            lsUrl = mapperData.readValue(sUrl, String[].class);
                        }catch (Exception e){

                        }

                        if(lsUrl != null) {
                            msgAppGetHttpReport.setLsUrl(new ArrayList<>(Arrays.asList(lsUrl)));
                        }
                        msgAppGetHttpReport.setRtCode((byte) 0);
                        message = msgAppGetHttpReport;
                        break;


                    // 设置分组上报
                    case 0x2f:
                        try{
                            MsgAppGroupReportOnOff msgAppGroupReportOnOff = new MsgAppGroupReportOnOff(message.cData);

                            // `rwType` 0 reads the three group settings. The reply's `rwType` is
                            // then set to `Integer.MAX_VALUE`, the same absent-field marker used
                            // elsewhere, so it carries only the values.
                            if(msgAppGroupReportOnOff.getRwType() == 0){
                                iOnOff = Integer.parseInt(Settings.getUseSettingItem("GroupReportOnOff").Value);
                                msgAppGroupReportOnOff.setOnOff(iOnOff);

                                int iGroupType = Integer.parseInt(Settings.getUseSettingItem("GroupReportType").Value);
                                msgAppGroupReportOnOff.setGroupType(iGroupType);

                                int iCycle = Integer.parseInt(Settings.getUseSettingItem("GroupReportCycle").Value);
                                msgAppGroupReportOnOff.setCycle(iCycle);
                                msgAppGroupReportOnOff.setRwType(Integer.MAX_VALUE);
                                msgAppGroupReportOnOff.setRtCode((byte) 0x00);
                            }else if(msgAppGroupReportOnOff.getRwType() == 1){
                                // Disabling stores just the flag, disposes `BusGroupReport` and
                                // sets upload of single 6C tags back to true.
                                if(msgAppGroupReportOnOff.getOnOff() == 0){
                                    Settings.setUseSettingItem("GroupReportOnOff", ""+msgAppGroupReportOnOff.getOnOff());
                                    BusGroupReport.getInstance().dispose();
                                    msgAppGroupReportOnOff.setRwType(Integer.MAX_VALUE);
                                    msgAppGroupReportOnOff.setRtCode((byte) 0x00);

                                    GxChannelManager.getInstance().setUpload6C(true);
                                }else if(msgAppGroupReportOnOff.getOnOff() == 1){
                                    Settings.setUseSettingItem("GroupReportOnOff", ""+msgAppGroupReportOnOff.getOnOff());
                                    Settings.setUseSettingItem("GroupReportType", ""+msgAppGroupReportOnOff.getGroupType());
                                    Settings.setUseSettingItem("GroupReportCycle", ""+msgAppGroupReportOnOff.getCycle());
                                    BusGroupReport.getInstance().reInit();
                                    msgAppGroupReportOnOff.setRwType(Integer.MAX_VALUE);
                                    msgAppGroupReportOnOff.setRtCode((byte) 0x00);

                                    GxChannelManager.getInstance().setUpload6C(false);
                                }else if(msgAppGroupReportOnOff.getOnOff() == 2){
                                    GxChannelManager.getInstance().setUpload6C(true);
                                }
                            }

                            // `message` is reassigned inside the try, so a failure while parsing
                            // the request leaves the original request as the return value.
                            message = msgAppGroupReportOnOff;

                        }catch (Exception e){

                        }

                        break;

                    // 扫描热点
                    case 0x31:
                        MsgAppSetWifiHotspotSearch msgAppSetWifiHotspotSearch = new MsgAppSetWifiHotspotSearch(message.cData);
                        // Every Wi-Fi command checks the stored `EnableWifi` flag first and
                        // answers 1 when it is 0, without touching the radio. The scan itself only
                        // starts here; the results are fetched one at a time with id 0x32.
                        if(Integer.parseInt(Settings.getUseSettingItem("EnableWifi").Value) == 0){
                            msgAppSetWifiHotspotSearch.setRtCode((byte) 0x01);
                            message = msgAppSetWifiHotspotSearch;
                        }else {
                            WifiOperator.getInstance().startScan();
                            msgAppSetWifiHotspotSearch.setRtCode((byte) 0x00);
                            message = msgAppSetWifiHotspotSearch;
                        }
                        break;

                    // 回报扫描结果
                    case 0x32:
                        MsgAppGetWifiHotspotSearch msgAppGetWifiHotspotSearch = new MsgAppGetWifiHotspotSearch(message.cData);
                        if(Integer.parseInt(Settings.getUseSettingItem("EnableWifi").Value) == 0){
                            msgAppGetWifiHotspotSearch.setRtCode((byte) 0x01);
                            message = msgAppGetWifiHotspotSearch;
                        }else {
                            long scanIndex = msgAppGetWifiHotspotSearch.getPacketIndex();

                            // Scan results are paged by index, one hotspot per reply. The index
                            // must be below the current list size, so with 3 results the indices
                            // 0, 1 and 2 return entries.
                            if(WifiOperator.getInstance().getWifiScanResult() != null
                                    && WifiOperator.getInstance().getWifiScanResult().size() > 0
                                    && msgAppGetWifiHotspotSearch.getPacketIndex() < WifiOperator.getInstance().getWifiScanResult().size()) {

                                // The hotspot is sent as JSON of `WifiHotspotInfo`. When a saved
                                // configuration with the same SSID exists, its network id and
                                // status are added, which the client needs for the IP commands
                                // 0x35 and 0x36.
                                ScanResult sr = WifiOperator.getInstance().getWifiScanResult().get((int)scanIndex);
                                WifiHotspotInfo wifiHotspotInfo = new WifiHotspotInfo();
                                wifiHotspotInfo.setBSSID(sr.BSSID);
                                wifiHotspotInfo.setSSID(sr.SSID);
                                wifiHotspotInfo.setCapabilities(sr.capabilities);
                                wifiHotspotInfo.setFrequency(sr.frequency);
                                wifiHotspotInfo.setLevel(sr.level);

                                WifiConfiguration wifiConfiguration = WifiOperator.getInstance().getConfigurationBySsid(sr.SSID);
                                if (null != wifiConfiguration) {
                                    wifiHotspotInfo.setNetworkId(wifiConfiguration.networkId);
                                    wifiHotspotInfo.setStatus(wifiConfiguration.status);
                                }

                                ObjectMapper mapper = new ObjectMapper();
                                msgAppGetWifiHotspotSearch.setPacket(mapper.writeValueAsString(wifiHotspotInfo));
                                msgAppGetWifiHotspotSearch.setRtCode((byte) 0x00);
                            }
                            else {
                                // An index past the end, or an empty list, returns packet index
                                // 0xFFFFFFFF with code 0 as the end-of-list marker, not as an
                                // error.
                                msgAppGetWifiHotspotSearch.setPacketIndex(0xFFFFFFFFL);
                                msgAppGetWifiHotspotSearch.setRtCode((byte) 0x00);
                            }
                            message = msgAppGetWifiHotspotSearch;
                        }
                        break;

                    // 连接热点
                    case 0x33:
                        MsgAppSetWifiHotspot msgAppSetWifiHotspot = new MsgAppSetWifiHotspot(message.cData);
                        if(Integer.parseInt(Settings.getUseSettingItem("EnableWifi").Value) == 0){
                            msgAppSetWifiHotspot.setRtCode((byte) 0x01);
                            message = msgAppSetWifiHotspot;
                        }else {
                            String ssid = msgAppSetWifiHotspot.getEssid();
                            String password = msgAppSetWifiHotspot.getPassword();

                            WifiOperator.WifiCipherType cType = WifiOperator.WifiCipherType.NONE;
                            // Type 0 and type 1 both map to WPA2 and 2 maps to WEP. An absent or
                            // unknown type leaves NONE, which connects without a cipher.
                            if(msgAppSetWifiHotspot.getCertificationType() != Integer.MAX_VALUE) {
                                if (msgAppSetWifiHotspot.getCertificationType() == 0) {
                                    cType = WifiOperator.WifiCipherType.WPA2;
                                }else if (msgAppSetWifiHotspot.getCertificationType() == 1) {
                                    cType = WifiOperator.WifiCipherType.WPA2;
                                }else if (msgAppSetWifiHotspot.getCertificationType() == 2) {
                                    cType = WifiOperator.WifiCipherType.WEP;
                                }
                            }

                            WifiOperator.getInstance().addNetWorkAndConnect(ssid, password, cType);

                            // The password is stored in plain text so that 0x35 can reconnect with
                            // it later. The reply only acknowledges that the connect request was
                            // issued, not that the connection succeeded.
                            Settings.setUseSettingItem("WifiPassword", password);

                            msgAppSetWifiHotspot.setRtCode((byte) 0x00);
                            message = msgAppSetWifiHotspot;
                        }
                        break;

                    // 获取Wifi连接状态
                    case 0x34:
                        MsgAppGetWifiConnectStatus msgAppGetWifiConnectStatus = new MsgAppGetWifiConnectStatus();
                        // Only the disabled case is answered here. With Wi-Fi on, `message` is not
                        // reassigned and the request object is returned as it arrived.
                        if(Integer.parseInt(Settings.getUseSettingItem("EnableWifi").Value) == 0){
                            msgAppGetWifiConnectStatus.setRtCode((byte) 0x01);
                            message = msgAppGetWifiConnectStatus;
                        }
                        break;


                    // 设置Wifi Ip
                    case 0x35:
                        MsgAppSetWifiIp msgAppSetWifiIp = new MsgAppSetWifiIp(message.cData);

                        if(Integer.parseInt(Settings.getUseSettingItem("EnableWifi").Value) == 0){
                            msgAppSetWifiIp.setRtCode((byte) 0x01);
                            message = msgAppSetWifiIp;
                        }else {
                            // The target network must be named by a network id, typically one seen
                            // in a 0x32 scan reply. A missing id or an unknown configuration
                            // answers 1.
                            if(msgAppSetWifiIp.getNetworkId() == Integer.MAX_VALUE){
                                msgAppSetWifiIp.setRtCode((byte) 0x01);
                                message = msgAppSetWifiIp;
                            }else {
                                WifiConfiguration wifiConfiguration = WifiOperator.getInstance().getWifiConfigurationByNetworkId(msgAppSetWifiIp.getNetworkId());
                                String password = Settings.getUseSettingItem("WifiPassword").Value;

                                if(wifiConfiguration == null) {
                                    msgAppSetWifiIp.setRtCode((byte) 0x01);
                                    message = msgAppSetWifiIp;
                                }else {
                                    WifiOperator.WifiCipherType cType = WifiOperator.WifiCipherType.NONE;
                                    // The cipher is inferred from the password saved by 0x33: any
                                    // non-empty password means WPA2 and an empty one means an open
                                    // network.
                                    if (password != null && !password.equals("")) {
                                        cType = WifiOperator.WifiCipherType.WPA2;
                                    }

                                    // `autoIp` 0 reconnects the saved SSID with DHCP. 1 reconnects
                                    // with the static address, gateway and the two DNS servers
                                    // from the request. Any other value reconnects nothing but
                                    // still answers 0.
                                    if (msgAppSetWifiIp.getAutoIp() == 0) {
                                        WifiOperator.getInstance().addNetWorkAndConnect(wifiConfiguration.SSID, password, cType);
                                    } else if (msgAppSetWifiIp.getAutoIp() == 1) {
                                        // The dotted mask becomes the prefix length Android
                                        // expects, for example 24 for 255.255.255.0.
                                        int prefixLength = NetworkUtils.netmaskIntToPrefixLength(IpUtils.ipToInt(msgAppSetWifiIp.getMask()));
                                        InetAddress addrIp = InetAddress.getByName(msgAppSetWifiIp.getiP());
                                        InetAddress addrGateway = InetAddress.getByName(msgAppSetWifiIp.getGateway());
                                        InetAddress addrDns1 = InetAddress.getByName(msgAppSetWifiIp.getDns1());
                                        InetAddress addrDns2 = InetAddress.getByName(msgAppSetWifiIp.getDns2());

                                        WifiOperator.getInstance().addNetWorkAndConnect(wifiConfiguration.SSID, password, cType, addrIp, prefixLength, addrGateway, new InetAddress[]{addrDns1, addrDns2});
                                    }

                                    msgAppSetWifiIp.setRtCode((byte) 0x00);
                                    message = msgAppSetWifiIp;
                                }
                            }
                        }
                        break;


                    // 获取Wifi Ip
                    case 0x36:
                        MsgAppGetWifiIp msgAppGetWifiIp = new MsgAppGetWifiIp(message.cData);

                        if(Integer.parseInt(Settings.getUseSettingItem("EnableWifi").Value) == 0){
                            msgAppGetWifiIp.setRtCode((byte) 0x01);
                            message = msgAppGetWifiIp;
                        }else {
                            if(msgAppGetWifiIp.getNetworkId() == Integer.MAX_VALUE){
                                msgAppGetWifiIp.setRtCode((byte) 0x01);
                                message = msgAppGetWifiIp;
                            }else {

                                WifiConfiguration wifiConfiguration = WifiOperator.getInstance().getWifiConfigurationByNetworkId(msgAppGetWifiIp.getNetworkId());

                                if(wifiConfiguration != null) {
                                    // The return value of `getWifiConnectionInfo` is not used; the
                                    // addresses come from the DHCP info fetched next.
                                    WifiOperator.getInstance().getWifiConnectionInfo();
                                    DhcpInfo dhcpInfo = WifiOperator.getInstance().getWifiDhcpInfo();

                                    // 租期为 0 视为静态 IP
                                    if(dhcpInfo.leaseDuration == 0){
                                        msgAppGetWifiIp.setAutoIp(1);
                                        // For a static setup the values come from the stored
                                        // static configuration: the first link address and its
                                        // prefix (turned back into a dotted mask), the gateway of
                                        // the first default route, and at most two DNS servers in
                                        // list order.
                                        LinkProperties linkProperties = new android.net.StaticIpConfiguration(wifiConfiguration.getStaticIpConfiguration()).toLinkProperties(null);
                                        Iterator<LinkAddress> iterator = linkProperties.getLinkAddresses().iterator();
                                        if(iterator.hasNext()){
                                            LinkAddress linkAddress = iterator.next();
                                            msgAppGetWifiIp.setiP(linkAddress.getAddress().getHostAddress());
                                            msgAppGetWifiIp.setMask(IpUtils.intToIP(NetworkUtils.prefixLengthToNetmaskInt(linkAddress.getNetworkPrefixLength())));
                                        }

                                        for(RouteInfo route : linkProperties.getRoutes()){
                                            if(route.isDefaultRoute()){
                                                msgAppGetWifiIp.setGateway(route.getGateway().getHostAddress());
                                                break;
                                            }
                                        }

                                        Iterator<InetAddress> dnsIterator = linkProperties.getDnsServers().iterator();
                                        if(dnsIterator.hasNext()){
                                            msgAppGetWifiIp.setDns1(dnsIterator.next().getHostAddress());
                                        }

                                        if(dnsIterator.hasNext()){
                                            msgAppGetWifiIp.setDns2(dnsIterator.next().getHostAddress());
                                        }
                                    }else {
                                        // With a lease in place the five values come straight from
                                        // `DhcpInfo`, whose fields are packed integers turned into
                                        // dotted strings by `IpUtils.intToIP`.
                                        msgAppGetWifiIp.setAutoIp(0);
                                        msgAppGetWifiIp.setiP(IpUtils.intToIP(dhcpInfo.ipAddress));
                                        msgAppGetWifiIp.setMask(IpUtils.intToIP(dhcpInfo.netmask));
                                        msgAppGetWifiIp.setGateway(IpUtils.intToIP(dhcpInfo.gateway));
                                        msgAppGetWifiIp.setDns1(IpUtils.intToIP(dhcpInfo.dns1));
                                        msgAppGetWifiIp.setDns2(IpUtils.intToIP(dhcpInfo.dns2));
                                    }
                                    msgAppGetWifiIp.setRtCode((byte) 0x00);
                                    message = msgAppGetWifiIp;
                                }
                            }
                        }
                        break;

                    // 设置WIFI开关
                    case 0x37:
                        MsgAppSetWifiOnOff msgAppSetWifiOnOff = new MsgAppSetWifiOnOff(message.cData);

                        // The stored flag is only changed after `isWifiOpened()` confirms the
                        // radio reached the requested state; otherwise code 1 is returned and the
                        // setting stays as it was. Values other than 0 and 1 do nothing.
                        if(msgAppSetWifiOnOff.getWifiSwitch() == 1){
                            WifiOperator.getInstance().openWifi();
                            if(WifiOperator.getInstance().isWifiOpened()){
                                Settings.setUseSettingItem("EnableWifi", "1");
                                msgAppSetWifiOnOff.setRtCode((byte) 0x00);
                            }else{
                                msgAppSetWifiOnOff.setRtCode((byte) 0x01);
                            }
                        }else if(msgAppSetWifiOnOff.getWifiSwitch() == 0){
                            WifiOperator.getInstance().closeWifi();
                            if(!WifiOperator.getInstance().isWifiOpened()){
                                Settings.setUseSettingItem("EnableWifi", "0");
                                msgAppSetWifiOnOff.setRtCode((byte) 0x00);
                            }else{
                                msgAppSetWifiOnOff.setRtCode((byte) 0x01);
                            }
                        }

                        message = msgAppSetWifiOnOff;
                        break;

                    // 获取WIFI开关
                    case 0x38:
                        MsgAppGetWifiOnOff msgAppGetWifiOnOff = new MsgAppGetWifiOnOff();

                        // The reply reports the radio's real state and also writes it into
                        // `EnableWifi`, so the flag that gates commands 0x31 to 0x36 catches up
                        // with changes made outside this protocol.
                        if(WifiOperator.getInstance().isWifiOpened()){
                            msgAppGetWifiOnOff.setWifiSwitch(1);
                            Settings.setUseSettingItem("EnableWifi", "1");
                        }else{
                            Settings.setUseSettingItem("EnableWifi", "0");
                            msgAppGetWifiOnOff.setWifiSwitch(0);
                        }
                        msgAppGetWifiOnOff.setRtCode((byte) 0x00);
                        message = msgAppGetWifiOnOff;
                        break;

                    // 设置主机名
                    case 0x3d:
                        MsgAppSetHostName msgAppSetHostName = new MsgAppSetHostName(message.cData);
                        // A null or empty name is refused with code 1. Otherwise the name is
                        // applied to the device and stored, so case 0x3e reads back what was last
                        // set here.
                        if(msgAppSetHostName.getName() != null && !msgAppSetHostName.getName().equals("")){
                            DeviceSettings.getInstance().setDeviceHostName(msgAppSetHostName.getName());
                            Settings.setUseSettingItem("DeviceHostName", msgAppSetHostName.getName());
                            msgAppSetHostName.setRtCode((byte) 0x00);
                        }else{
                            msgAppSetHostName.setRtCode((byte) 0x01);
                        }
                        message = msgAppSetHostName;
                        break;

                    // 获取主机名
                    case 0x3e:
                        MsgAppGetHostName msgAppGetHostName = new MsgAppGetHostName();
                        String hostName = Settings.getUseSettingItem("DeviceHostName").Value;
                        msgAppGetHostName.setName(hostName);
                        msgAppGetHostName.setRtCode((byte) 0x00);
                        message = msgAppGetHostName;
                        break;

                    // 设置 EAS 参数
                    case 0x3f:
                        ObjectMapper mapperSetEas = new ObjectMapper();
                        MsgAppSetEas msgAppSetEas = new MsgAppSetEas(message.cData);

                        try {
                            // On/off must be 0 or 1 and the match area 0 to 3; otherwise nothing
                            // is stored and the catch replies with code 1.
                            if (msgAppSetEas.getOnOff() != 0 && msgAppSetEas.getOnOff() != 1) {
                                throw new Exception("onOff error.");
                            }

                            if(msgAppSetEas.getArea() > 3 || msgAppSetEas.getArea() < 0){
                                throw new Exception("area error.");
                            }

                            // The on/off state is kept under the key `EsaOnOff`, spelled as
                            // written here. Case 0x40 reads the same key, so the two must stay in
                            // step.
                            Settings.setUseSettingItem("EsaOnOff", "" + msgAppSetEas.getOnOff());
                            Settings.setUseSettingItem("BusEasMatchArea", "" + msgAppSetEas.getArea());
                            Settings.setUseSettingItem("BusEasMatchStart", "" + msgAppSetEas.getMatchStart());
                            Settings.setUseSettingItem("BusEasMatchData", msgAppSetEas.getsMatchData());
                            Settings.setUseSettingItem("BusEasMatchMask", msgAppSetEas.getsMatchMask());


                            if(msgAppSetEas.getMatchAction() != null){
                                // A keep time of 0 or less is raised to 1 before storing, so a
                                // stored action always has a positive duration.
                                if(msgAppSetEas.getMatchAction().getKeepTime() <= 0){
                                    msgAppSetEas.getMatchAction().setKeepTime(1);
                                }
                                // Each action is stored as JSON of `ParamEasAction`. A missing
                                // action is stored as an empty string, which case 0x40 skips when
                                // reading back.
                                String serialStr = mapperSetEas.writeValueAsString(msgAppSetEas.getMatchAction());
                                if(serialStr == null){
                                    serialStr = "";
                                }
                                Settings.setUseSettingItem("BusEasMatchAction", serialStr);
                            }else{
                                Settings.setUseSettingItem("BusEasMatchAction", "");
                            }


                            if(msgAppSetEas.getUnMatchAction() != null){
                                if(msgAppSetEas.getUnMatchAction().getKeepTime() <= 0){
                                    msgAppSetEas.getUnMatchAction().setKeepTime(1);
                                }
                                String serialStr = mapperSetEas.writeValueAsString(msgAppSetEas.getUnMatchAction());
                                if(serialStr == null){
                                    serialStr = "";
                                }
                                Settings.setUseSettingItem("BusEasUnMatchAction", serialStr);
                            }else{
                                Settings.setUseSettingItem("BusEasUnMatchAction", "");
                            }

                            // Both EAS consumers are re-initialised after every field is saved, so
                            // neither reloads a half-written configuration.
                            BusEas.getInstance().reInit();
                            BusEasAlarm.getInstance().reInit();

                            msgAppSetEas.setRtCode((byte) 0);
                            message = msgAppSetEas;
                        } catch (Exception e) {
                            msgAppSetEas.setRtCode((byte) 1);
                            message = msgAppSetEas;
                        }
                        break;

                    // 读取 EAS 参数
                    case 0x40:
                        MsgAppGetEas msgAppGetEas = new MsgAppGetEas();
                        iOnOff = Integer.parseInt(Settings.getUseSettingItem("EsaOnOff").Value);
                        int iArea = Integer.parseInt(Settings.getUseSettingItem("BusEasMatchArea").Value);
                        int iStart = Integer.parseInt(Settings.getUseSettingItem("BusEasMatchStart").Value);
                        String sMatchData = Settings.getUseSettingItem("BusEasMatchData").Value;
                        String sMatchMask = Settings.getUseSettingItem("BusEasMatchMask").Value;

                        msgAppGetEas.setOnOff(iOnOff);
                        msgAppGetEas.setArea(iArea);
                        msgAppGetEas.setMatchStart(iStart);
                        msgAppGetEas.setsMatchData(sMatchData);
                        msgAppGetEas.setsMatchMask(sMatchMask);


                        String serialStr = Settings.getUseSettingItem("BusEasMatchAction").Value;
                        ObjectMapper mapperGetEas = new ObjectMapper();
                        // Actions are parsed only when the stored string is non-empty. A corrupt
                        // JSON string throws to the outer catch, and the method returns null.
                        if(!StringUtils.isNullOfEmpty(serialStr)) {
                            ParamEasAction matchAction = mapperGetEas.readValue(serialStr, ParamEasAction.class);
                            if (matchAction != null) {
                                msgAppGetEas.setMatchAction(matchAction);
                            }
                        }

                        serialStr = Settings.getUseSettingItem("BusEasUnMatchAction").Value;
                        if(!StringUtils.isNullOfEmpty(serialStr)) {
                            ParamEasAction unMatchAction = mapperGetEas.readValue(serialStr, ParamEasAction.class);
                            if (unMatchAction != null) {
                                msgAppGetEas.setUnMatchAction(unMatchAction);
                            }
                        }
                        msgAppGetEas.setRtCode((byte) 0);
                        message = msgAppGetEas;
                        break;

                    // 获取GPI触发次数
                    case 0x41:
                        MsgAppGetGpiTriggerTimes msgAppGetGpiTriggerTimes = new MsgAppGetGpiTriggerTimes();
                        msgAppGetGpiTriggerTimes.setTimes(BusGpiTriggerTimes.getInstance().getTotalTimes());
                        msgAppGetGpiTriggerTimes.setRtCode((byte) 0);
                        message = msgAppGetGpiTriggerTimes;
                        break;

                    // 清空 GPI 触发次数
                    case 0x42:
                        MsgAppClearTriggerTimes msgAppClearTriggerTimes = new MsgAppClearTriggerTimes();
                        BusGpiTriggerTimes.getInstance().clearTimes();
                        msgAppClearTriggerTimes.setRtCode((byte) 0);
                        message = msgAppClearTriggerTimes;
                        break;

                    // 设置 SfFork 参数
                    case 0x43:
                        MsgAppSetSfFork msgAppSetSfFork = new MsgAppSetSfFork(message.cData);
                        try {
                            // Each string field is stored only when present, so a request can
                            // update a subset. The numeric product id has no absent marker and is
                            // always written.
                            if(msgAppSetSfFork.getBuildingId() != null){
                                Settings.setUseSettingItem("SfForkBuildingId", msgAppSetSfFork.getBuildingId());
                            }
                            if(msgAppSetSfFork.getForkId() != null){
                                Settings.setUseSettingItem("SfForkId", msgAppSetSfFork.getForkId());
                            }
                            Settings.setUseSettingItem("SfForkProductId", "" + msgAppSetSfFork.getProductId());
                            if(msgAppSetSfFork.getProductKey() != null){
                                Settings.setUseSettingItem("SfForkProductKey", msgAppSetSfFork.getProductKey());
                            }
                            if(msgAppSetSfFork.getProductPwd() != null){
                                Settings.setUseSettingItem("SfForkProductPassword", msgAppSetSfFork.getProductPwd());
                            }
                            if(msgAppSetSfFork.getDeviceImei() != null){
                                Settings.setUseSettingItem("SfForkDeviceKey", msgAppSetSfFork.getDeviceImei());
                            }
                            if(msgAppSetSfFork.getDeivcePwd() != null){
                                Settings.setUseSettingItem("SfForkDevicePassword", msgAppSetSfFork.getDeivcePwd());
                            }
                            if(msgAppSetSfFork.getMqttServerLink() != null){
                                Settings.setUseSettingItem("SfForkServerLink", msgAppSetSfFork.getMqttServerLink());
                            }

                            // New parameters take effect at once only while `EnableBusSfFork` is
                            // "1"; otherwise they are just stored for the next start.
                            String sEnableSfFork = Settings.getUseSettingItem("EnableBusSfFork").Value;
                            if(sEnableSfFork.equals("1")){
                                BusSFFork.getInstance().reInit();
                            }
                            msgAppSetSfFork.setRtCode((byte) 0);
                        }catch (Exception e){
                            msgAppSetSfFork.setRtCode((byte) 1);
                        }

                        message = msgAppSetSfFork;
                        break;

                    // 读取 SfFork 参数
                    case 0x44:
                        MsgAppGetSfFork msgAppGetSfFork = new MsgAppGetSfFork();
                        try{
                            msgAppGetSfFork.setBuildingId(Settings.getUseSettingItem("SfForkBuildingId").Value);
                            msgAppGetSfFork.setForkId(Settings.getUseSettingItem("SfForkId").Value);
                            // The product id is parsed with `Long.parseLong`. A non-numeric stored
                            // value, like any missing row, is caught locally and answered with
                            // code 1.
                            msgAppGetSfFork.setProductId(Long.parseLong(Settings.getUseSettingItem("SfForkProductId").Value));
                            msgAppGetSfFork.setProductKey(Settings.getUseSettingItem("SfForkProductKey").Value);
                            msgAppGetSfFork.setProductPwd(Settings.getUseSettingItem("SfForkProductPassword").Value);
                            msgAppGetSfFork.setDeviceImei(Settings.getUseSettingItem("SfForkDeviceKey").Value);
                            msgAppGetSfFork.setDeivcePwd(Settings.getUseSettingItem("SfForkDevicePassword").Value);
                            msgAppGetSfFork.setMqttServerLink(Settings.getUseSettingItem("SfForkServerLink").Value);
                            msgAppGetSfFork.setRtCode((byte)0);
                        }catch (Exception e){
                            msgAppGetSfFork.setRtCode((byte)1);
                        }
                        message = msgAppGetSfFork;
                        break;

                    // 设置通道守卫
                    case 0x45:
                        try{
                            MsgAppSetDWChannelGuard msgAppSetDWChannelGuard = new MsgAppSetDWChannelGuard(message.cData);
                            ObjectMapper mapperGetDWChannelGuard = new ObjectMapper();
                            MsgAppGetDWChannelGuard msgAppGetDWChannelGuard = null;
                            if(null != msgAppSetDWChannelGuard) {
                                // The set request is copied field by field into a get-type object,
                                // so the stored JSON under `DwChannelGuard` is in the shape case
                                // 0x46 parses.
                                msgAppGetDWChannelGuard = new MsgAppGetDWChannelGuard();
                                msgAppGetDWChannelGuard.setOnOff(msgAppSetDWChannelGuard.getOnOff());
                                msgAppGetDWChannelGuard.setCycle(msgAppSetDWChannelGuard.getCycle());
                                msgAppGetDWChannelGuard.setTimeout(msgAppSetDWChannelGuard.getTimeout());
                                msgAppGetDWChannelGuard.setLsUrl(msgAppSetDWChannelGuard.getLsUrl());
                                msgAppGetDWChannelGuard.setInGpiIndex(msgAppSetDWChannelGuard.getInGpiIndex());
                                msgAppGetDWChannelGuard.setOutGpiIndex(msgAppSetDWChannelGuard.getOutGpiIndex());
                                msgAppGetDWChannelGuard.setInOutTimeout(msgAppSetDWChannelGuard.getInOutTimeout());
                                msgAppGetDWChannelGuard.setChannelNo(msgAppSetDWChannelGuard.getChannelNo());
                            }
                            if(null != msgAppGetDWChannelGuard) {
                                String strDWChannelGuard = mapperGetDWChannelGuard.writeValueAsString(msgAppGetDWChannelGuard);
                                if(Settings.setUseSettingItem("DwChannelGuard",strDWChannelGuard)){
                                    // The on/off value picks which worker restarts: 1 restarts
                                    // `BusChannelGuard` and 3 restarts `BusWxlf`. With 0 or 2 the
                                    // settings are stored but no worker is restarted.
                                    if(1 == msgAppSetDWChannelGuard.getOnOff())  {
                                        BusChannelGuard.getInstance().reInit();
                                    }
                                    else if(2 == msgAppSetDWChannelGuard.getOnOff()){

                                    }
                                    else if(3 == msgAppSetDWChannelGuard.getOnOff()){
                                        BusWxlf.getInstance().reInit();
                                    }
                                    msgAppSetDWChannelGuard.setRtCode((byte)0);
                                }
                                else{
                                    // Code 1 here means only that the store write failed; the
                                    // running workers are left untouched.
                                    msgAppSetDWChannelGuard.setRtCode((byte)1);
                                }
                            }
                            else {
                                msgAppSetDWChannelGuard.setRtCode((byte)1);
                            }
                            message = msgAppSetDWChannelGuard;
                        }
                        catch (Exception e){

                        }
                        break;
                    // 获取通道守卫
                    case 0x46:
                        try{
                            MsgAppGetDWChannelGuard msgAppGetDWChannelGuard = null;
                            ObjectMapper mapperGetDWChannelGuard = new ObjectMapper();
                            String strDWChannelGuard = Settings.getUseSettingItem("DwChannelGuard").Value;
                            // A stored guard configuration is parsed back into the reply. If
                            // nothing usable is stored, or parsing throws into the empty catch,
                            // the request object is returned unchanged.
                            if (strDWChannelGuard != null && "" != strDWChannelGuard) {
                                msgAppGetDWChannelGuard = mapperGetDWChannelGuard.readValue(strDWChannelGuard, MsgAppGetDWChannelGuard.class);
                            }
                            if(msgAppGetDWChannelGuard != null) {
                                msgAppGetDWChannelGuard.setRtCode((byte)0);
                                message = msgAppGetDWChannelGuard;
                            }
                        }
                        catch (Exception e){

                        }
                        break;
                    // 设置CykeoPlcTcp
                    case 0x47:
                        try{
                            MsgAppSetCykeoTcpPlc msgAppSetCykeoTcpPlc = new MsgAppSetCykeoTcpPlc(message.cData);
                            ObjectMapper mapperGetCykeoTcpPlc = new ObjectMapper();
                            MsgAppGetCykeoTcpPlc msgAppGetCykeoTcpPlc = null;
                            if(null != msgAppSetCykeoTcpPlc) {
                                msgAppGetCykeoTcpPlc = new MsgAppGetCykeoTcpPlc();
                                msgAppGetCykeoTcpPlc.setOnOff(msgAppSetCykeoTcpPlc.getOnOff());
                                // The read timeout is copied only when supplied; otherwise the
                                // stored JSON keeps the default of a fresh get object, not the
                                // earlier timeout.
                                if(msgAppSetCykeoTcpPlc.getReadTimeout() != Integer.MAX_VALUE) {
                                    msgAppGetCykeoTcpPlc.setReadTimeout(msgAppSetCykeoTcpPlc.getReadTimeout());
                                }
                           }
                            if(null != msgAppGetCykeoTcpPlc) {
                                String strCykeoTcpPlc = mapperGetCykeoTcpPlc.writeValueAsString(msgAppGetCykeoTcpPlc);
                                if(Settings.setUseSettingItem("CykeoPlcTcp",strCykeoTcpPlc)){
                                    // After a successful save the PLC reporter is re-initialised
                                    // for any on/off value, including off, so it reloads the new
                                    // JSON.
                                    BusPlcReport.getInstance().reInit();
                                    msgAppSetCykeoTcpPlc.setRtCode((byte)0);
                                }
                                else{
                                    msgAppSetCykeoTcpPlc.setRtCode((byte)1);
                                }
                            }
                            else {
                                msgAppSetCykeoTcpPlc.setRtCode((byte)1);
                            }
                            message = msgAppSetCykeoTcpPlc;
                        }
                        catch (Exception e){

                        }
                        break;
                    // 获取CykeoPlcTcp
                    case 0x48:
                        try{
                            MsgAppGetCykeoTcpPlc msgAppGetCykeoTcpPlc = null;
                            ObjectMapper mapperGetCykeoTcpPlc = new ObjectMapper();
                            String strCykeoTcpPlc = Settings.getUseSettingItem("CykeoPlcTcp").Value;
                            if (strCykeoTcpPlc != null && "" != strCykeoTcpPlc) {
                                // Read-back mirrors case 0x46: an empty store, or a parse error
                                // caught here, leaves the request object as the reply.
                                msgAppGetCykeoTcpPlc = mapperGetCykeoTcpPlc.readValue(strCykeoTcpPlc, MsgAppGetCykeoTcpPlc.class);
                            }
                            if(msgAppGetCykeoTcpPlc != null) {
                                msgAppGetCykeoTcpPlc.setRtCode((byte)0);
                                message = msgAppGetCykeoTcpPlc;
                            }
                        }
                        catch (Exception e){

                        }
                        break;
                    //nxp宽频天线灯
                    case 0x49:
                        try{
                            MsgAppNxpAntennaLed msgAppNxpAntennaLed = new MsgAppNxpAntennaLed(message.cData);
                            // `rwType` 0 reads the stored LED flag. 1 writes it and restarts
                            // `BusNxpAntennaLed`, but only for values 0 or 1. Any other
                            // combination returns the parsed object with no code set.
                            if(msgAppNxpAntennaLed.getRwType() == 0x00){
                                iOnOff = Integer.parseInt(Settings.getUseSettingItem("NxpAntennaLed").Value);
                                msgAppNxpAntennaLed.setOnOff(iOnOff);
                                msgAppNxpAntennaLed.setRtCode((byte) 0x00);
                            }else if(msgAppNxpAntennaLed.getRwType() == 0x01
                                    && (msgAppNxpAntennaLed.getOnOff() == 0
                                    ||  msgAppNxpAntennaLed.getOnOff() == 1)) {
                                Settings.setUseSettingItem("NxpAntennaLed", ""+msgAppNxpAntennaLed.getOnOff());
                                BusNxpAntennaLed.getInstance().reInit();

                                // After a write the reply's `rwType` is cleared with the
                                // absent-field marker, as in the group-report handler.
                                msgAppNxpAntennaLed.setRwType(Integer.MAX_VALUE);
                                msgAppNxpAntennaLed.setRtCode((byte) 0x00);
                            }
                            message = msgAppNxpAntennaLed;
                        }
                        catch (Exception e){

                        }
                        break;
                    // WIFI 漫游检测
                    case 0x4a:
                        try{
                            MsgAppWifiRoamingDetection msgAppWifiRoamingDetection = new MsgAppWifiRoamingDetection(message.cData);
                            if(msgAppWifiRoamingDetection.getRwType() == 0x00){
                                iOnOff = Integer.parseInt(Settings.getUseSettingItem("WifiRoamingDetection").Value);
                                msgAppWifiRoamingDetection.setOnOff(iOnOff);
                                msgAppWifiRoamingDetection.setRtCode((byte) 0x00);
                            }else if(msgAppWifiRoamingDetection.getRwType() == 0x01
                                    && (msgAppWifiRoamingDetection.getOnOff() == 0
                                    ||  msgAppWifiRoamingDetection.getOnOff() == 1)) {
                                // Roaming detection is a setting of the socket layer, so after a
                                // write the reply is sent first and `GxSocket` is re-initialised
                                // afterwards to apply it.
                                Settings.setUseSettingItem("WifiRoamingDetection", ""+msgAppWifiRoamingDetection.getOnOff());

                                msgAppWifiRoamingDetection.setOnOff(Integer.MAX_VALUE);
                                msgAppWifiRoamingDetection.setRtCode((byte) 0x00);
                                this.sendUnsynMsgAwait(msgAppWifiRoamingDetection);
                                GxSocket.getInstance().reInit();
                            }
                            message = msgAppWifiRoamingDetection;
                        }
                        catch (Exception e){

                        }
                        break;
                    // 看门狗
                    case 0x4b:
                        try{
                            MsgAppWatchDog msgAppWatchDog = new MsgAppWatchDog(message.cData);
                            if(msgAppWatchDog.getRwType() == 0x00){
                                iOnOff = Integer.parseInt(Settings.getUseSettingItem("EnableWatchDog").Value);
                                msgAppWatchDog.setOnOff(iOnOff);
                                msgAppWatchDog.setRtCode((byte) 0x00);
                            }else if(msgAppWatchDog.getRwType() == 0x01){
                                // Value 2 stops the watchdog without saving anything, so the
                                // stored setting still applies the next time the watchdog is set
                                // up from settings. 1 saves and restarts it; 0 saves and stops it.
                                if(msgAppWatchDog.getOnOff() == 2){
                                    WatchDog.getInstance().dispose();
                                    msgAppWatchDog.setOnOff(Integer.MAX_VALUE);
                                    msgAppWatchDog.setRtCode((byte) 0x00);
                                }else if(msgAppWatchDog.getOnOff() == 1){
                                    Settings.setUseSettingItem("EnableWatchDog", ""+msgAppWatchDog.getOnOff());
                                    WatchDog.getInstance().reInit();
                                    msgAppWatchDog.setOnOff(Integer.MAX_VALUE);
                                    msgAppWatchDog.setRtCode((byte) 0x00);
                                }else if(msgAppWatchDog.getOnOff() == 0){
                                    Settings.setUseSettingItem("EnableWatchDog", ""+msgAppWatchDog.getOnOff());
                                    WatchDog.getInstance().dispose();
                                    msgAppWatchDog.setOnOff(Integer.MAX_VALUE);
                                    msgAppWatchDog.setRtCode((byte) 0x00);
                                }
                            }
                            message = msgAppWatchDog;
                        }
                        catch (Exception e){

                        }
                        break;
                    // 设置通道守卫开关
                    case 0x53:
                        try{
                            MsgAppCCBChannelGuardOnOff msgAppCCBChannelGuardOnOff = new MsgAppCCBChannelGuardOnOff(message.cData);
                            // Same read/write layout as the LED handler: `rwType` 0 reads, 1 with
                            // a value of 0 or 1 stores it and restarts `BusCcbChannelGuard`.
                            if(msgAppCCBChannelGuardOnOff.getRwType() == 0x00){
                                iOnOff = Integer.parseInt(Settings.getUseSettingItem("EnableCCBChannelGuard").Value);
                                msgAppCCBChannelGuardOnOff.setOnOff(iOnOff);
                                msgAppCCBChannelGuardOnOff.setRtCode((byte) 0x00);
                            }else if(msgAppCCBChannelGuardOnOff.getRwType() == 0x01
                                    && (msgAppCCBChannelGuardOnOff.getOnOff() == 0
                                    ||  msgAppCCBChannelGuardOnOff.getOnOff() == 1)) {
                                Settings.setUseSettingItem("EnableCCBChannelGuard", ""+msgAppCCBChannelGuardOnOff.getOnOff());
                                BusCcbChannelGuard.getInstance().reInit();

                                msgAppCCBChannelGuardOnOff.setRwType(Integer.MAX_VALUE);
                                msgAppCCBChannelGuardOnOff.setRtCode((byte) 0x00);
                            }
                            message = msgAppCCBChannelGuardOnOff;
                        }
                        catch (Exception e){

                        }
                        break;

                    // Http更新APK
                    case 0x54:
                        try{
                            MsgAppHttpUpgrade msgAppHttpUpgrade = new MsgAppHttpUpgrade(message.cData);
                            // The URL list is handed to `UpgradeApk.fromHttp`. The reply code
                            // reflects only that call's boolean result.
                            if(UpgradeApk.getInstance().fromHttp(msgAppHttpUpgrade.getLsUrl())){
                                msgAppHttpUpgrade.setRtCode((byte)0x00);
                            }else{
                                msgAppHttpUpgrade.setRtCode((byte)0x01);
                            }
                            message = msgAppHttpUpgrade;
                        }catch (Exception e){

                        }
                        break;

                    // 设置 Jszy 参数
                    case 0x55:
                        try{
                            MsgAppSetJszy msgAppSetJszy = new MsgAppSetJszy(message.cData);
                            ObjectMapper mapperGetJszy = new ObjectMapper();
                            MsgAppGetJszy msgAppGetJszy = null;
                            if(null != msgAppSetJszy){
                                // The set request is copied into a get-type object and stored as
                                // JSON under `Jszy`. `BusJSZY` restarts only after the save
                                // succeeds, and a failed save answers 1.
                                msgAppGetJszy = new MsgAppGetJszy();
                                msgAppGetJszy.setOnOff(msgAppSetJszy.getOnOff());
                                msgAppGetJszy.setStartTime(msgAppSetJszy.getStartTime());
                                msgAppGetJszy.setOverTime(msgAppSetJszy.getOverTime());
                                msgAppGetJszy.setStackTime(msgAppSetJszy.getStackTime());
                                msgAppGetJszy.setMinReadCount(msgAppSetJszy.getMinReadCount());
                                msgAppGetJszy.setHttpRequestTimeout(msgAppSetJszy.getHttpRequestTimeout());
                                msgAppGetJszy.setLsUrl(msgAppSetJszy.getLsUrl());
                            }
                            if(null != msgAppGetJszy){
                                String strJszy = mapperGetJszy.writeValueAsString(msgAppGetJszy);
                                if(Settings.setUseSettingItem("Jszy",strJszy)){
                                    BusJSZY.getInstance().reInit();
                                    msgAppSetJszy.setRtCode((byte)0x00);
                                }else{
                                    msgAppSetJszy.setRtCode((byte)0x01);
                                }
                            }else{
                                msgAppSetJszy.setRtCode((byte) 0x01);
                            }
                            message = msgAppSetJszy;
                        }catch (Exception e){

                        }
                        break;

                    // 获取 Jszy 参数
                    case 0x56:
                        try{
                            MsgAppGetJszy msgAppGetJszy = null;
                            ObjectMapper mapperGetJszy = new ObjectMapper();
                            String strJszy = Settings.getUseSettingItem("Jszy").Value;
                            // A stored configuration replaces the request as the reply. An empty
                            // store or a parse error caught here returns the request as it
                            // arrived.
                            if(null != strJszy && "" != strJszy){
                                msgAppGetJszy = mapperGetJszy.readValue(strJszy, MsgAppGetJszy.class);
                            }
                            if(null != msgAppGetJszy){
                                msgAppGetJszy.setRtCode((byte)0x00);
                                message = msgAppGetJszy;
                            }
                        }catch (Exception e){

                        }
                        break;

                    // Any reader-level id not handled above is passed through to the baseband
                    // unchanged.
                    default:
                        isTransport = true;
                        break;
                }

                // A passed-through command is sent synchronously, and the reply code is forced to
                // 0 afterwards whatever the baseband answered.
                if(isTransport) {
                    GxChannelManager.getInstance().sendBaseSynMsg(this, message);
                    message.setRtCode((byte) 0x00);
                }
            }
            else if(message.msgType.mt_8_11.equals("0010")){
                // Category "0010" holds baseband commands. Each case only wraps the payload in its
                // typed class and keeps the original `msgData`, so the frame forwarded to the
                // baseband keeps the bytes received.
                boolean isUnsynFlag = message.isUnsynFlag();
                boolean isTransport = false;
                switch (message.msgType.msgId){
                    // 获取基带能力
                    case 0x00:
                        MsgBaseGetCapabilities msgBaseGetCapabilities = new MsgBaseGetCapabilities(message.cData);
                        // The same pattern, a typed class built from `cData` with the raw
                        // `msgData` copied, repeats through every baseband and test case below.
                        msgBaseGetCapabilities.msgData = message.msgData;
                        message = msgBaseGetCapabilities;
                        break;

                    // 设置射频功率 CW_Power_Set
                    case 0x01:
                        MsgBaseSetPower msgBaseSetPower = new MsgBaseSetPower(message.cData);
                        msgBaseSetPower.msgData = message.msgData;
                        message = msgBaseSetPower;
                        break;
                    // 读取射频功率 CW_Power_Get
                    case 0x02:
                        MsgBaseGetPower msgBaseGetPower = new MsgBaseGetPower(message.cData);
                        msgBaseGetPower.msgData = message.msgData;
                        message = msgBaseGetPower;
                        break;

                    // 设置频率范围
                    case 0x03:
                        MsgBaseSetFreqRange msgBaseSetFreqRange = new MsgBaseSetFreqRange(message.cData);
                        msgBaseSetFreqRange.msgData = message.msgData;
                        message = msgBaseSetFreqRange;
                        break;
                    //　读取频率范围
                    case 0x04:
                        MsgBaseGetFreqRange msgBaseGetFreqRange = new MsgBaseGetFreqRange(message.cData);
                        msgBaseGetFreqRange.msgData = message.msgData;
                        message = msgBaseGetFreqRange;
                        break;

                    // 设置单一频率 Single_Frequency_Set
                    case 0x05:
                        MsgBaseSetFrequency msgBaseSetFrequency = new MsgBaseSetFrequency(message.cData);
                        msgBaseSetFrequency.msgData = message.msgData;
                        message = msgBaseSetFrequency;
                        break;
                    // 读取单一频率 Single_Frequency_Get
                    case 0x06:
                        MsgBaseGetFrequency msgBaseGetFrequency = new MsgBaseGetFrequency(message.cData);
                        msgBaseGetFrequency.msgData = message.msgData;
                        message = msgBaseGetFrequency;
                        break;

                    // 设置天线组合
                    case 0x07:
                        MsgBaseSetAntennaHub msgBaseSetAntennaHub = new MsgBaseSetAntennaHub(message.cData);
                        msgBaseSetAntennaHub.msgData = message.msgData;
                        message = msgBaseSetAntennaHub;
                        break;

                    // 读取天线组合
                    case 0x08:
                        MsgBaseGetAntennaHub msgBaseGetAntennaHub = new MsgBaseGetAntennaHub(message.cData);
                        msgBaseGetAntennaHub.msgData = message.msgData;
                        message = msgBaseGetAntennaHub;
                        break;

                    // 设置标签过滤参数
                    case 0x09:
                        MsgBaseSetTagLog msgBaseSetTagLog = new MsgBaseSetTagLog(message.cData);
                        msgBaseSetTagLog.msgData = message.msgData;
                        message = msgBaseSetTagLog;
                        break;

                    // 读取标签过滤参数
                    case 0x0a:
                        MsgBaseGetTagLog msgBaseGetTagLog = new MsgBaseGetTagLog(message.cData);
                        msgBaseGetTagLog.msgData = message.msgData;
                        message = msgBaseGetTagLog;
                        break;

                    // 设置基带参数
                    case 0x0b:
                        MsgBaseSetBaseband msgBaseSetBaseband = new MsgBaseSetBaseband(message.cData);
                        msgBaseSetBaseband.msgData = message.msgData;
                        message = msgBaseSetBaseband;
                        break;

                    // 读取基带参数
                    case 0x0c:
                        MsgBaseGetBaseband msgBaseGetBaseband = new MsgBaseGetBaseband(message.cData);
                        msgBaseGetBaseband.msgData = message.msgData;
                        message = msgBaseGetBaseband;
                        break;

                    // 设置 自动休眠参数
                    case 0x0d:
                        MsgBaseSetAutoDormancy msgBaseSetAutoDormancy = new MsgBaseSetAutoDormancy(message.cData);
                        msgBaseSetAutoDormancy.msgData = message.msgData;
                        message = msgBaseSetAutoDormancy;
                        break;

                    // 读取自动休眠参数
                    case 0x0e:
                        MsgBaseGetAutoDormancy msgBaseGetAutoDormancy = new MsgBaseGetAutoDormancy(message.cData);
                        msgBaseGetAutoDormancy.msgData = message.msgData;
                        message = msgBaseGetAutoDormancy;
                        break;

                    // 设置ResidenceTime
                    case (byte)0xe0:
                        // Ids above 0x7f are written with a `(byte)` cast; 0xe0 becomes -32, so
                        // the label can match an id stored as a signed byte.
                        MsgBaseSetResidenceTime msgBaseSetResidenceTime = new MsgBaseSetResidenceTime(message.cData);
                        msgBaseSetResidenceTime.msgData = message.msgData;
                        message = msgBaseSetResidenceTime;
                        break;

                    // 获取ResidenceTime
                    case (byte)0xe1:
                        MsgBaseGetResidenceTime msgBaseGetResidenceTime = new MsgBaseGetResidenceTime(message.cData);
                        msgBaseGetResidenceTime.msgData = message.msgData;
                        message = msgBaseGetResidenceTime;
                        break;

                    // 设置国标加密参数
                    case (byte)0xe2:
                        MsgBaseSetGbBaseband msgBaseSetGbBaseband = new MsgBaseSetGbBaseband(message.cData);
                        msgBaseSetGbBaseband.msgData = message.msgData;
                        message = msgBaseSetGbBaseband;
                        break;

                    // 读取国标加密参数
                    case (byte)0xe3:
                        MsgBaseGetGbBaseband msgBaseGetGbBaseband = new MsgBaseGetGbBaseband(message.cData);
                        msgBaseGetGbBaseband.msgData = message.msgData;
                        message = msgBaseGetGbBaseband;
                        break;

                    // 设置国家加密参数
                    case (byte)0xe4:
                        MsgBaseSetGjbBaseband msgBaseSetGjbBaseband = new MsgBaseSetGjbBaseband(message.cData);
                        msgBaseSetGjbBaseband.msgData = message.msgData;
                        message = msgBaseSetGjbBaseband;
                        break;

                    // 读取国家加密参数
                    case (byte)0xe5:
                        MsgBaseGetGjbBaseband msgBaseGetGjbBaseband = new MsgBaseGetGjbBaseband(message.cData);
                        msgBaseGetGjbBaseband.msgData = message.msgData;
                        message = msgBaseGetGjbBaseband;
                        break;

                    // 任务停止
                    case (byte)0xff:
                        //停止闪指示灯
                        BusAntennaLed.getInstance().changeLedLightUp(-1);

                        MsgBaseStop msgBaseStop = new MsgBaseStop(message.cData);
                        msgBaseStop.msgData = message.msgData;

                        // A stop also ends a running 6B/6C ping-pong inventory before the stop
                        // frame itself is forwarded.
                        Bus6b6CPingPong.getInstance().stop();
                        message = msgBaseStop;
                        break;

                    // 盘存EPC
                    case 0x10:
                        // The last DES key in the channel manager is reset to 0 at the start of
                        // every EPC inventory, before the hybrid check, so a key from an earlier
                        // inventory does not carry over.
                        GxChannelManager.getInstance().setDesDcbLastKey((byte)0);
                        MsgBaseInventoryEpc msgBaseInventoryEpc = new MsgBaseInventoryEpc(message.cData);
                        // 6B/6C 混合盘存开启时, 由 Bus6b6CPingPong 交替发出 6C 与 6B 盘存, 直到停止
                        if("1".equals(Settings.getUseSettingItem("EnableInventoryHybrid").Value)){
                            Bus6b6CPingPong.getInstance().read6b = true;
                            Bus6b6CPingPong.getInstance().inventory();
                            msgBaseInventoryEpc.setRtCode((byte)0x00);
                            // In hybrid mode the request is not forwarded. `Bus6b6CPingPong`
                            // drives the baseband itself, and this early return skips the send
                            // below.
                            return msgBaseInventoryEpc;
                        }
                        // With a non-zero DES value, the key is remembered in the channel manager
                        // and cleared in the message, and `msgData` is not copied from the frame.
                        // With zero, the frame's raw `msgData` is kept as usual.
                        if(msgBaseInventoryEpc.getDesEcb() != 0){
                            GxChannelManager.getInstance().setDesDcbLastKey(msgBaseInventoryEpc.getDesEcb());
                            msgBaseInventoryEpc.setDesEcb((byte)0);
                        }
                        else {
                            msgBaseInventoryEpc.msgData = message.msgData;
                        }
                        message = msgBaseInventoryEpc;
                        break;

                    // 写卡操作
                    case 0x11:
                        MsgBaseWriteEpc msgBaseWriteEpc = new MsgBaseWriteEpc(message.cData);
                        msgBaseWriteEpc.msgData = message.msgData;
                        message = msgBaseWriteEpc;
                        break;

                    // 锁卡
                    case 0x12:
                        MsgBaseLockEpc msgBaseLockEpc = new MsgBaseLockEpc(message.cData);
                        msgBaseLockEpc.msgData = message.msgData;
                        message = msgBaseLockEpc;
                        break;

                    // 杀卡
                    case 0x13:
                        MsgBaseDestroyEpc msgBaseDestroyEpc = new MsgBaseDestroyEpc(message.cData);
                        msgBaseDestroyEpc.msgData = message.msgData;
                        message = msgBaseDestroyEpc;
                        break;

                    // QT盘存
                    case 0x14:
                        MsgBaseInventoryMonzaQT msgBaseInventoryMonzaQT = new MsgBaseInventoryMonzaQT(message.cData);
                        msgBaseInventoryMonzaQT.msgData = message.msgData;
                        message = msgBaseInventoryMonzaQT;
                        break;

                    // 新增设置QT读写模式
                    case 0x1a:
                        MsgBaseSuperRW msgBaseSuperRW = new MsgBaseSuperRW(message.cData);
                        msgBaseSuperRW.msgData = message.msgData;
                        message = msgBaseSuperRW;
                        break;

                    // Inventory 6b
                    case 0x40:
                        MsgBaseInventory6b msgBaseInventory6b = new MsgBaseInventory6b(message.cData);
                        msgBaseInventory6b.msgData = message.msgData;
                        message = msgBaseInventory6b;
                        break;
                    // Write_6b
                    case 0x41:
                        MsgBaseWrite6b msgBaseWrite6b = new MsgBaseWrite6b(message.cData);
                        msgBaseWrite6b.msgData = message.msgData;
                        message = msgBaseWrite6b;
                        break;
                    // Lock 6b
                    case 0x42:
                        MsgBaseLock6b msgBaseLock6b = new MsgBaseLock6b(message.cData);
                        msgBaseLock6b.msgData = message.msgData;
                        message = msgBaseLock6b;
                        break;
                    // Lock_6b_Get
                    case 0x43:
                        MsgBaseLock6bGet msgBaseLock6bGet = new MsgBaseLock6bGet(message.cData);
                        msgBaseLock6bGet.msgData = message.msgData;
                        message = msgBaseLock6bGet;
                        break;


                    //  盘存(国标指令集)
                    case 0x50:
                        MsgBaseInventoryGb msgBaseInventoryGb = new MsgBaseInventoryGb(message.cData);
                        msgBaseInventoryGb.msgData = message.msgData;
                        message = msgBaseInventoryGb;
                        break;
                    // 写卡操作
                    case 0x51:
                        MsgBaseWriteGb msgBaseWriteGb = new MsgBaseWriteGb(message.cData);
                        msgBaseWriteGb.msgData = message.msgData;
                        message = msgBaseWriteGb;
                        break;
                    // 锁卡操作
                    case 0x52:
                        MsgBaseLockGb msgBaseLockGb = new MsgBaseLockGb(message.cData);
                        msgBaseLockGb.msgData = message.msgData;
                        message = msgBaseLockGb;
                        break;
                    // 杀卡操作
                    case 0x53:
                        MsgBaseDestroyGb msgBaseDestroyGb = new MsgBaseDestroyGb(message.cData);
                        msgBaseDestroyGb.msgData = message.msgData;
                        message = msgBaseDestroyGb;
                        break;

                    //  盘存(国军标指令集)
                    case 0x60:
                        MsgBaseInventoryGJb msgBaseInventoryGJb = new MsgBaseInventoryGJb(message.cData);
                        msgBaseInventoryGJb.msgData = message.msgData;
                        message = msgBaseInventoryGJb;
                        break;
                    // 写卡操作
                    case 0x61:
                        MsgBaseWriteGJb msgBaseWriteGJb = new MsgBaseWriteGJb(message.cData);
                        msgBaseWriteGJb.msgData = message.msgData;
                        message = msgBaseWriteGJb;
                        break;
                    // 锁卡操作
                    case 0x62:
                        MsgBaseLockGJb msgBaseLockGJb = new MsgBaseLockGJb(message.cData);
                        msgBaseLockGJb.msgData = message.msgData;
                        message = msgBaseLockGJb;
                        break;
                    // 杀卡操作
                    case 0x63:
                        MsgBaseDestroyGJb msgBaseDestroyGJb = new MsgBaseDestroyGJb(message.cData);
                        msgBaseDestroyGJb.msgData = message.msgData;
                        message = msgBaseDestroyGJb;
                        break;

                    // Unknown baseband ids are forwarded unchanged.
                    default:
                        isTransport = true;
                        break;
                }

                // The frame's own unsynchronised flag picks the path. Asynchronous frames are sent
                // without waiting. Synchronous frames wait for the baseband, and only
                // passed-through ids have their code forced to 0; typed ones keep the code the
                // baseband returned.
                if(isUnsynFlag){
                    GxChannelManager.getInstance().sendBaseUnsynMsg(this, message);
                } else{
                    GxChannelManager.getInstance().sendBaseSynMsg(this, message);

                    if(isTransport) {
                        message.setRtCode((byte) 0x00);
                    }
                }
            }
            else if(message.msgType.mt_8_11.equals("0101")){
                boolean isUnsynFlag = message.isUnsynFlag();
                boolean isTransport = false;


                switch (message.msgType.msgId){
                    // 设置载波模式
                    case 0x00:
                        // Category "0101" holds test and calibration commands. Most follow the
                        // baseband pattern; working mode (0x11, 0x12) is handled locally and
                        // returns early.
                        MsgTestCarrierWave msgTestCarrierWave = new MsgTestCarrierWave(message.cData);
                        msgTestCarrierWave.msgData = message.msgData;
                        message = msgTestCarrierWave;
                        break;
                    // 设置DCbias
                    case 0x01:
                        MsgTestDCbias msgTestDCbias = new MsgTestDCbias(message.cData);
                        msgTestDCbias.msgData = message.msgData;
                        message = msgTestDCbias;
                        break;
                    // 获取DCbias
                    case 0x02:
                        MsgTestDCbiasGet msgTestDCbiasGet = new MsgTestDCbiasGet(message.cData);
                        msgTestDCbiasGet.msgData = message.msgData;
                        message = msgTestDCbiasGet;
                        break;
                    // 发射功率校准
                    case 0x03:
                        MsgTestPowerCalibration msgTestPowerCalibration = new MsgTestPowerCalibration(message.cData);
                        msgTestPowerCalibration.msgData = message.msgData;
                        message = msgTestPowerCalibration;
                        break;
                    // 获取发射功率
                    case 0x04:
                        MsgTestPowerCalibrationGet msgTestPowerCalibrationGet = new MsgTestPowerCalibrationGet(message.cData);
                        msgTestPowerCalibrationGet.msgData = message.msgData;
                        message = msgTestPowerCalibrationGet;
                        break;
                    // 发射通道驻波检测
                    case 0x05:
                        MsgTestVSWRcheck msgTestVSWRcheck = new MsgTestVSWRcheck(message.cData);
                        msgTestVSWRcheck.msgData = message.msgData;
                        message = msgTestVSWRcheck;
                        break;
                    // 自动校准
                    case 0x06:
                        MsgTestDCbiasAuto msgTestDCbiasAuto = new MsgTestDCbiasAuto(message.cData);
                        msgTestDCbiasAuto.msgData = message.msgData;
                        message = msgTestDCbiasAuto;
                        if(!isUnsynFlag) {
                            // Automatic calibration uses a 20000 ms wait, far longer than the
                            // default, and returns straight after the send so it is not sent a
                            // second time below. An asynchronous request goes through the shared
                            // path instead.
                            GxChannelManager.getInstance().sendBaseSynMsg(this, message, 20000);
                            return message;
                        }
                        break;
                    // RSSI灵敏度检测
                    case 0x07:
                        MsgTestRssiDetection msgTestRssiDetection = new MsgTestRssiDetection(message.cData);
                        msgTestRssiDetection.msgData = message.msgData;
                        message = msgTestRssiDetection;
                        break;
                    // 设置RSSI校准值
                    case 0x08:
                        MsgTestSetRssiCalibration msgTestSetRssiCalibration = new MsgTestSetRssiCalibration(message.cData);
                        msgTestSetRssiCalibration.msgData = message.msgData;
                        message = msgTestSetRssiCalibration;
                        break;
                    // 获取RSSI校准值
                    case 0x09:
                        MsgTestGetRssiCalibration msgTestGetRssiCalibration = new MsgTestGetRssiCalibration(message.cData);
                        msgTestGetRssiCalibration.msgData = message.msgData;
                        message = msgTestGetRssiCalibration;
                        break;


                    // 设置序列号
                    case 0x10:
                        MsgTestSerialNoSet msgTestSerialNoSet = new MsgTestSerialNoSet(message.cData);
                        msgTestSerialNoSet.msgData = message.msgData;
                        message = msgTestSerialNoSet;
                        break;
                    // 设置工作模式(重启)
                    case 0x11:
                        MsgTestSetWorkingMode msgTestSetWorkingMode = new MsgTestSetWorkingMode(message.cData);

                        // An RS485 stop-bits index of 1 is refused outright with code 1 before
                        // anything is forwarded or stored.
                        if(msgTestSetWorkingMode.getRs485Stopbits() == 1){
                            msgTestSetWorkingMode.setRtCode((byte) 0x01);
                            return msgTestSetWorkingMode;
                        }

                        // Modes 8 and 10 must first be accepted by the baseband. A non-zero code
                        // from it is reported as 1 and nothing is stored.
                        if(msgTestSetWorkingMode.getMode() == 8
                                || msgTestSetWorkingMode.getMode() == 10) {
                            GxChannelManager.getInstance().sendBaseSynMsg(this, msgTestSetWorkingMode);

                            if(msgTestSetWorkingMode.getRtCode() != 0x00){
                                msgTestSetWorkingMode.setRtCode((byte) 0x01);
                                return msgTestSetWorkingMode;
                            }
                        }

                        // A negative mode leaves `ServiceType` as it was while the serial
                        // sub-parameters below are still processed.
                        if(msgTestSetWorkingMode.getMode() >= 0) {
                            Settings.setUseSettingItem("ServiceType", "" + msgTestSetWorkingMode.getMode());
                        }


                        if(msgTestSetWorkingMode.getMode() == 8){
                            // Mode 8 stores its RS485 settings only when all four indices are
                            // non-negative. Each index is turned into a real value through the
                            // `ReaderDevice` tables and joined as `baud:databits:parity:stopbits`,
                            // the format case 0x12 splits on ':'.
                            if(msgTestSetWorkingMode.getRs485Baudrate() >= 0
                                    && msgTestSetWorkingMode.getRs485Databits() >= 0
                                    && msgTestSetWorkingMode.getRs485Parity() >= 0
                                    && msgTestSetWorkingMode.getRs485Stopbits() >= 0){

                                int iRs485Baudrate = ReaderDevice.HM_BAUD_RATE.get(msgTestSetWorkingMode.getRs485Baudrate());
                                int iRs485Databits = ReaderDevice.HM_DATA_BITS.get(msgTestSetWorkingMode.getRs485Databits());
                                int iRs485Parity = ReaderDevice.HM_PARITY.get(msgTestSetWorkingMode.getRs485Parity());
                                int iRs485Stopbits = ReaderDevice.HM_STOP_BITS.get(msgTestSetWorkingMode.getRs485Stopbits());

                                String rs485Param = iRs485Baudrate + ":" + iRs485Databits + ":" + iRs485Parity + ":" +  iRs485Stopbits;
                                Settings.setUseSettingItem("TransportRs485Param", rs485Param);
                            }

                        }else if(msgTestSetWorkingMode.getMode() == 9){
                            // Mode 9 needs a positive RS232 baud index. Index 0 is refused just
                            // like a negative one, even though the set-serial command accepts
                            // index 0.
                            if(msgTestSetWorkingMode.getRs232Baudrate() <= 0){
                                msgTestSetWorkingMode.setRtCode((byte) 0x01);
                                return msgTestSetWorkingMode;
                            }

                            int iRs232Baudrate = ReaderDevice.HM_BAUD_RATE.get(msgTestSetWorkingMode.getRs232Baudrate());
                            Settings.setUseSettingItem("TransportRs232BaudRate", "" + iRs232Baudrate);
                        }



                        // The reply is sent before `ReaderDevice.reInit()` restarts the device in
                        // its new mode, and the same object is returned as well.
                        msgTestSetWorkingMode.setRtCode((byte) 0x00);
                        this.sendUnsynMsgAwait(msgTestSetWorkingMode);
                        ReaderDevice.getInstance().reInit();
                        return msgTestSetWorkingMode;

                    // 读取工作模式
                    case 0x12:
                        MsgTestGetWorkingMode msgTestGetWorkingMode = new MsgTestGetWorkingMode();
                        int iMode = Integer.parseInt(Settings.getUseSettingItem("ServiceType").Value);
                        msgTestGetWorkingMode.setMode(iMode);

                        String rs485Param = Settings.getUseSettingItem("TransportRs485Param").Value;
                        // The stored RS485 string must split into exactly four parts, or the RS485
                        // fields are left unset. Each part is mapped back to a protocol index
                        // through the `_INDEX` and `_REVERSE` tables.
                        String[] arrRs485Param = rs485Param.split(":");
                        if(arrRs485Param != null && arrRs485Param.length == 4){
                            int iRs485BaudrateIndex = ReaderDevice.HM_BAUD_RATE_REVERSE.get(Integer.parseInt(arrRs485Param[0]));
                            int iRs485DatabitsIndex = ReaderDevice.HM_DATA_BITS_INDEX.get(Integer.parseInt(arrRs485Param[1]));
                            int iRs485Parity = ReaderDevice.HM_PARITY_INDEX.get(Integer.parseInt(arrRs485Param[2]));
                            int iRs485StopbitsIndex = ReaderDevice.HM_STOP_BITS_INDEX.get(Integer.parseInt(arrRs485Param[3]));

                            msgTestGetWorkingMode.setRs485Baudrate(iRs485BaudrateIndex);
                            msgTestGetWorkingMode.setRs485Databits(iRs485DatabitsIndex);
                            msgTestGetWorkingMode.setRs485Parity(iRs485Parity);
                            msgTestGetWorkingMode.setRs485Stopbits(iRs485StopbitsIndex);
                        }

                        int iRs232Baudrate = Integer.parseInt(Settings.getUseSettingItem("TransportRs232BaudRate").Value);
                        msgTestGetWorkingMode.setRs232Baudrate(ReaderDevice.HM_BAUD_RATE_REVERSE.get(iRs232Baudrate));
                        msgTestGetWorkingMode.setRtCode((byte) 0x00);
                        // This reply is both sent here through `sendUnsynMsgAwait` and returned to
                        // the caller.
                        this.sendUnsynMsgAwait(msgTestGetWorkingMode);
                        return msgTestGetWorkingMode;

                    // 设置密钥
                    case 0x13:
                        MsgTestSetEpcEncryParam msgTestSetEpcEncryParam = new MsgTestSetEpcEncryParam(message.cData);
                        msgTestSetEpcEncryParam.msgData = message.msgData;
                        message = msgTestSetEpcEncryParam;
                        break;
                    // 获取密钥
                    case 0x14:
                        // Unlike its neighbours, this request is built without the incoming
                        // `cData`, and only the raw `msgData` is carried over.
                        MsgTestGetEpcEncryParam msgTestGetEpcEncryParam = new MsgTestGetEpcEncryParam();
                        msgTestGetEpcEncryParam.msgData = message.msgData;
                        message = msgTestGetEpcEncryParam;
                        break;
                    // 寄存器读写操作
                    case 0x15:
                        MsgTestR2000RegisterRW msgTestR2000RegisterRW = new MsgTestR2000RegisterRW(message.cData);
                        msgTestR2000RegisterRW.msgData = message.msgData;
                        message = msgTestR2000RegisterRW;
                        break;

                    // 设置增益控制参数
                    case 0x16:
                        MsgTestR2000GainSet msgTestR2000GainSet = new MsgTestR2000GainSet(message.cData);
                        msgTestR2000GainSet.msgData = message.msgData;
                        message = msgTestR2000GainSet;
                        break;

                    default:
                        isTransport = true;
                        break;
                }

                // Test commands take the same synchronous or asynchronous path as baseband
                // commands, and again only passed-through ids have their code forced to 0.
                if(isUnsynFlag){
                    GxChannelManager.getInstance().sendBaseUnsynMsg(this, message);
                } else{
                    GxChannelManager.getInstance().sendBaseSynMsg(this, message);

                    if(isTransport) {
                        message.setRtCode((byte) 0x00);
                    }
                }
            }
            else if(message.msgType.mt_8_11.equals("0100")){
                switch (message.msgType.msgId){
                    // 升级APK
                    case 0x00:
                        // Category "0100" is the upgrade transfer. The APK result goes into
                        // `packetResult`, while the overall code is always 0.
                        MsgUpgradeApp msgUpgradeApp = new MsgUpgradeApp(message.cData);
                        msgUpgradeApp.setRtCode((byte)0x00);
                        // Same packet scheme as the whitelist import: 0 starts (optionally with
                        // the first block), 0xFFFFFFFF finishes and installs through `end()`, and
                        // any other number is written as a data block at that index.
                        if(0 == msgUpgradeApp.getPacketNumber()){
                            if(msgUpgradeApp.getPacketContent() != null && msgUpgradeApp.getPacketContent().length > 0) {
                                if (UpgradeApk.getInstance().start(msgUpgradeApp.getPacketContent())) {
                                    msgUpgradeApp.setPacketResult((byte) 0x00);
                                } else {
                                    msgUpgradeApp.setPacketResult((byte) 0x01);
                                }
                            }else{
                                if (UpgradeApk.getInstance().start()) {
                                    msgUpgradeApp.setPacketResult((byte) 0x00);
                                } else {
                                    msgUpgradeApp.setPacketResult((byte) 0x01);
                                }
                            }
                        }else if(0xFFFFFFFFL == msgUpgradeApp.getPacketNumber()){
                            if(UpgradeApk.getInstance().end()){
                                msgUpgradeApp.setPacketResult((byte) 0x00);
                            }else{
                                msgUpgradeApp.setPacketResult((byte) 0x01);
                            }
                        }else{
                            if(UpgradeApk.getInstance().pushData(msgUpgradeApp.getPacketNumber().intValue(), msgUpgradeApp.getPacketContent())){
                                msgUpgradeApp.setPacketResult((byte) 0x00);
                            }else{
                                msgUpgradeApp.setPacketResult((byte) 0x01);
                            }
                        }
                        message = msgUpgradeApp;
                        break;

                    // 升级基带
                    case 0x01:
                        MsgUpgradeBaseband msgUpgradeBaseband = new MsgUpgradeBaseband(message.cData);
                        message = msgUpgradeBaseband;
                        // A baseband firmware packet is forwarded synchronously with a 2000 ms
                        // wait, and whatever the baseband writes into it is the reply.
                        GxChannelManager.getInstance().sendBaseSynMsg(this, message, 2000);
                        break;

                    // Unknown upgrade ids, like unknown categories, return the incoming request
                    // unchanged.
                    default:
                        break;
                }
            }
            rtMessage = message;

        }catch (Exception ex){
            // Reached when a handler throws without catching it. The error is logged and the
            // method returns null.
            GxwlLog.d("[GxConnect]-unpackMessage error-["+ex.getMessage()+"]");
            ex.printStackTrace();
        }
        return rtMessage;
    }
}
