/*
 * Arbitrates a single baseband link among host channels. enterChannel makes the caller current
 * unless another channel holds the link with a sync command or an inventory running, and
 * leaveChannel releases it. The subscriptions made in init push tag, end, transport and GPI
 * reports to whichever channel is current. sendBaseSynMsg counts in-flight sync commands in
 * appBusy, markBase sets or clears baseBusy from the id of each sent message, and end reports also
 * clear baseBusy. Internal commands go through localChannel, which unpacks them like host commands
 * but discards every reply.
 */
package com.melrero.device.reader.dal;

import com.melrero.device.reader.ReaderDevice;
import com.melrero.device.reader.business.BusAntennaLed;
import com.melrero.device.reader.business.BusGpiTrigger;
import com.melrero.device.reader.business.BusGpiTriggerTimes;
import com.melrero.device.reader.business.BusResumeCache;
import com.melrero.device.reader.dal.base.GxBase;
import com.melrero.device.reader.dal.base.HandlerBaseRecv;
import com.melrero.device.reader.dal.base.HandlerBaseTransport;
import com.melrero.device.reader.dal.base.HandlerGpiLog;
import com.melrero.device.reader.dal.base.HandlerTag6bLog;
import com.melrero.device.reader.dal.base.HandlerTag6bOver;
import com.melrero.device.reader.dal.base.HandlerTagEpcLog;
import com.melrero.device.reader.dal.base.HandlerTagEpcOver;
import com.melrero.device.reader.dal.base.HandlerTagGJbLog;
import com.melrero.device.reader.dal.base.HandlerTagGJbOver;
import com.melrero.device.reader.dal.base.HandlerTagGbLog;
import com.melrero.device.reader.dal.base.HandlerTagGbOver;
import com.melrero.device.reader.gpio.Beep;
import com.melrero.device.reader.gpio.Gin;
import com.melrero.device.reader.gpio.LogGpiInfo;
import com.melrero.device.reader.gpio.Wiegand;
import com.melrero.device.reader.protocol.gxwl.LogAppGpiOver;
import com.melrero.device.reader.protocol.gxwl.LogAppGpiStart;
import com.melrero.device.reader.protocol.gxwl.LogBase6bInfo;
import com.melrero.device.reader.protocol.gxwl.LogBase6bOver;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcOver;
import com.melrero.device.reader.protocol.gxwl.LogBaseGJbInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseGJbOver;
import com.melrero.device.reader.protocol.gxwl.LogBaseGbInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseGbOver;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgBaseStop;
import com.melrero.device.reader.protocol.gxwl.MsgBaseTransportMsg;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.ThreadPoolUtils;

/**
 * 通道管理: 上位机各通道(TCP/RS232/RS485/蓝牙)共用一个基带串口.
 * 最后进入的通道为当前通道, 基带的标签、结束、GPI 等上报都交给当前通道;
 * 盘存进行中其他通道进入返回 ENTER_CHANNEL_BASE_BUSY, 同步指令进行中返回 ENTER_CHANNEL_APP_BUSY.
 */
public class GxChannelManager {

    /**
     * Return codes of enterChannel.
     */
    public static final int ENTER_CHANNEL_OK = 0;
    public static final int ENTER_CHANNEL_ERROR = 1;
    public static final int ENTER_CHANNEL_APP_BUSY = 2;
    public static final int ENTER_CHANNEL_BASE_BUSY = 3;

    private static GxChannelManager instance;

    public static GxChannelManager getInstance() {
        if (instance == null) {
            synchronized (GxChannelManager.class) {
                if (instance == null) {
                    instance = new GxChannelManager();
                }
            }
        }
        return instance;
    }

    /**
     * 标签是否自动蜂鸣
     */
    public boolean autoBeep = true;
    /**
     * 标签是否先存入断点续传缓存
     */
    public boolean autoCache = false;

    /**
     * When false, EPC reports still beep, light LEDs and drive Wiegand output, but they are
     * neither cached nor sent to the host.
     */
    private boolean upload6C = true;
    private byte desDcbLastKey = 0;

    private GxConnect currentChannel;
    /**
     * Set by a successful inventory start and cleared by a stop command, an end report or the
     * owner leaving. While it is set, other channels are refused entry.
     */
    private boolean baseBusy = false;
    /**
     * Number of sync commands to the baseband that are still running; any nonzero value blocks
     * other channels from entering.
     */
    private int appBusy = 0;

    /**
     * Wiegand settings from loadWiegandSetting. On/off value 1 enables output, the format value
     * picks 3, 4 or 8 bytes, and data type 1 picks TID, otherwise EPC.
     */
    private int wiegandOnOff = 0;
    private int wiegandFormat = 0;
    private int wiegandDataType = 0;

    /**
     * 本机内部产生的指令(GPI 触发、UDP 配置、老化停止)走的通道, 结果不回上位机
     */
    private final GxConnect localChannel = new GxConnect() {
        @Override
        public boolean init() {
            return true;
        }

        @Override
        public void dispose() {
        }

        // Replies to internal commands go nowhere, so whatever the command handling sends back is
        // dropped.
        @Override
        public void sendSynMsg(Message message) {
        }

        @Override
        public void sendSynMsg(Message message, int msWaitTimeout) {
        }

        @Override
        public void sendUnsynMsg(Message message) {
        }

        @Override
        public void processMessage(Message message) {
            // Hands the message to unpackMessage of this anonymous GxConnect, the same path a host
            // command takes.
            unpackMessage(message);
        }
    };

    public void init() {
        try {
            // Beeping is on when the stored value is "0", while caching is on when its value is
            // "1".
            autoBeep = "0".equals(Settings.getUseSettingItem("EnableBeepOnOff").Value);
            autoCache = "1".equals(Settings.getUseSettingItem("EnableCacheResume").Value);
            loadWiegandSetting();

            GxBase base = GxBase.getInstance();
            base.subTagEpcLog(hTagEpcLog);
            base.subTagEpcOver(hTagEpcOver);
            base.subTag6bLog(hTag6bLog);
            base.subTag6bOver(hTag6bOver);
            base.subTagGbLog(hTagGbLog);
            base.subTagGbOver(hTagGbOver);
            base.subTagGJbLog(hTagGJbLog);
            base.subTagGJbOver(hTagGJbOver);
            base.subBaseTransport(hBaseTransport);
            base.subReceived(hReceived);
            Gin.getInstance().subGpiLog(hGpiLog);
        } catch (Exception ex) {
            GxwlLog.e("[GxChannelManager] init error." + ex.getMessage());
        }
    }

    /**
     * Undoes the subscriptions made by init and forgets the current channel. appBusy is not reset,
     * because sync sends still in flight lower it themselves.
     */
    public void dispose() {
        try {
            GxBase base = GxBase.getInstance();
            base.unsubTagEpcLog(hTagEpcLog);
            base.unsubTagEpcOver(hTagEpcOver);
            base.unsubTag6bLog(hTag6bLog);
            base.unsubTag6bOver(hTag6bOver);
            base.unsubTagGbLog(hTagGbLog);
            base.unsubTagGbOver(hTagGbOver);
            base.unsubTagGJbLog(hTagGJbLog);
            base.unsubTagGJbOver(hTagGJbOver);
            base.unsubBaseTransport(hBaseTransport);
            base.unsubReceived(hReceived);
            Gin.getInstance().unsubGpiLog(hGpiLog);
            currentChannel = null;
            baseBusy = false;
        } catch (Exception ex) {
            GxwlLog.e("[GxChannelManager] dispose error." + ex.getMessage());
        }
    }

    /**
     * 通道收到上位机消息时进入
     */
    public synchronized int enterChannel(GxConnect channel) {
        if (channel == null) {
            return ENTER_CHANNEL_ERROR;
        }
        // The same channel may re-enter at any time. A different one is refused while appBusy or
        // baseBusy is set, and the app check comes first: appBusy 1 with baseBusy true gives
        // ENTER_CHANNEL_APP_BUSY. With no current channel, any caller takes over even if a flag is
        // set.
        if (currentChannel != null && currentChannel != channel) {
            if (appBusy > 0) {
                return ENTER_CHANNEL_APP_BUSY;
            }
            if (baseBusy) {
                return ENTER_CHANNEL_BASE_BUSY;
            }
        }
        currentChannel = channel;
        return ENTER_CHANNEL_OK;
    }

    public synchronized void leaveChannel(GxConnect channel) {
        // Only the current channel can release the link. Releasing also clears baseBusy, so a
        // channel that leaves during an inventory does not lock the others out.
        if (currentChannel == channel) {
            currentChannel = null;
            baseBusy = false;
        }
    }

    public void sendBaseSynMsg(GxConnect channel, Message msg) {
        sendBaseSynMsg(channel, msg, GxBase.MSG_TIME_OUT);
    }

    public void sendBaseSynMsg(GxConnect channel, Message msg, int timeout) {
        // Only the counter update holds the lock, not the baseband wait. That way enterChannel can
        // answer APP_BUSY at once instead of blocking for the whole timeout.
        synchronized (this) {
            appBusy++;
        }
        try {
            GxBase.getInstance().sendSynMsg(msg, timeout);
            // A return code of 0 is treated as success, and only then does markBase update
            // baseBusy. The finally block lowers appBusy even when the send throws.
            if (msg.getRtCode() == 0) {
                markBase(msg);
            }
        } finally {
            synchronized (this) {
                appBusy--;
            }
        }
    }

    public void sendBaseUnsynMsg(GxConnect channel, Message msg) {
        GxBase.getInstance().sendUnsynMsg(msg);
        // No reply is awaited, so baseBusy is marked right after sending, without checking a
        // return code.
        markBase(msg);
    }

    /**
     * 透传模式: 上位机原始数据直接发给基带
     */
    public void sendBaseTransport(byte[] data) {
        // Raw bytes skip markBase, so transparent data never changes the busy flags.
        GxBase.getInstance().sendUnsynMsg(data);
    }

    /**
     * 主动上传给当前通道
     */
    public void sendPcUnsynMsg(Message msg) {
        // The field is copied to a local so that a concurrent leaveChannel cannot null it between
        // the check and the call. With no current channel, the report is dropped.
        GxConnect channel = currentChannel;
        if (channel != null && msg != null) {
            channel.sendUnsynMsg(msg);
        }
    }

    /**
     * 本机内部指令, 按上位机指令处理
     */
    public void processMessage(Message msg) {
        // A null message is ignored.
        if (msg != null) {
            localChannel.processMessage(msg);
        }
    }

    /**
     * 延时停止盘存
     */
    public void delayStop(final int ms) {
        // Sleeps on a pool thread, then sends MsgBaseStop through localChannel; e.g.
        // delayStop(3000) issues the stop about 3 s later. An interrupt or any failure skips the
        // stop silently.
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(ms);
                    processMessage(new MsgBaseStop());
                } catch (Exception ex) {
                }
            }
        });
    }

    public void loadWiegandSetting() {
        try {
            wiegandOnOff = Integer.parseInt(Settings.getUseSettingItem("WiegandOnOff").Value);
            wiegandFormat = Integer.parseInt(Settings.getUseSettingItem("WiegandFormat").Value);
            wiegandDataType = Integer.parseInt(Settings.getUseSettingItem("WiegandDataType").Value);
        } catch (Exception ex) {
            wiegandOnOff = 0;
        }
    }

    public void setUpload6C(boolean upload6C) {
        this.upload6C = upload6C;
    }

    public void setDesDcbLastKey(byte desDcbLastKey) {
        this.desDcbLastKey = desDcbLastKey;
    }

    /**
     * 盘存开始置忙, 停止清忙
     */
    private void markBase(Message msg) {
        // Only messages whose mt_8_11 category is "0010" touch baseBusy. Other ids in that
        // category, and all other categories, leave the flag unchanged.
        if (msg.msgType.mt_8_11.equals("0010")) {
            switch (msg.msgType.msgId) {
                case 0x10:
                case 0x14:
                case 0x40:
                case 0x50:
                case 0x60:
                    baseBusy = true;
                    break;
                case (byte) 0xff:
                    baseBusy = false;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 韦根输出: 格式 0/1/2 为 26/34/66 位, 取内容(0 EPC, 1 TID)的末 3/4/8 字节
     */
    private void wiegandOut(LogBaseEpcInfo info) {
        if (wiegandOnOff != 1) {
            return;
        }
        // Example: format 1 with a 12-byte EPC copies bytes 8 to 11. Content that is missing or
        // shorter than the length sends nothing. Any format value other than 0 or 1 is treated as
        // 8 bytes.
        byte[] content = wiegandDataType == 1 ? info.getbTid() : info.getbEpc();
        int len = wiegandFormat == 0 ? 3 : (wiegandFormat == 1 ? 4 : 8);
        if (content != null && content.length >= len) {
            byte[] wData = new byte[len];
            System.arraycopy(content, content.length - len, wData, 0, len);
            Wiegand.getInstance().send(wData);
        }
    }

    private void tagRead(int antId) {
        // Beeps only when autoBeep is set, then lights the LED of the reading antenna and also
        // calls changeLedLightUp with 999.
        if (autoBeep) {
            Beep.getInstance().miniBeep();
        }
        BusAntennaLed.getInstance().changeLedLightUp(antId);
        BusAntennaLed.getInstance().changeLedLightUp(999);
    }

    private final HandlerTagEpcLog hTagEpcLog = new HandlerTagEpcLog() {
        @Override
        public void log(String cmd, LogBaseEpcInfo info) {
            // Local feedback and Wiegand output happen before the upload6C check, so they run even
            // when upload is off.
            tagRead(info.getAntId());
            wiegandOut(info);
            if (upload6C) {
                if (autoCache) {
                    // 缓存的是副本: 基带的上报对象还要交给其他模块
                    LogBaseEpcInfo cache = new LogBaseEpcInfo();
                    cache.ackUnpack(info.cData);
                    BusResumeCache.getInstance().addLast6C(cache);
                    BusResumeCache.getInstance().getCache();
                } else {
                    // Without caching, the report goes straight to the current channel, or is
                    // dropped if there is none.
                    sendPcUnsynMsg(info);
                }
            }
        }
    };

    private final HandlerTagEpcOver hTagEpcOver = new HandlerTagEpcOver() {
        @Override
        public void log(String cmd, LogBaseEpcOver info) {
            // An end report clears baseBusy without taking the lock, so other channels can enter
            // as soon as the inventory ends.
            baseBusy = false;
            sendPcUnsynMsg(info);
        }
    };

    private final HandlerTag6bLog hTag6bLog = new HandlerTag6bLog() {
        @Override
        public void log(String cmd, LogBase6bInfo info) {
            // Unlike EPC reports, 6B, GB and GJB reports skip Wiegand output, the upload6C switch
            // and caching, and are always offered to the current channel.
            tagRead(info.getAntId());
            sendPcUnsynMsg(info);
        }
    };

    private final HandlerTag6bOver hTag6bOver = new HandlerTag6bOver() {
        @Override
        public void log(String cmd, LogBase6bOver info) {
            baseBusy = false;
            sendPcUnsynMsg(info);
        }
    };

    private final HandlerTagGbLog hTagGbLog = new HandlerTagGbLog() {
        @Override
        public void log(String cmd, LogBaseGbInfo info) {
            tagRead(info.getAntId());
            sendPcUnsynMsg(info);
        }
    };

    private final HandlerTagGbOver hTagGbOver = new HandlerTagGbOver() {
        @Override
        public void log(String cmd, LogBaseGbOver info) {
            baseBusy = false;
            sendPcUnsynMsg(info);
        }
    };

    private final HandlerTagGJbLog hTagGJbLog = new HandlerTagGJbLog() {
        @Override
        public void log(String cmd, LogBaseGJbInfo info) {
            tagRead(info.getAntId());
            sendPcUnsynMsg(info);
        }
    };

    private final HandlerTagGJbOver hTagGJbOver = new HandlerTagGJbOver() {
        @Override
        public void log(String cmd, LogBaseGJbOver info) {
            baseBusy = false;
            sendPcUnsynMsg(info);
        }
    };

    private final HandlerBaseTransport hBaseTransport = new HandlerBaseTransport() {
        @Override
        public void log(String cmd, MsgBaseTransportMsg info) {
            // Transport replies from the baseband go to the current host channel like any other
            // report.
            sendPcUnsynMsg(info);
        }
    };

    /**
     * 透传模式下基带原始数据交给透传通道
     */
    private final HandlerBaseRecv hReceived = new HandlerBaseRecv() {
        @Override
        public void received(byte[] data) {
            // In any other service type, the raw bytes are not forwarded by this handler.
            if (ReaderDevice.SERVICE_TYPE == ReaderDevice.SERVICE_TYPE_TRANSPORT485) {
                GxRs485Transport.getInstance().sendUnsynMsg(data);
            } else if (ReaderDevice.SERVICE_TYPE == ReaderDevice.SERVICE_TYPE_TRANSPORT232) {
                GxRs232Transport.getInstance().sendUnsynMsg(data);
            }
        }
    };

    /**
     * GPI 电平变化: 按触发参数开始/结束指令, 上报触发开始/结束并计数
     */
    private final HandlerGpiLog hGpiLog = new HandlerGpiLog() {
        @Override
        public void log(String cmd, LogGpiInfo info) {
            // A single level change may yield both a start report and an over report, and null
            // means there is nothing to report. A start is counted against its GPI index before it
            // is sent.
            LogAppGpiStart start = BusGpiTrigger.getInstance().triggerStart(info);
            if (start != null) {
                BusGpiTriggerTimes.getInstance().plusOne(info.getIndex());
                sendPcUnsynMsg(start);
            }
            LogAppGpiOver over = BusGpiTrigger.getInstance().triggerOver(info);
            if (over != null) {
                sendPcUnsynMsg(over);
            }
        }
    };
}
