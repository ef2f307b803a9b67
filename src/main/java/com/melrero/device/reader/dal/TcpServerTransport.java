/*
 * Runs a single-client TCP server that passes raw bytes through without framing.
 * ServerByteArrayDecoder hands on every received byte as one buffer. TcpServerHandler copies it
 * into a byte array, and triggerReceivedEvent gives it to the onReceived callback. Outbound byte
 * arrays go through send to the tracked session gSession while opened is true, and
 * ServerByteArrayEncoder copies them into buffers. Session open and close set and clear gSession
 * and opened, and no keep-alive filter is installed.
 */
package com.melrero.device.reader.dal;

import com.melrero.device.reader.dal.base.HandlerBaseRecv;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetReaderTime;
import com.melrero.device.reader.utils.GxwlLog;

import java.net.InetSocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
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
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class TcpServerTransport extends BaseConnect {

    /**
     * Callback for received bytes; while it is null, received data is dropped.
     */
    public HandlerBaseRecv onReceived;

    IoAcceptor acceptor = null;

    /**
     * Kept by the port constructor; the no-arg constructor creates no acceptor, so nothing is
     * bound.
     */
    private int port = 9097;

    public TcpServerTransport(){

    }

    public TcpServerTransport(int serverPort) throws Exception {
        this.port = serverPort;
        acceptor = new NioSocketAcceptor();
        acceptor.getFilterChain().addLast("gxCoder", new ProtocolCodecFilter(new ByteArrayCodecFactory()));
        acceptor.getSessionConfig().setReadBufferSize(1024);
        acceptor.getSessionConfig().setWriteTimeout(500);
        acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, IDLE_TIMEOUT);
        acceptor.setHandler(new TcpServerHandler());
        // Bound last, on every local interface, once the codec and handler are installed.
        acceptor.bind(new InetSocketAddress("0.0.0.0", serverPort));
        GxwlLog.i("tcp server initialized.");
    }

    /**
     * Delivery is synchronized on the callback object, so calls into one callback never overlap;
     * exceptions it throws are swallowed.
     */
    protected void triggerReceivedEvent(byte[] msg){
        try{
            if(onReceived != null){
                synchronized (onReceived){
                    onReceived.received(msg);
                }
            }
        }catch (Exception ex){

        }
    }

    /**
     * 发送数据
     */
    public void send(Message msg) {

    }

    /**
     * 发送数据
     */
    public void send(byte[] data) {
        // Null or empty data, no tracked session, or opened false make this a no-op. The write is
        // queued, not awaited, under a lock on the class that all instances share.
        if (data != null && data.length > 0 && gSession != null) {
            try {
                if (opened) {
                    synchronized (TcpServerTransport.class) {
                        gSession.write(data);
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
                // Closes the tracked session, then any others; close-on-deactivation makes unbind
                // close what is left, and nulling acceptor makes a repeat call do nothing.
                if(gSession != null){
                    gSession.closeNow();
                    gSession = null;
                }

                acceptor.setCloseOnDeactivation(true);
                for (IoSession ss : acceptor.getManagedSessions().values()) {
                    ss.closeNow();
                }
                acceptor.unbind();
                acceptor.dispose();
                GxwlLog.i("acceptor isDisposed:[" + acceptor.isDisposed() + "]");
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
                // The decoder emits IoBuffer slices; the bytes are copied into a fresh array
                // before the callback sees them.
                if(message instanceof IoBuffer){
                    IoBuffer buf = (IoBuffer)message;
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
            // Same socket options as the framed server: 1 KB buffers, TCP keep-alive, and
            // SO_LINGER 0, under which a close resets the connection.
            SocketSessionConfig cfg = (SocketSessionConfig) session.getConfig();
            cfg.setReceiveBufferSize(1 << 10); // 设置输入缓冲区的大小
            cfg.setReadBufferSize(1 << 10); // 设置读缓冲区的大小
            cfg.setKeepAlive(true); // 启用保持活动状态
            cfg.setSoLinger(0); // 禁用/启用具有指定逗留时间（秒）的 Socket.SO_LINGER
            GxwlLog.i("[TcpServer]server session created.");
            super.sessionCreated(session);

        }

        @Override
        public void sessionOpened(IoSession session) throws Exception {
            try {
                //若已存在一个有效连接，则抛出异常
                if (gSession != null && gSession.isConnected()) {
                    // A second client is refused while the tracked session is still connected; the
                    // thrown exception is logged below and leaves gSession and opened unchanged.
                    session.closeNow();
                    throw new Exception("Repeated connection.");
                }

                opened = true;

                gSession = session;

                // A new MsgAppGetReaderTime goes to triggerMessageEvent as each accepted
                // connection starts.
                triggerMessageEvent(new MsgAppGetReaderTime());

                GxwlLog.i("[TcpServer]server session opened.");
            } catch (Exception ex) {
                GxwlLog.e("[TcpServer] error [" + ex.getMessage() + "]");
            }
            super.sessionOpened(session);
        }

        @Override
        public void sessionClosed(IoSession session) throws Exception {
            try {
                // Only the tracked session's close clears state, so refused duplicates closing
                // leave the active client untouched.
                if (gSession != null && session.getId() == gSession.getId()) {
                    GxChannelManager.getInstance().leaveChannel(GxSocketServer.getInstance());
                    opened = false;
                    gSession = null;
                    GxwlLog.i("[TcpServer]server session closed.");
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
            if (message instanceof byte[]) {
                // Only byte arrays are written; the buffer auto-expands past 1024 bytes and is
                // flipped so its limit ends at the copied data.
                IoBuffer buf = IoBuffer.allocate(1024);
                buf.setAutoExpand(true);
                buf.put((byte[]) message);
                buf.flip();
                out.write(buf);
                out.flush();
            }
        }
    }

    public class ServerByteArrayDecoder extends CumulativeProtocolDecoder {

        /**
         * Each call passes on everything buffered, with no framing, so one delivered array may
         * hold part of a message or several. Returning true with nothing left ends
         * CumulativeProtocolDecoder's loop for this read.
         */
        @Override
        protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
            try {
                //以字节送出, 同时消费掉这些字节
                out.write(in.getSlice(in.remaining()));
                return true;
            } catch (Exception ex) {
                GxwlLog.e("=============================== Tcp server decode error. ==================================");
            }
            return false;
        }
    }
}
