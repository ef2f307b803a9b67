/*
 * Runs a single-client TCP server for framed reader messages on the given port, built on MINA.
 * Inbound bytes pass through ServerByteArrayDecoder, which cuts 'Z'-started, length-prefixed
 * frames and keeps only those passing checkCrc. They then pass the keep-alive filter and reach
 * TcpServerHandler, which hands each Message to triggerMessageEvent. Outbound, send and sendAwait
 * write byte arrays to the one tracked session gSession only while opened is true, and
 * ServerByteArrayEncoder copies them into buffers. The handler sets and clears gSession and opened
 * as sessions open and close, and the keep-alive parts close that session after repeated
 * unanswered heartbeats.
 */
package com.melrero.device.reader.dal;

import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetReaderTime;
import com.melrero.device.reader.protocol.gxwl.MsgAppHeartbeat;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.SystemClock;

import java.net.InetSocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoAcceptor;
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
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class TcpServer extends BaseConnect {

    /**
     * Static, so the timeout count is shared by every TcpServer instance; it is reset when the
     * tracked session closes or when the keep-alive handler closes it.
     */
    protected static  int KA_RETRY_COUNT = 0;
    protected static  int KA_RETRY_MAX = 3;


    IoAcceptor acceptor = null;

    /**
     * Stored by the port constructor, though the bind there uses the argument itself.
     */
    private int port = 8160;

    /**
     * Creates no acceptor, so no port is bound and dispose does nothing.
     */
    public TcpServer(){

    }

    public TcpServer(int serverPort) throws Exception {
        this.port = serverPort;
        acceptor = new NioSocketAcceptor();
        // The codec filter is added before the heartbeat filter. Keep-alive therefore sees decoded
        // Message objects on the way in, while its byte[] requests are turned into buffers by the
        // encoder on the way out.
        acceptor.getFilterChain().addLast("gxCoder", new ProtocolCodecFilter(new ByteArrayCodecFactory()));
        acceptor.getSessionConfig().setReadBufferSize(1024);
        acceptor.getSessionConfig().setWriteTimeout(500);
        acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, IDLE_TIMEOUT);

        acceptor.setHandler(new TcpServerHandler());

        KeepAliveMessageFactory heartBeatFactory = new KeepAliveMessageFactoryImpl();
        KeepAliveRequestTimeoutHandler heartBeatHandler = new KeepAliveRequestTimeoutHandlerImpl();
        KeepAliveFilter heartBeat = new KeepAliveFilter(heartBeatFactory, IdleStatus.BOTH_IDLE, heartBeatHandler);
        // Forwarding lets idle events still reach TcpServerHandler.sessionIdle after the filter
        // has sent its heartbeat request.
        heartBeat.setForwardEvent(true);
        heartBeat.setRequestInterval(KEEP_ALIVE_INTERVAL);
        heartBeat.setRequestTimeout(KEEP_ALIVE_TIMEOUT);
        acceptor.getFilterChain().addLast("heartbeat", heartBeat);

        acceptor.bind(new InetSocketAddress("0.0.0.0", serverPort));
        GxwlLog.i("tcp server initialized.");
    }

    /**
     * 发送数据
     */
    public void send(Message msg) {
        try {
            // A message that already carries msgData is sent as is. Otherwise ackPack builds its
            // content and toBytes(isRs485) frames it with the same extra-byte layout flag the
            // decoder reads. Failures are logged, not thrown.
            if (msg.msgData != null && msg.msgData.length > 0) {
                send(msg.msgData);
            } else {
                msg.ackPack();
                send(msg.toBytes(isRs485));
            }
        } catch (Exception ex) {
            GxwlLog.e("tcp server send error:" + ex.getMessage());
        }
    }

    /**
     * 发送数据
     */
    public void sendAwait(Message msg) {
        try {
            // Same choice of bytes as send(Message), but the write is waited on through
            // sendAwait(byte[]).
            if (msg.msgData != null && msg.msgData.length > 0) {
                sendAwait(msg.msgData);
            } else {
                msg.ackPack();
                sendAwait(msg.toBytes(isRs485));
            }
        } catch (Exception ex) {
            GxwlLog.e("tcp server send error:" + ex.getMessage());
        }
    }

    /**
     * 发送数据
     */
    public void send(byte[] data) {
        // Silently drops null or empty data and does nothing while there is no tracked session or
        // opened is false; the write is queued and not waited on.
        if (data != null && data.length > 0 && gSession != null) {
            try {
                if (opened) {
                    // The lock is on the class, so writes from every TcpServer instance are
                    // serialized, not just this one's.
                    synchronized (TcpServer.class) {
                        gSession.write(data);
                    }
                }
            } catch (Exception ex) {
                GxwlLog.e("tcp server send error:" + ex.getMessage());
            }
        }
    }

    /**
     * 发送数据
     */
    public void sendAwait(byte[] data) {
        if (data != null && data.length > 0 && gSession != null) {
            try {
                if (opened) {
                    WriteFuture wf = null;
                    synchronized (TcpServer.class) {
                        wf = gSession.write(data);
                    }
                    // The future is awaited outside the lock, so other senders are not held up;
                    // await gives up after 3000 ms and its result is not checked.
                    if (wf != null) {
                        wf.await(3000);
                    }
                }
            } catch (Exception ex) {
                GxwlLog.e("tcp server send error:" + ex.getMessage());
            }
        }
    }

    public void dispose() {
        try {
            if (acceptor != null) {
                // The tracked session is closed and cleared first so send stops writing to it at
                // once.
                if(gSession != null){
                    gSession.closeNow();
                    gSession = null;
                }

                // With close-on-deactivation set, unbind also closes sessions; the loop below
                // closes any that remain, including refused duplicate connections.
                acceptor.setCloseOnDeactivation(true);
                for (IoSession ss : acceptor.getManagedSessions().values()) {
                    ss.closeNow();
                }
                acceptor.unbind();
                acceptor.dispose();
                GxwlLog.d("acceptor isDisposed:[" + acceptor.isDisposed() + "]");
                // Nulling acceptor makes a second dispose call a no-op.
                acceptor = null;
            }
        } catch (Exception ex) {
            GxwlLog.e("tcp server disposeNormal error:" + ex.getMessage());
        }
    }

    class TcpServerHandler extends IoHandlerAdapter {

        public TcpServerHandler() {
        }

        @Override
        public void messageReceived(IoSession session, Object message) throws Exception {
            try {
                // The decoder emits only Message objects; anything else fails the cast, is ignored
                // by the empty catch, and still goes on to super.
                Message msg = (Message) message;
                if (msg != null) {
                    triggerMessageEvent(msg);
                }
            } catch (Exception ex) {

            }
            super.messageReceived(session, message);
        }


        @Override
        public void sessionCreated(IoSession session) throws Exception {
            // Per-socket options: 1 KB receive and read buffers, TCP keep-alive, and SO_LINGER 0,
            // under which closing the socket discards unsent data and resets the connection.
            SocketSessionConfig cfg = (SocketSessionConfig) session.getConfig();
            cfg.setReceiveBufferSize(1 << 10); // 设置输入缓冲区的大小
            cfg.setReadBufferSize(1 << 10); // 设置读缓冲区的大小
            cfg.setKeepAlive(true); // 启用保持活动状态
            cfg.setSoLinger(0); // 禁用/启用具有指定逗留时间（秒）的 Socket.SO_LINGER
            GxwlLog.d("[TcpServer]server session created.");
            super.sessionCreated(session);

        }

        @Override
        public void sessionOpened(IoSession session) throws Exception {
            try {
                //若已存在一个有效连接，则抛出异常
                if (gSession != null && gSession.isConnected() && gSession.isActive() && !gSession.isClosing()) {
                    // Only one client is served. While the tracked session is connected, active
                    // and not closing, the new session is closed, and the thrown exception is
                    // caught and logged below, leaving gSession and opened untouched.
                    session.closeNow();
                    throw new Exception("Repeated connection.");
                }

                opened = true;

                gSession = session;

                // Each accepted connection starts by passing a new MsgAppGetReaderTime to
                // triggerMessageEvent.
                triggerMessageEvent(new MsgAppGetReaderTime());

                GxwlLog.d("[TcpServer]server session opened.");
            } catch (Exception ex) {
                GxwlLog.e("[TcpServer] error [" + ex.getMessage() + "]");
            }
            super.sessionOpened(session);
        }

        @Override
        public void sessionClosed(IoSession session) throws Exception {
            try {
                // Only the tracked session clears state, so a refused duplicate that closes does
                // not wipe the active client's bookkeeping.
                if (gSession != null && session.getId() == gSession.getId()) {
                    GxChannelManager.getInstance().leaveChannel(GxSocket.getInstance().connect);
                    opened = false;
                    gSession = null;
                    // Resetting the timeout count gives the next client the full allowance of
                    // heartbeat retries.
                    KA_RETRY_COUNT = 0;
                    GxwlLog.d("[TcpServer]server session closed.");
                }
            } catch (Exception ex) {
                GxwlLog.e("[TcpServer]server session disposeNormal error.");
            }

            super.sessionClosed(session);
        }

        @Override
        public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
            if(status == IdleStatus.BOTH_IDLE){
            }
            super.sessionIdle(session, status);
        }

    }

    /**
     * Every session gets the same encoder and decoder, so the decoder's timing fields are shared
     * across sessions; its count of kept bytes starts again with each new session.
     */
    class ByteArrayCodecFactory implements ProtocolCodecFactory {

        private ServerByteArrayEncoder encoder;

        private ServerByteArrayDecoder decoder;

        public ByteArrayCodecFactory() {

            encoder = new ServerByteArrayEncoder();
            decoder = new ServerByteArrayDecoder();
        }

        public ProtocolEncoder getEncoder(IoSession session) throws Exception {
            return encoder;
        }

        public ProtocolDecoder getDecoder(IoSession session) throws Exception {
            return decoder;
        }

    }

    class ServerByteArrayEncoder extends ProtocolEncoderAdapter {

        @Override
        public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
            // Only byte arrays are encoded; other messages produce no output.
            if (message instanceof byte[]) {
                // The buffer starts at 1024 bytes and auto-expands, so larger arrays are still
                // copied whole; flip sets the limit to the written bytes before it is handed on.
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
     * Cuts frames made of 'Z', four bytes, one extra byte when isRs485, a two-byte unsigned data
     * length, the data and two trailing bytes. For example, a data length of 10 gives 7 + 10 + 2 =
     * 19 bytes, or 20 with isRs485.
     */
    public class ServerByteArrayDecoder extends CumulativeProtocolDecoder {

        /**
         * Time of the last call with data; a gap longer than RECEIVE_TIMEOUT since then marks kept
         * bytes as stale.
         */
        private long lastReceiveTime = SystemClock.now();
        /**
         * Count of bytes left unconsumed for the next call, which CumulativeProtocolDecoder keeps
         * at the start of the buffer.
         */
        private int lastRemaining = 0;
        private IoSession lastSession = null;

        @Override
        protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
            try {
                if (in.remaining() > 0) {
                    // A new session keeps no bytes of the last one, so there is nothing to skip.
                    if (session != lastSession) {
                        lastSession = session;
                        lastRemaining = 0;
                    }
                    // After a gap longer than RECEIVE_TIMEOUT, the position skips the
                    // lastRemaining bytes kept from the earlier call, so a stale partial frame is
                    // dropped and scanning starts at the new bytes.
                    if(SystemClock.now() - lastReceiveTime > RECEIVE_TIMEOUT){
                        in.position(lastRemaining);
                        lastRemaining = 0;
                    }
                    lastReceiveTime = SystemClock.now();
                    // msgPosition ends on the 'Z' itself. Bytes before the first 'Z' are skipped,
                    // and if none is found the position is at the end, so returning false discards
                    // every scanned byte.
                    int msgPosition = in.position();
                    byte sign = in.get();
                    while (sign != 'Z') {
                        if (in.remaining() <= 0) {
                            return false;
                        }
                        msgPosition = in.position();
                        sign = in.get();
                    }

                    // Fewer than seven bytes after the 'Z' cannot hold the header, so the position
                    // goes back to the 'Z' and the partial frame is kept for the next call.
                    if (in.remaining() < 7) {
                        in.position(msgPosition);
                        lastRemaining = in.remaining();
                        return false;
                    }

                    // The mark sits just after the 'Z', where in.reset returns for oversized
                    // lengths.
                    in.mark();
                    byte[] cc = new byte[4];
                    in.get(cc);
                    if (isRs485) {
                        in.get();
                    }
                    int dataLen = in.getUnsignedShort();

                    // Lengths above 1024 rewind to just after this 'Z', and the next call scans on
                    // at once for another start byte.
                    if (dataLen >= 0 && dataLen <= 1024) {

                        int msgLen = 7 + dataLen + 2;
                        if (isRs485) {
                            msgLen++;
                        }
                        // Rewinds to the 'Z' so the whole frame, start byte included, is copied;
                        // if it has not all arrived, the bytes are kept and decoding waits for
                        // more.
                        in.position(msgPosition);
                        if (in.remaining() < msgLen) {
                            lastRemaining = in.remaining();
                            return false;
                        }

                        byte[] msgByte = new byte[msgLen];
                        in.get(msgByte);
                        if (msgByte != null) {
                            Message msg = new Message(msgByte);
                            // A frame whose checkCrc fails is consumed but not passed on.
                            if(msg.checkCrc()){
                                out.write(msg);
                            }
                        }
                        lastRemaining = 0;
                        // True while bytes remain, so CumulativeProtocolDecoder calls again for
                        // the next frame.
                        return in.remaining() > 0;
                    } else {
                        in.reset();
                        lastRemaining = 0;
                        return true;
                    }
                } else {
                    lastRemaining = 0;
                    return false;
                }
            } catch (Exception ex) {
                GxwlLog.e("=============================== Tcp server decode error. ==================================");
            }
            return false;
        }
    }

    class KeepAliveMessageFactoryImpl implements KeepAliveMessageFactory {
        /**
         * Starts at Integer.MAX_VALUE so the first getHeartbeatIndex call wraps it to 1.
         */
        private Long heartbeatIndex = (long) Integer.MAX_VALUE;   //本次请求的ID
        @Override
        public boolean isRequest(IoSession session, Object message) {
            // No incoming message is treated as a heartbeat request, so the filter never answers
            // one on its own.
            return false;
        }

        @Override
        public boolean isResponse(IoSession session, Object message) {
            try {
                Message msg = (Message) message;
                // A reply counts only when msgId is 0x12, mt_8_11 is "0001", mt_12 is "1" and the
                // unpacked parameter is positive; any other message, or a failed cast, returns
                // false.
                if (msg.msgType.msgId == 0x12 && msg.msgType.mt_8_11.equals("0001") && msg.msgType.mt_12.equals("1")) {
                    MsgAppHeartbeat msgAppHeartbeat = new MsgAppHeartbeat();
                    msgAppHeartbeat.ackUnpack(msg.cData);
                    if (msgAppHeartbeat.getParam() > 0) {
                        return true;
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
                // Each request carries the next index from getHeartbeatIndex and mt_12 set to "1";
                // if building fails, null is returned.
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
                // Builds a reply from the request's cData with mt_12 set to "0"; any failure
                // returns null.
                Message msg = (Message) request;
                MsgAppHeartbeat msgAppHeartbeat = new MsgAppHeartbeat(msg.cData);
                msgAppHeartbeat.msgType.mt_12 = "0";
                msgAppHeartbeat.pack();
                rt = msgAppHeartbeat.toBytes();
            } catch (Exception ex) {
            }
            return rt;
        }

        public Long getHeartbeatIndex() {
            // Values run 1, 2, and so on up to Integer.MAX_VALUE, then wrap back to 1.
            if (heartbeatIndex < Integer.MAX_VALUE) {
                heartbeatIndex++;
            } else {
                heartbeatIndex = 1L;
            }
            return heartbeatIndex;
        }


    }


    class KeepAliveRequestTimeoutHandlerImpl implements KeepAliveRequestTimeoutHandler {
        public void keepAliveRequestTimedOut(KeepAliveFilter filter, IoSession session)
                throws Exception {
            try {
                // Only timeouts on the tracked session count. With KA_RETRY_MAX 3, the first three
                // timeouts raise the count from 0 to 1, 2 and 3, and the fourth closes the session
                // and resets the count.
                if (gSession != null && gSession.getId() == session.getId()) {
                    if (KA_RETRY_COUNT >= KA_RETRY_MAX) {
                        session.closeNow();
                        KA_RETRY_COUNT = 0;
                    } else {
                        KA_RETRY_COUNT++;
                    }
                }
            } catch (Exception ex) {

            }
        }
    }
}
