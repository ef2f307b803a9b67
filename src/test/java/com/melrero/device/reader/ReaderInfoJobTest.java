/*
 * Checks the info commands against a reader reached over TCP through JobTestBase's Host. Side
 * effects outside the app are read back from the narmrst LED file and the base's log file. Before
 * acting, a test notes the log's current size as a mark, so awaitBaseLog matches only lines
 * written afterwards. Tests that restart the app or its channel keep a non-final host and close
 * whichever connection is current.
 */
package com.melrero.device.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;

import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetBaseVersion;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetHostName;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetReaderInfo;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetReaderTime;
import com.melrero.device.reader.protocol.gxwl.MsgAppHeartbeat;
import com.melrero.device.reader.protocol.gxwl.MsgAppReset;
import com.melrero.device.reader.protocol.gxwl.MsgAppRestoreDefault;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetHostName;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetReaderTime;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

/**
 * Job 3 over the TCP host channel: reader info and base version, reader time, heartbeat, host
 * name, reset and restore default settings.
 */
public class ReaderInfoJobTest extends JobTestBase {

    /**
     * The reset test writes this sysfs brightness file directly to set the reset line's starting
     * level.
     */
    static final Path NARMRST = Paths.get("/sys/class/leds/narmrst/brightness");
    /**
     * The BOARD_LOG environment variable overrides the default log path.
     */
    static final Path BASE_LOG = Paths.get(System.getenv().getOrDefault("BOARD_LOG", "/run/board/baseboard.log"));

    /**
     * Waits for a line of the stand-in's log, past byte mark, to hold text.
     */
    static void awaitBaseLog(long mark, String text) throws Exception {
        // Allows 10 seconds in total, however many polls that takes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The file is reopened on every poll, so bytes appended since the last poll are seen.
            try (RandomAccessFile f = new RandomAccessFile(BASE_LOG.toFile(), "r")) {
                // Only the bytes from mark to the current end are read, so text logged before the
                // mark never matches.
                byte[] b = new byte[(int) (f.length() - mark)];
                f.seek(mark);
                f.readFully(b);
                if (new String(b).contains(text)) {
                    return;
                }
            }
            // The deadline is checked after each read, so a line written just before the deadline
            // is still found.
            assertTrue("base log lacks " + text, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Polls the value led gives for narmrst every 10 ms until it equals level, and fails once ms
     * have passed.
     */
    static void awaitNarmrst(String level, int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!level.equals(led("narmrst"))) {
            assertTrue("narmrst not " + level, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void infoVersionTimeAndHeartbeat() throws Exception {
        try (Host host = Host.tcp()) {
            MsgAppGetReaderInfo info = host.call(new MsgAppGetReaderInfo());
            assertEquals(0, info.getRtCode());
            assertEquals("GX2024000001", info.getImei());
            assertEquals("2023-05-25", info.getAppBuildDate());
            // The reported system version must equal Build.DISPLAY of the Robolectric SDK in use.
            assertEquals(android.os.Build.DISPLAY, info.getSystemVersions());

            MsgAppGetBaseVersion version = host.call(new MsgAppGetBaseVersion());
            assertEquals(0, version.getRtCode());
            // The base version arrives as a single number and is compared as a long.
            assertEquals(0x00010203L, (long) version.getBaseVision());

            // AlarmManager.setTime sets no clock under Robolectric, so the host sets its own time
            // and the get reads the clock back.
            MsgAppSetReaderTime setTime = new MsgAppSetReaderTime();
            setTime.setSystemTime(new Date());
            assertEquals(0, host.call(setTime).getRtCode());
            MsgAppGetReaderTime getTime = host.call(new MsgAppGetReaderTime());
            assertEquals(0, getTime.getRtCode());
            // A gap of up to 3 seconds is accepted to cover the round trips between the set and
            // the get.
            assertTrue(Math.abs(getTime.getSystemTime().getTime() - setTime.getSystemTime().getTime()) < 3000);

            MsgAppHeartbeat beat = new MsgAppHeartbeat();
            beat.setParam(4242);
            // The heartbeat must echo back the parameter it was sent.
            assertEquals(4242, host.call(beat).getParam());
        }
    }

    @Test
    public void resetPulsesTheBaseAndReboots() throws Exception {
        // the board holds the base's reset line high while it runs
        Files.write(NARMRST, "1".getBytes());
        // Taken before the reset, so only log lines caused by this reset can satisfy awaitBaseLog
        // below.
        long mark = Files.size(BASE_LOG);
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        try (Host host = Host.tcp()) {
            // Sent without waiting for a reply, since success is judged by the line pulse and the
            // reboot.
            host.send(new MsgAppReset());
            // The line must drop to 0 within 2 s and then come back to 1 within a further 3 s: one
            // pulse.
            awaitNarmrst("0", 2000);
            awaitNarmrst("1", 3000);
        }
        // The base log must show the reset frame arriving after the mark.
        awaitBaseLog(mark, "< 0001 0F");
        long end = System.currentTimeMillis() + 3000;
        // Polls the PowerManager shadow's recorded reboot reasons every 20 ms, for up to 3 s,
        // until "command reboot." appears.
        while (!shadowOf(power).getRebootReasons().contains("command reboot.")) {
            assertTrue("no reboot", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void hostNameAndRestoreDefault() throws Exception {
        long mark = Files.size(BASE_LOG);
        // Not in try-with-resources, because reconnect replaces host and the finally block must
        // close the latest connection.
        Host host = Host.tcp();
        try {
            MsgAppSetHostName empty = new MsgAppSetHostName();
            empty.setName("");
            // An empty name is refused with return code 1.
            assertEquals(1, host.call(empty).getRtCode());
            MsgAppSetHostName name = new MsgAppSetHostName();
            name.setName("dock-door-7");
            assertEquals(0, host.call(name).getRtCode());
            assertEquals("dock-door-7", host.call(new MsgAppGetHostName()).getName());

            // a wrong check code is ignored without a reply
            MsgAppRestoreDefault wrong = new MsgAppRestoreDefault();
            wrong.setCheckCode(0x12345678L);
            host.send(wrong);
            // Collects frames of type 0001 and id 0x14 for 1.5 s; a reply to the restore would
            // have id 0x14.
            for (Message m : host.read("0001", 0x14, 1500)) {
                assertTrue(m.msgType.msgId != 0x14);
            }
            // The name is unchanged, which proves the wrong code restored nothing.
            assertEquals("dock-door-7", host.call(new MsgAppGetHostName()).getName());

            MsgAppRestoreDefault restore = new MsgAppRestoreDefault();
            restore.setCheckCode(0x5AA5A55AL);
            assertEquals(0, host.call(restore).getRtCode());
            // the base gets the restore, then the app restarts with the default settings
            awaitBaseLog(mark, "< 0001 14 5AA5A55A");
            // The app restarts after a restore, so the test waits up to 10 s to connect again.
            host = host.reconnect(10000);
            // After the restore the host name is back to its default, which is empty.
            assertEquals("", host.call(new MsgAppGetHostName()).getName());
        } finally {
            host.close();
        }
    }
}
