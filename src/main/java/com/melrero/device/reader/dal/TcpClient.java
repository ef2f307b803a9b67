/*
 * Keeps one TCP client connection to a configured server address with Apache MINA, and reconnects
 * whenever a session is destroyed. The constructor builds a connector whose filter chain first
 * turns incoming bytes into Message frames and then runs a heartbeat filter. It then starts
 * doConnect on the thread pool, which pauses (or restarts WiFi), connects and retries until a
 * session is connected. The handler stores the open session in gSession and sets opened, which the
 * send methods check before writing, and hands decoded messages to triggerMessageEvent. A
 * destroyed session makes the listener start doConnect again, while dispose closes everything and
 * nulls the connector so the loop ends.
 */
package com.melrero.device.reader.dal;

import com.melrero.device.reader.manager.wifi.WifiOperator;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetReaderTime;
import com.melrero.device.reader.protocol.gxwl.MsgAppHeartbeat;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.SystemClock;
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
 * TCP客户端。
 */
public class TcpClient extends BaseConnect {

    /**
     * Null once dispose has run; doConnect's while loop tests it to know when to stop.
     */
    private IoConnector connector;

    /**
     * Static, so the heartbeat timeout count and limit are shared by every TcpClient; doConnect
     * sets the limit to 1 when WiFi checking is on, and the timeout handler resets the count only
     * after it closes a session.
     */
    protected static int KA_RETRY_COUNT = 0;
    protected static int KA_RETRY_MAX = 3;

    private int connTimeout = 3000; // 连接超时时间（毫秒）

    private int reconnInterval = 10000;//重连间隔时间
    /**
     * doConnect waits on this between attempts when WiFi checking is off, and dispose notifies it
     * so that wait ends at once.
     */
    private Object lockReconnect = new Object();// 线程锁

    /**
     * Chooses doConnect's pause: a WifiOperator restart when true, a plain wait of reconnInterval
     * when false.
     */
    private boolean checkWifiState = true;//标识检查WIFI状态
    private int checkWifiStateInterval = 3000;

    /**
     * 客户端（构造）。
     */
    public TcpClient() {
    }

    /**
     * 客户端（构造）。
     *
     * @param address 服务端地址。
     * @param port    服务端端口。
     * @throws Exception 异常信息。
     */
    public TcpClient(String address, int port) throws Exception {
        connector = new NioSocketConnector();

        connector.setConnectTimeoutMillis(connTimeout);
        // The codec comes before the heartbeat filter, so the heartbeat filter sees decoded
        // Message objects on receipt, and the byte[] heartbeats it writes pass back through the
        // encoder.
        connector.getFilterChain().addLast("gxCoder", new ProtocolCodecFilter(new ByteArrayCodecFactory())); //1、编解码
        connector.setHandler(new TcpClientHandler()); //2、业务逻辑
        connector.addListener(new TcpClientListener());

        InetSocketAddress soAddress = new InetSocketAddress(address, port);
        connector.setDefaultRemoteAddress(soAddress);

        //心跳包
        KeepAliveMessageFactory heartBeatFactory = new KeepAliveMessageFactoryImpl();
        KeepAliveRequestTimeoutHandler heartBeatHandler = new KeepAliveRequestTimeoutHandlerImpl();
        // With BOTH_IDLE a heartbeat request goes out only after the session has neither read nor
        // written for the request interval.
        KeepAliveFilter heartBeat = new KeepAliveFilter(heartBeatFactory, IdleStatus.BOTH_IDLE, heartBeatHandler);
        // The idle event is also passed on to later filters and the handler after the heartbeat
        // filter has acted on it.
        heartBeat.setForwardEvent(true);
        heartBeat.setRequestInterval(KEEP_ALIVE_INTERVAL);//每隔4秒发送一条心跳，
        heartBeat.setRequestTimeout(KEEP_ALIVE_TIMEOUT);//向服务端送送请求，如果服务端在3秒内未响应，那么便调用KeepAliveRequestTimeoutHandlerImpl
        connector.getFilterChain().addLast("heartbeat", heartBeat);

        // A missing or non-numeric setting lands in the empty catch, leaving that value and any
        // not yet read at their defaults: 10000 ms and WiFi checking on.
        try {
            reconnInterval = Integer.parseInt(Settings.getUseSettingItem("TcpClientInterval").Value);

            int iCheckWifiState = Integer.parseInt(Settings.getUseSettingItem("WifiRoamingDetection").Value);
            if (iCheckWifiState == 1) {
                checkWifiState = true;
            } else {
                checkWifiState = false;
            }
        } catch (Exception e) {
        }

        // Connecting runs on the pool so the constructor returns at once; both settings have been
        // read before the loop starts.
        ThreadPoolUtils.run(new Runnable() {
            @Override
            public void run() {
                doConnect();
            }
        });
    }

    /**
     * 发送消息包。
     *
     * @param msg 消息包。
     */
    @Override
    public void send(Message msg) {
        try {
            // A message with prebuilt bytes in msgData is sent as is; otherwise it is packed first
            // and serialised with the isRs485 flag.
            if (msg.msgData != null && msg.msgData.length > 0) {
                send(msg.msgData);
            } else {
                msg.ackPack();
                send(msg.toBytes(isRs485));
            }
        } catch (Exception ex) {
            GxwlLog.e("tcp client send error:" + ex.getMessage());
        }
    }

    @Override
    public void sendAwait(Message msg) {
        try {
            // Same choice as send(Message), but the byte write is waited on.
            if (msg.msgData != null && msg.msgData.length > 0) {
                sendAwait(msg.msgData);
            } else {
                msg.ackPack();
                sendAwait(msg.toBytes(isRs485));
            }
        } catch (Exception ex) {
            GxwlLog.e("tcp client send error:" + ex.getMessage());
        }
    }

    /**
     * 发送消息包字节数据。
     *
     * @param data 消息包数据。
     */
    @Override
    public void send(byte[] data) {
        // Empty data, no session, or a session not yet opened make the call a silent no-op.
        if (data != null && data.length > 0) {
            if (gSession == null) {
                return;
            }
            try {
                if (opened) {
                    // Locks on the class, so writes from every TcpClient instance are serialised,
                    // not only this one's.
                    synchronized (TcpClient.class) {
                        gSession.write(data);
                    }
                }
            } catch (Exception ex) {
                GxwlLog.e("tcp client send error:" + ex.getMessage());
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
                    synchronized (TcpClient.class) {
                        // Blocks up to 3000 ms for the write to complete; a write still pending
                        // after that is not reported.
                        gSession.write(data).await(3000);
                    }
                }
            } catch (Exception ex) {
                GxwlLog.e("tcp client send error:" + ex.getMessage());
            }
        }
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

            // Clearing connector is what ends doConnect's loop; notifyAll wakes a loop sleeping in
            // lockReconnect.wait so it sees the null now instead of after reconnInterval.
            synchronized (lockReconnect) {
                lockReconnect.notifyAll();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 连接mina服务端的方法
     */
    public void doConnect() {
        // index counts failed attempts and is passed to WifiOperator.restart; it is 0 on the first
        // pass and wraps back to 0 after Long.MAX_VALUE.
        long index = 0L;
        while (connector != null) {
            try {
                // The pause comes before every attempt, the first included, so in plain mode the
                // first connect starts only after reconnInterval (10 s by default) unless the lock
                // is notified.
                if (checkWifiState) {
                    // Lowers the shared heartbeat limit: starting from a count of 0, a silent
                    // session is closed after two timeouts instead of four.
                    KA_RETRY_MAX = 1;
                    try {
                        WifiOperator.getInstance().restart(index);
                    } catch (Exception e) {
                        // If restart throws, a fixed 3000 ms sleep takes its place so the loop
                        // does not spin.
                        Thread.sleep(checkWifiStateInterval);
                    }
                } else {
                    synchronized (lockReconnect) {
                        lockReconnect.wait(reconnInterval);// 等待重连的间隔时间
                    }
                }
            } catch (Exception ex1) {
            }

            try {
                ConnectFuture future = connector.connect();
                // Blocks for up to connTimeout; the loop exits only on a connected session, and
                // failures or exceptions fall through to the next pass.
                future.awaitUninterruptibly();// 等待连接创建完成
                if (future.getSession() != null && future.getSession().isConnected()) {
                    break;
                }
            } catch (Exception ex2) {
            }

            if (index < Long.MAX_VALUE) {
                index++;
            } else {
                index = 0L;
            }

            try {
                // One more second after each failure, on top of the pause at the top of the loop.
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            GxwlLog.d("[client] connect failure[" + index + "].");
        }
    }

    /**
     * 自定义编码器工厂。
     */
    class ByteArrayCodecFactory implements ProtocolCodecFactory {

        private ByteArrayEncoder encoder;
        private ByteArrayDecoder decoder;

        public ByteArrayCodecFactory() {
            encoder = new ByteArrayEncoder();
            decoder = new ByteArrayDecoder();
        }

        @Override
        public ProtocolEncoder getEncoder(IoSession session) throws Exception {
            // One encoder and one decoder serve every session, so the decoder's timing field is
            // shared across reconnects; its remainder starts again with each new session.
            return this.encoder;
        }

        @Override
        public ProtocolDecoder getDecoder(IoSession session) throws Exception {
            return this.decoder;
        }
    }

    /**
     * 自定义解码器。
     */
    public class ByteArrayDecoder extends CumulativeProtocolDecoder {

        /**
         * Kept across calls: when bytes last arrived, how many undecoded bytes were left buffered
         * when a call last returned false, and which session those bytes belong to.
         */
        private long lastReceiveTime = SystemClock.now();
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
                    // After a gap longer than RECEIVE_TIMEOUT the leftover bytes are treated as
                    // stale: setting the position to lastRemaining skips them at the front of the
                    // accumulated buffer, so with 5 leftover and 20 new bytes decoding starts at
                    // position 5.
                    if (SystemClock.now() - lastReceiveTime > RECEIVE_TIMEOUT) {
                        in.position(lastRemaining);
                        lastRemaining = 0;
                    }
                    lastReceiveTime = SystemClock.now();

                    //消息包大小
                    int msgSize = in.remaining();
                    //开始位置
                    int msgPosition = in.position();

                    //读取一个字节
                    byte head = in.get();
                    //查找开始标记
                    while (head != 0x5A) {
                        //未找到开始标记
                        if (in.remaining() <= 0) {
                            //退出
                            return false;
                        }
                        // msgPosition is taken before each read, so when the scan ends it points
                        // at the 0x5A byte itself; if the buffer runs out first, returning false
                        // with nothing remaining discards the scanned bytes.
                        msgPosition = in.position();
                        head = in.get();
                    }

                    // The fixed header after the start byte is not complete yet, so this rewinds
                    // to the start byte; the cumulative decoder then keeps it and retries when
                    // more bytes arrive.
                    if (in.remaining() < 7) {
                        //从开始的位置
                        in.position(msgPosition);
                        lastRemaining = in.remaining();
                        return false;
                    }

                    in.mark();

                    // Layout read here: start byte, four bytes, one extra byte when isRs485, then
                    // a big-endian unsigned 16-bit data length.
                    byte[] cc = new byte[4];
                    in.get(cc);
                    if (isRs485) {
                        in.get();
                    }
                    int len = in.getUnsignedShort();
                    // Length fields above 1024 are not decoded; the position goes back to just
                    // after the start byte and the next call scans on at once.
                    if (len < 0 || len > 1024) {
                        in.reset();//重置到操作数字流之前的位置。
                        lastRemaining = 0;
                        return true;
                    }

                    // Total frame size is the 7 header bytes (start byte included), the data, and
                    // 2 trailing bytes, plus 1 for isRs485; len 10 gives 19 bytes, or 20.
                    msgSize = len + 7 + 2;
                    if (isRs485) {
                        ++msgSize;
                    }

                    // Rewinds to the start byte before the size check so an incomplete frame stays
                    // whole for the next call.
                    in.position(msgPosition);
                    if (in.remaining() < msgSize) {
                        lastRemaining = in.remaining();
                        return false;
                    }

                    //3 消息数据封包
                    byte[] msgByte = new byte[msgSize];
                    in.get(msgByte);

                    if (msgByte != null) {
                        // Frames failing checkCrc are consumed and dropped without any log.
                        Message msg = new Message(msgByte);
                        if (msg.checkCrc()) {
                            out.write(msg);
                        }
                    }

                    lastRemaining = 0;
                    // Returning true while bytes remain makes the cumulative decoder call again
                    // for the next frame in the same buffer.
                    return (in.remaining() > 0);
                }
                // Nothing was buffered, so there is no leftover to skip on a later timeout.
                lastRemaining = 0;
            } catch (Exception ex) {
                GxwlLog.e("=============================== Tcp server decode error. ==================================");
            }
            return false;
        }
    }

    /**
     * 编码器
     */
    class ByteArrayEncoder extends ProtocolEncoderAdapter {
        @Override
        public void encode(IoSession session, Object message,
                           ProtocolEncoderOutput out) throws Exception {
            // Only byte[] payloads are written; any other object produces no output. The 1024-byte
            // buffer grows for longer arrays, and flip makes the copied bytes readable before they
            // are handed on.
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
            GxwlLog.d("[client] session destroyed. reconnect now.");

            // The reconnect loop runs on the pool, as in the constructor, so the I/O thread
            // delivering this event is not held while it waits and connects.
            ThreadPoolUtils.run(new Runnable() {
                @Override
                public void run() {
                    doConnect();// 重新连接
                }
            });
        }
    }

    class TcpClientHandler extends IoHandlerAdapter {

        public TcpClientHandler() {
        }

        /**
         * 处理接收事件。
         *
         * @param session session。
         * @param message 消息数据。
         * @throws Exception 异常信息。
         */
        @Override
        public void messageReceived(IoSession session, Object message) throws Exception {
            try {
                // A non-Message object fails the cast and is ignored here but still goes to the
                // superclass. Heartbeat answers that isResponse accepts are held back by the
                // keep-alive filter and never reach this handler.
                Message msg = (Message) message;
                if (msg != null) {
                    triggerMessageEvent(msg);
                }
            } catch (Exception e) {
            }
            super.messageReceived(session, message);
        }

        @Override
        public void sessionCreated(IoSession session) throws Exception {
            SocketSessionConfig cfg = (SocketSessionConfig) session.getConfig();
            // Small fixed buffers, TCP keep-alive, and linger 0, which makes a close discard
            // unsent data.
            cfg.setReceiveBufferSize(1024);
            cfg.setReadBufferSize(1024);
            cfg.setKeepAlive(true);
            cfg.setSoLinger(0);   //关闭时不等待
            GxwlLog.d("[client] session created.");
            super.sessionCreated(session);
        }

        /**
         * 处理连接事件。
         *
         * @param session session信息。
         * @throws Exception 异常信息。
         */
        @Override
        public void sessionOpened(IoSession session) throws Exception {
            try {
                // Publishing the session and setting opened enables the send methods; a fresh
                // MsgAppGetReaderTime then goes to triggerMessageEvent, the same path received
                // messages take.
                gSession = session;
                opened = true;
                triggerMessageEvent(new MsgAppGetReaderTime());
                GxwlLog.d("[client] connect success.");
            } catch (Exception e) {
            }
            super.sessionOpened(session);
        }

        /**
         * 处理连接关闭事件。
         *
         * @param session session信息。
         * @throws Exception 异常信息。
         */
        @Override
        public void sessionClosed(IoSession session) throws Exception {
            try {
                // Only the current session clears the shared state, so a late close of an earlier
                // session cannot detach a newer one.
                if (gSession != null && session.getId() == gSession.getId()) {
                    opened = false;
                    gSession = null;

                    GxwlLog.d("[TcpClient]client session closed.");
                }
            } catch (Exception e) {
            }
            super.sessionClosed(session);
        }
    }

    class KeepAliveMessageFactoryImpl implements KeepAliveMessageFactory {
        /**
         * Starts at Integer.MAX_VALUE so the first getHeartbeatIndex call wraps to 1; indexes then
         * run 1, 2 and so on up to Integer.MAX_VALUE and wrap again, never reaching 0.
         */
        private Long heartbeatIndex = (long) Integer.MAX_VALUE;

        @Override
        public boolean isRequest(IoSession session, Object message) {
            // With false the filter never treats an incoming message as a heartbeat request, so it
            // never calls getResponse and such messages go on to the handler.
            return false;
        }

        @Override
        public boolean isResponse(IoSession session, Object message) {
            try {
                Message msg = (Message) message;
                // A message counts as a heartbeat answer only with msgId 18, mt_8_11 "0001", mt_12
                // "1" and a positive param; a match resets the filter's timeout. Anything else, a
                // failed cast included, gives false.
                if (msg.msgType.msgId == 18 && msg.msgType.mt_8_11.equals("0001") && msg.msgType.mt_12.equals("1")) {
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
                // Each request carries the next index and mt_12 "1"; if building it throws, null
                // is returned.
                msgAppHeartbeat.setParam(getHeartbeatIndex());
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
                MsgAppHeartbeat msgAppHeartbeat = new MsgAppHeartbeat(msg.cData);
                msgAppHeartbeat.msgType.mt_12 = "0";
                msgAppHeartbeat.pack();
                rt = msgAppHeartbeat.toBytes();
            } catch (Exception e) {
            }
            return rt;
        }


        public Long getHeartbeatIndex() {
            if (this.heartbeatIndex < Integer.MAX_VALUE) {
                this.heartbeatIndex++;
            } else {
                this.heartbeatIndex = 1L;
            }
            return this.heartbeatIndex;
        }
    }

    /**
     * 心跳超时处理：超过重试次数后关闭当前连接。
     */
    class KeepAliveRequestTimeoutHandlerImpl implements KeepAliveRequestTimeoutHandler {
        @Override
        public void keepAliveRequestTimedOut(KeepAliveFilter filter, IoSession session) throws Exception {
            try {
                // Only timeouts on the current session count. The shared count closes the session
                // once it has reached KA_RETRY_MAX: with the limit 3 the fourth timeout closes it,
                // with 1 the second. The close then leads to sessionDestroyed and a new doConnect.
                if (gSession != null && gSession.getId() == session.getId()) {
                    if (KA_RETRY_COUNT >= KA_RETRY_MAX) {
                        session.closeNow();
                        KA_RETRY_COUNT = 0;
                    } else {
                        ++KA_RETRY_COUNT;
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
