/*
 * Checks each successful tag read against a masked byte pattern at a configured offset in a chosen
 * memory bank, and calls BusEasAlarm's match or non-match action for each. The tag handler stores
 * fresh copies in a bounded queue, and one worker thread drains it and runs isAlarm. init loads
 * the pattern and starts the worker only when the EsaOnOff setting is non-zero; dispose
 * unsubscribes and stops the worker.
 */
package com.melrero.device.reader.business;

import com.melrero.device.reader.dal.GxChannelManager;
import com.melrero.device.reader.dal.base.GxBase;
import com.melrero.device.reader.dal.base.HandlerTagEpcLog;
import com.melrero.device.reader.dal.base.HandlerTagEpcOver;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcOver;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.BitBuffer;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.HexUtils;
import com.melrero.device.reader.utils.StringUtils;
import com.melrero.device.reader.utils.ThreadPoolUtils;

import java.util.LinkedList;
import java.util.Queue;

/**
 * @Description: EAS
 */
public class BusEas {
    /**
     * Lazily created shared instance.
     */
    private static BusEas instance = null;

    public static BusEas getInstance() {
        if (instance == null) {
            synchronized (BusEas.class) {
                if (instance == null)
                    instance = new BusEas();
            }
        }
        return instance;
    }

    /**
     * The enqueue check is size <= 100, so up to 101 reads can be queued.
     */
    private static final int QUEUE_EPC_SIZE = 100;
    public static final int MATCH_AREA_EPC = 0;
    public static final int MATCH_AREA_TID = 1;
    public static final int MATCH_AREA_USERDATA = 2;
    public static final int MATCH_AREA_RESERVED = 3;
    private int matchAreaType = MATCH_AREA_EPC;// 匹配区域
    /**
     * Byte offset into the selected bank where the comparison window starts.
     */
    private int matchStart = 0;// 匹配起始（byte）
    private byte[] matchData = null;// 匹配数据
    private byte[] matchMask = null;// 匹配掩码

    /**
     * init replaces this object. The handler and the worker lock whichever object the field holds
     * when they run.
     */
    Queue<LogBaseEpcInfo> queueEpcTag = new LinkedList<>();
    private boolean keepProcess = false;

    /**
     * A non-numeric setting ends in the empty catch, leaving the feature off. An empty data or
     * mask string keeps the previous value, null at first, and isAlarm then always returns false.
     */
    public void init() {
        synchronized (BusEas.class) {
            try {
                int esaOnOff = Integer.parseInt(Settings.getUseSettingItem("EsaOnOff").Value);
                if (esaOnOff != 0) {
                    matchAreaType = Integer.parseInt(Settings.getUseSettingItem("BusEasMatchArea").Value);
                    matchStart = Integer.parseInt(Settings.getUseSettingItem("BusEasMatchStart").Value);
                    String sMatchData = Settings.getUseSettingItem("BusEasMatchData").Value;
                    String sMatchMask = Settings.getUseSettingItem("BusEasMatchMask").Value;
                    if (!StringUtils.isNullOfEmpty(sMatchData)) {
                        matchData = HexUtils.hexString2Bytes(sMatchData);
                    }
                    if (!StringUtils.isNullOfEmpty(sMatchMask)) {
                        matchMask = HexUtils.hexString2Bytes(sMatchMask);
                    }
                    // A fresh queue drops reads left from an earlier run.
                    queueEpcTag = new LinkedList<>();
                    subEvent();
                    processEas();
                    GxwlLog.i("[EAS] Init successful.");
                }
            } catch (Exception e) {
            }
        }
    }

    public void reInit() {
        dispose();
        init();
    }

    /**
     * Clears the flag, then uses notifyAll so a worker waiting on the queue wakes, sees the flag
     * false, and exits.
     */
    public void dispose() {
        synchronized (BusEas.class) {
            try {
                unsubEvent();

                keepProcess = false;
                synchronized (queueEpcTag) {
                    queueEpcTag.notifyAll();
                }
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Notifies even when the queue is full, so the worker keeps draining it.
     */
    HandlerTagEpcLog hEpcLog = new HandlerTagEpcLog() {
        @Override
        public void log(String readerName, LogBaseEpcInfo info) {
            try {
                synchronized (queueEpcTag) {
                    if (info.getResult() == 0) {
                        if (queueEpcTag.size() <= QUEUE_EPC_SIZE) {
                            LogBaseEpcInfo nTag = new LogBaseEpcInfo();
                            nTag.ackUnpack(info.cData);
                            queueEpcTag.offer(nTag);
                        }
                        queueEpcTag.notify();
                    }
                }
            } catch (Exception ex) {
            }
        }
    };
    HandlerTagEpcOver hEpcLogOver = new HandlerTagEpcOver() {
        @Override
        public void log(String readerName, LogBaseEpcOver info) {
        }
    };

    /**
     * The worker waits while the queue is empty and handles one read per pass; an error pauses it
     * for one second and is logged.
     */
    private void processEas() {
        if (!keepProcess) {
            keepProcess = true;
            ThreadPoolUtils.run(new Runnable() {
                @Override
                public void run() {
                    while (keepProcess) {
                        try {
                            LogBaseEpcInfo msg = null;

                            synchronized (queueEpcTag) {
                                if (queueEpcTag.size() <= 0)
                                    queueEpcTag.wait();
                                else
                                    msg = queueEpcTag.poll();
                            }

                            if (msg != null) {
                                if (isAlarm(msg)) {
                                    BusEasAlarm.getInstance().matchAction();
                                } else {
                                    BusEasAlarm.getInstance().unMatchAction();
                                }
                            }
                        } catch (Exception e) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception exx) {
                            }
                            GxwlLog.e("[BusEas]startProcessEas error.");
                        }
                    }
                }
            });
        }
    }

    /**
     * Unknown area types leave sourceData null, giving false. The window must fit inside the bank.
     * Example: a 12-byte bank, matchStart 2 and a 4-byte pattern give 10 >= 4, so bytes 2 to 5 are
     * compared.
     */
    private boolean isAlarm(LogBaseEpcInfo msg) {
        boolean rb = false;
        byte[] sourceData = null;
        switch (matchAreaType) {
            case MATCH_AREA_EPC:
                sourceData = msg.getbEpc();
                break;
            case MATCH_AREA_TID:
                sourceData = msg.getbTid();
                break;
            case MATCH_AREA_USERDATA:
                sourceData = msg.getbUser();
                break;
            case MATCH_AREA_RESERVED:
                sourceData = msg.getbRes();
                break;
        }

        if (sourceData == null) return false;
        if (matchData == null || matchMask == null) return false;
        if (!(matchStart < sourceData.length && sourceData.length - matchStart >= matchData.length)) return false;

        byte[] matchSourceData = new byte[matchData.length];
        int copylength = matchSourceData.length;
        System.arraycopy(sourceData, matchStart, matchSourceData, 0, copylength);

        //byte 转 bit 比较
        rb = compareData(matchSourceData, matchData, matchMask);

        return rb;
    }

    /**
     * Tests whether (source AND mask) equals (match AND mask) bit by bit. Example: source 0xA5,
     * match 0xAF, mask 0xF0 both reduce to 0xA0, so it matches.
     */
    private boolean compareData(byte[] source, byte[] match, byte[] mask) {
        boolean rb = false;
        BitBuffer bufferSource = BitBuffer.wrap(source);
        BitBuffer bufferMatch = BitBuffer.wrap(match);
        BitBuffer bufferMask = BitBuffer.wrap(mask);
        BitBuffer bitsSource = getMaskBits(bufferSource, bufferMask);
        BitBuffer bitsMatch = getMaskBits(bufferMatch, bufferMask);
        rb = compareBits(bitsSource, bitsMatch);
        return rb;
    }

    /**
     * Returns a buffer the size of source, with each bit ANDed with the mask bit at the same
     * position.
     */
    private BitBuffer getMaskBits(BitBuffer source, BitBuffer mask) {
        BitBuffer rtBit = BitBuffer.allocate(source.size());
        rtBit.position(0);
        source.position(0);
        mask.position(0);
        for (int i = 0; i < source.size(); i++) {
            rtBit.put(source.getBoolean() & mask.getBoolean());
        }
        return rtBit;
    }

    /**
     * An empty buffer never matches. Both buffers have the length of matchData here, so the loop
     * covers every bit of each.
     */
    private boolean compareBits(BitBuffer source, BitBuffer match) {
        boolean rt = false;
        if (source.size() <= 0 || match.size() <= 0) {
            return rt;
        }
        source.position(0);
        match.position(0);

        for (int i = 0; i < source.size(); i++) {
            if (source.getBoolean() != match.getBoolean()) {
                return rt;
            }
        }
        rt = true;
        return rt;
    }

    /**
     * Only the tag-read handler is registered; hEpcLogOver is never registered.
     */
    public void subEvent() {
        synchronized (GxChannelManager.class) {
            GxBase.getInstance().subTagEpcLog(hEpcLog);
        }
    }

    public void unsubEvent() {
        synchronized (GxChannelManager.class) {
            GxBase.getInstance().unsubTagEpcLog(hEpcLog);
        }
    }
}
