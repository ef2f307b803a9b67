/*
 * Opens a serial port through MINA with a caller-chosen baud rate, data bits, parity and stop
 * bits, and delivers each chunk of received bytes, unframed, to the onReceived callback. Bytes go
 * from the pass-through decoder, which emits everything accumulated as one slice, to Rs485Handler,
 * which copies it into a byte[] for triggerReceivedEvent. send writes byte arrays to the session
 * under a class-wide lock while opened is set, and the encoder wraps them in an IoBuffer. The
 * constructor blocks until the connect attempt ends; dispose closes the session and then the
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
 * Rs485 client.
 */
public class Rs485ClientTransport extends BaseConnect {

    /**
     * Read on the I/O thread at each delivery, so a callback set after construction applies to
     * later data; while it is null, incoming bytes are dropped.
     */
    public HandlerBaseRecv onReceived;
    private String sPort = "/dev/ttyS3";
    private int iBaudRate = 115200;

    IoConnector connector;

    public Rs485ClientTransport() {
    }

    /**
     * The numeric line settings are mapped by getDataBits, getStopBits and getParity, and values
     * they do not match fall back to 8 data bits, 1 stop bit and no parity.
     */
    public Rs485ClientTransport(String sPort, int iBaudRate, int iDataBits, int iParity, int iStopBits) throws Exception {
        this.sPort = sPort;
        this.iBaudRate = iBaudRate;

        connector = new SerialConnector();
        DefaultIoFilterChainBuilder chain = connector.getFilterChain();
        chain.addLast("gxCoder", new ProtocolCodecFilter(new ByteArrayCodecFactory()));

        SerialSessionConfig ssConfig = (SerialSessionConfig) (connector.getSessionConfig());
        ssConfig.setReadBufferSize(256);
        ssConfig.setInputBufferSize(256);
        ssConfig.setOutputBufferSize(256);
        ssConfig.setWriteTimeout(500);
        ssConfig.setIdleTime(IdleStatus.BOTH_IDLE, IDLE_TIMEOUT);
        connector.setHandler(new Rs485Handler());

        SerialAddress address = new SerialAddress(this.sPort, this.iBaudRate, getDataBits(iDataBits), getStopBits(iStopBits), getParity(iParity), SerialAddress.FlowControl.NONE);
        ConnectFuture future = connector.connect(address);
        // await blocks until the connect attempt ends; if it failed, getSession throws, so the
        // constructor fails before opened is set.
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
                    synchronized (Rs485ClientTransport.class) {
                        gSession.write(data);
                    }
                }
            } catch (Exception ex) {
                GxwlLog.e("rs485 send error:" + ex.getMessage());
            }
        }
    }

    /**
     * Values 5 to 8 select that many data bits; any other value gives 8.
     */
    private SerialAddress.DataBits getDataBits(int index) {
        SerialAddress.DataBits dataBits = SerialAddress.DataBits.DATABITS_8;
        switch (index) {
            case 5:
                dataBits = SerialAddress.DataBits.DATABITS_5;
                break;
            case 6:
                dataBits = SerialAddress.DataBits.DATABITS_6;
                break;
            case 7:
                dataBits = SerialAddress.DataBits.DATABITS_7;
                break;
            case 8:
                dataBits = SerialAddress.DataBits.DATABITS_8;
        }
        return dataBits;
    }

    /**
     * 1 and 2 select that many stop bits and 3 selects 1.5; any other value gives 1.
     */
    private SerialAddress.StopBits getStopBits(int index) {
        SerialAddress.StopBits stopBits = SerialAddress.StopBits.BITS_1;
        switch (index) {
            case 1:
                stopBits = SerialAddress.StopBits.BITS_1;
                break;
            case 2:
                stopBits = SerialAddress.StopBits.BITS_2;
                break;
            case 3:
                stopBits = SerialAddress.StopBits.BITS_1_5;
                break;
        }
        return stopBits;
    }

    /**
     * 0 to 4 map to none, odd, even, mark and space in that order; any other value gives none.
     */
    private SerialAddress.Parity getParity(int index) {
        SerialAddress.Parity parity = SerialAddress.Parity.NONE;
        switch (index) {
            case 0:
                parity = SerialAddress.Parity.NONE;
                break;
            case 1:
                parity = SerialAddress.Parity.ODD;
                break;
            case 2:
                parity = SerialAddress.Parity.EVEN;
                break;
            case 3:
                parity = SerialAddress.Parity.MARK;
                break;
            case 4:
                parity = SerialAddress.Parity.SPACE;
                break;
        }
        return parity;
    }

    /**
     * The same encoder and decoder objects are returned for every session.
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
        @Override
        protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
            try {
                // All bytes accumulated so far are emitted as one slice and the buffer is left
                // empty, so one delivery may hold part of a frame or several frames; returning
                // true with nothing left ends the decode loop.
                out.write(in.getSlice(in.remaining()));
                return true;
            } catch (Exception ex) {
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
