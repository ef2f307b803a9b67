/*
 * Each test gets its own socat process, which joins two pseudo-terminals linked into a fresh temp
 * folder. The port end is opened by the code under test, and the peer end by plain file streams
 * acting as the far device. startPty waits for both links before any test body runs. stopPty kills
 * socat and then removes the links and the folder. readFully polls rather than blocking, so a byte
 * that never arrives fails the test within five seconds instead of hanging it.
 */
package com.melrero.device.reader.dal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgAppHeartbeat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A socat pty pair under /tmp stands in for a serial line: bytes written to one end must arrive
 * through SerialPort, and through the MINA session of the SerialConnector stand-in (Rs232Client).
 */
public class SerialPtyTest {
    private File dir;
    private File port;
    private File peer;
    private Process socat;

    @Before
    public void startPty() throws Exception {
        dir = Files.createTempDirectory("device-pty").toFile();
        port = new File(dir, "port");
        peer = new File(dir, "peer");
        // raw with echo=0 turns off line editing and echo, so written bytes pass through unchanged
        // and do not come back to the writer. socat's output is discarded so its pipe can never
        // fill and stall it.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + peer)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // socat creates the links after it starts. Up to 50 sleeps of 100 ms give it about five
        // seconds to do so.
        for (int i = 0; i < 50 && !(port.exists() && peer.exists()); i++) {
            Thread.sleep(100);
        }
        assertTrue("socat ptys", port.exists() && peer.exists());
    }

    @After
    public void stopPty() throws Exception {
        socat.destroy();
        // Waiting for socat to exit ensures it is gone before its link files are deleted. The
        // folder's delete only succeeds once both links are removed.
        socat.waitFor();
        port.delete();
        peer.delete();
        dir.delete();
    }

    private static byte[] readFully(InputStream in, int len) throws Exception {
        byte[] data = new byte[len];
        long deadline = System.currentTimeMillis() + 5000;
        int n = 0;
        while (n < len && System.currentTimeMillis() < deadline) {
            // Checking available first keeps read from blocking past the deadline. A read may
            // return fewer bytes than asked, so n adds up across passes, and each read asks only
            // for the len - n bytes still missing.
            if (in.available() > 0) {
                n += in.read(data, n, len - n);
            } else {
                Thread.sleep(10);
            }
        }
        // If the deadline passes short of len, the test fails here and the report shows how many
        // bytes did arrive.
        assertEquals(len, n);
        return data;
    }

    @Test
    public void serialPortReceivesAndSends() throws Exception {
        SerialPort serialPort = new SerialPort(port, 115200, 0);
        serialPort.setParity(8, 0, 1);
        try (FileOutputStream peerOut = new FileOutputStream(peer); FileInputStream peerIn = new FileInputStream(peer)) {
            // The test bytes include CR, LF and 0xFF. With the pty opened raw, they must reach
            // SerialPort unchanged.
            byte[] sent = {0x5A, 0x00, 0x01, 0x0D, 0x0A, (byte) 0xFF};
            peerOut.write(sent);
            assertArrayEquals(sent, readFully(serialPort.getInputStream(), sent.length));

            byte[] back = {0x11, 0x00, 0x13};
            serialPort.getOutputStream().write(back);
            assertArrayEquals(back, readFully(peerIn, back.length));
        } finally {
            serialPort.close();
        }
    }

    @Test
    public void minaSerialSessionDecodesFrames() throws Exception {
        Rs232Client client = new Rs232Client(port.getPath(), 115200);
        LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<>();
        // A blocking queue lets the test wait, with a timeout, for whatever thread calls
        // onMessageReceived.
        client.onMessageReceived = received::add;
        try (FileOutputStream peerOut = new FileOutputStream(peer); FileInputStream peerIn = new FileInputStream(peer)) {
            MsgAppHeartbeat heartbeat = new MsgAppHeartbeat();
            heartbeat.setParam(7);
            heartbeat.pack();
            byte[] frame = heartbeat.toBytes();
            // split in two writes: the caller's decoder must join them into one frame
            peerOut.write(frame, 0, 3);
            peerOut.flush();
            // The pause makes it likely that the first three bytes reach the reader as a read of
            // their own, before the rest of the frame.
            Thread.sleep(100);
            peerOut.write(frame, 3, frame.length - 3);

            Message msg = received.poll(5, TimeUnit.SECONDS);
            assertNotNull("decoded frame", msg);
            assertEquals(0x12, msg.msgType.msgId);
            // msgData is compared with the whole frame exactly as written, not just its payload.
            assertArrayEquals(frame, msg.msgData);

            // Reading the same frame back at the peer shows that sending goes through the same
            // serial session as receiving.
            client.sendAwait(frame);
            assertArrayEquals(frame, readFully(peerIn, frame.length));
        } finally {
            client.dispose();
        }
    }
}
