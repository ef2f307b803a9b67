/*
 * Runs a tray check at a forklift reader and reports the results over MQTT. The GPI handler
 * signals tray start and tray over through two monitors. The processTrays thread clears the tag
 * map, opens collection through isWorking, and waits for the tray to leave. The tag handler fills
 * hpTagRow in the meantime. The thread then filters the tags, publishes a single matching tray,
 * and asks the light thread to show green or red. A third thread adds up the daily working seconds
 * in Settings. init must run first, and dispose clears keepRun and wakes every waiting thread so
 * the loops can exit.
 */
package com.melrero.device.reader.business;

import com.melrero.device.reader.business.sffork.GtpFork;
import com.melrero.device.reader.business.sffork.GtpPowerOnByDay;
import com.melrero.device.reader.business.sffork.GtpSynReq;
import com.melrero.device.reader.business.sffork.MqttConfig;
import com.melrero.device.reader.business.sffork.SfForkPublisher;
import com.melrero.device.reader.dal.GxChannelManager;
import com.melrero.device.reader.dal.base.GxBase;
import com.melrero.device.reader.dal.base.HandlerGpiLog;
import com.melrero.device.reader.dal.base.HandlerTagEpcLog;
import com.melrero.device.reader.dal.base.HandlerTagEpcOver;
import com.melrero.device.reader.entity.TagRow;
import com.melrero.device.reader.gpio.Gin;
import com.melrero.device.reader.gpio.Gout;
import com.melrero.device.reader.gpio.LogGpiInfo;
import com.melrero.device.reader.manager.calendar.DateTimeSettings;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcOver;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.BitBuffer;
import com.melrero.device.reader.utils.DateTimeUtils;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.SystemClock;
import com.melrero.device.reader.utils.ThreadPoolUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * Used as a lazy singleton through getInstance, although the constructor is also public, so
 * separate instances can be created.
 */
public class BusSFFork {
    public static final int LIGHT_GREEN_INDEX  = 1; //绿灯
    private static final int LIGHT_YELLOW_INDEX = 2; //黄灯
    private static final int LIGHT_RED_INDEX = 3;
    /**
     * hpTagRow accepts new entries only while its size is 99 or less, so it holds at most 100
     * tags.
     */
    private static final int MAP_ROW_SIZE = 99; //监测托盘表最大数量

    /**
     * A value of -1 means no level has arrived yet for that input, and the tray test treats it as
     * not high.
     */
    private int firstGpiStatus  = -1;
    private int secondGpiStatus = -1;
    private int thirdGpiStatus  = -1;
    private int fourthGpiStatus  = -1;

    private final int GPI_HIGH = 1;
    private final int GPI_LOW = 0;

    /**
     * Every worker loop checks this flag, so clearing it and waking the monitors lets the threads
     * exit.
     */
    private boolean keepRun = false;
    private Object endOfLightWait = new Object();
    /**
     * Set by lightOfSuccess and lightOfFailure before they notify, and read by the light thread:
     * the output index to drive and how many milliseconds to hold it.
     */
    private int endOfLight        = LIGHT_YELLOW_INDEX;
    private int endOfWaitTime     = 3000;

    private static BusSFFork instance;
    /**
     * Double-checked creation under the class lock, so concurrent first callers share one
     * instance.
     */
    public static BusSFFork getInstance(){
        if (instance == null){
            synchronized (BusSFFork.class){
                if (instance == null){
                    instance = new BusSFFork();
                }
            }
        }

        return instance;
    }
    /**
     * Runs after the field initializers and the handler block, so the hpTagRow assigned here
     * replaces the earlier map; the handlers read the field itself and so use this new map.
     */
    public BusSFFork(){
        firstGpiStatus  = -1;
        secondGpiStatus = -1;
        thirdGpiStatus  = -1;
        fourthGpiStatus = -1;

        keepRun = false;
        endOfLightWait = new Object();
        endOfLight        = LIGHT_YELLOW_INDEX;
        endOfWaitTime     = 3000;//亮灯时长

        lockTrayStart = new Object();
        lockTrayOver  = new Object();
        isWorking = false;
        validCount = 5;

        checkWorkingTimeInterval = 2000;
        lockCheckWorkingTime = new Object();

        hpTagRow = new HashMap<String, TagRow>();
    }

    /**
     * The handlers are subscribed before keepRun is set and the threads start; any exception skips
     * the remaining steps silently.
     */
    public void init(){
        try{
            MqttConfig.loadMqttConfig();

            subEvent();
            keepRun = true;
            processTrays();
            processWorkingTime();
            processGoutEndOf();
            SfForkPublisher.getInstance().reInit() ;
            GxwlLog.i("[BusSFFork] ======== Init success. ======== ");
        }catch (Exception e){

        }
    }
    /**
     * The old threads must see keepRun false before init sets it true again, which is why dispose
     * ends with its short sleep.
     */
    public void reInit(){
        try{
            dispose() ;
            init() ;
        }catch (Exception e){

        }
    }
    /**
     * Each notifyAll wakes a thread parked on that monitor so it can see keepRun false and leave
     * its loop.
     */
    public void dispose(){
        try{
            keepRun = false;
            unsubEvent();

            synchronized (lockTrayStart){
                lockTrayStart.notifyAll() ;
            }
            synchronized (lockTrayOver){
                lockTrayOver.notifyAll() ;
            }
            synchronized (lockCheckWorkingTime){
                lockCheckWorkingTime.notifyAll() ;
            }
            synchronized (endOfLightWait){
                endOfLightWait.notifyAll();
            }
            // Gives the woken threads time to read keepRun before a following init, as in reInit,
            // sets it true again.
            Thread.sleep(200);
        }catch (Exception e){

        }
    }

    /**
     * Used both as the shortest tray stay and as the window a tag must fall within after start and
     * before over, in milliseconds.
     */
    private final int judgeTime = 10000 ;//判断相邻托盘的时间间隔

    /**
     * Each notify lights one output: it is driven with 1, held for endOfWaitTime ms, then driven
     * with 0.
     */
    private void processGoutEndOf(){
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                while(keepRun){
                    try{
                        synchronized (endOfLightWait){
                            endOfLightWait.wait();
                            if(!keepRun){
                                continue ;
                            }
                            // The light that was lit is the one switched off, whatever a
                            // notify during the wait chose next.
                            int light = endOfLight;
                            Gout.getInstance().onOff(light, 1);
                            // A notify during this timed wait ends the lit period early, and the
                            // loop then waits again without lighting the newly requested colour.
                            endOfLightWait.wait(endOfWaitTime);
                            Gout.getInstance().onOff(light, 0);
                        }
                    }catch (Exception e){
                        try {
                            Thread.sleep(1000);
                        }catch (Exception e1){}
                    }
                }
            }
        });
    }

    /**
     * Only records the colour and duration and wakes the light thread; if that thread is not
     * waiting, the notify is lost.
     */
    private void lightOfSuccess(int lightTime){
        try{
            endOfWaitTime = lightTime;
            endOfLight = LIGHT_GREEN_INDEX;
            synchronized (endOfLightWait){
                endOfLightWait.notify();
            }
        }catch (Exception e){}
    }

    private void lightOfFailure(int lightTime){
        try{
            endOfWaitTime = lightTime;
            endOfLight = LIGHT_RED_INDEX;
            synchronized (endOfLightWait){
                endOfLightWait.notify();
            }
        }catch (Exception e){}
    }
    private Object lockTrayStart         ;
    private Object lockTrayOver          ;
    /**
     * Set true by processTrays once a tray starts and false by the GPI handler on tray over; tag
     * reads are recorded only while it is true.
     */
    private boolean isWorking            ;
    private int validCount               ;//有效识别次数（低于该次数的托盘不发送）
    /**
     * Each pass handles one tray: wait for start, clear the map, collect tags until over, then
     * filter them and decide the light and the publish.
     */
    private void processTrays(){
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                while(keepRun){
                    try{
                        synchronized (lockTrayStart){
                            lockTrayStart.wait();
                        }

                        long trayStart = SystemClock.now();
                        GxwlLog.i("[BusSFFork] ======== Tray start ======== ");
                        // The clear happens before isWorking is set, so reads from the previous
                        // tray cannot leak into this one.
                        synchronized(hpTagRow){
                            hpTagRow.clear();
                        }

                        // dispose wakes this wait too, so keepRun is checked before a tray cycle
                        // begins.
                        if(!keepRun){
                            break ;
                        }
                        isWorking = true ;
                        synchronized (lockTrayOver){
                            lockTrayOver.wait();
                        }

                        if(!keepRun){
                            break ;
                        }
                        long trayOver = SystemClock.now();
                        GxwlLog.i("[BusSFFork] ======== Tray over ======== ");

                        // Example: start at 0 and over at 8000 gives 8000 < 10000, so the red
                        // light shows for 1 s and nothing is published.
                        if(trayOver - trayStart < judgeTime){ //托盘停留时间过短
                            lightOfFailure(1000);
                            continue ;
                        }

                        ArrayList<GtpFork> lsFork = new ArrayList<GtpFork>();
                        synchronized(hpTagRow){
                            HashMap<String, TagRow> nhpTagRow = judgeLegalTags(hpTagRow, trayStart, trayOver);
                            Iterator<Map.Entry<String, TagRow>> ite = nhpTagRow.entrySet().iterator();
                            while(ite.hasNext()){
                                Map.Entry<String, TagRow> entry = ite.next();
                                GtpFork gtpFork = new GtpFork();
                                gtpFork.setProductId(MqttConfig.PRODUCT_ID);
                                gtpFork.setProtoDataId(101);
                                gtpFork.setTray_ID(entry.getValue().getEpc());
                                gtpFork.setFork_ID(MqttConfig.FORK_ID);
                                gtpFork.setBuildingID(MqttConfig.BUILDING_ID);
                                gtpFork.setTime_Start(trayStart);
                                gtpFork.setTime_End(trayOver);
                                gtpFork.setTopic("/sf/iot/" + MqttConfig.PRODUCT_KEY + "/" + MqttConfig.IMEI + "/Operation_Event");
                                lsFork.add(gtpFork);
                            }
                        }
                        // Only one legal tray is published, with green for 3 s; no trays gives red
                        // for 1 s; several trays give red for 3 s and only a log line.
                        if(lsFork.size() == 0){
                            lightOfFailure(1000);
                        }
                        else if(1 == lsFork.size()){
                            GxwlLog.i("[BusSFFork]Find business tray:[" + lsFork.get(0).getTray_ID() + "][" + lsFork.get(0).getBuildingID() + "]");
                            SfForkPublisher.getInstance().pub(lsFork.get(0));
                            lightOfSuccess(3000);
                        }
                        else{
                            lightOfFailure(3000);
                            StringBuilder invalidMsg = new StringBuilder("[BusSFFork][" + lsFork.size() + "]");
                            invalidMsg.append("Find invalid trays:[");
                            for(GtpFork gtpFork : lsFork){
                                invalidMsg.append("||" + gtpFork.getTray_ID());
                            }
                            invalidMsg.append("]");
                            GxwlLog.i(invalidMsg.toString());
                        }
                    }catch (Exception e){
                        try{
                            Thread.sleep(1000);
                        }catch (Exception e1){}
                    }
                }
            }
        });
    }

    //排除识别次数不足、到达时间过晚或离开时间过早的托盘
    public HashMap<String, TagRow> judgeLegalTags(HashMap<String, TagRow> hpTagRow, long trayStart, long trayOver){
        HashMap<String, TagRow> rt = null ;
        if(hpTagRow == null){
            return rt ;
        }
        rt = new HashMap<String, TagRow>() ;
        try{
            Iterator<Map.Entry<String, TagRow>> ite = hpTagRow.entrySet().iterator();
            while(ite.hasNext()){
                Map.Entry<String, TagRow> entry = ite.next();
                TagRow tagRow = entry.getValue() ;
                if(entry.getValue().getAllAnt() < validCount){
                    continue ;
                }
                // Example: tray 0 to 30000 ms, tag first seen at 4000 and last at 25000, so 4000 <
                // 10000 and 5000 < 10000 and it is kept; a tag first seen at 12000 is dropped.
                if(tagRow.getlFirstTime() - trayStart < judgeTime && trayOver - tagRow.getlLastTime() < judgeTime){
                    rt.put(entry.getKey(), entry.getValue()) ;
                    GxwlLog.d("=[" + entry.getKey() + "]=");
                }
            }
        }catch (Exception e){
            rt = null ;
        }

        return rt ;
    }

    /**
     * The loop period in milliseconds, and also the amount added to the working total on each pass
     * (2000 / 1000 = 2 s).
     */
    private int checkWorkingTimeInterval = 2000;
    private Object lockCheckWorkingTime  = new Object();
    /**
     * Keeps a per-day running total of seconds in Settings and reloads it at start, so the count
     * survives restarts within the same day.
     */
    private void processWorkingTime(){
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                String savedWorkingDay = "1900-01-01";
                long savedWorkingTime = 0;
                try{
                    // The time is parsed first, so if this fails the day stays at its default, and
                    // the first pass then treats it as a new day and resets the total.
                    savedWorkingTime = Integer.parseInt(Settings.getUseSettingItem("SfForkWorkingTime").Value);
                    savedWorkingDay = Settings.getUseSettingItem("SfForkWorkingDay").Value;
                }catch (Exception e){}

                while(keepRun){
                    try{
                        synchronized (lockCheckWorkingTime){
                            try{
                                // A timed wait sets the pace, and dispose's notifyAll can cut it
                                // short so the loop exits quickly.
                                lockCheckWorkingTime.wait(checkWorkingTimeInterval);
                            }catch (Exception e){}
                        }
                        if(!keepRun){
                            break ; //需要退出的时候keepRun是false
                        }
                        long nowTime = SystemClock.now() ;
                        Date nowDate = new Date(nowTime);
                        // SimpleDateFormat uses the default time zone, so the day rolls over at
                        // local midnight.
                        SimpleDateFormat formatter =  new SimpleDateFormat("yyyy-MM-dd");
                        String nowWorkingDay = formatter.format(nowDate);
                        if(!savedWorkingDay.equals(nowWorkingDay)){ //换天了,日期和工作时长都要清空
                            savedWorkingDay = nowWorkingDay;
                            Settings.setUseSettingItem("SfForkWorkingDay", savedWorkingDay);
                            savedWorkingTime = 0;
                        }
                        // Counts loop passes rather than measured time: each pass adds 2, so 29
                        // passes after a reset reach 58 and the 30th reaches 60.
                        savedWorkingTime = savedWorkingTime + checkWorkingTimeInterval / 1000; //单位变成s
                        Settings.setUseSettingItem("SfForkWorkingTime", "" + savedWorkingTime);

                        // With 2 s steps from zero, the total hits 60, 120, and so on, once every
                        // 30 passes.
                        if(savedWorkingTime % 60 == 0) { //每分钟报一次
                            GtpPowerOnByDay msg = new GtpPowerOnByDay();
                            msg.setProductId(MqttConfig.PRODUCT_ID);
                            msg.setProtoDataId(100);
                            msg.setFork_ID(MqttConfig.FORK_ID);
                            msg.setBuildingID(MqttConfig.BUILDING_ID);
                            msg.setTimestamp(SystemClock.now());
                            msg.setPower_on_Duration(savedWorkingTime);
                            msg.setTopic("/sf/iot/" + MqttConfig.PRODUCT_KEY + "/" + MqttConfig.IMEI + "/Power_on_Duration");
                            SfForkPublisher.getInstance().pub(msg);
                        }
                    }catch (Exception e){
                        continue ;
                    }
                }
            }
        });
    }
    /**
     * Builds message 102 with the firmware version on the Sync_Req topic; any failure is
     * swallowed.
     */
    private void sendSyncTime(){
        try{
            GtpSynReq msg = new GtpSynReq();
            msg.setProductId(MqttConfig.PRODUCT_ID);
            msg.setProtoDataId(102);
            msg.setFork_ID(MqttConfig.FORK_ID);
            msg.setBuildingID(MqttConfig.BUILDING_ID);
            msg.setFirmware_Version(MqttConfig.FIRMWARE_VERSION);
            msg.setTopic("/sf/iot/" + MqttConfig.PRODUCT_KEY + "/" + MqttConfig.IMEI + "/Sync_Req");
            SfForkPublisher.getInstance().pub(msg);
        }catch (Exception e){}
    }

    /**
     * Example: a high half of 1000 and a low half of 500000 give 1000000 + 500 = 1000500 ms before
     * the time-zone conversion.
     */
    private void setTime(long param){
        BitBuffer buffer = BitBuffer.wrap(new byte[8]);
        buffer.putLong(param);
        // Rewinds after the write so the two 32-bit reads cover the value just stored, high half
        // first.
        buffer.position(0);

        //转换为有效的时间，并进行时区兼容
        //1、处理秒，高32位为秒时间
        long utcSecond = (buffer.getLong(32)) * 1000; //将秒转换为毫秒
        //2、处理微秒，低32位为微秒时间
        long utcMicrosecond = (buffer.getLong(32)) / 1000; //将微秒转换为毫秒

        //3、合并
        Date systemTime = DateTimeUtils.fromUtcToTimeZone((utcSecond + utcMicrosecond), TimeZone.getDefault());
        //设置系统时间
        DateTimeSettings.getInstance().setDateTime(systemTime);
    }

    /**
     * Maps an EPC to its read count and first and last read times for the current tray; every
     * access locks on the map itself.
     */
    private HashMap<String, TagRow> hpTagRow = new HashMap<String, TagRow>();
    HandlerGpiLog     hGpiLog;
    HandlerTagEpcLog  hEpcLog;
    HandlerTagEpcOver hEpcLogOver;
    {
        // Keeps the latest level of inputs 0 to 3, ignoring other indexes, and turns it into tray
        // events; the fourth input is stored but not tested.
        hGpiLog     = new HandlerGpiLog() {
            @Override
            public void log(final String readerName, LogGpiInfo msg) {
                switch (msg.getIndex()){
                    case 0:
                        firstGpiStatus  = msg.getLevel();
                        break;
                    case 1:
                        secondGpiStatus = msg.getLevel();
                        break;
                    case 2:
                        thirdGpiStatus  = msg.getLevel();
                        break;
                    case 3:
                        fourthGpiStatus  = msg.getLevel();
                        break;
                    default:
                        break;
                }

                try{
                    // Any of the first three inputs high means a tray is present, and each such
                    // event repeats the start notify.
                    if(firstGpiStatus == GPI_HIGH || secondGpiStatus == GPI_HIGH || thirdGpiStatus == GPI_HIGH){//入托盘
                        synchronized (lockTrayStart){
                            lockTrayStart.notify();
                        }
                    }
                    else{//认为出托盘
                        // Collection is stopped here, before processTrays wakes, so the map is
                        // fixed before the tags are filtered.
                        isWorking = false ;
                        synchronized (lockTrayOver){
                            lockTrayOver.notify();
                        }
                    }
                }catch (Exception e){

                }

            }
        };
        // Records only successful reads (result 0) that arrive while a tray is being collected.
        hEpcLog     = new HandlerTagEpcLog() {
            @Override
            public void log(final String readerName, LogBaseEpcInfo info) {
                try{
                    if (info != null && isWorking && info.getResult() == 0){
                        LogBaseEpcInfo nTag = new LogBaseEpcInfo() ;
                        // A fresh LogBaseEpcInfo decodes its own copy of the payload through
                        // ackUnpack, and the EPC, TID and user data then come from that decoded
                        // copy.
                        nTag.msgData = info.msgData ;
                        nTag.ackUnpack(info.cData) ;

                        synchronized(hpTagRow){
                            // Once the map holds 100 entries, every read is ignored, including
                            // further reads of tags already in it.
                            if(hpTagRow.size() > MAP_ROW_SIZE){
                                //表已满,丢弃该标签
                            }
                            else{
                                long timeNow = SystemClock.now();

                                if(hpTagRow.containsKey(nTag.getEpc())){
                                    TagRow tr = hpTagRow.get(nTag.getEpc());
                                    // Repeat reads raise the count that judgeLegalTags compares
                                    // with validCount and push the last-seen time forward.
                                    tr.setAllAnt(tr.getAllAnt() + 1);//计数器+1
                                    tr.setlLastTime(timeNow);//更新离开时间
                                }else{
                                    TagRow tr = new TagRow();
                                    tr.setEpc(nTag.getEpc());
                                    tr.setBepc(nTag.getbEpc());
                                    tr.setTid(nTag.getTid());
                                    tr.setUserdata(nTag.getUserdata());
                                    tr.setBuserdata(nTag.getbUser());
                                    tr.setlFirstTime(timeNow);//初始到达时间
                                    tr.setlLastTime(timeNow);//初始离开时间
                                    hpTagRow.put(nTag.getEpc(), tr);
                                }
                            }

                            hpTagRow.notify();
                        }
                    }
                }catch (Exception e){
                }
            }
        };
        // Has no action, and subEvent does not register it.
        hEpcLogOver = new HandlerTagEpcOver() {
            @Override
            public void log(final String readerName, LogBaseEpcOver info) {
            }
        };
    }

    /**
     * Holds the GxChannelManager class lock while it registers, and unsubEvent removes the same
     * handler instances.
     */
    public void subEvent() {
        synchronized (GxChannelManager.class) { // 多线程锁:GxChannelManager
            // 进行读写器指令监听
            GxBase.getInstance().subTagEpcLog(hEpcLog);
            // 进行IO输入监听
            Gin.getInstance().subGpiLog(hGpiLog);
        }
    }
    public void unsubEvent() {
        synchronized (GxChannelManager.class) { // 多线程锁:GxChannelManager
            // 取消对读写器指令的监听
            GxBase.getInstance().unsubTagEpcLog(hEpcLog);
            // 取消对IO输入的监听
            Gin.getInstance().unsubGpiLog(hGpiLog);
        }
    }
}
