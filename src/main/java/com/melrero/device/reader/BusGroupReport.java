/*
 * Groups tag reads into periodic batches and sends each batch tag by tag. The handler hEpcLog
 * copies each successful read into queueEpcTag. A pooled loop wakes every 800 ms and moves that
 * queue into a map keyed by EPC (plus TID when present), counting repeat reads per antenna. When
 * the cycle time has passed it hands the map's rows to the bounded queuePost FIFO and starts an
 * empty map. A second pooled loop waits on queuePost and sends each batch through
 * GxChannelManager, stamped with a cycle serial, batch size and index. init starts the work and
 * dispose stops both loops.
 */
package com.melrero.device.reader;

import com.melrero.device.reader.dal.GxChannelManager;
import com.melrero.device.reader.dal.base.GxBase;
import com.melrero.device.reader.dal.base.HandlerTagEpcLog;
import com.melrero.device.reader.dal.base.HandlerTagEpcOver;
import com.melrero.device.reader.entity.TagRow;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcOver;
import com.melrero.device.reader.protocol.gxwl.LogBaseGroupEpcInfo;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.HexUtils;
import com.melrero.device.reader.utils.SystemClock;
import com.melrero.device.reader.utils.ThreadPoolUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class BusGroupReport {
    private static BusGroupReport instance;
    /**
     * Only the value 1 loads GroupReportCycle into checkInterval; any other value leaves
     * checkInterval at its current value.
     */
    private int reportType = 0;//0-不聚合，1-定时聚合
    /**
     * Compared against differences of SystemClock.now(), so it is in that clock's units.
     */
    private int checkInterval = 5000;
    /**
     * Shared between the event thread that calls hEpcLog and the aggregation loop; every access
     * synchronizes on the queue itself.
     */
    Queue<LogBaseEpcInfo> queueEpcTag = new LinkedList<LogBaseEpcInfo>();
    /**
     * Also gates hEpcLog: reads that arrive while this is false are dropped, not queued.
     */
    private boolean keepProcess = false;
    /**
     * Bumped each time an aggregation loop starts; a loop runs only while its captured number
     * still equals this field.
     */
    private int groupRun = 0;

    //缓存限制
    private static final int QUEUE_EPC_SIZE = 65535;
    /**
     * When this many batches are waiting, postFIFO drops the oldest one to make room for the new
     * one.
     */
    private static final int QUEUE_POST_FIFO_SIZE = 1000;
    /**
     * Used both as the batch FIFO and as the monitor for the wait/notify handshake between
     * postFIFO, dispose and the post loop.
     */
    private LinkedList<Collection<TagRow>> queuePost = new LinkedList<Collection<TagRow>>();
    private boolean keepProcessPost = false;

    /*
        cycleSerial	 [cycle]			循环ID，自动增长
        tagCntByCycle		聚合周期内标签数量（每条标签均先内置该属性）
        tagIdxByCycle		在聚合周期内的标签索引（标签编号从0开始，直到tagCntByCycle-1）
         */
    private long cycleSerial = 0;

    /**
     * Creates the single instance lazily, re-checking under the class lock so two racing callers
     * do not both construct it.
     */
    public static BusGroupReport getInstance() {
        if (instance == null) {
            synchronized (BusGroupReport.class) {
                if (instance == null) {
                    instance = new BusGroupReport();
                }
            }
        }

        return instance;
    }

    /**
     * Holds the same class lock as dispose, so an init and a dispose cannot interleave; setting
     * GroupReportOnOff to "0" returns before anything is subscribed or started.
     */
    public void init() {
        synchronized (BusGroupReport.class) {
            try {
                //0-不聚合，1-定时聚合
                String strEnableGroupReport = Settings.getUseSettingItem("GroupReportOnOff").Value;
                // A value other than "0" or "1" still starts aggregation but leaves 6C upload on;
                // an exception anywhere below, such as parseInt on a non-numeric setting, is only
                // logged and skips the remaining steps.
                if(strEnableGroupReport.equals("0")){
                    //不启动聚合
                    return;
                }else if(strEnableGroupReport.equals("1")){
                    //启动聚合，关闭原始标签上送
                    GxChannelManager.getInstance().setUpload6C(false);
                }

                cycleSerial = 0;

                reportType = Integer.parseInt(Settings.getUseSettingItem("GroupReportType").Value);
                if(reportType==1){
                    //按周期上传一次所有标签
                    checkInterval = Integer.parseInt(Settings.getUseSettingItem("GroupReportCycle").Value);
                }

                // The subscription comes first, but hEpcLog drops reads until processGroupReport
                // sets keepProcess.
                subEvent();
                processGroupReport();
                processPostFIFO();

                GxwlLog.i("[BusGroupReport] init success.");
            } catch (Exception ex) {
                GxwlLog.e("[BusGroupReport] init Exception:" + ex.getMessage());
            }
        }
    }

    /**
     * Clearing the flags ends both loops; the notify on queuePost wakes a post loop blocked in
     * wait so it can see keepProcessPost is false. Upload6C is not turned back on here.
     */
    public void dispose() {
        synchronized (BusGroupReport.class) {
            try {
                unsubEvent();
                keepProcess = false;
                keepProcessPost=false;
                synchronized (queueEpcTag) {
                    queueEpcTag.notify();
                }
                synchronized (queuePost) {
                    queuePost.notify();
                }

                // Gives the loops a short window to observe the cleared flags before the lock is
                // released, for example to a following init in reInit.
                Thread.sleep(200);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * If the old aggregation loop is still asleep when init restarts, groupRun has already moved
     * on, so that loop exits instead of running beside the new one.
     */
    public void reInit() {
        dispose();
        init();
    }

    private void processGroupReport() {
        // The flag guard stops a second aggregation loop from being started while one is running;
        // the run number ends a loop that reInit replaced while it slept.
        if (!this.keepProcess) {
            keepProcess = true;
            final int run = ++groupRun;
            ThreadPoolUtils.run(new Runnable() {
                @Override
                public void run() {
                    // Start time of the current aggregation cycle.
                    long busInterval = SystemClock.now();
                    // Local to this loop's thread, so no locking is needed around it.
                    HashMap<String, TagRow> hpTags = new HashMap<String, TagRow>();
                    while (keepProcess && run == groupRun) {
                        try {
                            Thread.sleep(800);
                            if (keepProcess && run == groupRun) {
                                long checkNow = SystemClock.now();
                                // Example: a cycle starting at 10000 with checkInterval 5000 is
                                // first checked true at the wake-up near 15800, so cycles can run
                                // up to one 800 ms sleep past the interval. The flush comes before
                                // the drain, so reads queued since the last wake-up go into the
                                // new cycle.
                                if ((checkNow - busInterval) > checkInterval) {
                                    // values() is a live view of the map, which is cleared two
                                    // lines down; postFIFO copies it into its own list first.
                                    postFIFO(hpTags.values());
                                    busInterval = checkNow;
                                    hpTags.clear();
                                }
                                Queue<LogBaseEpcInfo> pollQueueEpcTag;
                                synchronized (queueEpcTag) {
                                    // Copies and empties under the lock so the event thread is
                                    // blocked only for the copy, not for the processing below.
                                    pollQueueEpcTag = new LinkedList<LogBaseEpcInfo>(queueEpcTag);
                                    queueEpcTag.clear();
                                }
                                while (pollQueueEpcTag.peek() != null) {
                                    LogBaseEpcInfo tagItem = pollQueueEpcTag.poll();
                                    // Reads without an EPC are ignored.
                                    if (tagItem.getEpc() != null) {
                                        String itemKey = tagItem.getEpc();
                                        // Example: EPC "E200" with TID "A1" gives the key
                                        // "E200A1", so the same EPC with different TIDs counts as
                                        // separate tags.
                                        if (tagItem.getbTid() != null) {
                                            itemKey += tagItem.getTid();
                                        }
                                        // First and last times are stamped with the time the loop
                                        // processes the read, which can be up to one sleep after
                                        // it arrived.
                                        if (!hpTags.containsKey(itemKey)) {
                                            //不存在，新建
                                            TagRow tr = new TagRow(tagItem);
                                            long timeNow = SystemClock.now();
                                            tr.setFristTime(timeNow + "");
                                            tr.setlFirstTime(timeNow);
                                            tr.setLastTime(timeNow + "");
                                            tr.setlLastTime(timeNow);
                                            tr.setLastAntId(tagItem.getAntId());
                                            hpTags.put(itemKey, tr);
                                        } else {
                                            TagRow hpItem = hpTags.get(itemKey);
                                            //更新
                                            plusAntNo(hpItem, tagItem.getAntId());
                                        }

                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // After any exception the loop waits a second and carries on with the
                            // same map.
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                            }
                        }
                    }

                    // Only the current run clears the flag, so an older loop that ends after
                    // reInit cannot stop its replacement.
                    if (run == groupRun) {
                        keepProcess = false;
                    }
                }
            });
        }
    }

    /**
     * Empty or null input is ignored, so a cycle with no reads produces no batch and no
     * cycleSerial step.
     */
    private void postFIFO(Collection<TagRow> lsReport) {
        try {
            if (lsReport != null && lsReport.size() > 0) {
                Collection<TagRow> lsNewReport = new ArrayList<TagRow>();
                for (TagRow item : lsReport) {
                    lsNewReport.add(item);
                }

                synchronized (queuePost) {
                    // Example: with 1000 batches waiting, the oldest is polled and the new one
                    // appended, keeping the size at 1000.
                    if (queuePost.size() < QUEUE_POST_FIFO_SIZE) {
                        queuePost.offer(lsNewReport);
                    } else {
                        queuePost.poll();
                        queuePost.offer(lsNewReport);
                    }
                    queuePost.notify();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Pending batches are cleared only when a new post loop is started, not by dispose.
     */
    private void processPostFIFO() {
        try {
            if (!keepProcessPost) {
                keepProcessPost = true;
                queuePost.clear();
                ThreadPoolUtils.run(new Runnable() {
                    @Override
                    public void run() {
                        while (keepProcessPost) {
                            Collection<TagRow> lsReport = null;
                            try {
                                synchronized (queuePost) {
                                    // wait releases the lock; after any wake-up the loop goes
                                    // round again to re-check the flag and the queue.
                                    if (queuePost.size() <= 0) {
                                        queuePost.wait();
                                    } else {
                                        lsReport = queuePost.poll();
                                    }
                                }
                                // The send runs outside the lock so postFIFO is not blocked while
                                // a batch is sent.
                                if (lsReport != null) {
                                    if (!postTag(lsReport)) {
                                        synchronized (queuePost) {
                                            // A batch that is not sent goes back to the head, so
                                            // batches keep their order.
                                            queuePost.offerFirst(lsReport);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                }
                            }
                        }

                        keepProcessPost = false;
                    }
                });
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Example: a batch of three rows with cycleSerial 7 is sent as serial 7, count 3, indices 0 to
     * 2, after which cycleSerial is 8. The count is the collection size, while the index skips
     * null rows. An exception is logged with its first stack frame, and the method returns true
     * either way.
     */
    private boolean postTag(Collection<TagRow> lsReport) throws IOException {
        try {
            if (lsReport != null && lsReport.size() > 0) {
                long tagIndex = 0;
                for (TagRow row : lsReport) {
                    if (row != null) {
                        LogBaseGroupEpcInfo postItem = convertTagRowToGroupEpcInfo(row);
                        postItem.setCycleSerial(cycleSerial);
                        postItem.setTagCountByCycle(lsReport.size());
                        postItem.setTagIndexInCycle(tagIndex);
                        postItem.pack(); //打包
                        // toBytes is skipped when pack left cData null, but the item is still
                        // sent.
                        if (postItem.cData != null) {
                            postItem.toBytes();//转换数据结构，必须先pack
                        }

                        GxwlLog.i("[BusGroupReport] post tag ====>>");
						GxChannelManager.getInstance().sendPcUnsynMsg(postItem);

                        tagIndex++;
                    }
                }

                cycleSerial++;

            }
        } catch (Exception ex) {
            GxwlLog.i("[BusGroupReport] Exception ====>>" + ex.getStackTrace()[0].toString());
        }

        return true;
    }

    /**
     * A non-positive antenna number changes nothing at all; numbers above 16 still raise allAnt,
     * the last time and the last antenna, but no per-antenna counter. Example: antNo 3 adds one to
     * allAnt and to ant3.
     */
    private void plusAntNo(TagRow hpItem, int antNo) {
        if (hpItem != null) {
            if (antNo > 0) {
                hpItem.setAllAnt(hpItem.getAllAnt() + 1);
                long timeNow = SystemClock.now();
                hpItem.setLastTime(timeNow + "");
                hpItem.setlLastTime(timeNow);
                hpItem.setLastAntId(antNo);
                switch (antNo) {
                    case 1:
                        hpItem.setAnt1(hpItem.getAnt1() + 1);
                        break;
                    case 2:
                        hpItem.setAnt2(hpItem.getAnt2() + 1);
                        break;
                    case 3:
                        hpItem.setAnt3(hpItem.getAnt3() + 1);
                        break;
                    case 4:
                        hpItem.setAnt4(hpItem.getAnt4() + 1);
                        break;
                    case 5:
                        hpItem.setAnt5(hpItem.getAnt5() + 1);
                        break;
                    case 6:
                        hpItem.setAnt6(hpItem.getAnt6() + 1);
                        break;
                    case 7:
                        hpItem.setAnt7(hpItem.getAnt7() + 1);
                        break;
                    case 8:
                        hpItem.setAnt8(hpItem.getAnt8() + 1);
                        break;
                    case 9:
                        hpItem.setAnt9(hpItem.getAnt9() + 1);
                        break;
                    case 10:
                        hpItem.setAnt10(hpItem.getAnt10() + 1);
                        break;
                    case 11:
                        hpItem.setAnt11(hpItem.getAnt11() + 1);
                        break;
                    case 12:
                        hpItem.setAnt12(hpItem.getAnt12() + 1);
                        break;
                    case 13:
                        hpItem.setAnt13(hpItem.getAnt13() + 1);
                        break;
                    case 14:
                        hpItem.setAnt14(hpItem.getAnt14() + 1);
                        break;
                    case 15:
                        hpItem.setAnt15(hpItem.getAnt15() + 1);
                        break;
                    case 16:
                        hpItem.setAnt16(hpItem.getAnt16() + 1);
                        break;
                }
            }
        }
    }

    /**
     * Returns null for a null row; postTag only passes non-null rows.
     */
    private LogBaseGroupEpcInfo convertTagRowToGroupEpcInfo(TagRow tagRow) {
        LogBaseGroupEpcInfo rt = null;
        if (tagRow != null) {
            rt = new LogBaseGroupEpcInfo();
            rt.setEpc(tagRow.getEpc());
            rt.setbEpc(tagRow.getBepc());
            // PC is not carried in TagRow, so it is always sent as 0.
            rt.setPc((short) 0);
            rt.setRssi(tagRow.getRssi());
            rt.setTid(tagRow.getTid());
            // The byte form of the TID is rebuilt from its hex string, and only when a TID string
            // exists.
            if (rt.getTid() != null) {
                rt.setbTid(HexUtils.hexString2Bytes(rt.getTid()));
            }

            rt.setUserdata(tagRow.getUserdata());
            rt.setbUser(tagRow.getBuserdata());
            rt.setReserved(tagRow.getReserved());
            rt.setbRes(tagRow.getBreserved());

            rt.setAllAnt(tagRow.getAllAnt());
            rt.setAnt1(tagRow.getAnt1());
            rt.setAnt2(tagRow.getAnt2());
            rt.setAnt3(tagRow.getAnt3());
            rt.setAnt4(tagRow.getAnt4());
            rt.setAnt5(tagRow.getAnt5());
            rt.setAnt6(tagRow.getAnt6());
            rt.setAnt7(tagRow.getAnt7());
            rt.setAnt8(tagRow.getAnt8());
            rt.setAnt9(tagRow.getAnt9());
            rt.setAnt10(tagRow.getAnt10());
            rt.setAnt11(tagRow.getAnt11());
            rt.setAnt12(tagRow.getAnt12());
            rt.setAnt13(tagRow.getAnt13());
            rt.setAnt14(tagRow.getAnt14());
            rt.setAnt15(tagRow.getAnt15());
            rt.setAnt16(tagRow.getAnt16());

            // TagRow's first-time accessors are spelled getFristTime/setFristTime.
            rt.setFirstTime(tagRow.getFristTime());
            rt.setlFirstTime(tagRow.getlFirstTime());
            rt.setLastTime(tagRow.getLastTime());
            rt.setlLastTime(tagRow.getlLastTime());
            rt.setFirstAntId(tagRow.getFirstAntId());
            rt.setLastAntId(tagRow.getLastAntId());
        }

        return rt;
    }


    /**
     * 订阅事件
     */
    public void subEvent() {
        // Subscribing and unsubscribing both lock GxChannelManager.class, so they do not
        // interleave with each other.
        synchronized (GxChannelManager.class) {
            GxBase.getInstance().subTagEpcLog(hEpcLog);
        }
    }

    /**
     * 解除事件订阅
     */
    public void unsubEvent() {
        synchronized (GxChannelManager.class) {
            GxBase.getInstance().unsubTagEpcLog(hEpcLog);
        }
    }

    /**
     * Called on the event source's thread. Only reads with result 0 are kept; each is parsed into
     * a fresh LogBaseEpcInfo from cData, so the event's own object is not queued.
     */
    HandlerTagEpcLog hEpcLog = new HandlerTagEpcLog() {
        @Override
        public void log(String readerName, LogBaseEpcInfo info) {
            try {
                if (keepProcess) {
                    if (info != null) {
                        if (info.getResult() == 0) {
                            LogBaseEpcInfo nTag = new LogBaseEpcInfo();
                            nTag.msgData = info.msgData;
                            nTag.ackUnpack(info.cData);
                            synchronized (queueEpcTag) {
                                // The check allows up to 65536 queued reads; once full, new reads
                                // are dropped until the loop drains the queue.
                                if (queueEpcTag.size() <= QUEUE_EPC_SIZE) {
                                    queueEpcTag.offer(nTag);
                                }
                            }
                        }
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
}
