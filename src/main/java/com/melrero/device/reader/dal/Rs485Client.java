/*
 * Connects to an RS-485 serial line through MINA and turns the byte stream into framed Message
 * objects addressed to this device, which Rs485Handler passes to triggerMessageEvent.
 * Rs485ByteArrayDecoder scans for a 'Z' head byte, reads a header with an address byte and a
 * two-byte data length, waits until the whole frame has arrived, keeps it only if its address
 * matches getRs485Address and checkCrc passes, and clears its address fields before emitting it.
 * Outgoing Message objects are stamped with this device's address and mt_13 "1", packed, turned
 * into bytes and written under a class-wide lock by send or sendAwait.
 */
package com.melrero.device.reader.dal;

import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgAppHeartbeat;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.SystemClock;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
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

public class Rs485Client extends BaseConnect {

    /**
     * These defaults are kept only by the no-argument constructor, which opens no port; the other
     * constructor overwrites both.
     */
    private String sPort = "/dev/ttyS3";
    private int iBaudRate = 115200;

    IoConnector connector;

    public Rs485Client() {
    }

    public Rs485Client(String sPort, int iBaudRate) throws Exception {
        // Set first because the decoder reads it on every frame to decide whether the header
        // carries an address byte, and send passes it to toBytes.
        isRs485 = true;
        this.sPort = sPort;
        this.iBaudRate = iBaudRate;

        connector = new SerialConnector();
        DefaultIoFilterChainBuilder chain = connector.getFilterChain();
        chain.addLast("gxCoder", new ProtocolCodecFilter(new ByteArrayCodecFactory()));

        SerialSessionConfig ssConfig = (SerialSessionConfig) (connector.getSessionConfig());
        ssConfig.setReadBufferSize(1024);
        ssConfig.setInputBufferSize(1024);
        ssConfig.setOutputBufferSize(1024);
        ssConfig.setWriteTimeout(500);
        ssConfig.setIdleTime(IdleStatus.BOTH_IDLE, IDLE_TIMEOUT);
        connector.setHandler(new Rs485Handler());

        SerialAddress address = new SerialAddress(this.sPort, this.iBaudRate, SerialAddress.DataBits.DATABITS_8, SerialAddress.StopBits.BITS_1, SerialAddress.Parity.NONE, SerialAddress.FlowControl.NONE);
        ConnectFuture future = connector.connect(address);
        // await blocks until the connect attempt ends; if it failed, getSession throws, so the
        // constructor fails before opened is set.
        future.await();
        gSession = future.getSession();

        opened = true;
    }

    @Override
    public void dispose() {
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

    @Override
    public void send(Message msg) {
        try {
            // Outgoing frames get mt_13 "1" and this device's address; the decoder does the
            // reverse on accepted frames, setting mt_13 to "0" and the address to 0.
            msg.msgType.mt_13 = "1";
            msg.rs485Address = (byte) getRs485Address();

            // ackPack runs after the fields are set so the packed bytes carry them; an exception
            // from packing or conversion is logged and nothing is sent.
            msg.ackPack();

            send(msg.toBytes(isRs485));
        } catch (Exception ex) {
            GxwlLog.e("tcp server send error:" + ex.getMessage());
        }
    }

    @Override
    public void sendAwait(Message msg) {
        try {
            msg.msgType.mt_13 = "1";
            msg.rs485Address = (byte) getRs485Address();
            msg.ackPack();
            // Same stamping as send, but the byte path waits on the write.
            sendAwait(msg.toBytes(isRs485));
        } catch (Exception ex) {
            GxwlLog.e("tcp server send error:" + ex.getMessage());
        }
    }

    @Override
    public void send(byte[] data) {
        if (data != null && data.length > 0) {
            if (gSession == null) {
                return;
            }
            try {
                if (opened) {
                    // The lock is the class object, so writes from every instance of this class
                    // are serialised, not just writes to one port.
                    synchronized (Rs485Client.class) {
                        gSession.write(data);
                    }
                }
            } catch (Exception ex) {
                GxwlLog.e("tcp server send error:" + ex.getMessage());
            }
        }
    }

    @Override
    public void sendAwait(byte[] data) {
        if (data != null && data.length > 0) {
            if (gSession == null) {
                return;
            }
            try {
                if (opened) {
                    synchronized (Rs485Client.class) {
                        // Blocks for up to 3000 ms while still holding the class lock, so other
                        // writers wait as well.
                        gSession.write(data).await(3000);
                    }
                }
            } catch (Exception ex) {
                GxwlLog.e("tcp server send error:" + ex.getMessage());
            }
        }
    }

    /**
     * Only logs; this handler closes nothing when a heartbeat reply does not arrive.
     */
    class KeepAliveRequestTimeoutHandlerImpl implements KeepAliveRequestTimeoutHandler {
        @Override
        public void keepAliveRequestTimedOut(KeepAliveFilter filter, IoSession session) throws Exception {
            GxwlLog.i("RS485 keep alive timeout.");
        }
    }

    class KeepAliveMessageFactoryImpl implements KeepAliveMessageFactory {

        /**
         * Starts at Integer.MAX_VALUE so the first call to getHeartbeatIndex wraps to 0.
         */
        private Long heartbeatIndex = (long) Integer.MAX_VALUE;

        @Override
        public boolean isRequest(IoSession session, Object message) {
            // Returning false means no incoming message counts as a heartbeat request that the
            // keep-alive filter must answer.
            return false;
        }

        @Override
        public boolean isResponse(IoSession session, Object message) {
            try {
                Message msg = (Message) message;
                // A message counts as a heartbeat reply only when msgId is 18, mt_8_11 is "0001",
                // mt_12 is "1" and the unpacked parameter is above 0; anything else, including an
                // object that fails the cast, is not a reply.
                if (msg.msgType.msgId == 18 && msg.msgType.mt_8_11.equals("0001")) {
                    if (msg.msgType.mt_12.equals("1")) {
                        MsgAppHeartbeat msgAppHeartbeat = new MsgAppHeartbeat();
                        msgAppHeartbeat.ackUnpack(msg.cData);
                        if (msgAppHeartbeat.getParam() > 0) {
                            return true;
                        }
                    }
                }
            } catch (Exception ex) {
            }
            return false;
        }

        @Override
        public Object getRequest(IoSession session) {
            byte[] rt = null;
            try {
                MsgAppHeartbeat msgAppHeartbeat = new MsgAppHeartbeat();
                // Each request takes the next index; if building or packing fails, null is
                // returned.
                msgAppHeartbeat.setParam(getHeartbeatIndex());
                msgAppHeartbeat.msgType.mt_12 = "1";
                msgAppHeartbeat.pack();
                rt = msgAppHeartbeat.toBytes();
            } catch (Exception ex) {
            }
            return rt;
        }

        @Override
        public Object getResponse(IoSession session, Object request) {
            byte[] rt = null;
            try {
                Message msg = (Message) request;
                MsgAppHeartbeat msgAppHeartbeat = new MsgAppHeartbeat(msg.cData);
                // The reply reuses the request's payload and only changes mt_12 to "0".
                msgAppHeartbeat.msgType.mt_12 = "0";
                msgAppHeartbeat.pack();
                rt = msgAppHeartbeat.toBytes();
            } catch (Exception ex) {
            }
            return rt;
        }

        public Long getHeartbeatIndex() {
            // Yields 0, 1, 2 and so on up to Integer.MAX_VALUE, and the call after that returns 0
            // again.
            if (heartbeatIndex < Integer.MAX_VALUE) {
                heartbeatIndex++;
            } else {
                heartbeatIndex = 0L;
            }
            return heartbeatIndex;
        }
    }

    /**
     * The single decoder holds the partial-frame state, and this factory returns it for every
     * session.
     */
    class ByteArrayCodecFactory implements ProtocolCodecFactory {
        private Rs485ByteArrayEncoder encoder;
        private Rs485ByteArrayDecoder decoder;

        public ByteArrayCodecFactory() {
            this.encoder = new Rs485ByteArrayEncoder();
            this.decoder = new Rs485ByteArrayDecoder();
        }

        @Override
        public ProtocolEncoder getEncoder(IoSession ioSession) throws Exception {
            return encoder;
        }

        @Override
        public ProtocolDecoder getDecoder(IoSession ioSession) throws Exception {
            return decoder;
        }
    }

    public class Rs485ByteArrayDecoder extends CumulativeProtocolDecoder {
        /**
         * Time of the last non-empty read and the count of bytes kept from an unfinished frame;
         * together they let a frame left incomplete for longer than RECEIVE_TIMEOUT be dropped.
         */
        private long lastReceiveTime = SystemClock.now();
        private int lastRemaining = 0;

        @Override
        protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
            try {
                if (in.remaining() > 0) {
                    // The cumulative buffer starts with the lastRemaining bytes kept last time,
                    // followed by the new data; after a gap longer than RECEIVE_TIMEOUT, moving to
                    // lastRemaining skips the stale part and parsing starts at the new bytes.
                    if (SystemClock.now() - lastReceiveTime > RECEIVE_TIMEOUT) {
                        in.position(lastRemaining);
                        lastRemaining = 0;
                    }
                    lastReceiveTime = SystemClock.now();
                    // The paths that wait for the rest of a frame set the count again.
                    lastRemaining = 0;
                    int msgPosition = in.position();
                    // Bytes before a 'Z' are consumed and dropped; if the buffer ends without one,
                    // everything has been read, so returning false keeps nothing.
                    byte head = in.get();
                    //找报文头
                    while (head != 'Z'){
                        if (in.remaining() > 0){
                            msgPosition = in.position();
                            head = in.get();
                        }
                        else
                            return false;
                    }
                    //开始解析
                    if (in.remaining() < 7) {
                        in.position(msgPosition);
                        lastRemaining = in.remaining();
                        return false;
                    }
                    // The mark sits just after the head, so reset can resume the scan one byte
                    // past this 'Z'.
                    in.mark();
                    byte[] cc = new byte[4];
                    in.get(cc);

                    if (isRs485) {
                        int rs485Address = in.get() & 0xFF;
                        if (rs485Address != getRs485Address()) {
                            // A frame for another address is skipped by returning true with the
                            // position after its address byte; the decode loop then searches the
                            // rest for the next head.
                            return true;
                        }
                    }

                    int dataLen = in.getUnsignedShort();
                    if (dataLen >= 0 && dataLen <= 1024) {
                        // The length counts the head, four header bytes, the length field, the
                        // data and two trailing bytes, plus the address byte on RS-485; with
                        // dataLen 10 on RS-485 it is 7 + 10 + 2 + 1 = 20.
                        int msgLen = 7 + dataLen + 2;
                        if (isRs485) msgLen += 1;

                        in.position(msgPosition);
                        // lastRemaining is measured from the head, so it equals the number of
                        // bytes MINA keeps for the next call.
                        if (in.remaining() < msgLen) {
                            lastRemaining = in.remaining();
                            return false;
                        }
                        byte[] msgByte = new byte[msgLen];
                        in.get(msgByte);

                        Message msg = null;
                        if (msgByte != null) {
                            msg = new Message(msgByte);
                            // The address is checked again on the parsed Message; a frame that
                            // fails checkCrc is consumed without producing output.
                            if ((msg.rs485Address & 0xFF) != getRs485Address()) {
                                return true;
                            }
                            msg.msgType.mt_13 = "0";
                            msg.rs485Address = 0;
                            if (msg.checkCrc()) {
                                out.write(msg);
                            }
                        }
                        lastRemaining = 0;
                        // Returning true only while bytes remain makes the decoder try the next
                        // frame in the same buffer.
                        if (in.remaining() > 0){
                            return true;
                        }
                    } else {
                        // An out-of-range length means this 'Z' did not start a frame, so the scan
                        // restarts one byte after it.
                        in.reset();
                        return true;
                    }
                }
                lastRemaining = 0;
                return false;
            } catch (Exception ex) {
                // After an exception the method returns false with whatever bytes are still
                // unread, and MINA keeps those for the next call.
                GxwlLog.e("=============================== RS485 decode error. ==================================");
            }
            return false;
        }
    }

    class Rs485ByteArrayEncoder extends ProtocolEncoderAdapter {
        public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
            if (message instanceof byte[]) {
                // The buffer starts at 1024 bytes and grows for longer arrays; flip makes the
                // written bytes readable. Objects other than byte[] produce no output.
                IoBuffer buf = IoBuffer.allocate(1024);
                buf.setAutoExpand(true);
                buf.put((byte[]) message);
                buf.flip();
                out.write(buf);
                out.flush();
            }
        }
    }

    class Rs485Handler extends IoHandlerAdapter {

        public Rs485Handler() {
        }

        @Override
        public void messageReceived(IoSession session, Object message) throws Exception {
            try {
                // Only Message objects come out of the decoder; a cast failure or an exception in
                // triggerMessageEvent is swallowed, and the message still reaches the base
                // handler.
                Message msg = (Message) message;
                if (msg != null) {
                    triggerMessageEvent(msg);
                }
            } catch (Exception ex) {
            }
            super.messageReceived(session, message);
        }
    }
}
