/*
 * Maintains an outbound TCP connection to a reader with Apache MINA, sending raw byte arrays and
 * passing received bytes to one onReceived handler. The constructor wires a connector with a
 * pass-through byte codec, a session handler and a service listener, then starts doConnect on a
 * pool thread. doConnect waits the reconnect interval before each attempt. When a session opens,
 * the handler stores it in gSession and sets opened, which send checks; when that session closes,
 * both are cleared, and the listener starts a new doConnect loop once the session is destroyed.
 * dispose closes the session, disposes the connector and wakes any waiting loop so it exits.
 */
package com.melrero.device.reader.dal;

import com.melrero.device.reader.dal.base.HandlerBaseRecv;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetReaderTime;
import com.melrero.device.reader.protocol.gxwl.MsgAppHeartbeat;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.ThreadPoolUtils;

import java.net.InetSocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.service.IoService;
import org.apache.mina.core.service.IoServiceListener;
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
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * gSession, opened and triggerMessageEvent are inherited from BaseConnect and shared by the
 * handler, send and dispose.
 */
public class TcpClientTransport extends BaseConnect {

    /**
     * Receives every chunk of bytes read from the socket; while it is null, received data is
     * dropped.
     */
    public HandlerBaseRecv onReceived;

    private IoConnector connector;
    /**
     * Connect timeout in milliseconds set on the connector, so it bounds how long each attempt in
     * doConnect can block.
     */
    private int connTimeout = 3000;
    /**
     * Delay in milliseconds before every connect attempt, including the first; replaced by the
     * TcpClientInterval setting when that parses as an integer.
     */
    private int reconnInterval = 10000;

    /**
     * Monitor doConnect waits on between attempts; dispose notifies it so a waiting loop re-checks
     * connector at once instead of sleeping out the interval.
     */
    private Object lockReconnect = new Object();

    protected void triggerReceivedEvent(byte[] msg) {
        try {
            if (onReceived != null) {
                // Locking on the handler object serializes callbacks, so it never runs for two
                // chunks at once; any exception it throws is swallowed here.
                synchronized (onReceived) {
                    onReceived.received(msg);
                }
            }
        } catch (Exception ex) {
        }
    }

    public TcpClientTransport() {
    }

    /**
     * Only configures the connector and returns; the first attempt runs on a pool thread after
     * reconnInterval, so no session exists right after construction.
     */
    public TcpClientTransport(String address, int port) throws Exception {
        connector = new NioSocketConnector();
        connector.setConnectTimeoutMillis(connTimeout);
        connector.getFilterChain().addLast("gxCoder", new ProtocolCodecFilter(new ByteArrayCodecFactory()));

        connector.setHandler(new TcpClientHandler());
        connector.addListener(new TcpClientListener());
        connector.setDefaultRemoteAddress(new InetSocketAddress(address, port));

        try {
            // Any failure reading or parsing the setting keeps the 10000 ms default.
            reconnInterval = Integer.parseInt(Settings.getUseSettingItem("TcpClientInterval").Value);
        } catch (Exception ex) {
        }

        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                doConnect();
            }
        });
    }

    @Override
    public void send(Message msg) {
    }

    @Override
    public void sendAwait(Message msg) {
    }

    @Override
    public void send(byte[] data) {
        // Null or empty data, no session, or a session not yet marked opened all make the call a
        // silent no-op; nothing is queued for later.
        if (data == null || data.length <= 0) {
            return;
        }
        if (gSession == null) {
            return;
        }
        try {
            if (opened) {
                // Writes from all instances share one class-level lock, so concurrent calls hand
                // their arrays to MINA one at a time; the write's result is not checked.
                synchronized (TcpClientTransport.class) {
                    gSession.write(data);
                }
            }
        } catch (Exception ex) {
            GxwlLog.e("tcp client send error:" + ex.getMessage());
        }
    }

    @Override
    public void sendAwait(byte[] data) {
    }

    @Override
    public void dispose() {
        try {
            // Nulling gSession after closing makes later send calls return early.
            if (gSession != null) {
                gSession.closeNow();
                gSession = null;
            }
            if (connector != null) {
                connector.dispose();
                connector = null;
            }
            // Wakes doConnect, which leaves its loop because connector is now null.
            synchronized (lockReconnect) {
                lockReconnect.notifyAll();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Static, so the timeout count is shared by every instance and carries across sessions; it is
     * reset only when a session is closed for timing out.
     */
    protected static int KA_RETRY_COUNT = 0;
    protected static int KA_RETRY_MAX = 3;

    class KeepAliveRequestTimeoutHandlerImpl implements KeepAliveRequestTimeoutHandler {
        @Override
        public void keepAliveRequestTimedOut(KeepAliveFilter filter, IoSession session) throws Exception {
            try {
                // Timeouts reported for a session other than the current gSession are ignored.
                if (gSession != null && gSession.getId() == session.getId()) {
                    // With a maximum of 3, the first three timeouts raise the count to 1, 2 and 3,
                    // and the fourth closes the session, which leads the listener to reconnect.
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

    class KeepAliveMessageFactoryImpl implements KeepAliveMessageFactory {

        /**
         * Starts at Integer.MAX_VALUE so the first getHeartbeatIndex call wraps it to 1.
         */
        private Long heartbeatIndex = Integer.MAX_VALUE * 1L;

        public boolean isRequest(IoSession session, Object message) {
            // Returning false means no incoming message is treated as a peer heartbeat request, so
            // the filter never answers with getResponse.
            return false;
        }

        public boolean isResponse(IoSession session, Object message) {
            try {
                Message msg = (Message) message;
                // A reply counts only when it is message id 18 with these type fields and a
                // positive heartbeat parameter; anything else, including an object whose cast to
                // Message throws, yields false.
                if (msg.msgType.msgId == 18 &&
                    msg.msgType.mt_8_11.equals("0001") &&
                    msg.msgType.mt_12.equals("1")) {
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

        public Object getRequest(IoSession session) {
            byte[] rt = null;
            try {
                MsgAppHeartbeat msgAppHeartbeat = new MsgAppHeartbeat();
                msgAppHeartbeat.setParam(getHeartbeatIndex());
                // mt_12 set to 1 marks an outgoing heartbeat, the same flag isResponse checks on
                // replies; if building the message fails, null is returned.
                msgAppHeartbeat.msgType.mt_12 = "1";
                msgAppHeartbeat.pack();
                rt = msgAppHeartbeat.toBytes();
            } catch (Exception ex) {
            }
            return rt;
        }

        public Object getResponse(IoSession session, Object request) {
            byte[] rt = null;
            try {
                Message msg = (Message) request;
                MsgAppHeartbeat msgAppHeartbeat = new MsgAppHeartbeat(msg.cData);
                // Rebuilds the heartbeat from the request payload and sets the flag to 0 before
                // packing.
                msgAppHeartbeat.msgType.mt_12 = "0";
                msgAppHeartbeat.pack();
                rt = msgAppHeartbeat.toBytes();
            } catch (Exception ex) {
            }
            return rt;
        }

        public Long getHeartbeatIndex() {
            // Cycles through 1 to Integer.MAX_VALUE: at the maximum it resets to 1, otherwise it
            // increments, so 0 is never produced.
            if (heartbeatIndex < Integer.MAX_VALUE * 1L) {
                heartbeatIndex++;
            } else {
                heartbeatIndex = 1L;
            }
            return heartbeatIndex;
        }

    }

    class ByteArrayCodecFactory implements ProtocolCodecFactory {

        /**
         * One encoder and decoder pair is handed to every session; neither holds per-session
         * fields.
         */
        private ByteArrayEncoder encoder;
        private ByteArrayDecoder decoder;

        public ByteArrayCodecFactory() {
            this.encoder = new ByteArrayEncoder();
            this.decoder = new ByteArrayDecoder();
        }

        public ProtocolEncoder getEncoder(IoSession session) throws Exception {
            return encoder;
        }

        public ProtocolDecoder getDecoder(IoSession session) throws Exception {
            return decoder;
        }
    }

    public class ByteArrayDecoder extends CumulativeProtocolDecoder {
        @Override
        protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
            boolean result = true;
            try {
                // Hands on the whole accumulated buffer unparsed, consuming it; no framing happens
                // at this layer, so onReceived may get partial or merged messages.
                out.write(in.getSlice(in.remaining()));
            } catch (Exception ex) {
                GxwlLog.e("=============================== RS232 decode error. ==================================");
                // Returning false makes the cumulative decoder stop and keep any unread bytes for
                // the next read; returning true after consuming everything ends the decode loop
                // because nothing remains.
                result = false;
            }

            return result;
        }

    }

    class ByteArrayEncoder extends ProtocolEncoderAdapter {
        public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
            if (message instanceof byte[]) {
                // The buffer starts at 1024 bytes and auto-expands, so larger arrays still fit;
                // flip limits it to the written length for sending. Messages that are not byte
                // arrays produce no output.
                IoBuffer buf = IoBuffer.allocate(1024);
                buf.setAutoExpand(true);
                buf.put((byte[]) message);
                buf.flip();
                out.write(buf);
                out.flush();
            }
        }
    }

    class TcpClientHandler extends IoHandlerAdapter {

        public TcpClientHandler() {
        }

        @Override
        public void messageReceived(IoSession session, Object message) throws Exception {
            try {
                // The decoder outputs an IoBuffer slice, so this copies its remaining bytes into a
                // new array before raising the received event; other message types are ignored.
                if (message instanceof IoBuffer) {
                    IoBuffer buf = (IoBuffer) message;
                    int len = buf.remaining();
                    byte[] bRcev = new byte[len];
                    buf.get(bRcev);
                    triggerReceivedEvent(bRcev);
                }
            } catch (Exception ex) {
            }
            super.messageReceived(session, message);
        }

        @Override
        public void sessionCreated(IoSession session) throws Exception {
            SocketSessionConfig cfg = (SocketSessionConfig) session.getConfig();
            cfg.setReceiveBufferSize(1024);
            cfg.setReadBufferSize(1024);
            cfg.setKeepAlive(true);
            // A linger of 0 makes a socket close drop unsent data and reset the connection instead
            // of shutting down gracefully.
            cfg.setSoLinger(0);
            GxwlLog.i("[client] session created.");
            super.sessionCreated(session);
        }

        @Override
        public void sessionOpened(IoSession session) throws Exception {
            try {
                // gSession and opened are set first so send works as soon as the session is
                // reported open; then a reader-time request message is raised through
                // triggerMessageEvent.
                gSession = session;
                opened = true;
                triggerMessageEvent(new MsgAppGetReaderTime());
                GxwlLog.i("[client] connect success.");
            } catch (Exception ex) {
            }
            super.sessionOpened(session);
        }

        @Override
        public void sessionClosed(IoSession session) throws Exception {
            try {
                // Comparing by id stops a close event from an older session from clearing a newer
                // one that has already replaced it.
                if (gSession != null && session.getId() == gSession.getId()) {
                    opened = false;
                    gSession = null;
                    GxwlLog.i("[TcpClient]client session closed.");
                }
            } catch (Exception ex) {
            }
            super.sessionClosed(session);
        }

    }

    class TcpClientListener implements IoServiceListener {
        @Override
        public void serviceActivated(IoService service) throws Exception {
        }

        @Override
        public void serviceIdle(IoService service, IdleStatus idleStatus) throws Exception {
            if (idleStatus == IdleStatus.BOTH_IDLE) {
            }
        }

        @Override
        public void serviceDeactivated(IoService service) throws Exception {
        }

        @Override
        public void sessionCreated(IoSession session) throws Exception {
        }

        @Override
        public void sessionClosed(IoSession session) throws Exception {
        }

        @Override
        public void sessionDestroyed(IoSession session) throws Exception {
            // Each destroyed session starts its own loop, including one closed by dispose; that
            // loop exits once connector is null.
            GxwlLog.i("[client] session destroyed. reconnect now.");
            // The retry loop runs on a pool thread, as in the constructor, so the I/O thread
            // delivering this event is not held while it waits and connects.
            ThreadPoolUtils.run(new Runnable() {
                @Override
                public void run() {
                    doConnect();
                }
            });
        }
    }

    // Retries connecting until a session is up or the connector is disposed.
    public void doConnect() {
        // failCount only feeds the log line; it wraps to 0 at Long.MAX_VALUE rather than
        // overflowing.
        long failCount = 0;
        while (connector != null) {
            try {
                synchronized (lockReconnect) {
                    // Waiting before the attempt delays even the first connect by reconnInterval;
                    // a notify from dispose or an interrupt just ends the wait early.
                    lockReconnect.wait(reconnInterval);
                }
            } catch (Exception ex) {
            }

            try {
                ConnectFuture future = connector.connect();
                // Blocks until the attempt settles, bounded by connTimeout; an exception from a
                // failed connect is caught below and counted as a failure.
                future.awaitUninterruptibly();
                if (future.getSession() != null && future.getSession().isConnected()) {
                    // Only a connected session leaves the loop; the handler's sessionOpened then
                    // stores it in gSession.
                    break;
                }
            } catch (Exception ex) {
            }

            if (failCount < Long.MAX_VALUE) {
                failCount++;
            } else {
                failCount = 0;
            }

            GxwlLog.i("[client] connect failure[" + failCount + "].");
        }
    }

}
