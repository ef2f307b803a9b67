/*
 * Gives the job tests a shared harness. A @Before hook blocks until the ReaderDevice singleton
 * reports that its start has run. Helpers drive and inspect the files the app reads and writes:
 * the GPI input, LED brightness and the board tag list. Host is a GXWL client over one stream:
 * send writes a frame, read, reply and call collect frames, and call is send followed by reply.
 * Host keeps undecoded bytes in buf between calls, so a frame that arrives in pieces or after a
 * read's stop frame is not lost. The app runs for the whole JVM, so state left by one test is seen
 * by the next.
 */
package com.melrero.device.reader;

import static org.junit.Assert.assertNotNull;

import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgBaseInventoryEpc;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the job tests: the app is started as the host launcher starts it (inside stubs/board,
 * where /dev/ttyS0 is the base-board stand-in) and a host program talks GXWL to it. The app's
 * singletons live for the whole test JVM, so the first test waits for the start and later tests
 * reuse the running service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = ReaderHost.HostApplication.class)
public abstract class JobTestBase {

    /**
     * Port where tcp() expects the app's GXWL TCP server, on the loopback address.
     */
    public static final int TCP_PORT = 8160;

    /**
     * Waits until the normal start has run to its end.
     */
    @Before
    public void waitForStart() throws Exception {
        // The private flag is read by reflection from the getInstance() object and polled every
        // 200 ms for up to 60 s. The singleton stays started, so this returns at once in every
        // test after the first.
        Field initialized = ReaderDevice.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        long end = System.currentTimeMillis() + 60000;
        while (!initialized.getBoolean(ReaderDevice.getInstance())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not start");
            }
            Thread.sleep(200);
        }
    }

    /**
     * Appends 16 GPI levels to /dev/ioinput ('X' keeps a port) and gives Gin time to read them.
     */
    public static void gpi(String levels) throws Exception {
        // APPEND adds the levels after earlier ones instead of replacing them, so the file grows
        // with each call. The 200 ms sleep is the only wait before callers act on the new levels.
        Files.write(Paths.get("/dev/ioinput"), levels.getBytes(StandardCharsets.US_ASCII), StandardOpenOption.APPEND);
        Thread.sleep(200);
    }

    /**
     * The level of /sys/class/leds/NAME/brightness (a writer kept open appends, so the last char).
     */
    public static String led(String name) throws Exception {
        // trim drops a trailing newline first. With appended writes such as "0101" the result is
        // the last level, "1", and an empty file gives the empty string.
        String s = new String(Files.readAllBytes(Paths.get("/sys/class/leds/" + name + "/brightness")),
                StandardCharsets.US_ASCII).trim();
        return s.isEmpty() ? s : s.substring(s.length() - 1);
    }

    /**
     * The stand-in's tags (the BOARD_TAGS file), upper case, in order.
     */
    public static List<String> boardTags() throws Exception {
        List<String> tags = new ArrayList<>();
        // The path comes from the BOARD_TAGS environment variable. A line is skipped when it is
        // blank or when its first character, before trimming, is '#'. Kept lines are trimmed and
        // upper-cased.
        for (String line : Files.readAllLines(Paths.get(System.getenv("BOARD_TAGS")))) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                tags.add(line.trim().toUpperCase());
            }
        }
        return tags;
    }

    /**
     * Sends a single-round EPC inventory on antenna 1; the frames it brings are left to the caller.
     */
    public static void sendInventory(Host host) throws Exception {
        MsgBaseInventoryEpc inventory = new MsgBaseInventoryEpc();
        // Mask 1L sets only bit 0, selecting antenna 1.
        inventory.setAntennaEnable(1L);
        inventory.setInventoryMode(0);
        host.send(inventory);
    }

    /**
     * Runs a single-round EPC inventory on antenna 1: the EPCs it reported, up to its Over.
     */
    public static List<String> inventory(Host host) throws Exception {
        sendInventory(host);
        List<String> epcs = new ArrayList<>();
        // read stops as soon as a 0010/0x01 frame arrives, or after 5 s. Only frames of category
        // 0010, id 0x00 and mt_12 "1" are unpacked as tag reports; other frames in that window are
        // dropped.
        for (Message m : host.read("0010", 0x01, 5000)) {
            if ("0010".equals(m.msgType.mt_8_11) && m.msgType.msgId == 0x00 && "1".equals(m.msgType.mt_12)) {
                LogBaseEpcInfo tag = new LogBaseEpcInfo();
                tag.ackUnpack(m.cData);
                epcs.add(tag.getEpc());
            }
        }
        return epcs;
    }

    /**
     * How many threads run a worker (a Runnable inside cls, e.g. a business module's loop).
     */
    public static int workers(Class<?> cls) {
        int n = 0;
        // A thread counts once, however many frames match: the break stops at the first run() of a
        // class whose name starts with cls's name plus '$'. Threads running cls.run itself are not
        // counted.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().startsWith(cls.getName() + "$") && "run".equals(e.getMethodName())) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    /**
     * How many frames of category cat, id id and direction up (mt_12) are among frames.
     */
    public static int count(List<Message> frames, String cat, int id, String up) {
        int n = 0;
        for (Message m : frames) {
            // The id is compared on the low 8 bits of msgId, so id is given as 0..255. cat and up
            // must be non-null.
            if (cat.equals(m.msgType.mt_8_11) && (m.msgType.msgId & 0xFF) == id && up.equals(m.msgType.mt_12)) {
                n++;
            }
        }
        return n;
    }

    /**
     * A host program on one stream (TCP socket or pty end), sending and reading GXWL frames with
     * the app's own Message codec.
     */
    public static class Host implements AutoCloseable {
        private final InputStream in;
        private final OutputStream out;
        private final AutoCloseable owner;
        /**
         * Bytes read from in but not yet cut into frames. They persist across read() calls, so a
         * partial frame, or frames after a read's stop frame, are kept for the next read.
         */
        private byte[] buf = new byte[0];
        /**
         * Only send() uses these two fields: with rs485 on, the frame is written in its rs485 form
         * carrying address.
         */
        public boolean rs485 = false;
        public int address = 0;

        public Host(InputStream in, OutputStream out, AutoCloseable owner) {
            this.in = in;
            this.out = out;
            this.owner = owner;
        }

        /**
         * Connects as the one TCP host the server takes; an accepted session is greeted with the
         * reader time (0001/0x11), a refused one is closed, so it retries until greeted.
         */
        public static Host tcp() throws Exception {
            // Each attempt waits up to 1.5 s for the 0001/0x11 greeting, then closes the socket
            // and retries every 500 ms, for 20 s in all. A ConnectException from new Socket is not
            // caught here; tcpAgain retries on it.
            long end = System.currentTimeMillis() + 20000;
            while (true) {
                Socket s = new Socket("127.0.0.1", TCP_PORT);
                Host host = new Host(s.getInputStream(), s.getOutputStream(), s);
                for (Message m : host.read("0001", 0x11, 1500)) {
                    if ("0001".equals(m.msgType.mt_8_11) && m.msgType.msgId == 0x11) {
                        return host;
                    }
                }
                s.close();
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the TCP server took no session");
                }
                Thread.sleep(500);
            }
        }

        public void send(Message msg) throws Exception {
            // pack() runs before the address is set, and the address is assigned only when rs485
            // is on. toBytes(rs485) then picks the frame form.
            msg.pack();
            if (rs485) {
                msg.rs485Address = (byte) address;
            }
            out.write(msg.toBytes(rs485));
            out.flush();
        }

        /**
         * Frames that arrive within ms, stopping early once one of category cat and id id arrives
         * (cat null: collect for the whole time).
         */
        public List<Message> read(String cat, int id, int ms) throws Exception {
            List<Message> got = new ArrayList<>();
            long end = System.currentTimeMillis() + ms;
            // Each pass moves everything available into buf and then cuts out every complete
            // frame. The stop check runs per frame, so frames after the stop frame stay in buf.
            while (System.currentTimeMillis() < end) {
                if (in.available() > 0) {
                    byte[] chunk = new byte[in.available()];
                    int n = in.read(chunk);
                    byte[] all = new byte[buf.length + n];
                    System.arraycopy(buf, 0, all, 0, buf.length);
                    System.arraycopy(chunk, 0, all, buf.length, n);
                    buf = all;
                }
                Message m;
                while ((m = nextFrame()) != null) {
                    got.add(m);
                    if (cat != null && cat.equals(m.msgType.mt_8_11) && (m.msgType.msgId & 0xFF) == id) {
                        return got;
                    }
                }
                // A 20 ms pause between polls. With cat null the call always lasts the full ms.
                Thread.sleep(20);
            }
            return got;
        }

        /**
         * The first reply (mt_12 "0") of category cat and id id, within ms; fails when none comes.
         */
        public Message reply(String cat, int id, int ms) throws Exception {
            // read stops at the first cat/id frame whatever its mt_12. A non-reply frame with that
            // category and id therefore ends the wait early and leads to the failure below.
            for (Message m : read(cat, id, ms)) {
                if (cat.equals(m.msgType.mt_8_11) && (m.msgType.msgId & 0xFF) == id && "0".equals(m.msgType.mt_12)) {
                    return m;
                }
            }
            // assertNotNull on null always throws AssertionError, so the return below is never
            // reached and callers such as call() get a non-null reply.
            assertNotNull("no reply " + cat + "/" + id, null);
            return null;
        }

        /**
         * Sends msg and unpacks the reply into it (rtCode and fields).
         */
        public <T extends Message> T call(T msg) throws Exception {
            return call(msg, 5000);
        }

        public <T extends Message> T call(T msg, int ms) throws Exception {
            send(msg);
            // The reply is matched on the sent message's own category and id. Its cData is
            // unpacked into msg itself, so the returned object carries rtCode and the reply's
            // fields.
            Message r = reply(msg.msgType.mt_8_11, msg.msgType.msgId & 0xFF, ms);
            msg.ackUnpack(r.cData);
            return msg;
        }

        private Message nextFrame() {
            int i = 0;
            // Bytes before the first 0x5A are discarded, so a frame candidate always starts at
            // buf[0].
            while (i < buf.length && buf[i] != 0x5A) {
                i++;
            }
            byte[] rest = new byte[buf.length - i];
            System.arraycopy(buf, i, rest, 0, rest.length);
            buf = rest;
            // Fewer than 7 bytes cannot hold a header; returning null leaves them for the next
            // read.
            if (buf.length < 7) {
                return null;
            }
            // Bit 0x20 of byte 3 adds one header byte: 7 bytes without it, 8 with it. The body
            // length is the big-endian value of the last two header bytes. E.g. head 7 with bytes
            // 5 and 6 equal to 0x00 0x05 gives a 7 + 5 + 2 = 14-byte frame, 2 bytes following the
            // body.
            int head = (buf[3] & 0x20) != 0 ? 8 : 7;
            if (buf.length < head) {
                return null;
            }
            int len = ((buf[head - 2] & 0xFF) << 8) | (buf[head - 1] & 0xFF);
            // Incomplete frame: buf keeps it from its 0x5A on until more bytes arrive.
            if (buf.length < head + len + 2) {
                return null;
            }
            byte[] frame = new byte[head + len + 2];
            System.arraycopy(buf, 0, frame, 0, frame.length);
            rest = new byte[buf.length - frame.length];
            System.arraycopy(buf, frame.length, rest, 0, rest.length);
            buf = rest;
            Message m = new Message(frame);
            // A frame failing checkCrc is dropped with all its bytes, and parsing continues on
            // what follows by recursion.
            return m.checkCrc() ? m : nextFrame();
        }

        /**
         * TCP only: waits up to ms for the reader to end this session (its server restarting
         * after a set), then connects anew as tcp() does once the server listens again.
         */
        public Host reconnect(int ms) throws Exception {
            ((Socket) owner).setSoTimeout(ms);
            // With the socket timeout set to ms, reaching end of stream (-1) or a reset
            // IOException both mean the reader ended the session. A timeout means it held the
            // session for ms, which fails. The same ms then bounds tcpAgain, so the whole wait can
            // exceed ms.
            try {
                while (in.read() >= 0) {
                }
            } catch (java.net.SocketTimeoutException e) {
                throw new AssertionError("the reader kept the session");
            } catch (java.io.IOException reset) {
            }
            close();
            return tcpAgain(ms);
        }

        /**
         * tcp(), retried for up to ms while the server does not listen (restarting).
         */
        public static Host tcpAgain(int ms) throws Exception {
            // Only ConnectException, a refused connection while nothing listens, is retried, every
            // 100 ms, and it is rethrown once ms has passed. Each tcp() attempt has its own 20 s
            // greeting loop.
            long end = System.currentTimeMillis() + ms;
            while (true) {
                try {
                    return tcp();
                } catch (java.net.ConnectException e) {
                    if (System.currentTimeMillis() > end) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
        }

        @Override
        public void close() throws Exception {
            // Only the owner, the socket or whatever the constructor got, is closed; in and out
            // are not closed separately.
            owner.close();
        }
    }
}
