/*
 * Tests TCP client mode. A first host session sets the mode; then the test acts as the host server
 * on a local listening socket and accepts the reader's connections. Each accepted session first
 * handles the reader's 0001/0x11 greeting with reply, then queries reader info. The first session
 * is cut off after five bytes of a frame, and a second accept on the same socket shows that the
 * reader connects again.
 */
package com.melrero.device.reader;

import static org.junit.Assert.assertEquals;

import com.melrero.device.reader.protocol.gxwl.MsgAppGetReaderInfo;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetTcpMode;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * Job 2, TCP client (TcpMode 1): a host on TCP sets the mode with MsgAppSetTcpMode; the app then
 * connects out to the host server at TcpClientIp:TcpClientPort (after TcpClientInterval), greets
 * it with the reader time and answers its frames there, and connects again when the host
 * server drops it.
 */
public class TcpClientJobTest extends JobTestBase {

    @Test
    public void clientModeConnectsToHostServer() throws Exception {
        // The listener is opened before the mode is set, so the reader's first connect finds it; a
        // backlog of 1 is enough for a single reader.
        try (ServerSocket server = new ServerSocket(8170, 1, InetAddress.getByName("127.0.0.1"))) {
            try (Host host = Host.tcp()) {
                MsgAppSetTcpMode mode = new MsgAppSetTcpMode();
                mode.setTcpMode(1);
                mode.setClientIp("127.0.0.1");
                mode.setClientPort(8170);
                assertEquals(0, host.call(mode).getRtCode());
            }
            // The 30 s accept timeout bounds each wait for the reader to connect, and it holds for
            // the second accept as well.
            server.setSoTimeout(30000);
            try (Socket s = server.accept();
                 Host host = new Host(s.getInputStream(), s.getOutputStream(), s)) {
                // The greeting is handled first, within 5 s, before the info call is made on this
                // session.
                host.reply("0001", 0x11, 5000);
                MsgAppGetReaderInfo info = host.call(new MsgAppGetReaderInfo());
                assertEquals(0, info.getRtCode());
                assertEquals(ReaderDevice.DEVICE_SERIAL, info.getImei());
                // the host server drops the session in the middle of a frame
                MsgAppGetReaderInfo partial = new MsgAppGetReaderInfo();
                partial.pack();
                // Only the first five bytes of the packed frame are written; closing the try block
                // then closes the socket mid-frame.
                s.getOutputStream().write(Arrays.copyOf(partial.toBytes(false), 5));
            }
            // the app connects again after TcpClientInterval and answers the first frame there
            try (Socket s = server.accept();
                 Host host = new Host(s.getInputStream(), s.getOutputStream(), s)) {
                host.reply("0001", 0x11, 5000);
                assertEquals(ReaderDevice.DEVICE_SERIAL, host.call(new MsgAppGetReaderInfo()).getImei());
            }
        }
    }
}
