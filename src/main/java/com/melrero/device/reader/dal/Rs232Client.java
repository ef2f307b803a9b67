/*
 * Talks to the reader over a serial port through Apache MINA and exchanges framed protocol
 * messages. The constructor builds a SerialConnector with a codec filter, opens the port with 8
 * data bits, 1 stop bit, no parity and no flow control, and blocks until the session exists.
 * Outgoing Messages become byte arrays written through the codec's encoder. Incoming bytes are
 * accumulated by Rs232ByteArrayDecoder, cut into 0x5A-headed frames, CRC-checked and passed by
 * Rs232Handler to triggerMessageEvent. isRs485 switches both packing and decoding to the layout
 * with an extra address byte.
 */
package com.melrero.device.reader.dal;

import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgAppHeartbeat;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.SystemClock;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.apache.mina.transport.serial.SerialAddress;
import org.apache.mina.transport.serial.SerialConnector;
import org.apache.mina.transport.serial.SerialSessionConfig;

public class Rs232Client extends BaseConnect {
    /**
     * These defaults only matter for the no-argument constructor, which opens nothing and leaves
     * connector null.
     */
    private String sPort = "/dev/ttyS1";
    private int iBaudRate = 115200;
    IoConnector connector;

    public Rs232Client() {

    }

    /**
     * The codec filter, session config and handler must be set before connect, because the session
     * is created with them; the call then blocks on future.await until the attempt finishes,
     * stores the session and sets opened.
     */
    public Rs232Client(String sPort, int iBaudRate) throws Exception{
        this.sPort = sPort;
        this.iBaudRate = iBaudRate;
        connector = new SerialConnector();
        connector.getFilterChain().addLast("gxCoder", new ProtocolCodecFilter(new ByteArrayCodecFactory()));
        SerialSessionConfig ssConfig = (SerialSessionConfig) connector.getSessionConfig();

        // Uses 1024-byte buffers and a 500 ms write timeout, and IDLE_TIMEOUT drives idle events
        // for reads and writes together.
        ssConfig.setReadBufferSize(1024);
        ssConfig.setInputBufferSize(1024);
        ssConfig.setOutputBufferSize(1024);
        ssConfig.setWriteTimeout(500);
        ssConfig.setIdleTime(IdleStatus.BOTH_IDLE, IDLE_TIMEOUT);

        connector.setHandler(new Rs232Handler());
        SerialAddress address = new SerialAddress(
                this.sPort,
                this.iBaudRate,
                SerialAddress.DataBits.DATABITS_8,
                SerialAddress.StopBits.BITS_1,
                SerialAddress.Parity.NONE,
                SerialAddress.FlowControl.NONE);

        ConnectFuture future = connector.connect(address);

        future.await();

        gSession = future.getSession();

        opened = true;
    }

    @Override
    public void dispose() {
        // Closes the session immediately and then disposes the connector, nulling both so later
        // send calls return early; exceptions are ignored.
        try {
            if (gSession != null) {
                gSession.closeNow();
                gSession = null;
            }
            if (connector != null) {
                connector.dispose();
                connector = null;
            }

            opened = false;
        } catch (Exception e) {
        }
    }

    /**
     * A Message that already carries raw msgData is sent as-is; otherwise ackPack builds it and
     * toBytes(isRs485) chooses the serial or RS485 layout.
     */
    @Override
    public void send(Message msg) {
        try {
            if (msg.msgData != null && msg.msgData.length > 0) {
                send(msg.msgData);
            } else {
                msg.ackPack();
                send(msg.toBytes(isRs485));
            }
        } catch (Exception ex) {
            GxwlLog.e("rs232 send error:" + ex.getMessage());
        }
    }

    /**
     * Uses the same selection as send(Message), but the packed path waits for the write to finish,
     * while a Message with msgData is written without waiting.
     */
    @Override
    public void sendAwait(Message msg) {
        try {
            if (msg.msgData != null && msg.msgData.length > 0) {
                send(msg.msgData);
            } else {
                msg.ackPack();
                sendAwait(msg.toBytes(isRs485));
            }
        } catch (Exception ex) {
            GxwlLog.e("rs232 send error:" + ex.getMessage());
        }
    }

    /**
     * Empty data, a missing session or opened being false drop the write silently; the class-wide
     * lock serialises writes from every Rs232Client instance.
     */
    @Override
    public void send(byte[] data) {
        if (data == null || data.length <= 0) {
            return;
        }
        if (gSession == null) {
            return;
        }

        try {
            if (opened) {
                synchronized (Rs232Client.class) {
                    gSession.write(data);
                }
            }
        } catch (Exception ex) {
            GxwlLog.e("rs232 send error:" + ex.getMessage());
        }
    }

    /**
     * Holds the class lock while waiting up to 3000 ms for the write to complete, so other senders
     * block for that time; the await result is not checked.
     */
    @Override
    public void sendAwait(byte[] data) {
        if (data == null || data.length <= 0) {
            return;
        }
        if (gSession == null) {
            return;
        }

        try {
            if (opened) {
                synchronized (Rs232Client.class) {
                    gSession.write(data).await(3000);
                }
            }
        } catch (Exception ex) {
            GxwlLog.e("rs232 send error:" + ex.getMessage());
        }
    }


    /**
     * Receives the Messages produced by the decoder; an object that is not a Message fails the
     * cast and is ignored, and the adapter's default handling still runs.
     */
    class Rs232Handler extends IoHandlerAdapter {
        public Rs232Handler() {

        }

        @Override
        public void messageReceived(IoSession session, Object message) throws Exception {
            try {
                Message msg = (Message) message;

                if (msg != null) {
                    triggerMessageEvent(msg);
                }
            } catch (Exception e) {
            }
            super.messageReceived(session, message);
        }
    }

    /**
     * Only logs the timeout; it takes no action on the session.
     */
    class KeepAliveRequestTimeoutHandlerImpl implements KeepAliveRequestTimeoutHandler {
        //心跳检测连接超时
        @Override
        public void keepAliveRequestTimedOut(KeepAliveFilter filter, IoSession session) throws Exception {
            GxwlLog.i("RS232 keep alive timeout.");
        }
    }

    /**
     * The remote side is never treated as sending requests, and a message counts as a reply only
     * when it is a heartbeat (msgId 0x12, mt_8_11 0001, mt_12 1) with a positive parameter.
     */
    class KeepAliveMessageFactoryImpl implements KeepAliveMessageFactory {
        /**
         * Starts at Integer.MAX_VALUE so the first getHeartbeatIndex call wraps to 0.
         */
        private Long heartbeatIndex = Integer.MAX_VALUE + 0L;

        @Override
        public boolean isRequest(IoSession session, Object message) {

            return false;
        }

        @Override
        public boolean isResponse(IoSession session, Object message) {
            try {
                Message msg = (Message) message;
                if (msg.msgType.msgId == 0x12 && msg.msgType.mt_8_11.equals("0001") && msg.msgType.mt_12.equals("1")) {
                    MsgAppHeartbeat msgAppHeartbeat = new MsgAppHeartbeat();
                    msgAppHeartbeat.ackUnpack(msg.cData);
                    if (msgAppHeartbeat.getParam() > 0) {
                        return true;
                    }
                }
            } catch (Exception e) {
            }
            return false;
        }

        @Override
        public Object getRequest(IoSession session) {
            byte[] rt = null;
            try {
                MsgAppHeartbeat msgAppHeartbeat = new MsgAppHeartbeat();
                msgAppHeartbeat.setParam(getHeartbeatIndex());
                // Requests carry mt_12 set to 1 and responses built in getResponse carry 0, which
                // is what isResponse tells apart.
                msgAppHeartbeat.msgType.mt_12 = "1";
                msgAppHeartbeat.pack();
                rt = msgAppHeartbeat.toBytes();
            } catch (Exception e) {
            }
            return rt;
        }

        @Override
        public Object getResponse(IoSession session, Object request) {
            byte[] rt = null;
            try {
                Message msg = (Message) request;
                // The response reuses the request's payload and changes only mt_12; any failure
                // returns null.
                MsgAppHeartbeat msgAppHeartbeat = new MsgAppHeartbeat(msg.cData);
                msgAppHeartbeat.msgType.mt_12 = "0";
                msgAppHeartbeat.pack();
                rt = msgAppHeartbeat.toBytes();
            } catch (Exception e) {
            }
            return rt;
        }


        /**
         * Cycles through 0, 1, ... up to Integer.MAX_VALUE and then back to 0, e.g. MAX_VALUE-1,
         * MAX_VALUE, 0.
         */
        public Long getHeartbeatIndex() {
            if (heartbeatIndex < Integer.MAX_VALUE) {
                heartbeatIndex++;
            } else {
                heartbeatIndex = 0L;
            }
            return heartbeatIndex;
        }
    }

    /**
     * Hands the same encoder and decoder to every session, so the decoder's timing fields are
     * shared by all sessions of this connector.
     */
    class ByteArrayCodecFactory implements ProtocolCodecFactory {
        private Rs232ByteArrayEncoder encoder;
        private Rs232ByteArrayDecoder decoder;

        public ByteArrayCodecFactory() {
            encoder = new Rs232ByteArrayEncoder();
            decoder = new Rs232ByteArrayDecoder();
        }

        public ProtocolEncoder getEncoder(IoSession session) throws Exception {
            return encoder;
        }

        public ProtocolDecoder getDecoder(IoSession session) throws Exception {
            return decoder;
        }
    }

    class Rs232ByteArrayEncoder extends ProtocolEncoderAdapter {
        @Override
        public void encode(IoSession session, Object message,
                           ProtocolEncoderOutput out) throws Exception {

            // Only byte arrays are encoded, and any other object produces no output. The buffer
            // starts at 1024 bytes and grows for larger arrays, and flip readies it for writing
            // out.
            if (message instanceof byte[]) {

                IoBuffer buf = IoBuffer.allocate(1024);
                buf.setAutoExpand(true);
                buf.put((byte[]) message);
                buf.flip();
                out.write(buf);
                out.flush();
            }
        }

    }

    /**
     * Frame layout: 0x5A, four bytes, an address byte on RS485, a two-byte unsigned data length,
     * then the data and two trailing bytes; checkCrc validates the whole frame.
     */
    public class Rs232ByteArrayDecoder extends CumulativeProtocolDecoder {
        /**
         * lastReceiveTime is when data last arrived and lastRemaining counts bytes held back
         * waiting for the rest of a frame; together they let a stale partial frame be skipped.
         */
        private long lastReceiveTime = SystemClock.now();
        private int lastRemaining = 0;

        @Override
        protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out)
                throws Exception {

            try {
                if (in.remaining() > 0) {
                    // If no data has arrived for longer than RECEIVE_TIMEOUT, the position jumps
                    // past the lastRemaining bytes held over from the previous call, dropping that
                    // partial frame.
                    if ((SystemClock.now() - lastReceiveTime) > RECEIVE_TIMEOUT) {
                        in.position(lastRemaining);   //丢弃3秒没有新数据的脏数据包
                        lastRemaining = 0;
                    }

                    lastReceiveTime = SystemClock.now();

                    int msgPosition = in.position();
                    byte head = in.get();   //第一个报文头

                    // Bytes before a 0x5A are skipped; if none is found, returning false leaves
                    // them consumed and MINA waits for more input.
                    while (head != (byte) 0x5A) {
                        if (in.remaining() > 0) {
                            msgPosition = in.position();
                            head = in.get();//读取下一个报文头
                        } else {
                            return false;
                        }
                    }

                    // At least 7 bytes must follow the header before the fields are read;
                    // otherwise the position rewinds to the 0x5A and the decoder waits.
                    if (in.remaining() < 7) {  //判断是否报文头和长度的最小数据数量
                        //非完整数据包，保留在缓存数据即可
                        in.position(msgPosition); //数据没到，还原读取位置
                        lastRemaining = in.remaining();
                        return false;
                    }

                    // The mark sits just after the 0x5A, so a bad length can resume scanning from
                    // the next byte.
                    in.mark();

                    byte[] cc = new byte[4];
                    in.get(cc);

                    if (isRs485) {
                        // RS485 frames carry an extra address byte
                        in.get();
                    }

                    int dataLen = in.getUnsignedShort();
                    if (dataLen >= 0 && dataLen <= 1024) {
                        // Total frame size, e.g. dataLen 10 gives 10 + 7 + 2 = 19 bytes, or 20 on
                        // RS485.
                        int msgLen = dataLen + 7 + 2;  //计算出消息长度
                        if (isRs485) {
                            msgLen = msgLen + 1;
                        }
                        in.position(msgPosition);    //回退到首次读取的位置
                        // If the frame is not complete yet, the buffer rewinds to its header,
                        // which stays buffered until more bytes arrive.
                        if (in.remaining() < msgLen) {    //剩余长度不够本次读取帧的长度 extend find new input data entire packet
                            //非完整数据包，保留在缓存数据即可
                            lastRemaining = in.remaining();
                            return false;
                        } else {
                            //1根据长度读取完整数据
                            byte[] msgByte = new byte[msgLen];
                            in.get(msgByte);
                            if (msgByte != null) {
                                Message msg = new Message(msgByte);
                                // A frame that fails checkCrc is consumed and dropped without
                                // being passed on.
                                if (msg.checkCrc()) {
                                    out.write(msg);
                                }
                            }

                            lastRemaining = 0;

                            // Returning true makes MINA call doDecode again for a further frame
                            // already in the buffer.
                            if (in.remaining() > 0) {//粘包处理，当在报文解析晚之后发现还有数据可继续向后继进续读，避免走io框架进入新的解析流程
                                return true;//继续解码
                            } else {
                                return false;
                            }
                        }
                    } else {//读取的长度字节非有效值，则指向重新开始
                        // A length above 1024 means this 0x5A was not a real header, so the
                        // decoder resets to the mark and returns true, and scanning resumes with
                        // the following byte.
                        in.reset();//回退读取下一个报文头
                        return true;
                    }
                }

                lastRemaining = 0;
                return false;
            }catch (Exception e){
            }
            // Reached only when an exception was caught; the error is logged and the decoder waits
            // for more data.
            GxwlLog.e("=============================== RS232 decode error. ==================================");

            return false;
        }
    }
}
