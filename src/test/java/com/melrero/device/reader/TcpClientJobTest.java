package com.melrero.device.reader;

import static org.junit.Assert.assertEquals;

import com.melrero.device.reader.protocol.gxwl.MsgAppGetReaderInfo;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetTcpMode;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Job 2, TCP client (TcpMode 1): a host on TCP sets the mode with MsgAppSetTcpMode; the app then
 * connects out to the host server at TcpClientIp:TcpClientPort (after TcpClientInterval), greets
 * it with the reader time and answers its frames there.
 */
public class TcpClientJobTest extends JobTestBase {

    @Test
    public void clientModeConnectsToHostServer() throws Exception {
        try (ServerSocket server = new ServerSocket(8170, 1, InetAddress.getByName("127.0.0.1"))) {
            try (Host host = Host.tcp()) {
                MsgAppSetTcpMode mode = new MsgAppSetTcpMode();
                mode.setTcpMode(1);
                mode.setClientIp("127.0.0.1");
                mode.setClientPort(8170);
                assertEquals(0, host.call(mode).getRtCode());
            }
            server.setSoTimeout(30000);
            try (Socket s = server.accept();
                 Host host = new Host(s.getInputStream(), s.getOutputStream(), s)) {
                host.reply("0001", 0x11, 5000);
                MsgAppGetReaderInfo info = host.call(new MsgAppGetReaderInfo());
                assertEquals(0, info.getRtCode());
                assertEquals(ReaderDevice.DEVICE_SERIAL, info.getImei());
            }
        }
    }
}
