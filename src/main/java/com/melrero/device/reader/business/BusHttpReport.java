/*
 * Collects tag reads from the reader, groups them per tag over a configured interval, and posts
 * each batch as JSON to every configured URL. It also sends a periodic heartbeat to the first URL.
 * init reads the interval, timeout and URL list from settings, looks up the device serial if it is
 * missing, subscribes hEpcLog and starts three pool workers. Tag events go into queueEpcTag, and
 * the aggregation worker drains them into a map keyed by EPC, adding the TID when present. At each
 * interval that worker passes the map's rows to postFIFO, which queues them on queuePost for the
 * post worker, and a failed batch is retried from the head of the queue. dispose clears the run
 * flags and wakes each worker, and a run counter per worker lets a restarted worker retire an
 * older one.
 */
package com.melrero.device.reader.business;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melrero.device.reader.ReaderDevice;
import com.melrero.device.reader.dal.GxChannelManager;
import com.melrero.device.reader.dal.base.GxBase;
import com.melrero.device.reader.dal.base.HandlerTagEpcLog;
import com.melrero.device.reader.dal.base.HandlerTagEpcOver;
import com.melrero.device.reader.entity.HttpCommand;
import com.melrero.device.reader.entity.HttpReport;
import com.melrero.device.reader.entity.TagRow;
import com.melrero.device.reader.manager.DeviceSettings;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcOver;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetReaderInfo;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.StringUtils;
import com.melrero.device.reader.utils.SystemClock;
import com.melrero.device.reader.utils.ThreadPoolUtils;
import com.melrero.device.reader.web.client.GxwlWebClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * http数据上报功能
 */
public class BusHttpReport {

    /**
     * Created lazily by getInstance; init, dispose and getInstance all lock on
     * BusHttpReport.class.
     */
    private static BusHttpReport instance;

    /**
     * Double-checked lazy creation: the first check skips the lock once the instance exists, and
     * the second check under the lock stops two racing callers from each constructing one.
     */
    public static BusHttpReport getInstance() {
        if (instance == null) {
            synchronized (BusHttpReport.class) {
                if (instance == null) {
                    instance = new BusHttpReport();
                }
            }
        }
        return instance;
    }

    /**
     * 队列的最大数值
     */
    private static final int QUEUE_EPC_SIZE = 0x00FFFF;

    /**
     * 队列Post的最大个数
     */
    private static final int QUEUE_POST_FIFO_SIZE = 1000;

    /**
     * 上报Url列表
     */
    private List<String> lsReportUrl = new ArrayList<String>() {
        {
            // Default target, kept when the HttpReportUrlList setting is empty or is not valid
            // JSON; otherwise init replaces the whole list.
            add("http://192.168.1.2:8080/");
        }
    };

    /**
     * 聚合时间间隔 ms
     */
    private int checkInterval = 5000;

    /**
     * Post超时时间 ms
     */
    private int reportPostTimeout = 1000;

    /**
     * 设备ID
     */
    private String deviceSerial = ReaderDevice.DEVICE_SERIAL;

    /**
     * 标签队列
     */
    Queue<LogBaseEpcInfo> queueEpcTag = new LinkedList<>();

    public void init() {
        synchronized (BusHttpReport.class) {
            try {
                //region 配置参数

                checkInterval = Integer.parseInt(Settings.getUseSettingItem("HttpReportCycle").Value);
                // Settings are given in seconds, and a negative value becomes 1, so "-3" yields
                // 1000 ms and "5" yields 5000 ms; zero passes through as 0 ms.
                if (checkInterval < 0) {
                    checkInterval = 1;
                }
                checkInterval = checkInterval * 1000;

                // Same seconds-to-milliseconds rule; this timeout bounds each HTTP call and is
                // also the pause before a failed batch is retried.
                reportPostTimeout = Integer.parseInt(Settings.getUseSettingItem("HttpReportTimeout").Value);
                if (reportPostTimeout < 0) {
                    reportPostTimeout = 1;
                }
                reportPostTimeout = reportPostTimeout * 1000;

                // Expected as a JSON array of strings; an unparsable value leaves the current list
                // unchanged because the exception is swallowed.
                String urlListString = Settings.getUseSettingItem("HttpReportUrlList").Value;
                if (urlListString != null && !urlListString.isEmpty()) {
                    try {
                        ObjectMapper mapperData = new ObjectMapper();
                        String[] arrUrl = mapperData.readValue(urlListString, String[].class);
                        lsReportUrl = new ArrayList<>(Arrays.asList(arrUrl));
                    } catch (Exception exp) {
                        // ignore
                    }
                }

                // The serial is requested from the reader only when it is unknown; a non-zero
                // return code leaves it empty, and a found serial is written back to
                // ReaderDevice.DEVICE_SERIAL.
                if (deviceSerial == null || deviceSerial.isEmpty()) {
                    MsgAppGetReaderInfo msgAppGetReaderInfo = new MsgAppGetReaderInfo();
                    GxBase.getInstance().sendSynMsg(msgAppGetReaderInfo);

                    if (msgAppGetReaderInfo.getRtCode() == 0) {
                        deviceSerial = msgAppGetReaderInfo.getImei();
                        ReaderDevice.DEVICE_SERIAL = deviceSerial;
                    }
                }
                //endregion

                subEvent();
                // Each start method returns at once if its keep flag is still true, so a second
                // init without dispose starts no extra worker.
                processHttpReport();   // 执行聚合数据的逻辑
                processPostFIFO();     // 同步Post消息给服务端器
                processHttpCommand();  // 处理来自服务器的命令

                GxwlLog.i("[BusHttpReport] init success.");
            } catch (Exception ex) {
                // Reached on, for example, a non-numeric cycle or timeout setting; every step
                // after the failing one is skipped, so the subscription and workers may not start.
                GxwlLog.e("[BusHttpReport] init Exception:" + ex.getMessage());
            }
        }
    }

    public void dispose() {
        synchronized (BusHttpReport.class) {
            try {
                // Unsubscribing first stops hEpcLog from queuing new reads while the workers shut
                // down.
                unsubEvent();

                // The flags are cleared first, then each wait object is notified, so a blocked
                // worker wakes, sees false and exits. The sleep gives them time to finish before
                // reInit sets the flags again; a worker still busy then (a post, a retry sleep)
                // leaves its loop anyway, as the next init starts a new run.
                keepProcess = false;
                keepProcessPost = false;
                keepProcessHttpCmd = false;

                synchronized (queueEpcTag) {
                    queueEpcTag.notify();
                }

                synchronized (queuePost) {
                    queuePost.notify();
                }

                synchronized (waitProcessHttpCmd) {
                    waitProcessHttpCmd.notify();
                }

                Thread.sleep(1000);

            } catch (Exception exp) {
            }
        }
    }

    /**
     * 重新初始化接口
     */
    public void reInit() {
        // dispose and init each take the class lock separately, so another thread's init or
        // dispose can run between them.
        dispose();
        init();
    }

    /**
     * 是否在处理队列
     */
    private boolean keepProcess = false;
    /**
     * Incremented on each start; a worker keeps its own copy and exits once the counter moves on,
     * so a thread left over from before dispose cannot run beside a newer one.
     */
    private int processRun = 0;

    /**
     * 执行聚合数据的逻辑
     */
    private void processHttpReport() {
        if (!keepProcess) {
            keepProcess = true;
            final int run = ++processRun;
            ThreadPoolUtils.run(new Runnable() {
                @Override
                public void run() {
                    long lastFlushTime = SystemClock.now();
                    HashMap<String, TagRow> hpTags = new HashMap<>(); //用hashmap做聚合列表，便于追加次数
                    while (keepProcess && run == processRun) {
                        try {
                            // The 800 ms tick sets how finely flushes are timed: with a 5000 ms
                            // interval, the first check past 5000 ms comes after seven ticks,
                            // about 5600 ms plus processing time.
                            Thread.sleep(800);
                            if (!keepProcess || run != processRun) {
                                break;
                            }

                            long checkNow = SystemClock.now();
                            // The flush runs before this tick's drain, so reads taken now go into
                            // the next batch; an empty map queues nothing because postFIFO ignores
                            // empty collections.
                            if (checkNow - lastFlushTime > checkInterval) {
                                postFIFO(hpTags.values());
                                lastFlushTime = checkNow;
                                hpTags.clear();
                            }

                            Queue<LogBaseEpcInfo> pollQueueEpcTag;
                            synchronized (queueEpcTag) {
                                // Copying and clearing under the lock holds the event handler off
                                // only briefly; the copy is then processed without holding
                                // queueEpcTag.
                                pollQueueEpcTag = new LinkedList<>(queueEpcTag);
                                queueEpcTag.clear();
                            }
                            while (pollQueueEpcTag.peek() != null) {
                                LogBaseEpcInfo tagItem = pollQueueEpcTag.poll();
                                // Reads without an EPC are skipped. The key is the EPC, with
                                // getTid() appended when getbTid() is non-null, so one EPC seen
                                // with different TIDs forms separate rows.
                                if (tagItem.getEpc() != null) {
                                    String itemKey = tagItem.getEpc();
                                    if (tagItem.getbTid() != null) {
                                        itemKey = itemKey + tagItem.getTid();
                                    }

                                    // A first sighting creates a row stamped with the current time
                                    // as both first and last time; later sightings in the same
                                    // batch only update counters through plusAntNo.
                                    if (!hpTags.containsKey(itemKey)) {
                                        TagRow tr = new TagRow(tagItem);
                                        long timeNow = SystemClock.now();
                                        tr.setFristTime(timeNow + "");
                                        tr.setLastTime(timeNow + "");
                                        hpTags.put(itemKey, tr);
                                    } else {
                                        TagRow hpItem = hpTags.get(itemKey);
                                        plusAntNo(hpItem, tagItem.getAntId());
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // A failure in any tick pauses for one second and the loop goes on;
                            // rows already in the map are kept.
                            try {
                                Thread.sleep(1000);
                            } catch (Exception exp) {
                                //ignore
                            }
                        }
                    }
                    // The flag is reset on exit so a later init can start the thread again; a
                    // newer run keeps it.
                    if (run == processRun) {
                        keepProcess = false;
                    }
                }
            });
        }
    }

    private boolean keepProcessHttpCmd = false;
    private int httpCmdRun = 0;

    /**
     * Monitor for the heartbeat worker's timed wait; dispose notifies it so the wait ends early.
     */
    private Object waitProcessHttpCmd = new Object();

    /**
     * 执行post获取命令的逻辑
     */
    private void processHttpCommand() {
        if (!keepProcessHttpCmd) {
            keepProcessHttpCmd = true;
            final int run = ++httpCmdRun;
            ThreadPoolUtils.run(new Runnable() {
                @Override
                public void run() {
                    while (keepProcessHttpCmd && run == httpCmdRun) {
                        try {

                            postCommand();

                            if (!keepProcessHttpCmd || run != httpCmdRun) {
                                break;
                            }

                            synchronized (waitProcessHttpCmd) {
                                // After each heartbeat the thread waits up to 20 s; a notify from
                                // dispose ends the wait so the flag check runs at once.
                                waitProcessHttpCmd.wait(20 * 1000);
                            }
                        } catch (Exception ex) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception exp) {
                                //ignore
                            }
                        }
                    }
                    if (run == httpCmdRun) {
                        keepProcessHttpCmd = false;
                    }
                }
            });
        }
    }

    /**
     * Only the first URL receives heartbeats. A slash is added if missing before "Heartbeat", so a
     * base "x" becomes "x/Heartbeat"; a non-empty reply is printed to standard output.
     */
    private void postCommand() {
        if (lsReportUrl != null && lsReportUrl.size() > 0) {
            String commandUrlStr = lsReportUrl.get(0);
            if (!commandUrlStr.endsWith("/")) {
                commandUrlStr += "/";
            }
            commandUrlStr += "Heartbeat";

            HttpCommand httpCommand = new HttpCommand();
            httpCommand.setDeviceSerial(deviceSerial);
            httpCommand.setHeartbeatTime(SystemClock.now() + "");
            httpCommand.setUpTime(DeviceSettings.getInstance().getEapsedRealtimeS() + "");

            String response = GxwlWebClient.getInstance().postJsonSync(commandUrlStr, httpCommand, reportPostTimeout);
            if (!StringUtils.isNullOfEmpty(response)) {
                //执行成功后的命令
                System.out.println("Http get command:[" + response + "]");
            }
        }
    }

    //region Post与队列方面的内容

    private LinkedList<Collection<TagRow>> queuePost = new LinkedList<>();

    /**
     * The rows are copied into a new list because the caller clears hpTags right after; the TagRow
     * objects themselves are shared. When 1000 batches are waiting, the oldest is removed to make
     * room, and notify wakes the post worker if it is waiting.
     */
    private void postFIFO(Collection<TagRow> lsReport) {
        try {
            if (lsReport != null && lsReport.size() > 0) {
                Collection<TagRow> lsNewReport = new ArrayList<>();
                for (TagRow item : lsReport) {
                    lsNewReport.add(item);
                }
                synchronized (queuePost) {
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
            //ignore
        }
    }

    /**
     * Same start and stop scheme as the aggregation worker: a keep flag plus a run counter checked
     * on each loop.
     */
    private boolean keepProcessPost = false;
    private int postRun = 0;

    /**
     * POST数据给服务器端(同步)
     */
    private void processPostFIFO() {
        try {

            if (!keepProcessPost) {
                keepProcessPost = true;
                final int run = ++postRun;
                // Batches left from an earlier run are discarded when a new post worker starts.
                queuePost.clear();
                ThreadPoolUtils.run(new Runnable() {
                    @Override
                    public void run() {
                        while (keepProcessPost && run == postRun) {
                            Collection<TagRow> lsReport = null;
                            try {

                                synchronized (queuePost) {
                                    if (queuePost.size() <= 0) {
                                        // Waits with no timeout, so postFIFO or dispose must
                                        // notify. After waking, lsReport is still null, so the
                                        // loop comes round to check the flags and poll again.
                                        queuePost.wait();
                                    } else {
                                        lsReport = queuePost.poll();
                                    }
                                }
                                if (lsReport != null) {
                                    // On failure the thread pauses for the timeout, then puts the
                                    // batch back at the head so it is retried before newer
                                    // batches. If the queue is full, postFIFO's poll removes the
                                    // head, which may be this batch.
                                    if (!postTag(lsReport)) {

                                        //如果失败就把队列数据重新放入队列，重新推送
                                        Thread.sleep(reportPostTimeout);
                                        synchronized (queuePost) {
                                            queuePost.offerFirst(lsReport);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception exp) {
                                    //ignore
                                }
                            }
                        }
                        if (run == postRun) {
                            keepProcessPost = false;
                        }
                    }
                });
            }

        } catch (Exception ex) {
            //ignore
        }
    }

    /**
     * Returns true with nothing sent when the batch is empty or no URL is configured, so the
     * worker drops it. Otherwise every non-empty URL is posted in turn, and the result is true if
     * at least one accepted it; with three URLs where only the second succeeds, the batch counts
     * as sent.
     */
    private boolean postTag(Collection<TagRow> lsReport) throws IOException {

        boolean postResult = true;

        if (lsReport != null && lsReport.size() > 0) {
            if (lsReportUrl != null && lsReportUrl.size() > 0) {
                HttpReport report = new HttpReport();
                report.setDeviceSerial(deviceSerial);
                report.setReportTime(SystemClock.now() + "");
                report.setSize(lsReport.size());
                report.setTags(lsReport);

                postResult = false;
                for (String urlItem : lsReportUrl) {
                    if (urlItem != null && !urlItem.isEmpty()) {
                        boolean response = GxwlWebClient.getInstance().postJsonAsyncWait(urlItem, report, reportPostTimeout);
                        postResult |= response;
                    }
                }
            }
        }
        return postResult;
    }

    /**
     * Only positive antenna numbers count. allAnt, the last time and the last antenna change for
     * any positive number, but per-antenna counters exist only for 1 to 8, so antenna 9 raises
     * allAnt alone.
     */
    private void plusAntNo(TagRow hpItem, int antNo) {
        if (hpItem != null && antNo > 0) {
            hpItem.setAllAnt(hpItem.getAllAnt() + 1);
            hpItem.setLastTime(SystemClock.now() + "");
            hpItem.setLastAntId(antNo);
            switch (antNo) {
                case 0x01: {
                    hpItem.setAnt1(hpItem.getAnt1() + 1);
                }
                break;
                case 0x02: {
                    hpItem.setAnt2(hpItem.getAnt2() + 1);
                }
                break;
                case 0x03: {
                    hpItem.setAnt3(hpItem.getAnt3() + 1);
                }
                break;
                case 0x04: {
                    hpItem.setAnt4(hpItem.getAnt4() + 1);
                }
                break;
                case 0x05: {
                    hpItem.setAnt5(hpItem.getAnt5() + 1);
                }
                break;
                case 0x06: {
                    hpItem.setAnt6(hpItem.getAnt6() + 1);
                }
                break;
                case 0x07: {
                    hpItem.setAnt7(hpItem.getAnt7() + 1);
                }
                break;
                case 0x08: {
                    hpItem.setAnt8(hpItem.getAnt8() + 1);
                }
                break;

            }
        }
    }


    //endregion

    /**
     * 标签日志处理事件
     */
    HandlerTagEpcLog hEpcLog = new HandlerTagEpcLog() {
        @Override
        public void log(String readerName, LogBaseEpcInfo info) {
            try {
                // Reads are dropped while the aggregation worker is not running, so nothing piles
                // up before init or after dispose.
                if (!keepProcess) {
                    return;
                }
                if (info != null) {
                    // Only results of 0x00 are kept. A new LogBaseEpcInfo is built from the same
                    // msgData and unpacked again from cData, so the queued object is not the one
                    // the caller passed in.
                    if (info.getResult() == 0x00) {
                        LogBaseEpcInfo nTag = new LogBaseEpcInfo();
                        nTag.msgData = info.msgData;
                        nTag.ackUnpack(info.cData);

                        synchronized (queueEpcTag) {
                            // The test is size <= 0xFFFF, so up to 65536 reads can wait; newer
                            // reads are dropped until the worker drains the queue.
                            if (queueEpcTag.size() <= QUEUE_EPC_SIZE) {
                                queueEpcTag.offer(nTag);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                //ignore
            }
        }
    };

    /**
     * 标签日志结束事件
     */
    HandlerTagEpcOver hEpcLogOver = new HandlerTagEpcOver() {
        // End-of-log events are ignored; subEvent registers only hEpcLog, not this handler.
        @Override
        public void log(String readerName, LogBaseEpcOver info) {

        }
    };

    /**
     * subEvent and unsubEvent both lock on GxChannelManager.class, so a subscribe and an
     * unsubscribe from this class never overlap.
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
