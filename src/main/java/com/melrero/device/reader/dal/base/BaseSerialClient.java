/*
 * Drives a serial link on three pool threads that open() starts. The receiving thread polls the
 * input stream. In transport mode it hands raw chunks straight to onReceived; otherwise it appends
 * them to a 100 KB ring buffer shared with the parsing thread under lockRingBuffer. The parsing
 * thread finds frames that start with 0x5A, reads a 16-bit length from the end of the header, cuts
 * out whole frames and queues each as a Message in queueMessage. The dispatching thread takes
 * queued messages one at a time and passes them to onMessageReceived.
 */
package com.melrero.device.reader.dal.base;

import com.melrero.device.reader.dal.SerialPort;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.utils.BitBuffer;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.RingBuffer;
import com.melrero.device.reader.utils.SystemClock;
import com.melrero.device.reader.utils.ThreadPoolUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 串口操作
 */
public class BaseSerialClient {

    //串口
    private SerialPort mSerialPort;

    /**
     * Both streams come from mSerialPort in open() and stay null until then, so send() needs a
     * successful open() first.
     */
    private OutputStream mOutputStream;
    private InputStream mInputStream;

    //区分485
    protected boolean isRs485 = false;

    //串口是否打开
    private boolean isOpen = false;
    //接收模式
    private boolean isTransport = false;

    /**
     * True means received bytes skip frame parsing and go raw to onReceived.
     */
    public boolean isTransport() {
        return isTransport;
    }

    /**
     * Can be switched while the port is open; the receiving thread checks the flag for each chunk
     * it reads.
     */
    public void setTransport(boolean transport) {
        isTransport = transport;
    }

    public boolean isOpen() {
        return isOpen;
    }
    //波特率
    private int iBaudRate = 115200;

    //帧间隔时间
    private int iDelay = 100;

    //端口名称
    private String sPort = "/dev/ttyS0";

    //接收缓冲区大小
    protected static final int MAX_BUFFER_LEN = 100 * 1024;

    //5秒
    protected final static int RECEIVE_TIMEOUT = 5000;

    //环形缓冲区
    protected RingBuffer ringBuffer = new RingBuffer(MAX_BUFFER_LEN);

    //锁
    protected Object lockRingBuffer = new Object();

    /**
     * Only stores the port path and baud rate; nothing is opened until open().
     */
    public BaseSerialClient(String port, int baudRate) {
        sPort = port;
        iBaudRate = baudRate;
    }

    /**
     * 打开串口
     */
    public boolean open() {
        boolean result = true;
        try {
            // Any exception from here to the last thread start makes open() return false.
            mSerialPort = new SerialPort(new File(sPort), iBaudRate, 0);
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();
            // isOpen must be true before the threads start, because each loop exits as soon as it
            // sees it false.
            isOpen = true;
            startReceive();
            startProcess();
            startProcessEvent();
        } catch (Exception e) {
            result = false;
        }
        return result;

    }

    /**
     * 串口设置校验位
     */
    public void setParity(int databits, int parity, int stopbits) {

        // Does nothing before open() or after close(), and swallows any error from the port.
        try {
            if (mSerialPort != null) {
                mSerialPort.setParity(databits, parity, stopbits);
            }
        } catch (Exception ex) {
        }

    }

    /**
     * 串口发送
     */
    public void send(byte[] data) {
        // Locks on the class object, so writes from every client instance are serialized, not just
        // this one's.
        synchronized (BaseSerialClient.class) {
            try {
                mOutputStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发送消息
     */
    public void send(Message msg) {
        try {
            // A Message that already carries msgData is sent as it is; otherwise it is packed and
            // encoded, with isRs485 passed to toBytes.
            if (msg.msgData != null && msg.msgData.length > 0) {
                send(msg.msgData);
            } else {
                msg.pack();
                byte[] sendData = msg.toBytes(isRs485);
                send(sendData);
            }

        } catch (Exception ex) {
            GxwlLog.e("[BaseSerialClient]base serial send error:" + ex.getMessage());
        }
    }

    /**
     * 串口关闭
     */
    public void close() {
        try {
            if (mSerialPort != null) {
                // Nulling the port makes later setParity() calls do nothing.
                mSerialPort.close();
                mSerialPort = null;
            }
            // Wakes the parser and dispatcher threads blocked in wait(); with isOpen false they
            // leave their loops.
            isOpen = false;
            synchronized (lockRingBuffer) {
                lockRingBuffer.notify();
            }

            synchronized (queueMessage) {
                queueMessage.notify();
            }
            // Gives the woken threads a short moment to see isOpen false and exit.
            Thread.sleep(100);

        } catch (Exception ex) {

        }
    }

    /**
     * 返回 缓冲区大小
     */
    public int getBufferSize() {
        // Counts bytes received but not yet cut into frames by the parsing thread.
        return ringBuffer.getDataCount();
    }


    /**
     * 透传数据接收回调
     */
    public HandlerBaseRecv onReceived;
    //接收数据消息队列
    Queue<Message> queueMessage = new LinkedList<Message>();
    //消息触发
    protected void triggerMessageEvent(Message msg) {
        try {

            synchronized (queueMessage) {
                // Once the queue holds more than 100000 messages, new ones are dropped without a
                // log entry.
                if (queueMessage.size() <= 100000) {
                    queueMessage.offer(msg);
                    // Wakes the dispatching thread if it is waiting on an empty queue.
                    queueMessage.notify();
                }
            }
        } catch (Exception ex) {
            GxwlLog.e("[BaseSerialClient]triggerMessageEvent error.");
        }
    }
    //透传接收数据
    protected void triggerReceivedEvent(byte[] rcv) {

        try {
            // Runs on the receiving thread, so a slow handler delays further reads; handler
            // exceptions are logged and swallowed.
            if (onReceived != null) {
                onReceived.received(rcv);
            }
        } catch (Exception ex) {
            GxwlLog.e("[BaseSerialClient]triggerReceivedEvent error.");
        }
    }

    //消息接收回调
    public HandlerBaseMsgRecv onMessageReceived;
    //执行消息事件
    public void startProcessEvent() {
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                while (isOpen) {
                    try {
                        Message msg = null;
                        synchronized (queueMessage) {
                            // Each pass either waits for a message or takes exactly one; the loop
                            // then checks isOpen again.
                            if (queueMessage.size() <= 0) {
                                queueMessage.wait();
                            } else {
                                msg = queueMessage.poll();
                            }
                        }
                        // The handler runs outside the queue lock, so producers can keep queueing
                        // while it works.
                        if (msg != null) {
                            if (onMessageReceived != null) {
                                onMessageReceived.received(msg);
                            }
                        }
                    } catch (Exception ex) {
                        // Pauses one second after an error so a repeating failure does not spin
                        // the loop.
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e){

                        }
                        GxwlLog.e("[BaseSerialClient]startProcessMessage error.");
                    }
                }
            }
        });
    }
    //接收缓存
    protected byte[] rcvBuff = new byte[1024];
    //启动接收
    public void startReceive() {
        //开始接收数据
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                int len = 0;
                while (isOpen && mInputStream != null) {
                    try {
                        // Polls available() and sleeps iDelay ms (100 by default) when nothing is
                        // pending, rather than blocking in read().
                        len = mInputStream.available();
                        if (len <= 0) {
                            Thread.sleep(iDelay);
                        }
                        if (len > 0) {
                            // Reads at most 1024 bytes per pass into rcvBuff, which is reused on
                            // every pass.
                            len = mInputStream.read(rcvBuff, 0, rcvBuff.length);
                            if (isTransport) {
                                // Copies exactly len bytes so the callback gets its own array
                                // while rcvBuff is reused.
                                byte[] bTransport = new byte[len];
                                System.arraycopy(rcvBuff, 0, bTransport, 0, len);
                                triggerReceivedEvent(bTransport);
                            } else {
                                synchronized (lockRingBuffer) {
                                    // While this chunk would push the buffer past 100 KB, waits
                                    // and checks free space again; the timeout bounds each wait to
                                    // 10 s.
                                    while (ringBuffer.getDataCount() + len > MAX_BUFFER_LEN) {
                                        lockRingBuffer.wait(10000);
                                    }
                                    ringBuffer.WriteBuffer(rcvBuff, 0, len);
                                    // Wakes the parsing thread if it is waiting for more bytes.
                                    lockRingBuffer.notify();
                                }
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
            }
        });
    }

    //启动接收数据处理
    public void startProcess() {
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                // isRemaining marks that the previous pass stopped on an incomplete frame;
                // lastReceiveTime records when each pass began.
                boolean isRemaining = false; //有剩余数据
                long lastReceiveTime = SystemClock.now();
                BitBuffer buffer = BitBuffer.allocateDynamic();
                while (isOpen) {
                    byte[] bData = null;
                    synchronized (lockRingBuffer) {
                        //剩余数据等待超时后丢弃首字节
                        try {
                            long nowSystemTime = SystemClock.now();
                            long waitTime = nowSystemTime - lastReceiveTime;
                            lastReceiveTime = nowSystemTime;
                            // If a partial frame waited more than 5000 ms before this pass, its
                            // first byte is dropped so scanning can resync at a later 0x5A; the
                            // flag is cleared either way.
                            if (isRemaining && waitTime > RECEIVE_TIMEOUT) {
                                isRemaining = false;
                                ringBuffer.Clear(1);
                            } else {
                                isRemaining = false;
                            }
                            if (ringBuffer.getDataCount() <= 0) {
                                lockRingBuffer.wait();
                            } else if (ringBuffer.getDataCount() < (isRs485 ? 8 : 7)) {
                                isRemaining = true;
                                lockRingBuffer.wait();
                            } else if (ringBuffer.Index(0) != 0x5A) {
                                ringBuffer.Clear(1);
                            } else {
                                // One BitBuffer is reused for every header and rewound each time.
                                buffer.rewind();
                                int headLen=7;
                                if(isRs485){
                                    headLen=8;
                                }
                                byte[] bHead = new byte[headLen];
                                ringBuffer.ReadBuffer(bHead, 0, bHead.length);
                                //复制到目标对象
                                buffer.put(bHead);
                                // Moves to the last 16 bits of the header: for 7 bytes, bit 56 -
                                // 16 = 40, so header bytes 5 and 6 give the data length.
                                buffer.position((bHead.length * 8) - 16);
                                int iDataLen = buffer.getIntUnsigned(16);
                                // A length over 1024 is taken as a false start: only the 0x5A byte
                                // is dropped and scanning resumes.
                                if (iDataLen < 0 || iDataLen > 1024) {
                                    ringBuffer.Clear(1);
                                } else {
                                    // A frame is header, data and 2 trailing bytes; for example,
                                    // 10 data bytes in non-RS485 mode give 7 + 10 + 2 = 19.
                                    int iFrameLen = iDataLen + headLen + 2;
                                    if (ringBuffer.getDataCount() < iFrameLen) {
                                        isRemaining = true;
                                        // Waits for the rest of the frame; the header is decoded
                                        // again on the next pass.
                                        lockRingBuffer.wait();
                                    } else {
                                        // bData is set only here, so each pass emits at most one
                                        // frame.
                                        bData = new byte[iFrameLen];
                                        ringBuffer.ReadBuffer(bData, 0, iFrameLen);
                                        ringBuffer.Clear(iFrameLen);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            GxwlLog.e("[BaseSerialClient]startProcess error.");
                            // Clearing isRemaining after an error stops the timeout from dropping
                            // a byte on the next pass.
                            isRemaining = false;
                        }
                    }
                    //数据触发到消息进行事件处理
                    if (bData != null) {
                        try {
                            // Decoding and queueing happen outside lockRingBuffer so the receiving
                            // thread is not held up; a frame that Message rejects is logged and
                            // lost.
                            Message msg = new Message(bData);
                            triggerMessageEvent(msg);
                        } catch (Exception ex) {
                            GxwlLog.e("[BaseSerialClient]startProcess[Message] error.");
                        }
                    }

                }
            }
        });
    }

}
