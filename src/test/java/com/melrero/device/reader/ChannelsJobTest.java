/*
 * Drives the running reader through each host channel and checks that every channel answers the
 * app's GetReaderInfo with this device's serial. Frames go through Host, which wraps an input
 * stream, an output stream and a closer. Serial ports are files under /run/board, TCP uses
 * TCP_PORT on loopback, Bluetooth uses a Robolectric shadow socket and UDP uses the multicast
 * groups. Several checks rest on timing: 500 ms pauses let a link reopen, and gaps of more than 3
 * s separate a broken frame from the next one.
 */
package com.melrero.device.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.melrero.device.reader.dal.GxConnect;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetBaseVersion;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetReaderInfo;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetRs485;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetRs485;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetSerialParam;
import com.melrero.device.reader.protocol.gxwl.MsgBaseInventoryEpc;
import com.melrero.device.reader.protocol.gxwl.MsgBaseStop;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Job 2 (host channels in normal mode): a GetReaderInfo in and its reply out on TCP, RS232,
 * RS485 and Bluetooth, the UDP multicast search and config, and the channel rules (one TCP
 * session, RS485 address, a busy base refuses other channels until its channel leaves).
 */
@Config(shadows = ReaderHost.HostBluetoothAdapter.class)
public class ChannelsJobTest extends JobTestBase {

    /**
     * Opens the same device file twice, once per direction; the closer shuts both streams when the
     * Host is closed.
     */
    static Host serial(String port) throws Exception {
        FileInputStream in = new FileInputStream(port);
        FileOutputStream out = new FileOutputStream(port);
        return new Host(in, out, () -> { in.close(); out.close(); });
    }

    /**
     * A non-null app build date shows that the reply came from the app itself, and the serial
     * check ties it to this device.
     */
    static void assertInfo(MsgAppGetReaderInfo info) {
        assertEquals(0, info.getRtCode());
        assertEquals(ReaderDevice.DEVICE_SERIAL, info.getImei());
        assertNotNull("the app's own reply", info.getAppBuildDate());
    }

    @Test
    public void tcpServerTakesOneSession() throws Exception {
        // Host.tcp() holds the first session open while a second socket connects.
        try (Host host = Host.tcp(); Socket second = new Socket("127.0.0.1", TCP_PORT)) {
            second.setSoTimeout(3000);
            int got;
            // A closed connection reads as -1 and a reset throws SocketException; both count as
            // refused. If the server kept the socket open but silent, the 3000 ms timeout would
            // throw an uncaught SocketTimeoutException and fail the test.
            try {
                got = second.getInputStream().read();
            } catch (SocketException reset) {
                got = -1;
            }
            assertEquals("the second session is closed unanswered", -1, got);
            // The first session must still answer after the second one was turned away.
            assertInfo(host.call(new MsgAppGetReaderInfo()));
        }
    }

    @Test
    public void tcpSessionAfterOneEndedMidFrameIsAnswered() throws Exception {
        try (Socket s = new Socket("127.0.0.1", TCP_PORT)) {
            // Waits up to 5000 ms for the 0x11 message that the device sends on a new session. It
            // then writes only the first 5 bytes of a frame and closes the socket mid-frame.
            new Host(s.getInputStream(), s.getOutputStream(), s).reply("0001", 0x11, 5000);
            MsgAppGetReaderInfo info = new MsgAppGetReaderInfo();
            info.pack();
            s.getOutputStream().write(Arrays.copyOf(info.toBytes(false), 5));
        }
        // the next session's first frame comes more than 3 s after those 5 bytes
        Thread.sleep(3500);
        // This session can only be answered if the device dropped the partial frame instead of
        // joining it to the new one.
        try (Host host = Host.tcp()) {
            assertInfo(host.call(new MsgAppGetReaderInfo()));
        }
    }

    /**
     * Also: a stray header with a length over 1024 in front of a frame, in one write, does not hold
     * the frame back; a serial set sent on RS232 itself restarts the link, which answers again.
     */
    @Test
    public void rs232AnswersReaderInfo() throws Exception {
        // raw writes bytes straight to the port, outside Host, for data that is not a packed
        // message.
        try (Host host = serial("/run/board/ttyS1"); FileOutputStream raw = new FileOutputStream("/run/board/ttyS1")) {
            assertInfo(host.call(new MsgAppGetReaderInfo()));

            MsgAppGetReaderInfo info = new MsgAppGetReaderInfo();
            info.pack();
            byte[] frame = info.toBytes();
            // The stray header and the frame share one buffer so that they arrive in a single
            // write. Because the frame was not sent through call, its reply is read with reply and
            // unpacked by hand.
            byte[] both = new byte[7 + frame.length];
            both[0] = 0x5A;
            both[5] = (byte) 0xFF;
            both[6] = (byte) 0xFF;
            System.arraycopy(frame, 0, both, 7, frame.length);
            raw.write(both);
            info.ackUnpack(host.reply("0001", 0x00, 3000).cData);
            assertInfo(info);

            // The worker count is taken before the set; equality afterwards shows that the restart
            // left no extra GxConnect worker behind.
            int workers = workers(GxConnect.class);
            MsgAppSetSerialParam set = new MsgAppSetSerialParam();
            set.setSerialBaudrate(2);
            assertEquals(0, host.call(set).getRtCode());
            // The pause gives the link time to reopen with the new setting before the next call.
            Thread.sleep(500);
            assertInfo(host.call(new MsgAppGetReaderInfo()));
            // the link's reInit ran on its message worker, which leaves for the new one
            assertEquals(workers, workers(GxConnect.class));
        }
    }

    @Test
    public void rs485AnswersOnlyItsAddress() throws Exception {
        try (Host tcp = Host.tcp()) {
            // The default RS485 address is 0. The set goes over TCP, so the RS485 port reopens
            // with address 200 before any frame is sent on it.
            assertEquals(0, tcp.call(new MsgAppGetRs485()).getAddress());
            MsgAppSetRs485 set = new MsgAppSetRs485();
            set.setAddress(200);
            set.setBaudRate(2);
            assertEquals(0, tcp.call(set).getRtCode());
        }
        Thread.sleep(500);
        try (Host host = serial("/run/board/ttyS3")) {
            host.rs485 = true;
            host.address = 0;
            // sent in two pieces, then over 3 s of silence before the next frame
            MsgAppGetReaderInfo other = new MsgAppGetReaderInfo();
            other.pack();
            byte[] frame = other.toBytes(true);
            try (FileOutputStream raw = new FileOutputStream("/run/board/ttyS3")) {
                // Written raw in two pieces 300 ms apart, so the device has to join them into one
                // frame before it can judge the address.
                raw.write(frame, 0, 5);
                Thread.sleep(300);
                raw.write(frame, 5, frame.length - 5);
            }
            // 1500 ms with no reply plus the 2000 ms sleep gives 3.5 s of silence before the next
            // frame.
            assertTrue("a frame for address 0 is ignored", host.read(null, 0, 1500).isEmpty());
            Thread.sleep(2000);
            // From here on Host frames its sends for address 200.
            host.address = 200;
            MsgAppGetReaderInfo info = new MsgAppGetReaderInfo();
            host.send(info);
            Message reply = host.reply("0001", 0x00, 5000);
            // The address byte is signed, so 200 arrives as -56, and masking with 0xFF restores
            // 200.
            assertEquals(200, reply.rs485Address & 0xFF);
            info.ackUnpack(reply.cData);
            assertInfo(info);

            // the same set sent on RS485 itself restarts the link, which answers again
            MsgAppSetRs485 again = new MsgAppSetRs485();
            again.setAddress(200);
            again.setBaudRate(2);
            assertEquals(0, host.call(again).getRtCode());
            Thread.sleep(500);
            assertInfo(host.call(new MsgAppGetReaderInfo()));
        }
    }

    @Test
    public void inventoryOnOneChannelRefusesOthersUntilItLeaves() throws Exception {
        try (Host rs232 = serial("/run/board/ttyS1")) {
            try (Host tcp = Host.tcp()) {
                MsgBaseInventoryEpc inventory = new MsgBaseInventoryEpc();
                inventory.setAntennaEnable(1L);
                inventory.setInventoryMode(1);
                // An inventory started from TCP makes the base busy for every other channel.
                assertEquals(0, tcp.call(inventory).getRtCode());

                rs232.send(new MsgAppGetBaseVersion());
                // Every reply within 1500 ms is checked, so an empty list also passes. What fails
                // is a base version reply (id 0x01) while TCP holds the base.
                for (Message m : rs232.read("0001", 0x01, 1500)) {
                    assertTrue("base busy: no base version", m.msgType.msgId != 0x01);
                }
                // App-level requests are still answered on RS232 while the base is busy.
                assertInfo(rs232.call(new MsgAppGetReaderInfo()));
            }
            Thread.sleep(500);
            // After TCP closes and 500 ms pass, the base serves RS232, and the stop ends the
            // inventory that is still running.
            assertEquals(0, rs232.call(new MsgAppGetBaseVersion()).getRtCode());
            assertEquals(0, rs232.call(new MsgBaseStop()).getRtCode());
        }
    }

    @Test
    public void bluetoothServesFrames() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s until the app has opened its Bluetooth server socket on the shadow
        // adapter.
        while (ReaderHost.HostBluetoothAdapter.server == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // The shadow injects a connection from a fixed remote address and returns the device-side
        // socket.
        BluetoothSocket socket = shadowOf(ReaderHost.HostBluetoothAdapter.server)
                .deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        ShadowBluetoothSocket s = shadowOf(socket);
        // The streams cross: the output sink holds what the device wrote, so it is the Host's
        // input, and the input feeder carries what the Host sends.
        try (Host host = new Host(s.getOutputStreamSink(), s.getInputStreamFeeder(), socket)) {
            // As on a new TCP session, the 0x11 message is awaited before the first call.
            host.reply("0001", 0x11, 5000);
            assertInfo(host.call(new MsgAppGetReaderInfo()));
        }
    }

    @Test
    public void udpMulticastAnswersSearchAndConfig() throws Exception {
        try (MulticastSocket s = new MulticastSocket(8161)) {
            s.joinGroup(InetAddress.getByName("230.1.1.168"));
            s.setSoTimeout(10000);
            send(s, "^SERIAL_NO:00000000000000000000,MAC:00-00-00-00-00-00-00,COMMAND:RUN_CAST$");
            try {
                // cast blocks for up to 10 s. The AssertionError is reached only if a datagram
                // arrives; the expected timeout skips it.
                throw new AssertionError("a search with another MAC is answered: " + cast(s));
            } catch (SocketTimeoutException expected) {
            }
            send(s, "^SERIAL_NO:00000000000000000000,MAC:FF-FF-FF-FF-FF-FF-FF,COMMAND:RUN_CAST$");
            String text = cast(s);
            assertTrue(text, text.startsWith("^RFID_READER_INFORMATION:" + ReaderDevice.DEVICE_SERIAL + ",IP:"));
            assertTrue(text, text.contains(",PORT:8160,") && text.contains(",MODE:SERVER,"));

            send(s, "^SERIAL_NO:" + ReaderDevice.DEVICE_SERIAL
                    + ",COMMAND:SET_TCP_MODE,PARAM:0|8160|127.0.0.1|8171$");
            // Reads up to three more datagrams until one shows port 8171, passing over any that
            // still carry the old settings.
            for (int i = 0; i < 3 && !text.contains(",HOST_SERVER_PORT:8171,"); i++) {
                text = cast(s);
            }
            assertTrue("config sets the TCP client address: " + text,
                    text.contains(",HOST_SERVER_IP:127.0.0.1,HOST_SERVER_PORT:8171,"));
        }
    }

    private static void send(MulticastSocket s, String text) throws Exception {
        // Uses the platform default charset; the texts sent are plain ASCII.
        byte[] b = text.getBytes();
        s.send(new DatagramPacket(b, b.length, InetAddress.getByName("230.1.1.169"), 8162));
    }

    private static String cast(MulticastSocket s) throws Exception {
        // The buffer holds 1024 bytes, so a longer datagram would be cut off; only the received
        // length is decoded.
        DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
        s.receive(p);
        return new String(p.getData(), 0, p.getLength());
    }
}
