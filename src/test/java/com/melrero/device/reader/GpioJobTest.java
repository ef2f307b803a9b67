/*
 * Exercises the GPO relays, GPI state, GPI triggers and Wiegand output through a TCP host, with
 * the device files standing for the hardware: relay and LED levels are read through led, and GPI
 * levels are appended with gpi. GPI trigger tests store an inventory frame as the trigger command,
 * move a port's level and count the start, stop and tag frames that the reader sends on its own.
 * The restart test waits for the modules to go down and come up again before it checks that GPI is
 * read again. Wiegand tests compute the expected 26-bit output of each board tag and compare it
 * with what the reader appends to the output file.
 */
package com.melrero.device.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrero.device.reader.protocol.gxwl.LogAppGpiStart;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgAppClearTriggerTimes;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetGpiState;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetGpiTrigger;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetGpiTriggerTimes;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetWiegand;
import com.melrero.device.reader.protocol.gxwl.MsgAppRestoreDefault;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetGpiTrigger;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetGpo;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetWiegand;
import com.melrero.device.reader.protocol.gxwl.MsgBaseInventoryEpc;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.HexUtils;

import org.junit.Test;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * Jobs 5 (GPO, GPI state, GPI trigger, trigger times) and 6 (Wiegand set/get and output of read
 * tags), through the TCP host. Gin keeps /dev/ioinput open and reads on from where it is, so a
 * new level is appended as 16 chars ('X' leaves a port as it is).
 */
public class GpioJobTest extends JobTestBase {

    /**
     * Builds a trigger set for one port with level upload switched off, so that only trigger
     * frames come back. command may be null when no command is needed.
     */
    private static MsgAppSetGpiTrigger trigger(int port, int start, byte[] command, int over) {
        MsgAppSetGpiTrigger set = new MsgAppSetGpiTrigger();
        set.setGpiPort(port);
        set.setTriggerStart(start);
        set.setTriggerCommand(command);
        set.setTriggerOver(over);
        set.setLevelUploadSwitch(0);
        return set;
    }

    /**
     * Builds a Wiegand set from a switch, a format and a content value. Tests pass values that the
     * reader must reject as well as valid ones.
     */
    private static MsgAppSetWiegand wiegand(int onOff, int format, int content) {
        MsgAppSetWiegand set = new MsgAppSetWiegand();
        set.setWiegandSwitch(onOff);
        set.setWiegandFormat(format);
        set.setWiegandContent(content);
        return set;
    }

    /**
     * The file is read as ASCII and trimmed, so trailing whitespace or a line end does not count
     * as output.
     */
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.US_ASCII).trim();
    }

    @Test
    public void gpoSetsRelaysAndGpiStateReadsIoinput() throws Exception {
        try (Host host = Host.tcp()) {
            // an unknown port (6) first: its value is skipped, so only relay2 switches
            MsgAppSetGpo unknown = new MsgAppSetGpo() {
                @Override
                public void pack() {
                    cData = new byte[]{6, 1, 2, 1};
                    dataLen = cData.length;
                }
            };
            // The unknown port still yields code 0; only relay2 changes.
            assertEquals(0, host.call(unknown).getRtCode());
            // relay1 must still be 0, the level it had before this call.
            assertEquals("0", led("relay1"));
            assertEquals("1", led("relay2"));

            MsgAppSetGpo gpo = new MsgAppSetGpo();
            gpo.setGpo1(1);
            gpo.setGpo2(0);
            gpo.setGpo3(1);
            // One GPO message sets three relays together, with each relay following its own field.
            assertEquals(0, host.call(gpo).getRtCode());
            assertEquals("1", led("relay1"));
            assertEquals("0", led("relay2"));
            assertEquals("1", led("relay3"));

            // The characters map to ports by position, so "XX10" makes the third port 1 and the
            // fourth 0 and leaves the others as they were.
            gpi("XX10XXXXXXXXXXXX");
            MsgAppGetGpiState state = host.call(new MsgAppGetGpiState());
            assertEquals(0, state.getRtCode());
            // keys are 1-based, only the GpiAmount (4) first ports
            assertEquals(4, state.getHpGpiState().size());
            assertEquals(Integer.valueOf(1), state.getHpGpiState().get(3));
            assertEquals(Integer.valueOf(0), state.getHpGpiState().get(4));
        }
    }

    @Test
    public void gpiEdgeStartsAndStopsStoredInventory() throws Exception {
        // Port 0 is driven low first so that the later "1" is a rising edge.
        gpi("0XXXXXXXXXXXXXXX");
        MsgBaseInventoryEpc inventory = new MsgBaseInventoryEpc();
        inventory.setAntennaEnable(1L);
        inventory.setInventoryMode(1);
        inventory.pack();
        // toBytes(false) gives the frame that the stored command is cut from.
        byte[] frame = inventory.toBytes(false);
        // the stored command is the frame without its head and CRC
        byte[] command = Arrays.copyOfRange(frame, 1, frame.length - 2);
        try (Host host = Host.tcp()) {
            // The get that follows must return the same start, over and command bytes, showing
            // that the trigger was stored as sent.
            assertEquals(0, host.call(trigger(0, 3, command, 4)).getRtCode());
            MsgAppGetGpiTrigger get = new MsgAppGetGpiTrigger();
            get.setGpiPort(0);
            host.call(get);
            assertEquals(0, get.getRtCode());
            assertEquals(3, get.getTriggerStart());
            assertEquals(4, get.getTriggerOver());
            assertEquals(HexUtils.bytes2HexString(command), HexUtils.bytes2HexString(get.getTriggerCommand()));
            // Clearing first makes the count read at the end start from 0.
            assertEquals(0, host.call(new MsgAppClearTriggerTimes()).getRtCode());

            // Raising port 0 must give exactly one start report (type "0001", id 0x00) and at
            // least three tag reports from the stored inventory, but no stop report yet.
            gpi("1XXXXXXXXXXXXXXX");
            List<Message> got = host.read(null, 0, 2000);
            assertEquals(1, count(got, "0001", 0x00, "1"));
            for (Message m : got) {
                if ("0001".equals(m.msgType.mt_8_11) && "1".equals(m.msgType.mt_12)) {
                    LogAppGpiStart start = new LogAppGpiStart();
                    start.ackUnpack(m.cData);
                    assertEquals(0, start.getGpiPort());
                    assertEquals(1, start.getGpiPortLevel());
                }
            }
            assertTrue(count(got, "0010", 0x00, "1") >= 3);
            assertEquals(0, count(got, "0001", 0x01, "1"));

            // Dropping the level gives exactly one stop report and one inventory Over (type
            // "0010", id 0x01), and no new start.
            gpi("0XXXXXXXXXXXXXXX");
            got = host.read(null, 0, 2000);
            assertEquals(1, count(got, "0001", 0x01, "1"));
            assertEquals(1, count(got, "0010", 0x01, "1"));
            assertEquals(0, count(got, "0001", 0x00, "1"));

            MsgAppGetGpiTriggerTimes times = host.call(new MsgAppGetGpiTriggerTimes());
            // One rise-and-fall cycle counts as one trigger.
            assertEquals(1, times.getTimes());
            host.call(new MsgAppClearTriggerTimes());
            assertEquals(0, host.call(new MsgAppGetGpiTriggerTimes()).getTimes());
        }
    }

    @Test
    public void gpiTriggerRulesAndBadPort() throws Exception {
        // Port 1 is driven low before the test, so the "1" below is an edge.
        gpi("X0XXXXXXXXXXXXXX");
        try (Host host = Host.tcp()) {
            // GpiAmount is 4: port 4 answers "Port index error."
            assertEquals(1, host.call(trigger(4, 3, null, 4)).getRtCode());
            MsgAppGetGpiTrigger get = new MsgAppGetGpiTrigger();
            get.setGpiPort(4);
            assertEquals(1, host.call(get).getRtCode());

            // start == over: the port never fires
            assertEquals(0, host.call(trigger(1, 3, null, 3)).getRtCode());
            host.call(new MsgAppClearTriggerTimes());
            gpi("X1XXXXXXXXXXXXXX");
            gpi("X0XXXXXXXXXXXXXX");
            // 500 ms is enough for a frame caused by the edge above to arrive.
            List<Message> got = host.read(null, 0, 500);
            assertEquals(0, count(got, "0001", 0x00, "1") + count(got, "0001", 0x01, "1"));
            // The trigger count also stays 0, so the edge was not counted.
            assertEquals(0, host.call(new MsgAppGetGpiTriggerTimes()).getTimes());
        }
    }

    @Test
    public void gpiReadAgainAfterModulesRestart() throws Exception {
        gpi("0XXXXXXXXXXXXXXX");
        try (Host host = Host.tcp()) {
            MsgAppRestoreDefault restore = new MsgAppRestoreDefault();
            // This check code has to be set for the restore to be done.
            restore.setCheckCode(0x5AA5A55AL);
            assertEquals(0, host.call(restore).getRtCode());
        }
        // the restore restarts the modules (Gin disposed and started again) off the command's thread
        Field initialized = ReaderDevice.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        long end = System.currentTimeMillis() + 10000;
        // This waits up to 10 s for the flag to drop. Calling waitForStart at once could see the
        // old true value before the restart even began.
        while (initialized.getBoolean(ReaderDevice.getInstance()) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        waitForStart();
        // The new port level is read by the restarted modules, which shows that Gin reads the file
        // again after the restart.
        gpi("1XXXXXXXXXXXXXXX");
        try (Host host = Host.tcp()) {
            assertEquals(Integer.valueOf(1), host.call(new MsgAppGetGpiState()).getHpGpiState().get(1));
        }
    }

    @Test
    public void wiegandSetGetAndOutputOfReadTags() throws Exception {
        // The reader appends bits to this file; earlier output stays in it.
        Path out = Paths.get("/dev/wiegand_out");
        try (Host host = Host.tcp()) {
            assertEquals(0, host.call(wiegand(1, 0, 0)).getRtCode());
            MsgAppGetWiegand get = host.call(new MsgAppGetWiegand());
            assertEquals(1, get.getWiegandSwitch());
            assertEquals(0, get.getWiegandFormat());
            assertEquals(0, get.getWiegandContent());

            // before is a byte count; the output is ASCII, so it is also the index where this
            // test's characters start.
            int before = Files.readAllBytes(out).length;
            StringBuilder expected = new StringBuilder();
            for (String hex : boardTags()) {
                // Wiegand 26: the EPC's last 3 bytes, even parity over the first 12 bits, odd over the last 12
                int v = Integer.parseInt(hex.substring(hex.length() - 6), 16);
                // The value is padded with zeros to 24 bits.
                String bits = String.format("%24s", Integer.toBinaryString(v)).replace(' ', '0');
                // Leading parity is the bit count of the upper 12 bits mod 2 and trailing parity
                // is 1 minus the bit count of the lower 12 mod 2. For v = 0x000001 that gives "0",
                // then the 24 bits ending in 1, then "0" (1 - 1).
                expected.append(Integer.bitCount(v >> 12) % 2).append(bits).append(1 - Integer.bitCount(v & 0xFFF) % 2);
            }
            inventory(host);
            long end = System.currentTimeMillis() + 5000;
            // This polls until the file has grown by the expected length or 5 s have passed.
            while (Files.readAllBytes(out).length < before + expected.length() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertEquals(expected.toString(), read("/dev/wiegand_out").substring(before));
            // Wiegand is switched off again so that later reads write nothing to the file.
            assertEquals(0, host.call(wiegand(0, 0, 0)).getRtCode());
        }
    }

    @Test
    public void wiegandBadParametersAndDisabled() throws Exception {
        try (Host host = Host.tcp()) {
            // Each bad field has its own code: format 3 gives 2 and content 2 gives 3.
            assertEquals(2, host.call(wiegand(0, 3, 0)).getRtCode());
            assertEquals(3, host.call(wiegand(0, 0, 2)).getRtCode());
            // no command sets EnableWiegand: set as a user's settings would hold it (0x0D reads it each time)
            Settings.setUseSettingItem("EnableWiegand", "0");
            // With EnableWiegand "0", even a valid switch-on is refused with code 1; the setting
            // is put back to "1" right after.
            assertEquals(1, host.call(wiegand(1, 0, 0)).getRtCode());
            Settings.setUseSettingItem("EnableWiegand", "1");
        }
    }
}
