/*
 * Stand-in for Apache MINA's serial transport class org.apache.mina.transport.serial.SerialConnector
 * (mina-transport-serial is not served; the real one needs RXTX). Pure Java: connect() opens the tty
 * named by the SerialAddress as a file, sets the line with stty, builds the connector's filter chain
 * on the new session and then carries bytes both ways: a worker thread reads the tty (up to the
 * input buffer size at a time) and fires each chunk as an IoBuffer up the filter chain; writes that
 * come down the chain are written to the tty (in pieces of at most the output buffer size).
 */
package org.apache.mina.transport.serial;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.DefaultIoFilterChain;
import org.apache.mina.core.filterchain.IoFilterChain;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.DefaultConnectFuture;
import org.apache.mina.core.service.AbstractIoConnector;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.service.IoProcessor;
import org.apache.mina.core.service.TransportMetadata;
import org.apache.mina.core.session.AbstractIoSession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionInitializer;
import org.apache.mina.core.write.WriteRequest;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Here one worker thread per session polls the tty every 10 ms for bytes, where MINA's connector
 * reads when the serial port raises a data-available event. Hardware flow control is always
 * switched off, where MINA sets it from the address.
 */
public class SerialConnector extends AbstractIoConnector {

    private static final TransportMetadata METADATA = new DefaultTransportMetadata(
            "serial", "serial", false, true, SerialAddress.class, SerialSessionConfig.class, IoBuffer.class);

    public SerialConnector() {
        super(new SerialSessionConfig(), null);
    }

    @Override
    public TransportMetadata getTransportMetadata() {
        return METADATA;
    }

    @Override
    public SerialSessionConfig getSessionConfig() {
        return (SerialSessionConfig) sessionConfig;
    }

    @Override
    protected ConnectFuture connect0(SocketAddress remoteAddress, SocketAddress localAddress,
            IoSessionInitializer<? extends ConnectFuture> sessionInitializer) {
        ConnectFuture future = new DefaultConnectFuture();
        try {
            SerialSession session = new SerialSession((SerialAddress) remoteAddress);
            initSession(session, future, sessionInitializer);
            getFilterChainBuilder().buildFilterChain(session.getFilterChain());
            getListeners().fireSessionCreated(session); // fires created/opened; opened completes the future
            executeWorker(session::readLoop, "SerialReader-" + session.address.name);
        } catch (Exception e) {
            future.setException(e);
        }
        return future;
    }

    @Override
    protected void dispose0() {
        for (IoSession session : getManagedSessions().values()) {
            session.closeNow();
        }
    }

    private static void stty(SerialAddress a) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of("stty", "-F", a.name, String.valueOf(a.bauds),
                "raw", "-echo", "-crtscts", "cs" + (a.dataBits.ordinal() + 5),
                a.stopBits == SerialAddress.StopBits.BITS_1 ? "-cstopb" : "cstopb"));
        switch (a.parity) {
            case NONE: cmd.add("-parenb"); break;
            case ODD: cmd.addAll(List.of("parenb", "parodd", "-cmspar")); break;
            case EVEN: cmd.addAll(List.of("parenb", "-parodd", "-cmspar")); break;
            case MARK: cmd.addAll(List.of("parenb", "parodd", "cmspar")); break;
            case SPACE: cmd.addAll(List.of("parenb", "-parodd", "cmspar")); break;
        }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException("stty " + a.name + ": " + out.trim());
        }
    }

    private final class SerialSession extends AbstractIoSession {
        final SerialAddress address;
        final FileInputStream in;
        final FileOutputStream out;
        private final IoFilterChain filterChain = new DefaultIoFilterChain(this);

        SerialSession(SerialAddress address) throws IOException, InterruptedException {
            super(SerialConnector.this);
            this.address = address;
            config = sessionConfig;
            in = new FileInputStream(address.name);
            out = new FileOutputStream(address.name);
            try {
                stty(address);
            } catch (IOException | InterruptedException e) {
                in.close();
                out.close();
                throw e;
            }
        }

        /** Polls available() so that no read is left blocked on the tty once the session closes. */
        void readLoop() {
            try {
                while (!isClosing()) {
                    int n = Math.min(in.available(), getSessionConfig().inputBufferSize);
                    if (n <= 0) {
                        Thread.sleep(10);
                        continue;
                    }
                    byte[] data = new byte[n];
                    n = in.read(data);
                    increaseReadBytes(n, System.currentTimeMillis());
                    filterChain.fireMessageReceived(IoBuffer.wrap(data, 0, n));
                }
            } catch (IOException | InterruptedException e) {
                if (!isClosing()) {
                    filterChain.fireExceptionCaught(e);
                }
            }
            closeNow();
        }

        @Override
        public IoProcessor<SerialSession> getProcessor() {
            return processor;
        }

        @Override
        public IoFilterChain getFilterChain() {
            return filterChain;
        }

        @Override
        public TransportMetadata getTransportMetadata() {
            return METADATA;
        }

        @Override
        public SocketAddress getRemoteAddress() {
            return address;
        }

        @Override
        public SocketAddress getLocalAddress() {
            return address;
        }
    }

    /** Writes the session's queued requests to its tty and closes it on remove. */
    private final IoProcessor<SerialSession> processor = new IoProcessor<SerialSession>() {
        @Override
        public void write(SerialSession s, WriteRequest req) {
            s.getWriteRequestQueue().offer(s, req);
            flush(s);
        }

        @Override
        public void flush(SerialSession s) {
            synchronized (s) {
                WriteRequest req;
                while ((req = s.getWriteRequestQueue().poll(s)) != null) {
                    Object msg = req.getMessage();
                    try {
                        if (msg instanceof IoBuffer) {
                            IoBuffer buf = (IoBuffer) msg;
                            byte[] chunk = new byte[Math.max(1, getSessionConfig().outputBufferSize)];
                            int total = buf.remaining();
                            while (buf.hasRemaining()) {
                                int n = Math.min(chunk.length, buf.remaining());
                                buf.get(chunk, 0, n);
                                s.out.write(chunk, 0, n);
                            }
                            s.out.flush();
                            s.increaseWrittenBytes(total, System.currentTimeMillis());
                        }
                        s.getFilterChain().fireMessageSent(req);
                    } catch (IOException e) {
                        req.getFuture().setException(e);
                        s.getFilterChain().fireExceptionCaught(e);
                    }
                }
            }
        }

        @Override
        public void remove(SerialSession s) {
            try {
                s.in.close();
                s.out.close();
            } catch (IOException e) {
            }
            getListeners().fireSessionDestroyed(s);
        }

        @Override
        public void add(SerialSession s) {
        }

        @Override
        public void updateTrafficControl(SerialSession s) {
        }

        @Override
        public boolean isDisposing() {
            return false;
        }

        @Override
        public boolean isDisposed() {
            return false;
        }

        @Override
        public void dispose() {
        }
    };
}
