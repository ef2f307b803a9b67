/*
 * Owns one serial link on /dev/ttyS0 and turns it into a request/reply and event API for the rest
 * of the program. getInstance builds a new GxBase whenever the current one is missing or not open.
 * openSerial then picks the baud rate and framing from Settings by ReaderDevice.SERVICE_TYPE,
 * wires the client's two callbacks and opens the port. A synchronous send waits on a
 * ClientManualResetEvent keyed by message type in dicMre, and processMessage, driven by the
 * client's parsed-message callback, fills that entry and sets its event when the reply arrives.
 * Other parsed messages are routed by type bits and msgId to typed handler lists, and raw received
 * bytes go to a separate list. The GxBase class monitor guards opening, closing and every send,
 * while each handler list is locked on itself for dispatch and subscription.
 */
package com.melrero.device.reader.dal.base;

import com.melrero.device.reader.ReaderDevice;
import com.melrero.device.reader.dal.ClientManualResetEvent;
import com.melrero.device.reader.protocol.gxwl.LogBase6bInfo;
import com.melrero.device.reader.protocol.gxwl.LogBase6bOver;
import com.melrero.device.reader.protocol.gxwl.LogBaseAntChange;
import com.melrero.device.reader.protocol.gxwl.LogBaseAntCheck;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcOver;
import com.melrero.device.reader.protocol.gxwl.LogBaseGJbInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseGJbOver;
import com.melrero.device.reader.protocol.gxwl.LogBaseGbInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseGbOver;
import com.melrero.device.reader.protocol.gxwl.LogBaseMcuTemperature;
import com.melrero.device.reader.protocol.gxwl.LogTestRssiDetection;
import com.melrero.device.reader.protocol.gxwl.LogTestRssiOver;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgBaseTransportMsg;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.HexUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Has no declared constructor, so the implicit public one lets code build instances outside
 * getInstance; such an instance has no client until openSerial is called.
 */
public class GxBase {
    /**
     * Shared instance returned by getInstance; it is replaced, not reopened, when it reports
     * closed, so a caller holding an older reference keeps an object whose client may be null.
     */
    private static GxBase instance;

    /**
     * Double-checked under the GxBase class lock: the outer test skips locking on the common path,
     * and the inner one stops two racing callers from both building an instance. When openSerial
     * fails, the new instance is still stored and returned with isOpen false, so the next call
     * tries again with a fresh object; the failure is only logged.
     */
    public static GxBase getInstance() {
        if (instance == null || !instance.isOpen()) {
            synchronized (GxBase.class) {
                if (instance == null || !instance.isOpen()) {
                    instance = new GxBase();
                    if (!instance.openSerial()) {
                        GxwlLog.e("[GxBase]init base serial error.");
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Static and mutable: shared by every instance and kept across re-creations. setBaudrate
     * overwrites it, and so does loadBaudRate when a matching setting parses; otherwise the last
     * value stays, starting at 115200.
     */
    public static int BAUDRATE = 115200;

    /**
     * Serial client for the current connection; null before openSerial creates it and after
     * dispose, which the send methods, setTransport and getBufferSize check for.
     */
    private BaseSerialClient ci;

    /**
     * Order matters: the baud rate must be loaded first because it is passed to the client
     * constructor, and parity and transport mode are applied only after a successful open. Returns
     * false on a failed open or any exception; ci stays assigned to the client that failed to
     * open, so isOpen then depends on that client's own state.
     */
    public boolean openSerial() {
        synchronized (GxBase.class) {
            try {
                loadBaudRate(ReaderDevice.SERVICE_TYPE);

                // The device path is fixed; only the speed and, after open, the framing vary by
                // service type.
                ci = new BaseSerialClient("/dev/ttyS0", BAUDRATE);
                // Parsed frames go to processMessage, which both completes synchronous sends and
                // dispatches typed events.
                ci.onMessageReceived = new HandlerBaseMsgRecv() {
                    @Override
                    public void received(Message msg) {
                        processMessage(msg);
                    }
                };
                // Raw received bytes take a separate path to processReceived, alongside the parsed
                // one.
                ci.onReceived = new HandlerBaseRecv() {
                    @Override
                    public void received(byte[] recv) {
                        processReceived(recv);
                    }
                };

                if (!ci.open()) {
                    return false;
                }

                // setParity swallows its own errors, so a bad stored parameter still leaves
                // openSerial returning true.
                setParity(ReaderDevice.SERVICE_TYPE);

                return true;
            } catch (Exception ex) {
                return false;
            }
        }
    }

    /**
     * Service types 8, 9 and 1 each read their own setting; any other type keeps the current
     * BAUDRATE. Every branch ignores a missing setting or an unparsable number, so a failure falls
     * back to the previous value rather than aborting the open.
     */
    private void loadBaudRate(int iServiceType) {
        switch (iServiceType) {
            case 8:
                try {
                    // Expects exactly four colon-separated fields with the baud rate first: for
                    // example "9600:8:0:1" sets 9600, while a value with three or five fields is
                    // skipped here.
                    String[] arrSetValue = Settings.getUseSettingItem("TransportRs485Param").Value.split(":");
                    if (arrSetValue != null && arrSetValue.length == 4) {
                        BAUDRATE = Integer.parseInt(arrSetValue[0]);
                    }
                } catch (Exception ex) {
                }
                break;
            case 9:
                try {
                    String sSetValue = Settings.getUseSettingItem("TransportRs232BaudRate").Value;
                    BAUDRATE = Integer.parseInt(sSetValue);
                } catch (Exception ex) {
                }
                break;
            case 1:
                try {
                    String sSetValue = Settings.getUseSettingItem("BaseBaudRate").Value;
                    BAUDRATE = Integer.parseInt(sSetValue);
                } catch (Exception ex) {
                }
                break;
            default:
                break;
        }
    }

    private void setParity(int iServiceType) {
        switch (iServiceType) {
            case 8:
                try {
                    // Transport mode is switched on before parity for service types 8 and 9 and
                    // off for type 1; other types touch neither.
                    setTransport(true);
                    String[] arrSetValue = Settings.getUseSettingItem("TransportRs485Param").Value.split(":");
                    // Reads fields 1 to 3 of the same setting, so "9600:8:0:1" passes 8, 0 and 1.
                    // This check accepts four or more fields, unlike loadBaudRate, which needs
                    // exactly four, so a five-field value sets parity but not the baud rate.
                    if (arrSetValue != null && arrSetValue.length >= 4) {
                        ci.setParity(Integer.parseInt(arrSetValue[1]), Integer.parseInt(arrSetValue[2]), Integer.parseInt(arrSetValue[3]));
                    }
                } catch (Exception ex) {
                }
                break;
            case 9:
                try {
                    setTransport(true);
                    // Types 9 and 1 use the fixed values 8, 0, 1; only type 8 takes them from
                    // settings.
                    ci.setParity(8, 0, 1);
                } catch (Exception ex) {
                }
                break;
            case 1:
                try {
                    setTransport(false);
                    ci.setParity(8, 0, 1);
                } catch (Exception ex) {
                }
                break;
            default:
                break;
        }
    }

    /**
     * Callbacks are cleared after close and before ci is nulled. Returns false when there was no
     * client or when close threw; in the throwing case ci and both callbacks are left in place.
     */
    public boolean dispose() {
        synchronized (GxBase.class) {
            try {
                if (ci == null) {
                    return false;
                }
                ci.close();
                ci.onMessageReceived = null;
                ci.onReceived = null;
                ci = null;
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
    }

    /**
     * Holds the class lock across both steps, so no send can run between close and open; the
     * synchronized blocks in dispose and openSerial re-enter the same monitor. The result of
     * openSerial is ignored, so a failed reopen shows only through isOpen.
     */
    public void reOpen() {
        synchronized (GxBase.class) {
            try {
                dispose();
                openSerial();
            } catch (Exception ex) {
                GxwlLog.e("[GxBase]reOpen base serial error.");
            }
        }
    }

    public boolean isOpen() {
        return ci != null && ci.isOpen();
    }

    /**
     * Only closes the port and does not reopen it. The next getInstance sees isOpen false and
     * builds a new instance whose openSerial uses this value, unless loadBaudRate overwrites it
     * from settings for service types 8, 9 or 1. Always returns true.
     */
    public boolean setBaudrate(int iBaudrate) {
        BAUDRATE = iBaudrate;
        dispose();
        return true;
    }

    /**
     * One manual-reset event per message type number, created on the first synchronous send of
     * that type and reused afterwards; processMessage writes the reply into the entry and sets its
     * event.
     */
    private HashMap<Integer, ClientManualResetEvent> dicMre = new HashMap<>();

    public void sendSynMsg(Message msg) {
        sendSynMsg(msg, MSG_TIME_OUT);
    }

    /**
     * Holds the class lock for the whole send-and-wait, so only one synchronous exchange runs at a
     * time, and asynchronous sends, dispose and reOpen block until the reply or the timeout. The
     * reply comes through processMessage, which does not take the class lock, so it can complete
     * the wait.
     */
    public void sendSynMsg(Message msg, int timeout) {
        if (msg == null) {
            return;
        }

        synchronized (GxBase.class) {
            if (ci == null) {
                return;
            }

            int mreKey = msg.msgType.toInt();
            if (dicMre == null) {
                dicMre = new HashMap<>();
            }
            // Clearing data and resetting the event before sending stops a reply stored by an
            // earlier exchange of the same type from satisfying this one.
            if (!dicMre.containsKey(mreKey)) {
                ClientManualResetEvent cmre = new ClientManualResetEvent(false);
                cmre.data = null;
                dicMre.put(mreKey, cmre);
            } else {
                dicMre.get(mreKey).data = null;
                dicMre.get(mreKey).evt.reset();
            }
            try {
                ci.send(msg);
                // On timeout data is still null and msg comes back unchanged, so callers detect
                // failure only through msg's own fields, such as its return code; exceptions from
                // send or unpacking are swallowed the same way.
                dicMre.get(mreKey).evt.waitOne(timeout);
                if (dicMre.get(mreKey).data != null) {
                    // Copies the reply's payload into the caller's message and lets that message
                    // type parse the reply bytes, so msg itself carries the result.
                    msg.msgData = dicMre.get(mreKey).data.msgData;
                    msg.ackUnpack(dicMre.get(mreKey).data.cData);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Repeats the full synchronous exchange until getRtCode returns 0 or all retry attempts are
     * spent, so the worst case waits about retry times timeout. A retry of 0 or less sends
     * nothing.
     */
    public void sendSynMsgRetry(Message msg, int timeout, int retry) {
        for (int i = 0; i < retry; i++) {
            sendSynMsg(msg, timeout);
            if (msg.getRtCode() == 0) {
                break;
            }
        }
    }

    /**
     * Sends under the class lock without registering a wait, then logs the message class and its
     * payload in hex.
     */
    public void sendUnsynMsg(Message msg) {
        if (msg == null) {
            return;
        }

        synchronized (GxBase.class) {
            if (ci == null) {
                return;
            }

            ci.send(msg);

            GxwlLog.d("[base] - sendUnsynMsg -[" + msg.getClass().getSimpleName() + "]-[" + HexUtils.bytes2HexString(msg.msgData) + "]");
        }
    }

    /**
     * Raw-byte variant with the same null and closed-port checks but no logging.
     */
    public void sendUnsynMsg(byte[] msg) {
        if (msg == null) {
            return;
        }

        synchronized (GxBase.class) {
            if (ci == null) {
                return;
            }

            ci.send(msg);
        }
    }

    /**
     * Sends retry times without checking any result, since no reply is awaited; a retry of 3
     * writes the message three times.
     */
    public void sendUnsynMsgRetry(Message msg, int retry) {
        for (int i = 0; i < retry; i++) {
            sendUnsynMsg(msg);
        }
    }

    /**
     * These info objects are reused: each incoming frame of the matching kind overwrites the same
     * instance before handlers run, so a handler that keeps one past its callback will see it
     * change with the next frame. Over, transport and RSSI messages get a fresh object each time.
     */
    LogBaseEpcInfo logEpc = new LogBaseEpcInfo();
    LogBaseAntChange logAnt = new LogBaseAntChange();
    LogBaseAntCheck logAntCheck = new LogBaseAntCheck();
    LogBaseMcuTemperature logMcuTemp = new LogBaseMcuTemperature();
    LogBase6bInfo log6b = new LogBase6bInfo();
    LogBaseGbInfo logGb = new LogBaseGbInfo();
    LogBaseGJbInfo logGJb = new LogBaseGJbInfo();

    /**
     * Runs for every parsed frame from the client callback. Frames whose mt_12 is "0" are replies;
     * otherwise mt_8_11 selects a group and msgId the kind, and each kind is unpacked from cData
     * into its object and passed to its handler list. Unknown combinations, and any exception
     * during unpacking or dispatch, are dropped without notice.
     */
    private void processMessage(Message msg) {
        if (msg == null) {
            return;
        }

        try {
            // a reply wakes the synchronous sender waiting on the same message type
            if (msg.msgType.mt_12.equals("0")) {
                int mreKey = msg.msgType.toInt();
                // A reply is stored only if some synchronous send of that type has already created
                // an entry. If no sender is waiting, the stored reply stays until the next
                // sendSynMsg of that type clears it before sending.
                if (dicMre.containsKey(mreKey)) {
                    dicMre.get(mreKey).data = msg;
                    dicMre.get(mreKey).evt.set();
                }
            } else if (msg.msgType.mt_8_11.equals("0010")) {
                if (msg.msgType.msgId == 0x00) {
                    // The four tag info objects have their result reset to 0 before each unpack;
                    // the antenna and temperature objects for ids 0x02 to 0x04 are only
                    // overwritten by unpacking.
                    logEpc.setResult((byte) 0);
                    logEpc.msgData = msg.msgData;
                    logEpc.ackUnpack(msg.cData);
                    triggerTagEpcLogEvent(logEpc);
                } else if (0x20 == msg.msgType.msgId) {
                    log6b.setResult((byte) 0);
                    log6b.msgData = msg.msgData;
                    log6b.ackUnpack(msg.cData);
                    triggerTag6bLogEvent(log6b);
                } else if (0x30 == msg.msgType.msgId) {
                    logGb.setResult(0);
                    logGb.msgData = msg.msgData;
                    logGb.ackUnpack(msg.cData);
                    triggerTagGbLogEvent(logGb);
                } else if (0x40 == msg.msgType.msgId) {
                    logGJb.setResult(0);
                    logGJb.msgData = msg.msgData;
                    logGJb.ackUnpack(msg.cData);
                    triggerTagGJbLogEvent(logGJb);
                } else if (0x02 == msg.msgType.msgId) {
                    logAnt.msgData = msg.msgData;
                    logAnt.ackUnpack(msg.cData);
                    triggerAntChangeEvent(logAnt);
                }else if (0x03 == msg.msgType.msgId) {
                    logAntCheck.msgData = msg.msgData;
                    logAntCheck.ackUnpack(msg.cData);
                    triggerAntCheckEvent(logAntCheck);
                }else if (0x04 == msg.msgType.msgId) {
                    logMcuTemp.msgData = msg.msgData;
                    logMcuTemp.ackUnpack(msg.cData);
                    triggerMcuTemperatureEvent(logMcuTemp);
                } else if (0x01 == msg.msgType.msgId) {
                    LogBaseEpcOver log = new LogBaseEpcOver();
                    log.msgData = msg.msgData;
                    log.ackUnpack(msg.cData);
                    triggerTagEpcOverEvent(log);
                } else if (0x21 == msg.msgType.msgId) {
                    LogBase6bOver log = new LogBase6bOver();
                    log.msgData = msg.msgData;
                    log.ackUnpack(msg.cData);
                    triggerTag6bOverEvent(log);
                } else if (0x31 == msg.msgType.msgId) {
                    LogBaseGbOver log = new LogBaseGbOver();
                    log.msgData = msg.msgData;
                    log.ackUnpack(msg.cData);
                    triggerTagGbOverEvent(log);
                } else if (0x41 == msg.msgType.msgId) {
                    LogBaseGJbOver log = new LogBaseGJbOver();
                    log.msgData = msg.msgData;
                    log.ackUnpack(msg.cData);
                    triggerTagGJbOverEvent(log);
                } else if ((byte) 0xA1 == msg.msgType.msgId) {
                    MsgBaseTransportMsg msgBaseTransportMsg = new MsgBaseTransportMsg();
                    msgBaseTransportMsg.msgData = msg.msgData;
                    msgBaseTransportMsg.ackUnpack(msg.cData);
                    triggerBaseTransport(msgBaseTransportMsg);
                }
            } else if (msg.msgType.mt_8_11.equals("0001")) {
                // Ids 0x00 and 0x01 in this group are recognised but do nothing, so such frames
                // are consumed without any event.
                if (msg.msgType.msgId == 0x00) {

                } else if (0x01 == msg.msgType.msgId) {

                }
            } else if (msg.msgType.mt_8_11.equals("0101")) {
                // Detection and over frames of this group each get a new object per frame.
                if (msg.msgType.msgId == 0x00) {
                    LogTestRssiDetection logTestRssiDetection = new LogTestRssiDetection();
                    logTestRssiDetection.msgData = msg.msgData;
                    logTestRssiDetection.ackUnpack(msg.cData);
                    triggerTestRssiLogEvent(logTestRssiDetection);
                } else if (0x01 == msg.msgType.msgId) {
                    LogTestRssiOver logTestRssiOver = new LogTestRssiOver();
                    logTestRssiOver.msgData = msg.msgData;
                    logTestRssiOver.ackUnpack(msg.cData);
                    triggerTestRssiOverEvent(logTestRssiOver);
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Raw bytes are only forwarded. This list is separate from the client's own onReceived
     * callback field of the same name.
     */
    private void processReceived(byte[] msg) {
        triggerReceivedEvent(msg);
    }

    /**
     * Does nothing when no client exists, so a call before openSerial has no effect.
     */
    public void setTransport(boolean transport) {
        if (ci != null) {
            ci.setTransport(transport);
        }
    }

    /**
     * Returns -1 when no client exists, otherwise the client's own buffer size.
     */
    public int getBufferSize() {
        return ci != null ? ci.getBufferSize() : -1;
    }

    /**
     * Counts EPC log subscribers only; the other handler lists are not counted.
     */
    public int getSubCount() {
        return onTagEpcLog != null ? onTagEpcLog.size() : -1;
    }

    /**
     * One list per event kind. Each list is also its own lock, taken by the matching trigger, sub
     * and unsub methods, so a subscription from another thread waits until a dispatch in progress
     * finishes.
     */
    private ArrayList<HandlerTagEpcLog> onTagEpcLog = new ArrayList();
    private ArrayList<HandlerTagEpcOver> onTagEpcOver = new ArrayList();
    private ArrayList<HandlerAntChange> onAntChange = new ArrayList();
    private ArrayList<HandlerAntCheck> onAntCheck = new ArrayList();
    private ArrayList<HandlerMcuTemperature> onMcuTemperature = new ArrayList();
    private ArrayList<HandlerTag6bLog> onTag6bLog = new ArrayList();
    private ArrayList<HandlerTag6bOver> onTag6bOver = new ArrayList();
    private ArrayList<HandlerTagGbLog> onTagGbLog = new ArrayList();
    private ArrayList<HandlerTagGbOver> onTagGbOver = new ArrayList();
    private ArrayList<HandlerTagGJbLog> onTagGJbLog = new ArrayList();
    private ArrayList<HandlerTagGJbOver> onTagGJbOver = new ArrayList();
    private ArrayList<HandlerBaseTransport> onBaseTransport = new ArrayList();
    private ArrayList<HandlerTestRssiLog> onTestRssiLog = new ArrayList();
    private ArrayList<HandlerTestRssiOver> onTestRssiOver = new ArrayList();
    private ArrayList<HandlerBaseRecv> onReceived = new ArrayList();

    /**
     * Unlike the other trigger methods, each handler call has its own catch, so one failing
     * handler does not stop delivery to the rest. Every handler gets an empty string as its first
     * argument.
     */
    protected void triggerTagEpcLogEvent(LogBaseEpcInfo msg) {
        try {
            if (onTagEpcLog != null) {
                synchronized (onTagEpcLog) {
                    for (HandlerTagEpcLog log : onTagEpcLog) {
                        try {
                            log.log("", msg);
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * An exception from any handler is caught outside the loop, which ends delivery for the
     * handlers after it; the same holds for every trigger method below except
     * triggerTagEpcLogEvent.
     */
    protected void triggerTagEpcOverEvent(LogBaseEpcOver msg) {
        try {
            if (onTagEpcOver != null) {
                synchronized (onTagEpcOver) {
                    for (HandlerTagEpcOver log : onTagEpcOver) {
                        log.log("", msg);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }
    /**
     * Private, unlike the tag triggers, and called only from processMessage, so antenna, check and
     * temperature events come only from received frames.
     */
    private void triggerAntChangeEvent(LogBaseAntChange msg) {
        try {
            if (onAntChange != null) {
                synchronized (onAntChange) {
                    for (HandlerAntChange log : onAntChange) {
                        log.log("", msg);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    private void triggerAntCheckEvent(LogBaseAntCheck msg) {
        try {
            if (onAntCheck != null) {
                synchronized (onAntCheck) {
                    for (HandlerAntCheck log : onAntCheck) {
                        log.log("", msg);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    private void triggerMcuTemperatureEvent(LogBaseMcuTemperature msg) {
        try {
            if (onMcuTemperature != null) {
                synchronized (onMcuTemperature) {
                    for (HandlerMcuTemperature log : onMcuTemperature) {
                        log.log("", msg);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Delivers the reused 6B info object, so its contents change when the next 6B frame is
     * unpacked.
     */
    protected void triggerTag6bLogEvent(LogBase6bInfo msg) {
        try {
            if (onTag6bLog != null) {
                synchronized (onTag6bLog) {
                    for (HandlerTag6bLog log : onTag6bLog) {
                        log.log("", msg);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    protected void triggerTag6bOverEvent(LogBase6bOver msg) {
        try {
            if (onTag6bOver != null) {
                synchronized (onTag6bOver) {
                    for (HandlerTag6bOver log : onTag6bOver) {
                        log.log("", msg);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    protected void triggerTagGbLogEvent(LogBaseGbInfo msg) {
        try {
            if (onTagGbLog != null) {
                synchronized (onTagGbLog) {
                    for (HandlerTagGbLog log : onTagGbLog) {
                        log.log("", msg);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    protected void triggerTagGbOverEvent(LogBaseGbOver msg) {
        try {
            if (onTagGbOver != null) {
                synchronized (onTagGbOver) {
                    for (HandlerTagGbOver log : onTagGbOver) {
                        log.log("", msg);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    protected void triggerTagGJbLogEvent(LogBaseGJbInfo msg) {
        try {
            if (onTagGJbLog != null) {
                synchronized (onTagGJbLog) {
                    for (HandlerTagGJbLog log : onTagGJbLog) {
                        log.log("", msg);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    protected void triggerTagGJbOverEvent(LogBaseGJbOver msg) {
        try {
            if (onTagGJbOver != null) {
                synchronized (onTagGJbOver) {
                    for (HandlerTagGJbOver log : onTagGJbOver) {
                        log.log("", msg);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Each transport frame gets a fresh MsgBaseTransportMsg, which this class does not reuse
     * afterwards.
     */
    protected void triggerBaseTransport(MsgBaseTransportMsg msg) {
        try {
            if (onBaseTransport != null) {
                synchronized (onBaseTransport) {
                    for (HandlerBaseTransport log : onBaseTransport) {
                        log.log("", msg);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    protected void triggerTestRssiLogEvent(LogTestRssiDetection msg) {
        try {
            if (onTestRssiLog != null) {
                synchronized (onTestRssiLog) {
                    for (HandlerTestRssiLog log : onTestRssiLog) {
                        log.log("", msg);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    protected void triggerTestRssiOverEvent(LogTestRssiOver msg) {
        try {
            if (onTestRssiOver != null) {
                synchronized (onTestRssiOver) {
                    for (HandlerTestRssiOver log : onTestRssiOver) {
                        log.log("", msg);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Handlers receive the byte arrays exactly as the client passes them, with no copying here.
     */
    protected void triggerReceivedEvent(byte[] msg) {
        try {
            if (onReceived != null) {
                synchronized (onReceived) {
                    for (HandlerBaseRecv log : onReceived) {
                        log.received(msg);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Adds the handler once: contains uses equals, so a handler equal to one already present is
     * ignored. The same rule applies to every sub method.
     */
    public void subTagEpcLog(HandlerTagEpcLog log) {
        if (onTagEpcLog != null) {
            synchronized (onTagEpcLog) {
                if (!onTagEpcLog.contains(log)) {
                    onTagEpcLog.add(log);
                }
            }
        }
    }

    public void subTagEpcOver(HandlerTagEpcOver log) {
        if (onTagEpcOver != null) {
            synchronized (onTagEpcOver) {
                if (!onTagEpcOver.contains(log)) {
                    onTagEpcOver.add(log);
                }
            }
        }
    }

    public void subAntChange(HandlerAntChange log) {
        if (onAntChange != null) {
            synchronized (onAntChange) {
                if (!onAntChange.contains(log)) {
                    onAntChange.add(log);
                }
            }
        }
    }

    public void subAntCheck(HandlerAntCheck log) {
        if (onAntCheck != null) {
            synchronized (onAntCheck) {
                if (!onAntCheck.contains(log)) {
                    onAntCheck.add(log);
                }
            }
        }
    }

    public void subMcuTemperature(HandlerMcuTemperature log) {
        if (onMcuTemperature != null) {
            synchronized (onMcuTemperature) {
                if (!onMcuTemperature.contains(log)) {
                    onMcuTemperature.add(log);
                }
            }
        }
    }

    public void subTag6bLog(HandlerTag6bLog log) {
        if (onTag6bLog != null) {
            synchronized (onTag6bLog) {
                if (!onTag6bLog.contains(log)) {
                    onTag6bLog.add(log);
                }
            }
        }
    }

    public void subTag6bOver(HandlerTag6bOver log) {
        if (onTag6bOver != null) {
            synchronized (onTag6bOver) {
                if (!onTag6bOver.contains(log)) {
                    onTag6bOver.add(log);
                }
            }
        }
    }

    public void subTagGbLog(HandlerTagGbLog log) {
        if (onTagGbLog != null) {
            synchronized (onTagGbLog) {
                if (!onTagGbLog.contains(log)) {
                    onTagGbLog.add(log);
                }
            }
        }
    }

    public void subTagGbOver(HandlerTagGbOver log) {
        if (onTagGbOver != null) {
            synchronized (onTagGbOver) {
                if (!onTagGbOver.contains(log)) {
                    onTagGbOver.add(log);
                }
            }
        }
    }

    public void subTagGJbLog(HandlerTagGJbLog log) {
        if (onTagGJbLog != null) {
            synchronized (onTagGJbLog) {
                if (!onTagGJbLog.contains(log)) {
                    onTagGJbLog.add(log);
                }
            }
        }
    }

    public void subTagGJbOver(HandlerTagGJbOver log) {
        if (onTagGJbOver != null) {
            synchronized (onTagGJbOver) {
                if (!onTagGJbOver.contains(log)) {
                    onTagGJbOver.add(log);
                }
            }
        }
    }

    public void subBaseTransport(HandlerBaseTransport log) {
        if (onBaseTransport != null) {
            synchronized (onBaseTransport) {
                if (!onBaseTransport.contains(log)) {
                    onBaseTransport.add(log);
                }
            }
        }
    }

    /**
     * RSSI test subscribers receive detection frames from group "0101" with msgId 0x00, each as a
     * new object.
     */
    public void subTestRssiLog(HandlerTestRssiLog log) {
        if (onTestRssiLog != null) {
            synchronized (onTestRssiLog) {
                if (!onTestRssiLog.contains(log)) {
                    onTestRssiLog.add(log);
                }
            }
        }
    }

    public void subTestRssiOver(HandlerTestRssiOver log) {
        if (onTestRssiOver != null) {
            synchronized (onTestRssiOver) {
                if (!onTestRssiOver.contains(log)) {
                    onTestRssiOver.add(log);
                }
            }
        }
    }

    /**
     * Raw-byte subscribers, the only handlers called with a byte array instead of a decoded
     * object.
     */
    public void subReceived(HandlerBaseRecv log) {
        if (onReceived != null) {
            synchronized (onReceived) {
                if (!onReceived.contains(log)) {
                    onReceived.add(log);
                }
            }
        }
    }

    /**
     * Removes the handler if present and does nothing otherwise. Since sub never adds duplicates,
     * one call removes it completely; the same holds for every unsub method.
     */
    public void unsubTagEpcLog(HandlerTagEpcLog log) {
        if (onTagEpcLog != null) {
            synchronized (onTagEpcLog) {
                if (onTagEpcLog.contains(log)) {
                    onTagEpcLog.remove(log);
                }
            }
        }
    }

    public void unsubTagEpcOver(HandlerTagEpcOver log) {
        if (onTagEpcOver != null) {
            synchronized (onTagEpcOver) {
                if (onTagEpcOver.contains(log)) {
                    onTagEpcOver.remove(log);
                }
            }
        }
    }

    public void unsubAntChange(HandlerAntChange log) {
        if (onAntChange != null) {
            synchronized (onAntChange) {
                if (onAntChange.contains(log)) {
                    onAntChange.remove(log);
                }
            }
        }
    }

    public void unsubAntCheck(HandlerAntCheck log) {
        if (onAntCheck != null) {
            synchronized (onAntCheck) {
                if (onAntCheck.contains(log)) {
                    onAntCheck.remove(log);
                }
            }
        }
    }

    public void unsubMcuTemperature(HandlerMcuTemperature log) {
        if (onMcuTemperature != null) {
            synchronized (onMcuTemperature) {
                if (onMcuTemperature.contains(log)) {
                    onMcuTemperature.remove(log);
                }
            }
        }
    }

    public void unsubTag6bLog(HandlerTag6bLog log) {
        if (onTag6bLog != null) {
            synchronized (onTag6bLog) {
                if (onTag6bLog.contains(log)) {
                    onTag6bLog.remove(log);
                }
            }
        }
    }

    public void unsubTag6bOver(HandlerTag6bOver log) {
        if (onTag6bOver != null) {
            synchronized (onTag6bOver) {
                if (onTag6bOver.contains(log)) {
                    onTag6bOver.remove(log);
                }
            }
        }
    }

    public void unsubTagGbLog(HandlerTagGbLog log) {
        if (onTagGbLog != null) {
            synchronized (onTagGbLog) {
                if (onTagGbLog.contains(log)) {
                    onTagGbLog.remove(log);
                }
            }
        }
    }

    public void unsubTagGbOver(HandlerTagGbOver log) {
        if (onTagGbOver != null) {
            synchronized (onTagGbOver) {
                if (onTagGbOver.contains(log)) {
                    onTagGbOver.remove(log);
                }
            }
        }
    }

    public void unsubTagGJbLog(HandlerTagGJbLog log) {
        if (onTagGJbLog != null) {
            synchronized (onTagGJbLog) {
                if (onTagGJbLog.contains(log)) {
                    onTagGJbLog.remove(log);
                }
            }
        }
    }

    public void unsubTagGJbOver(HandlerTagGJbOver log) {
        if (onTagGJbOver != null) {
            synchronized (onTagGJbOver) {
                if (onTagGJbOver.contains(log)) {
                    onTagGJbOver.remove(log);
                }
            }
        }
    }

    public void unsubBaseTransport(HandlerBaseTransport log) {
        if (onBaseTransport != null) {
            synchronized (onBaseTransport) {
                if (onBaseTransport.contains(log)) {
                    onBaseTransport.remove(log);
                }
            }
        }
    }

    public void unsubTestRssiLog(HandlerTestRssiLog log) {
        if (onTestRssiLog != null) {
            synchronized (onTestRssiLog) {
                if (onTestRssiLog.contains(log)) {
                    onTestRssiLog.remove(log);
                }
            }
        }
    }

    public void unsubTestRssiOver(HandlerTestRssiOver log) {
        if (onTestRssiOver != null) {
            synchronized (onTestRssiOver) {
                if (onTestRssiOver.contains(log)) {
                    onTestRssiOver.remove(log);
                }
            }
        }
    }

    /**
     * Takes the list lock, so it waits while triggerReceivedEvent is delivering bytes.
     */
    public void unsubReceived(HandlerBaseRecv log) {
        if (onReceived != null) {
            synchronized (onReceived) {
                if (onReceived.contains(log)) {
                    onReceived.remove(log);
                }
            }
        }
    }

    /**
     * Default wait passed to waitOne by the single-argument sendSynMsg, in whatever unit waitOne
     * uses.
     */
    public static final int MSG_TIME_OUT = 2900;
}
