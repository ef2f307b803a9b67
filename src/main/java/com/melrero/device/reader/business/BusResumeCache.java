/*
 * Keeps tag reads in a persistent FIFO cache and feeds them to the channel one at a time.
 * addLast6C stamps a read with the current time, stores it as JSON and returns the row id, which
 * becomes the message serial number. init starts a sender thread that sends one cached read each
 * time getCache notifies it and records that read's serial in reportSerialNumber. delete6CById
 * with that serial removes the oldest row and notifies the sender again, so each matching delete
 * triggers the next send. When nothing is cached, the sender clears the cache and sends a
 * MsgAppGetCache with return code 2.
 */
package com.melrero.device.reader.business;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melrero.device.reader.dal.GxChannelManager;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetCache;
import com.melrero.device.reader.sqlite.CacheTag6c;
import com.melrero.device.reader.utils.SystemClock;
import com.melrero.device.reader.utils.ThreadPoolUtils;

import java.util.ArrayList;
import java.util.List;

public class BusResumeCache {
    private static BusResumeCache instance = null;

    public static BusResumeCache getInstance() {
        if (instance == null) {
            synchronized (BusResumeCache.class) {
                if (instance == null) {
                    instance = new BusResumeCache();
                }
            }
        }
        return instance;
    }

    /**
     * Converts LogBaseEpcInfo to the JSON text that addLast6C stores, and converts a row's
     * Reserved text back in the peek methods.
     */
    ObjectMapper mapperData = new ObjectMapper();

    public void init() {
        try {
            process6CPeekNew();
        } catch (Exception ex) {
        }
    }

    public void reInit() {
        dispose();
        init();
    }

    public void dispose() {
        try {
            // Cleared before notifyAll, so a waiting sender wakes, sees false and breaks without
            // sending; a sender busy outside its wait leaves at its next loop check.
            keepPeek = false;
            synchronized (lockPeek) {
                lockPeek.notifyAll();
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Returns the new row id, or 0 when info is null, nothing was stored, or any step threw.
     */
    public long addLast6C(LogBaseEpcInfo info) {
        long rtId = 0;
        if (info == null) {
            return rtId;
        }
        try {
            info.ackUnpack(info.cData);
            long iMs = SystemClock.now();
            // Splits the millisecond clock into whole seconds and microseconds: 1234567 ms gives
            // 1234 seconds and 567000 microseconds.
            info.setlUtcSecond(iMs / 1000);
            info.setlUtcMicroseconds((iMs % 1000) * 1000);
            String sMsg = mapperData.writeValueAsString(info);
            if (sMsg != null && "" != sMsg) {
                rtId = CacheTag6c.addLast(sMsg);
            }
            // Only a stored read gets its row id as serial number; msgData is set to null before
            // pack is called again with that serial.
            if (rtId > 0) {
                info.setSerialNumber(rtId);
                info.msgData = null;
                info.pack();
            }
        } catch (Exception ex) {
        }
        return rtId;
    }

    public boolean delete6CById(long msgId) {
        try {
            // A delete for the serial last sent removes the oldest row and, on success, wakes the
            // sender for the next row; any other id removes the newest row, whatever that row's id
            // is.
            if (reportSerialNumber == msgId) {
                boolean rtd = CacheTag6c.deleteFirst();
                if (rtd) {
                    getCache();
                }
                return rtd;
            } else {
                return CacheTag6c.deleteLast();
            }
        } catch (Exception ex) {
        }
        return false;
    }

    public boolean clear() {
        boolean rt = false;
        try {
            rt = CacheTag6c.clearFIFO();
        } catch (Exception ex) {
        }
        return rt;
    }

    /**
     * Goes through peek6CFirst, so it also updates reportCacheMsg; a row whose text fails to parse
     * counts as no cache.
     */
    public boolean isCache() {
        try {
            LogBaseEpcInfo peekEpc = peek6CFirst();
            if (peekEpc != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Each call lets a waiting sender send at most one message; a call made while the sender is
     * not inside wait has no effect on it.
     */
    public void getCache() {
        try {
            synchronized (lockPeek) {
                lockPeek.notify();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the oldest row without removing it and rebuilds it as a message whose serial is the
     * row id; returns null when the cache is empty, the row has no Reserved text, or parsing
     * fails.
     */
    private LogBaseEpcInfo peek6CFirst() {
        LogBaseEpcInfo rt = null;
        try {
            CacheTag6c cacheMsg = CacheTag6c.peekFirst();
            reportCacheMsg = cacheMsg;
            if (cacheMsg != null && cacheMsg.Reserved != null) {
                rt = mapperData.readValue(cacheMsg.Reserved, LogBaseEpcInfo.class);
                rt.setSerialNumber(cacheMsg.getId());
                rt.msgData = null;
                rt.pack();
            }
        } catch (Exception ex) {
        }
        return rt;
    }

    /**
     * Same conversion for up to 100 rows, in the order peekList returns them; returns null when no
     * rows are found, and an exception partway through returns the rows converted so far.
     */
    private List<LogBaseEpcInfo> peek6CList() {
        List<LogBaseEpcInfo> rts = null;
        try {
            List<CacheTag6c> cacheMsgs = CacheTag6c.peekList(100);
            if (cacheMsgs != null && cacheMsgs.size() > 0) {
                rts = new ArrayList<LogBaseEpcInfo>();
                for (CacheTag6c cacheMsg : cacheMsgs) {
                    if (cacheMsg != null && cacheMsg.Reserved != null) {
                        LogBaseEpcInfo rt = mapperData.readValue(cacheMsg.Reserved, LogBaseEpcInfo.class);
                        rt.setSerialNumber(cacheMsg.getId());
                        rt.msgData = null;
                        rt.pack();
                        rts.add(rt);
                    }
                }
            }
        } catch (Exception ex) {
        }
        return rts;
    }

    private boolean keepPeek = false;
    /**
     * Incremented at each sender start; each thread keeps the run number it was started with and
     * stops once the two differ.
     */
    private int peekRun = 0;
    private Object lockPeek = new Object();
    /**
     * Serial of the message most recently sent; delete6CById compares the id it is given against
     * it.
     */
    private long reportSerialNumber = 0;
    private CacheTag6c reportCacheMsg = null;

    /**
     * Single-row sender: each notify peeks the oldest row again and sends it, or, when the cache
     * is empty, clears it and sends the return-code-2 MsgAppGetCache; init starts process6CPeekNew
     * instead.
     */
    private void process6CPeek() {
        if (keepPeek == false) {
            keepPeek = true;
            final int run = ++peekRun;
            ThreadPoolUtils.run(new Runnable() {
                @Override
                public void run() {
                    while (keepPeek && run == peekRun) {
                        try {
                            synchronized (lockPeek) {
                                lockPeek.wait();
                            }
                            LogBaseEpcInfo peekEpc = peek6CFirst();
                            if (keepPeek == false || run != peekRun) {
                                break;
                            }
                            if (peekEpc != null) {
                                reportSerialNumber = peekEpc.getSerialNumber();
                                GxChannelManager.getInstance().sendPcUnsynMsg(peekEpc);
                            } else {
                                CacheTag6c.clearFIFO();
                                MsgAppGetCache msgAppGetCache = new MsgAppGetCache();
                                msgAppGetCache.setRtCode((byte) 2);
                                msgAppGetCache.msgType.mt_12 = "1";
                                GxChannelManager.getInstance().sendPcUnsynMsg(msgAppGetCache);
                            }
                        } catch (Exception ex) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception ex1) {

                            }
                        }
                    }
                    // Only the current run resets keepPeek, so a stale thread that exits late does
                    // not mark a newer sender as stopped.
                    if (run == peekRun) {
                        keepPeek = false;
                    }
                }
            });
        }
    }

    /**
     * Sender thread: each notify sends at most one cached message. keepPeek ensures only one
     * thread is started until dispose() clears it; each start is a new run, and a thread of an
     * earlier run leaves its loop even when init() has set keepPeek again before it looks.
     */
    private void process6CPeekNew() {
        if (keepPeek == false) {
            keepPeek = true;
            final int run = ++peekRun;
            ThreadPoolUtils.run(new Runnable() {
                @Override
                public void run() {
                    List<LogBaseEpcInfo> peekEpcs = null;
                    int peekEpcsIndex = 0;
                    while (keepPeek && run == peekRun) {
                        try {
                            synchronized (lockPeek) {
                                lockPeek.wait();
                            }
                            // reload a batch from the cache once the current one is used up
                            if (peekEpcs == null || (peekEpcsIndex >= peekEpcs.size())) {
                                peekEpcsIndex = 0;
                                peekEpcs = peek6CList();
                            }
                            // Checked after waking, so the notifyAll from dispose() ends the
                            // thread without sending, as does a newer run.
                            if (keepPeek == false || run != peekRun) {
                                break;
                            }
                            if (peekEpcs != null && peekEpcs.size() > 0) {
                                LogBaseEpcInfo peekEpc = peekEpcs.get(peekEpcsIndex);
                                if (peekEpc != null) {
                                    reportSerialNumber = peekEpc.getSerialNumber();
                                    GxChannelManager.getInstance().sendPcUnsynMsg(peekEpc);
                                }
                            } else {
                                // peek6CList returns null rather than an empty list, so the next
                                // notify reloads; continue skips the index step.
                                CacheTag6c.clearFIFO();
                                MsgAppGetCache msgAppGetCache = new MsgAppGetCache();
                                msgAppGetCache.setRtCode((byte) 2);
                                msgAppGetCache.msgType.mt_12 = "1";
                                GxChannelManager.getInstance().sendPcUnsynMsg(msgAppGetCache);
                                continue;
                            }
                        } catch (Exception ex) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception ex1) {

                            }
                            // Skipping the index step means the same entry is tried again on the
                            // next notify.
                            continue;
                        }
                        // Advanced only after a send, so it points at the next entry of the batch.
                        peekEpcsIndex++;
                    }
                    if (run == peekRun) {
                        keepPeek = false;
                    }
                }
            });
        }
    }

}
