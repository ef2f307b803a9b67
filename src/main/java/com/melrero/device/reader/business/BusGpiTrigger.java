/*
 * Keeps one trigger setting per GPI port and turns GPI level or edge events into start and end
 * records. reInit() reads the port count and then one JSON setting per port into a map keyed by
 * port index, under the class lock that the two trigger methods also use for lookup.
 * triggerStart() and triggerOver() check the event against the port's start or end code and throw
 * on any condition that does not qualify, and the catch turns that into a null return. A
 * qualifying start sends the port's command to the channel manager, and a qualifying end sends a
 * stop message. isTriggerStart, set by triggerStart(), decides whether triggerOver() reports the
 * level when no end code is set.
 */
package com.melrero.device.reader.business;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melrero.device.reader.dal.GxChannelManager;
import com.melrero.device.reader.gpio.LogGpiInfo;
import com.melrero.device.reader.protocol.gxwl.LogAppGpiOver;
import com.melrero.device.reader.protocol.gxwl.LogAppGpiStart;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetGpiTrigger;
import com.melrero.device.reader.protocol.gxwl.MsgBaseStop;
import com.melrero.device.reader.sqlite.Settings;

import java.util.Date;
import java.util.HashMap;

/**
 * 描述：GPI的触发器
 */
public class BusGpiTrigger {

    private static BusGpiTrigger instance;
    public static BusGpiTrigger getInstance() {
        if (instance == null) {
            synchronized (BusGpiTrigger.class) {
                if (instance == null) {
                	instance = new BusGpiTrigger();
                }
            }
        }
        return instance;
    }

    public BusGpiTrigger(){
		// Loads the settings as soon as the object is built, so lookups work from the first event.
		reInit();
    }

    private int gpiAmount = 0;
    private HashMap<Integer, MsgAppGetGpiTrigger> dicSettings = new HashMap<>(); //key 端口号从0开始
    private boolean isTriggerStart = false; //触发开始的触发器已触发
    private boolean isTriggerOver = false; //触发结束的触发器已触发

    public void reInit(){
    	synchronized (BusGpiTrigger.class){
            try {
                ObjectMapper mapper = new ObjectMapper();
                //读取gpi数量，即gpi参数的个数
                gpiAmount = Integer.parseInt(Settings.getUseSettingItem("GpiAmount").Value);
                //遍历gpi数量，获取相应的gpi的参数值
                if (gpiAmount > 0) {
                	// The map is replaced only when the count is above zero, so a count of 0 keeps
                	// the old entries. If parsing fails partway, the new map keeps only the ports
                	// read before the failure.
                	this.dicSettings = new HashMap<>();
                    for (int i = 0; i < gpiAmount; i++) {
                        //获取指定索引位置的GpiParamPort，里面存储的是触发参数的json
                        String sMsg = Settings.getUseSettingItem("GpiParamPort" + i).Value;
                        //解析触发参数
                    	MsgAppGetGpiTrigger gpiParamPort = mapper.readValue(sMsg, MsgAppGetGpiTrigger.class);
                        if(gpiParamPort!=null ) {
                        	if(!this.dicSettings.containsKey(i)) {
                        		this.dicSettings.put(i, gpiParamPort);
                        	}
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 触发开始
     * @param gpiInfo Gpi信息
     * @return Gpi触发开始的日志
     */
    public LogAppGpiStart triggerStart(LogGpiInfo gpiInfo){
    	LogAppGpiStart logGpiStart;
        MsgAppGetGpiTrigger gpiTrigger;
        //通过GPI信息(端口)获取具体的触发信息
        try {
            synchronized (BusGpiTrigger.class) {
                // An event on a port with no loaded setting produces no record.
                if (this.dicSettings.containsKey(gpiInfo.getIndex())) {
                	gpiTrigger = this.dicSettings.get(gpiInfo.getIndex());
                } else {
                	throw new Exception("1");
                }
            }
            //参数校验，检查触发状态用于判断gpi是否触发，0代表无须触发，1代表当低电平触发，2代表当高电平触发，3代表当上升沿触发，4代表当下降沿触发，5代表等同于信号电平时触发
            if (gpiTrigger == null || gpiTrigger.getTriggerStart() == 0) {
                throw new Exception("2");
            }
            // Equal start and end codes mean the port never triggers; the default setting, with
            // both set to 0, is already caught by the check above.
            if (gpiTrigger.getTriggerStart() == gpiTrigger.getTriggerOver()) {
                throw new Exception("3");
            }

            logGpiStart = new LogAppGpiStart();

            logGpiStart.setSystemTime(new Date());
            logGpiStart.setGpiPort(gpiInfo.getIndex());
            //检查触发开始事件信息 TriggerStart，判断当前触发状态
            switch (gpiTrigger.getTriggerStart()) {
                case 1:
                    if (gpiInfo.getLevel() == 0) {
                    	logGpiStart.setGpiPortLevel(0);
                    }
                    break;
                case 2:
                    if (gpiInfo.getLevel() == 1) {
                    	logGpiStart.setGpiPortLevel(1);
                    }
                    break;
                case 3:
                    if (gpiInfo.getRisingFalling() == 1) {
                    	logGpiStart.setGpiPortLevel(1);
                    }
                    break;
                case 4:
                    if (gpiInfo.getRisingFalling() == 0) {
                    	logGpiStart.setGpiPortLevel(0);
                    }
                    break;
                case 5:
                	logGpiStart.setGpiPortLevel(gpiInfo.getLevel());
                    break;
                default:
                    throw new Exception("4");
            }

            // Only a level of 0 or 1 yields a record; any other value ends in null.
            if (logGpiStart.getGpiPortLevel() != 0 && logGpiStart.getGpiPortLevel() != 1) {
                throw new Exception("5");
            }
            //检查16进制功能指令是否为空，为空则代表无需发送功能指令
            if (gpiTrigger.getHexTriggerCommand() != null && !gpiTrigger.getHexTriggerCommand().isEmpty()) {
                byte[] commandFull = gpiTrigger.getFullCommandData();
                Message objMsg = new Message(commandFull);
                objMsg.setUnsynFlag(true);
                GxChannelManager.getInstance().processMessage(objMsg);
                //检查触发结束，是否为定时结束
                if (gpiTrigger.getTriggerOver() == 6) {
                	// The value passed is the configured delay times 10; a delay of 5 passes 50.
                	GxChannelManager.getInstance().delayStop(gpiTrigger.getOverDelayTime() * 10);
                }
            }
        } catch (Exception e) {
            // Any failure, including an event that does not match, clears the start flag that
            // triggerOver() reads.
            this.isTriggerStart = false;
            return null;
        }
        this.isTriggerStart = true;
        return logGpiStart;
    }


    /**
     * 触发结束
     * @param gpiInfo Gpi信息
     * @return Gpi触发结束的日志
     */
    public LogAppGpiOver triggerOver(LogGpiInfo gpiInfo){
    	LogAppGpiOver logGpiOver;
        MsgAppGetGpiTrigger gpiTrigger;
        try {
            synchronized (BusGpiTrigger.class) {
                if (this.dicSettings.containsKey(gpiInfo.getIndex())) {
                	gpiTrigger = this.dicSettings.get(gpiInfo.getIndex());
                } else {
                	throw new Exception("1");
                }
            }
            //校验触发参数
            if (gpiTrigger == null) {
                throw new Exception("2");
            }
            //如果触发开始等同于触发结束，表示不会触发
            if (gpiTrigger.getTriggerStart() == gpiTrigger.getTriggerOver()) {
                throw new Exception("3");
            }

            logGpiOver = new LogAppGpiOver();

            logGpiOver.setSystemTime(new Date());
            logGpiOver.setGpiPort(gpiInfo.getIndex());
            //未定义触发结束时，根据电平上传开关判断是否要进行报告
            if (gpiTrigger.getTriggerOver() == 0) {
                if (gpiTrigger.getLevelUploadSwitch() == 0)
                {
                    throw new Exception("4");
                }
                if (!this.isTriggerStart)
                {
                	logGpiOver.setGpiPortLevel(gpiInfo.getLevel());
                }               
            }
            else
            {
                // Codes 1 to 5 match the same conditions as in triggerStart(). Code 6 falls to
                // default and returns null, since that timed end is scheduled by triggerStart().
                switch (gpiTrigger.getTriggerOver()) {
                    case 1:
                        if (gpiInfo.getLevel() == 0) {
                        	logGpiOver.setGpiPortLevel(0);
                        }
                        break;
                    case 2:
                        if (gpiInfo.getLevel() == 1) {
                        	logGpiOver.setGpiPortLevel(1);
                        }
                        break;
                    case 3:
                        if (gpiInfo.getRisingFalling() == 1) {
                        	logGpiOver.setGpiPortLevel(1);
                        }
                        break;
                    case 4:
                        if (gpiInfo.getRisingFalling() == 0) {
                        	logGpiOver.setGpiPortLevel(0);
                        }
                        break;
                    case 5:
                    	logGpiOver.setGpiPortLevel(gpiInfo.getLevel());
                        break;
                    default:
                        throw new Exception("5");
                }
                
                if (logGpiOver.getGpiPortLevel() != 0 && logGpiOver.getGpiPortLevel() != 1) {
                    throw new Exception("6");
                }
                
                //停止执行
                MsgBaseStop objMsg = new MsgBaseStop();
		        // The stop is sent only after the level check passes.
		        GxChannelManager.getInstance().processMessage(objMsg);
            }
        } catch (Exception e) {
            this.isTriggerOver = false;
            return null;
        }
        this.isTriggerOver = true;
        return logGpiOver;
    }
    

    /**
     * Builds an inactive setting: start code 0 makes triggerStart() return null for this port.
     */
    public static MsgAppGetGpiTrigger getDefaultGpiTrigger(int port) {
    	MsgAppGetGpiTrigger rt = new MsgAppGetGpiTrigger();
    	rt.setGpiPort(port);
    	rt.setTriggerStart(0);
    	rt.setHexTriggerCommand("");
    	rt.setTriggerOver(0);
    	rt.setOverDelayTime(0);
    	rt.setLevelUploadSwitch(0);
    	
    	return rt;
    }
    
    /**
     * Returns an empty string if serialization fails.
     */
    public static String getDefaultGpiTriggerToString(int port) {
    	String rt = "";
    	try
    	{
    		MsgAppGetGpiTrigger obj = BusGpiTrigger.getDefaultGpiTrigger(port);    		
	    	ObjectMapper mapper = new ObjectMapper();
	        rt  = mapper.writeValueAsString(obj);
    	}
    	catch(Exception e) { 		
    	}
    	return rt;
    }
}
