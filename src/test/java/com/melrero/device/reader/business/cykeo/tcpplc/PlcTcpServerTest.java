/*
 * Checks that a PlcTcpServer listening on a free local port pushes a frame given to send to a
 * connected client byte for byte. It also checks that dispose then closes that client's
 * connection.
 */
package com.melrero.device.reader.business.cykeo.tcpplc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

@RunWith(RobolectricTestRunner.class)
public class PlcTcpServerTest {

    @Test
    public void sentFrameReachesConnectedClient() throws Exception {
        int port;
        // The throwaway ServerSocket finds a free port and closes it at once, so PlcTcpServer can
        // bind the same number.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        PlcTcpServer server = new PlcTcpServer(port);
        byte[] frame = "0123456789AB\r\n".getBytes("ASCII");
        try (Socket client = new Socket("127.0.0.1", port)) {
            client.setSoTimeout(200);
            DataInputStream in = new DataInputStream(client.getInputStream());
            byte[] got = new byte[frame.length];
            // the server registers the session shortly after accept: send until it arrives
            for (int i = 0; ; i++) {
                server.send(frame);
                try {
                    in.readFully(got);
                    break;
                } catch (SocketTimeoutException e) {
                    // With i running from 0 to 25 there are 26 sends, each waiting up to 200 ms,
                    // so the test gives up after about five seconds and rethrows the timeout.
                    if (i == 25) throw e;
                }
            }
            assertArrayEquals(frame, got);

            server.dispose();
            client.setSoTimeout(5000);
            // A read of -1 means the server closed the connection in an orderly way. The 5 s
            // timeout bounds how long the test waits for that.
            assertEquals(-1, in.read());
        }
    }
}
