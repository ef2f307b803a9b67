/*
 * Runs a gate-passage reporter. Two GPI inputs give the order in which someone crosses, the RFID
 * tags read meanwhile are attached, and the result is posted as JSON to back-end URLs while output
 * lines act as status lights. init reads the stored JSON config and, only when its switch is 2,
 * subscribes the GPI and tag callbacks, starts a report worker and a light worker on the thread
 * pool, and opens the temperature device; dispose clears the flags and notifies both workers so
 * they end. The tag callback fills a shared EPC map and the GPI callback pushes in/out records
 * onto a shared queue. The report worker drains that queue, moves the map's tags into each record
 * and posts it, putting failed posts back at the head; output 1 serves both as the failure
 * indicator and as the green light woken by a warning ack.
 */
package com.melrero.device.reader.business;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melrero.device.reader.business.channelguard.CLReportData;
import com.melrero.device.reader.business.channelguard.TemperatureManager;
import com.melrero.device.reader.business.gzy.InOutData;
import com.melrero.device.reader.business.gzy.InOutDataAck;
import com.melrero.device.reader.dal.base.GxBase;
import com.melrero.device.reader.dal.base.HandlerGpiLog;
import com.melrero.device.reader.dal.base.HandlerTagEpcLog;
import com.melrero.device.reader.dal.base.HandlerTagEpcOver;
import com.melrero.device.reader.entity.TagRow;
import com.melrero.device.reader.gpio.Gin;
import com.melrero.device.reader.gpio.Gout;
import com.melrero.device.reader.gpio.LogGpiInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcOver;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetDWChannelGuard;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.SystemClock;
import com.melrero.device.reader.utils.ThreadPoolUtils;
import com.melrero.device.reader.web.client.GxwlWebClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 门卫业务处理
 */

public class BusGzy {

    private static BusGzy instance;
    /**
     * Lazily creates the single shared instance; the null check is repeated inside the class lock
     * so a thread that waited for the lock does not build a second one.
     */
    public static BusGzy getInstance()
    {
        if (instance == null)
        {
            synchronized(BusGzy.class){
                if (instance == null)
                {
                    instance = new BusGzy();
                }
            }
        }
        return instance;
    }

    //指示灯Green
    public final static int LIGHT_GREEN_INDEX = 1;

    //指示灯Yellow
    private final static int LIGHT_YELLOW_INDEX = 2;

    //指示灯Red
    private final static int LIGHT_RED_INDEX = 3;

    //MAP的最大容量
    private final static int MAP_ROW_SIZE = 99;

    //发送消息队列的最大容量
    private final static long QUEUE_MAX = 9999;

    //GPI为高电平的值
    private final int GPI_HIGH = 1;

    //GPI为低电平的值
    private final int GPI_LOW = 0;

    //进入GPI触发的时间
    private static long inTime = 0;

    //离开GPI触发的时间
    private static long outTime = 0;

    //进出时间间隔
    private static long inOutInterval = 2000;
    //后台地址
    private List<String> lsReportUrl=new ArrayList<String>(){{add("http://192.168.1.2:8080/");}};

    //进入默认GPI
    private int inGpiIndex = 0;

    //默认离开GPI
    private int outGpiIndex = 1;

    //机器码
    private String deviceSerial = "";

    //数据举报后台超时时间
    private int reportPostTimeout = 1000;

    //是否正在工作
    private boolean isWorking = false;

    //检查的时间间隔(默认：2000)ms
    private int cycle = 2000;

    //需要连续出现的次数(默认：1)
    private int validCount = 1;

    //查询有效标签的时间
    private int checkWorkingTimeInterval=2000;

    //时间的同步锁
    private Object lockCheckWorkingTime = new Object();

    //标签集合的缓存
    private HashMap<String, TagRow> hpTagRow = new HashMap<String, TagRow>();

    //标签上报时的队列
    private LinkedList<CLReportData> queueReport = new LinkedList<CLReportData>();

    //用于标识是否一直上报的标记
    private boolean keepProcessReport = false;

    //用于标识 GPIO 灯线程是否一直运行的标记
    private boolean keepRunLight = false;

    //GPIO 灯闪烁的同步锁
    private Object endOfLightWait = new Object();

    //GPIO 当前灯的索引（默认：绿色灯）
    private int endOfLight = LIGHT_GREEN_INDEX;

    //GPIO 灯亮时间（默认：3000ms）
    private int endOfWaitTime = 3000;

    /**
     * Configures and starts the guard only when the stored DwChannelGuard JSON is non-empty and
     * its switch equals 2; any other value, or an exception from reading or parsing the setting,
     * leaves it idle with isWorking false.
     */
    public void init()
    {
        try
        {
            ObjectMapper mapperGetDWChannelGuard = new ObjectMapper();
            String strDWChannelGuard = Settings.getUseSettingItem("DwChannelGuard").Value;
            if( strDWChannelGuard != null && !"".equals(strDWChannelGuard) )
            {
                MsgAppGetDWChannelGuard msgAppGetDWChannelGuard =  mapperGetDWChannelGuard.readValue(strDWChannelGuard, MsgAppGetDWChannelGuard.class);
                if (msgAppGetDWChannelGuard.getOnOff() == 2)
                {
                    inGpiIndex = msgAppGetDWChannelGuard.getInGpiIndex();
                    outGpiIndex = msgAppGetDWChannelGuard.getOutGpiIndex();
                    inOutInterval = msgAppGetDWChannelGuard.getInOutTimeout(); // 进出时间间隔
                    deviceSerial = msgAppGetDWChannelGuard.getChannelNo();
                    // Replaces only the first slot, so the URL list keeps a single entry.
                    lsReportUrl.set(0,msgAppGetDWChannelGuard.getLsUrl());
                    // The config gives the cycle in seconds; e.g. 2 becomes 2000 ms, the look-back
                    // window used when tags are filtered.
                    cycle = msgAppGetDWChannelGuard.getCycle() * 1000;

                    // Callbacks are subscribed before the workers start and isWorking is set last;
                    // the tag callback ignores reads until then.
                    subEvent();
                    processReport();
                    processGoutEndOf();
                    //启动温度仪
                    TemperatureManager.getInstance().delayOpen();
                    isWorking = true;

                    GxwlLog.i("[BusChannelGuard] ======== Init success. ======== ");
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Stops everything and starts again from the stored config so a changed setting takes effect.
     */
    public void reInit()
    {
        try
        {
            dispose();
            init();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Clears isWorking first so the tag callback stops filling the map, then unsubscribes and
     * closes the temperature device.
     */
    public void dispose()
    {
        try
        {
            isWorking = false;
            unsubEvent();

            // 关闭温度仪
            TemperatureManager.getInstance().close();

            // Each worker flag is cleared before its notify so the woken thread sees false and
            // leaves its loop.
            keepProcessReport = false;
            synchronized (queueReport) {
                queueReport.notify();
            }

            keepRunLight = false;
            synchronized (endOfLightWait) {
                endOfLightWait.notify();
            }

            // Gives the woken workers time to exit before a following init could start new ones.
            Thread.sleep(200);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Hands a passage record to the report worker; once 9999 records are waiting, new ones are
     * dropped without notice.
     */
    private void triggerInOut(CLReportData reportData) {
        try {
            if (queueReport.size() < QUEUE_MAX) // 防止爆掉
            {
                synchronized (queueReport) {
                    queueReport.offer(reportData);
                    // Wakes the report worker if it is waiting on an empty queue.
                    queueReport.notify();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts one report worker unless one is already flagged as running; records left from a
     * previous run are cleared first.
     */
    private void processReport() {
        try {
            if (keepProcessReport == false) {
                keepProcessReport = true;
                queueReport.clear();

                ThreadPoolUtils.run(new Runnable() {
                    public void run() {
                        while (keepProcessReport) {
                            CLReportData report = null;
                            try {
                                synchronized (queueReport) {
                                    // An empty queue makes the worker wait; after waking it loops
                                    // back to re-check the flag and the queue rather than polling
                                    // in the same pass.
                                    if (queueReport.size() <= 0)
                                        queueReport.wait();
                                    else
                                        report = queueReport.poll();
                                }

                                if (report != null) {
                                    // Tags are taken before the first post only (no report time
                                    // yet), so a retried report keeps its own.
                                    if (report.getReportTime() == null) {
                                        getTagByFirstLastTime(report);
                                    }
                                    // An empty string comes back when there is no URL or the back
                                    // end replies with nothing, and it is handled like a failed
                                    // post.
                                    String response = postReport(report);
                                    if (response != null && !response.isEmpty()) {
                                        // 上报后台有返回信息，关闭1号灯
                                        Gout.getInstance().onOff(1, 0);
                                        //解析结果数据
                                        ObjectMapper mapperCLResultData = new ObjectMapper();
                                        // The ack's custom warning block must be present; a
                                        // missing part throws, and any exception here goes to the
                                        // outer catch, which does not put the record back.
                                        InOutDataAck resultData =  mapperCLResultData.readValue(response, InOutDataAck.class);
                                        if (resultData != null && 1 == resultData.getCustom().getWaringInfo().getWaringstatus()) {
                                            //亮绿灯
                                            lightOfGREEN(resultData.getCustom().getWaringInfo().getWaringtime());
                                        }
                                    } else {
                                        // 上报失败，点亮1号灯，等待后重新放回队列头部
                                        Gout.getInstance().onOff(1, 1);
                                        // Pauses for the post timeout before retrying, and
                                        // offerFirst keeps the failed record ahead of newer
                                        // passages.
                                        Thread.sleep(reportPostTimeout);
                                        synchronized (queueReport) {
                                            queueReport.offerFirst(report);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                try {
                                    // Back-off so a repeating failure does not spin the thread.
                                    Thread.sleep(1000);
                                } catch (Exception ex) {
                                }
                            }
                        }
                        // Reset so a later processReport can start a new worker.
                        keepProcessReport = false;
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Moves the collected tags into the report's tag list; called only from the report worker, and
     * when the map is empty the report's tags are left untouched.
     */
    private void getTagByFirstLastTime(CLReportData reportData)
    {
        // The map is copied and cleared under its lock so the reader callback can keep adding
        // tags. Every tag is discarded here, including those filtered out below. A report put back
        // after a failed post does not pass through here again.
        HashMap<String, TagRow> hpTagRowCopy = new HashMap<String, TagRow>();
        synchronized (hpTagRow) {
            for(Map.Entry<String, TagRow> entry : hpTagRow.entrySet())
                hpTagRowCopy.put(entry.getKey(), entry.getValue());
            hpTagRow.clear();
        }
        //判断提交列表
        if( hpTagRowCopy.size() <= 0)
            return;

        // Keeps tags read at least validCount times whose last read falls after firstTime minus
        // cycle; e.g. with firstTime 10000 and cycle 2000, a tag last seen at 8500 is kept and one
        // last seen at 8000 is not.
        ArrayList<String> tags = new ArrayList<String>();
        for(Map.Entry<String, TagRow> entry : hpTagRowCopy.entrySet())
        {
            //判断数量公式与离开标签的时间
            if (entry.getValue().getAllAnt() >= validCount && entry.getValue().getlLastTime() > (reportData.getFirstTime() - cycle))
                tags.add(entry.getValue().getEpc());
        }

        reportData.setTags(tags);
    }

    /**
     * Converts the record into the back end's JSON body and posts it synchronously to each
     * non-empty URL with the report timeout; only the last URL's reply is returned, and an empty
     * string when no URL is set.
     */
    private String postReport(CLReportData reportData) throws IOException
    {
        String postResult = "";
        if (reportData == null || (lsReportUrl == null || lsReportUrl.size() <= 0))
            return postResult;

        // Stamped even if the post then fails; the worker checks this field to skip tag collection
        // on a retry.
        reportData.setReportTime(new Date());

        InOutData inOutData = new InOutData();

        // The timestamp is the first GPI edge's clock value written as a decimal string.
        inOutData.setTimestamp(reportData.getFirstTime()+"");
        inOutData.setIdentifycodes(reportData.getTags());
        // isin is 1 for in, 0 for out and -1 for any other direction text; a null direction would
        // throw here.
        if(reportData.getInOrOut().equals("in"))
        {
           inOutData.setIsin(1);
        }
        else if(reportData.getInOrOut().equals("out"))
        {
            inOutData.setIsin(0);
        }
        else
            inOutData.setIsin(-1);


        for(String urlItem : lsReportUrl)
        {
            if( urlItem != null && !"".equals(urlItem) )
            {
                postResult = GxwlWebClient.getInstance().postJsonSyncRtJson(urlItem + "/rest/door/postrfidinfo", inOutData, reportPostTimeout);
            }
        }

        return postResult;
    }

    /**
     * Serializes a template config; its switch is 0, so init would not start work from it
     * unchanged, and a serialization error yields an empty string.
     */
    public String  getDefaultConfigToString()
    {
        String rt = "";
        try
        {
            MsgAppGetDWChannelGuard msgAppGetDWChannelGuard = new MsgAppGetDWChannelGuard();
            msgAppGetDWChannelGuard.setOnOff(0);
            msgAppGetDWChannelGuard.setCycle(2);
            msgAppGetDWChannelGuard.setTimeout(5);
            msgAppGetDWChannelGuard.setLsUrl("http://192.168.1.68:8080/dw");
            msgAppGetDWChannelGuard.setInGpiIndex(0);
            msgAppGetDWChannelGuard.setOutGpiIndex(1);
            msgAppGetDWChannelGuard.setInOutTimeout(2000);
            msgAppGetDWChannelGuard.setChannelNo("SN666666");

            ObjectMapper mapper = new ObjectMapper();

            rt = mapper.writeValueAsString(msgAppGetDWChannelGuard);
        }
        catch (Exception e)
        {
        }

        return rt;
    }

    /**
     * Starts one light worker that sleeps until notified, then drives the selected output high,
     * holds it for endOfWaitTime ms and drives it low again.
     */
    private void processGoutEndOf()
    {
        if (keepRunLight == false) {
            keepRunLight = true;
            ThreadPoolUtils.run(new Runnable() {
                public void run() {
                    while (keepRunLight) {
                        try {
                            synchronized (endOfLightWait) {
                                // Waits with no timeout; both a light request and dispose wake it
                                // here.
                                endOfLightWait.wait();
                                // Continue jumps back to the loop test, which then sees the
                                // cleared flag and ends the thread.
                                if (keepRunLight == false)
                                    continue;

                                // GPI_HIGH and GPI_LOW double as the output levels 1 and 0.
                                Gout.getInstance().onOff(endOfLight, GPI_HIGH);
                                // The timed wait releases the lock, so a notify during the lit
                                // period ends it early; the output is still switched off
                                // afterwards.
                                endOfLightWait.wait(endOfWaitTime);
                                Gout.getInstance().onOff(endOfLight, GPI_LOW);
                            }
                        } catch (Exception e) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e1) {
                            }
                        }
                    }
                }
            });

        }
    }

    /**
     * Sets the output index and duration before notifying so the light worker reads them after
     * waking; the worker only reacts if it is waiting at that moment.
     */
    private void lightOfGREEN(int lightTime)
    {
        try {
            endOfWaitTime = lightTime;
            endOfLight = LIGHT_GREEN_INDEX;
            synchronized (endOfLightWait) {
                endOfLightWait.notify();
            }
        }
        catch (Exception e)
        {}
    }

    /**
     * Same hand-off as lightOfGREEN, using output 2.
     */
    private void lightOfYELLOW(int lightTime)
    {
        try {
            endOfWaitTime = lightTime;
            endOfLight = LIGHT_YELLOW_INDEX;
            synchronized (endOfLightWait) {
                endOfLightWait.notify();
            }
        }
        catch (Exception e)
        {}
    }

    /**
     * Same hand-off as lightOfGREEN, using output 3.
     */
    private void lightOfRED(int lightTime)
    {
        try {

            endOfWaitTime = lightTime;
            endOfLight = LIGHT_RED_INDEX;
            synchronized (endOfLightWait) {
                endOfLightWait.notify();
            }
        }
        catch (Exception e)
        {}
    }

    /**
     * Pairs rising edges on the two GPIs into passages: in then out within inOutInterval is
     * reported as in, out then in as out.
     */
    HandlerGpiLog hGpiLog = new HandlerGpiLog() {
        public void log(String readerName, LogGpiInfo msg)
        {
            try {
                //判断状态是否为高
                if ( msg.getLevel() == GPI_HIGH)
                {
                    // 进入GPI
                    if(msg.getIndex() == inGpiIndex)
                    {
                        //进的时间
                        inTime = SystemClock.now();
                        // E.g. an out edge at 5000 then an in edge at 6200 with interval 2000: the
                        // gap of 1200 qualifies, so an out record spans 5000 to 6200.
                        if(outTime != 0 && inTime - outTime <= inOutInterval)
                        {
                            System.out.println("[BusChannelGuard] - [out]");
                            CLReportData reportData = new CLReportData();
                            reportData.setSerialNo(deviceSerial);
                            reportData.setInOrOut("out");
                            reportData.setFirstTime(outTime);
                            reportData.setLastTime(inTime);
                            triggerInOut(reportData);
                            // Both times are reset so the next passage needs two fresh edges; an
                            // unpaired edge stays until the next edge on the same input overwrites
                            // it.
                            inTime = 0;
                            outTime = 0;
                        }
                   }
                    //离开GPI
                    if(msg.getIndex() == outGpiIndex)
                    {
                        //离开的时间
                        outTime = SystemClock.now();
                        // A gap above the interval leaves both times set, so this out edge can
                        // still pair with a following in edge as an out passage.
                        if(inTime != 0 && outTime - inTime <= inOutInterval)
                        {
                            System.out.println("[BusChannelGuard] - [in]");
                            CLReportData reportData = new CLReportData();
                            reportData.setSerialNo(deviceSerial);
                            reportData.setInOrOut("in");
                            reportData.setFirstTime(inTime);
                            reportData.setLastTime(outTime);
                            triggerInOut(reportData);
                            inTime = 0;
                            outTime = 0;
                        }
                    }
                }
            } catch (Exception e)
            {
            }
        }
    };

    /**
     * Accumulates reads into hpTagRow keyed by EPC, but only while working and only for results
     * equal to 0.
     */
    HandlerTagEpcLog hEpcLog = new HandlerTagEpcLog() {
        public void log(String readerName, LogBaseEpcInfo info) {
            try {
                // 工作中的状态与有错误异常数据不进入列表操作
                if ( info != null && isWorking == true && info.getResult() == 0) {

                    // A fresh LogBaseEpcInfo is built from the event's msgData and unpacked from
                    // its cData, and the EPC and other fields are read from that copy.
                    LogBaseEpcInfo nTag = new LogBaseEpcInfo();
                    nTag.msgData = info.msgData;
                    nTag.ackUnpack(info.cData);
                    synchronized (hpTagRow) {
                        // The check allows a put at size 99, so the map tops out at 100 entries;
                        // after that every read, even of a known EPC, is ignored until the worker
                        // clears the map.
                        if (hpTagRow.size() <= MAP_ROW_SIZE) {
                            //标签的出现时间
                            long timeNow = SystemClock.now();

                            //标签记录
                            TagRow tr;

                            //判断map中是否有EPC的key
                            if (hpTagRow.containsKey(nTag.getEpc())) {
                                // A repeat read bumps the count and the last-seen time; the
                                // first-seen time stays.
                                tr = hpTagRow.get(nTag.getEpc());
                                //出现次数
                                tr.setAllAnt(tr.getAllAnt()+1);
                                //最新出现时间
                                tr.setlLastTime(timeNow);
                            } else {
                                // allAnt is not set here, so a new row starts from TagRow's
                                // default count.
                                tr = new TagRow();
                                //EPC
                                tr.setEpc(nTag.getEpc());
                                tr.setBepc(nTag.getbEpc());
                                //TID
                                tr.setTid(nTag.getTid());
                                //用户信息
                                tr.setUserdata(nTag.getUserdata());
                                tr.setBuserdata(nTag.getbUser());
                                //最开始出现时间
                                tr.setlFirstTime(timeNow);
                                //最新出现时间
                                tr.setlLastTime(timeNow);

                                hpTagRow.put(nTag.getEpc(), tr);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    HandlerTagEpcOver hEpcLogOver = new HandlerTagEpcOver() {
        public void log(String readerName, LogBaseEpcOver info) {
        }
    };

    /**
     * Registers the tag and GPI callbacks; subEvent and unsubEvent share one class lock so they do
     * not interleave.
     */
    public void subEvent() {
        synchronized (BusChannelGuard.class) {
            GxBase.getInstance().subTagEpcLog(hEpcLog);
            Gin.getInstance().subGpiLog(hGpiLog);
        }
    }

    /**
     * Removes the same handler objects that subEvent added.
     */
    public void unsubEvent() {
        synchronized (BusChannelGuard.class) {
            GxBase.getInstance().unsubTagEpcLog(hEpcLog);
            Gin.getInstance().unsubGpiLog(hGpiLog);
        }
    }
}
