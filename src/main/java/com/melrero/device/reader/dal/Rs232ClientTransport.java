/*
 * Opens a serial port through MINA's SerialConnector with fixed 8N1 settings and no flow control,
 * and hands each chunk of bytes the port delivers to the onReceived callback as a raw byte array.
 * Received data goes from the codec filter's pass-through decoder, which emits everything
 * accumulated as one slice, to Rs232Handler, which copies it into a byte[] and calls
 * triggerReceivedEvent. Outgoing byte arrays go through send, which writes to the session only
 * while opened is set, and then through the encoder, which wraps them in an IoBuffer. The
 * constructor connects and blocks until the attempt ends; dispose closes the session and then the
 * connector.
 */
package com.melrero.device.reader.dal;

import com.melrero.device.reader.dal.base.HandlerBaseRecv;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.utils.GxwlLog;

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
import org.apache.mina.transport.serial.SerialAddress;
import org.apache.mina.transport.serial.SerialConnector;
import org.apache.mina.transport.serial.SerialSessionConfig;

/**
 * Rs232 client.
 */
public class Rs232ClientTransport extends BaseConnect {

    /**
     * Read on the I/O thread at each delivery, so a callback set after construction applies to
     * later data; while it is null, incoming bytes are dropped.
     */
    public HandlerBaseRecv onReceived;
    /**
     * These defaults are kept only by the no-argument constructor, which opens no port; the other
     * constructor overwrites both.
     */
    private String sPort = "/dev/ttyS1";
    private int iBaudRate = 115200;

    IoConnector connector;

    public Rs232ClientTransport() {
    }

    public Rs232ClientTransport(String sPort, int iBaudRate) throws Exception {
        this.sPort = sPort;
        this.iBaudRate = iBaudRate;

        // The codec filter is added before connect so the very first bytes from the port already
        // pass through the decoder.
        connector = new SerialConnector();
        DefaultIoFilterChainBuilder chain = connector.getFilterChain();
        chain.addLast("gxCoder", new ProtocolCodecFilter(new ByteArrayCodecFactory()));

        SerialSessionConfig ssConfig = (SerialSessionConfig) (connector.getSessionConfig());
        ssConfig.setReadBufferSize(1024);
        ssConfig.setInputBufferSize(1024);
        ssConfig.setOutputBufferSize(1024);
        ssConfig.setWriteTimeout(500);
        ssConfig.setIdleTime(IdleStatus.BOTH_IDLE, IDLE_TIMEOUT);
        connector.setHandler(new Rs232Handler());

        SerialAddress address = new SerialAddress(this.sPort, this.iBaudRate, SerialAddress.DataBits.DATABITS_8, SerialAddress.StopBits.BITS_1, SerialAddress.Parity.NONE, SerialAddress.FlowControl.NONE);
        // await blocks until the connect attempt ends; if it failed, getSession throws, so the
        // constructor fails before opened is set.
        ConnectFuture future = connector.connect(address);
        future.await();
        gSession = future.getSession();

        opened = true;
    }

    protected void triggerReceivedEvent(byte[] msg) {
        try {
            if (onReceived != null) {
                // Locking on the callback object serialises calls into it, and an exception thrown
                // by the callback is swallowed so the I/O thread keeps reading.
                synchronized (onReceived) {
                    onReceived.received(msg);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void dispose() {
        try {
            // The session is closed before the connector is disposed, and both references are
            // cleared so a second dispose does nothing.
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
                    synchronized (Rs232ClientTransport.class) {
                        gSession.write(data);
                    }
                }
            } catch (Exception ex) {
                GxwlLog.e("rs232 send error:" + ex.getMessage());
            }
        }
    }

    /**
     * The same encoder and decoder objects are returned for every session.
     */
    class ByteArrayCodecFactory implements ProtocolCodecFactory {
        private Rs232ByteArrayEncoder encoder;
        private Rs232ByteArrayDecoder decoder;

        public ByteArrayCodecFactory() {
            this.encoder = new Rs232ByteArrayEncoder();
            this.decoder = new Rs232ByteArrayDecoder();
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

    public class Rs232ByteArrayDecoder extends CumulativeProtocolDecoder {
        @Override
        protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
            try {
                // All bytes accumulated so far are emitted as one slice and the buffer is left
                // empty, so one delivery may hold part of a frame or several frames; returning
                // true with nothing left ends the decode loop.
                out.write(in.getSlice(in.remaining()));
                return true;
            } catch (Exception ex) {
                GxwlLog.e("=============================== RS232 decode error. ==================================");
            }
            return false;
        }
    }

    class Rs232ByteArrayEncoder extends ProtocolEncoderAdapter {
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

    class Rs232Handler extends IoHandlerAdapter {
        public Rs232Handler() {
        }

        @Override
        public void messageReceived(IoSession session, Object message) throws Exception {
            try {
                if (message instanceof IoBuffer) {
                    IoBuffer buf = (IoBuffer) message;
                    // The slice from the decoder is copied into its own array before the callback
                    // sees it.
                    int len = buf.remaining();
                    byte[] bRcev = new byte[len];
                    buf.get(bRcev);
                    triggerReceivedEvent(bRcev);
                }
            } catch (Exception ex) {
            }
            // The message is passed on to the base handler even when the copy or the callback
            // failed.
            super.messageReceived(session, message);
        }
    }
}
