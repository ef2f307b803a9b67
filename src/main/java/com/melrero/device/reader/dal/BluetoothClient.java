/*
 * Wraps a connected Bluetooth socket in three background tasks. A reader copies input bytes into a
 * 1 MiB ring buffer, a framer cuts complete frames out of that buffer, and an event task hands the
 * decoded messages from a queue to onMessageReceived. The reader and framer share the ring buffer
 * under lockRingBuffer with wait/notify, and the framer and event task share queueMessage the same
 * way. Every loop runs while isOpen is set; dispose clears it, closes the streams and socket, and
 * wakes all waiters so the loops can exit. Sends write straight to the output stream and close the
 * link after 50 consecutive failures.
 */
package com.melrero.device.reader.dal;

import android.bluetooth.BluetoothSocket;

import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetReaderTime;
import com.melrero.device.reader.utils.BitBuffer;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.RingBuffer;
import com.melrero.device.reader.utils.SystemClock;
import com.melrero.device.reader.utils.ThreadPoolUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 蓝牙通讯类
 */
public class BluetoothClient extends BaseConnect
{
    /**
     * 1,048,576 bytes; once the buffer would pass this size, the reader blocks until the framer
     * frees space.
     */
    protected static final int MAX_BUFFER_LEN = 1024 * 1024;
    private BluetoothSocket bltSocket;
    private InputStream bltInputStream;
    private OutputStream bltOutputStream;
    private HandlerBlt disconnectCallback;
    private boolean isOpen = false;
    /**
     * Milliseconds to sleep when no input is available; after a read error the reader sleeps 12
     * times this, which is 1200 ms.
     */
    private int iDelay = 100;
    protected RingBuffer ringBuffer = new RingBuffer(MAX_BUFFER_LEN);
    protected Object lockRingBuffer = new Object();
    /**
     * Only the reader task uses this buffer, so each read copies at most 1024 bytes into the ring
     * buffer.
     */
    protected byte[] rcvBuff = new byte[1024];
    Queue<Message> queueMessage = new LinkedList<Message>();
    /**
     * Counts consecutive failed writes; any successful write sets it back to 0.
     */
    private int sendErrorCount = 0;
    private int sendErrorMax = 50;

    public BluetoothClient()
    {

    }

    /**
     * The client adopts the socket only if it is already connected, and only then starts the three
     * tasks. An unconnected socket leaves the client closed, with null streams.
     */
    public BluetoothClient(BluetoothSocket bluetoothSocket)
    {
        if(bluetoothSocket != null)
        {
            try
            {
                if(this.bltSocket != null && this.bltSocket.isConnected()){
                    bluetoothSocket.close();
                }
                else if(bluetoothSocket.isConnected()){
                    this.bltSocket = bluetoothSocket;
                    this.bltInputStream = this.bltSocket.getInputStream();
                    this.bltOutputStream = this.bltSocket.getOutputStream();
                    isOpen = true;
                    startReceive();
                    startProcess();
                    startProcessEvent();
                }
            }
            catch (Exception e1)
            {
                GxwlLog.d("[BluetoothClient] onConnected error:" + e1.getMessage());
            }
        }
    }

    public int getBufferSize()
    {
        return this.ringBuffer.getDataCount();
    }

    public void setDisconnectCallback(HandlerBlt callback) {
        this.disconnectCallback = callback;
    }

    /**
     * Queues the message instead of calling the handler directly, so a slow handler never stalls
     * the framer thread. Once the queue holds more than 100000 messages, new ones are dropped
     * without notice.
     */
    protected void triggerMessageEvent(Message msg) {
        try {
            synchronized (queueMessage) {
                if (queueMessage.size() <= 100000) {
                    queueMessage.offer(msg);
                    queueMessage.notify();
                }
            }
        } catch (Exception ex) {
            GxwlLog.d("[BluetoothClient]triggerMessageEvent error.");
        }
    }

    public void startProcessEvent() {
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                while (isOpen) {
                    try {
                        Message msg = null;
                        synchronized (queueMessage) {
                            // After waking, the loop continues so it checks isOpen again; this
                            // lets dispose's notifyAll end the loop. The handler runs outside the
                            // lock, so producers are not blocked while it works.
                            if (queueMessage.size() <= 0) {
                                queueMessage.wait();
                                continue;
                            } else {
                                msg = queueMessage.poll();
                            }
                        }
                        if (msg != null && BluetoothClient.this.onMessageReceived != null) {
                            BluetoothClient.this.onMessageReceived.received(msg);
                        }
                    } catch (Exception ex) {
                        // Pauses one second after a failure so a repeating error does not spin the
                        // loop.
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                        GxwlLog.d("[BluetoothClient] startProcessMessage error.");
                    }
                }
            }
        });
    }

    /**
     * When the socket is connected, this feeds a reader-time query into the incoming queue as if
     * the device had sent it, so it reaches onMessageReceived like device traffic. A null socket
     * raises an exception that is swallowed.
     */
    public void open() {
        try {
            if(bltSocket.isConnected()){
                // 查询设备时钟
                triggerMessageEvent(new MsgAppGetReaderTime());
            }
        } catch (Exception ex){

        }
    }

    @Override
    public void dispose()
    {
        try
        {
            // isOpen is cleared first so every loop stops at its next check, before the streams
            // and socket it uses are closed.
            isOpen = false;

            if(bltOutputStream != null)
            {
                bltOutputStream.close();
                bltOutputStream = null;
            }
            if(bltInputStream != null)
            {
                bltInputStream.close();
                bltInputStream = null;
            }

            // Wakes the framer waiting on an empty buffer and the reader waiting on a full one, so
            // both see isOpen as false.
            synchronized (lockRingBuffer) {
                lockRingBuffer.notifyAll();
            }

            synchronized (queueMessage) {
                queueMessage.notifyAll();
            }

            if(bltSocket != null) {
                bltSocket.close();
                bltSocket = null;
            }

            // Gives the background tasks a short moment to notice the shutdown before dispose
            // returns.
            Thread.sleep(100);

            GxwlLog.i("[BluetoothClient] dispose success.");
        }
        catch (Exception ex)
        {
            GxwlLog.e("[BluetoothClient] dispose error:" + ex.getMessage());
        }
    }

    public void close() {
        dispose();
    }

    @Override
    public void send(Message msg) {
        try {
            try {
                // A message with no payload is first packed by ackPack, then serialised with rs485
                // framing if that flag is set; otherwise its existing msgData bytes are sent as
                // they are.
                if (msg.msgData == null || msg.msgData.length <=0) {
                    msg.ackPack();
                    send(msg.toBytes(isRs485));
                } else {
                    send(msg.msgData);
                }
            }
            catch (Exception ex) {

            }
        } catch (Exception e2) { }
    }

    public void send(byte[] data)
    {
        try
        {
            // Null or empty data writes nothing but still counts as a success and resets the
            // failure count.
            if (data != null && data.length > 0) {
                bltOutputStream.write(data);
            }
            sendErrorCount = 0;
        }
        catch (Exception e) {
            sendErrorCount++;
        }
        // For example, 49 failures followed by one success reset the count to 0; only 50 failures
        // in a row close the link.
        if (sendErrorCount >= sendErrorMax) {
            close();
        }
    }

    public void startReceive()
    {
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                while (isOpen && bltInputStream != null)
                {
                    try {
                        // Polls available() instead of blocking on read, so the loop notices a
                        // cleared isOpen within about 100 ms.
                        int len = bltInputStream.available();
                        if (len <= 0)
                        {
                            Thread.sleep(iDelay);
                        }

                        if (len > 0) {
                            len = bltInputStream.read(rcvBuff, 0, rcvBuff.length);
                            synchronized (lockRingBuffer)
                            {
                                // Waits in 10-second slices until the framer consumes data. For
                                // example, with 1,048,000 bytes held, a 1024-byte read must wait.
                                while ((ringBuffer.getDataCount() + len  > MAX_BUFFER_LEN)) {
                                    lockRingBuffer.wait(10000);
                                }

                                ringBuffer.WriteBuffer(rcvBuff, 0, len);
                                lockRingBuffer.notify();
                            }
                        }
                    } catch (Exception ex) {
                        try { Thread.sleep(iDelay * 12); } catch (Exception ex1){}
                    }
                }
            }
        });
    }

    public void startProcess()
    {
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                // Each frame starts with 0x5a, followed by a 7-byte header (8 when rs485 adds an
                // address byte) whose last two bytes give the payload length, then the payload and
                // 2 trailing bytes.
                boolean isRemaining = false;
                long lastReceiveTime = SystemClock.now();
                BitBuffer buffer = BitBuffer.allocateDynamic();
                while (isOpen) {
                    byte[] msgByte = null;
                    synchronized (lockRingBuffer) {
                        try {
                            long nowSystemTime = SystemClock.now();
                            long interval = nowSystemTime - lastReceiveTime;
                            lastReceiveTime = nowSystemTime;
                            // 拆包粘包处理
                            if (isRemaining && interval > RECEIVE_TIMEOUT) {
                                isRemaining = false;
                                ringBuffer.Clear(1);
                            } else {
                                isRemaining = false;
                            }

                            if (ringBuffer.getDataCount() <= 0)
                            {
                                lockRingBuffer.wait();
                                continue;
                            }
                            if (ringBuffer.getDataCount() < 7) {
                                isRemaining = true;
                                lockRingBuffer.wait();
                                continue;
                            }
                            // Drops one byte at a time until a 0x5a start byte sits at the front.
                            if (ringBuffer.Index(0) != 0x5a) {
                                ringBuffer.Clear(1);
                                continue;
                            }
                            buffer.rewind();
                            int dataLenEndIndex = 7;
                            if(isRs485) {
                                dataLenEndIndex += 1;
                            }
                            byte[] preByte = new byte[dataLenEndIndex];
                            // ReadBuffer copies here without consuming, because the whole frame is
                            // read again from the start below and only Clear advances the buffer.
                            ringBuffer.ReadBuffer(preByte, 0, preByte.length);
                            buffer.put(preByte);
                            buffer.position(preByte.length * 8 - 16);
                            // Reads the last 16 bits of the header as an unsigned payload length.
                            int dataLen = buffer.getIntUnsigned(16);
                            // A length over 1024 is taken as a false start: the 0x5a is dropped
                            // and scanning resumes.
                            if (dataLen < 0 || dataLen > 1024) {
                                ringBuffer.Clear(1);
                                continue;
                            }
                            // For example, a payload of 10 gives 10 + 7 + 2 = 19 bytes, or 20 with
                            // rs485.
                            int msgLen = dataLen + dataLenEndIndex + 2;
                            if (ringBuffer.getDataCount() < msgLen) {
                                isRemaining = true;
                                lockRingBuffer.wait();
                                continue;
                            }
                            msgByte = new byte[msgLen];
                            ringBuffer.ReadBuffer(msgByte, 0, msgLen);
                            // 移动缓存游标
                            ringBuffer.Clear(msgLen);

                        } catch (Exception e) {
                            GxwlLog.d("[BluetoothClient]startProcess error.");
                        }

                        // Reached only after a frame is taken or an exception occurs, because each
                        // continue above skips this line.
                        isRemaining = false;
                    }

                    if (msgByte != null) {
                        try {
                            // Parsing happens outside the lock, so the reader is not blocked while
                            // a frame is decoded.
                            Message msg = new Message(msgByte);
                            triggerMessageEvent(msg);
                        } catch (Exception ex) {
                            GxwlLog.d("[BluetoothClient]startProcess[Message] error.");
                        }
                    }
                }
            }
        });
    }
}
