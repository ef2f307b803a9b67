/*
 * Tests the EAS alarm, the NXP antenna LED, the antenna LED board and the CCB channel guard
 * through a TCP host. Each test switches its module on, runs an inventory so that board tags are
 * read, and watches relay or LED files change, mostly through waitLed because the changes come
 * from other threads. The channel guard test also drives GPI levels to simulate a passage and
 * collects the tags reported with its direction. Shared helpers build the on/off messages and set
 * or check all nine LEDs at once.
 */
package com.melrero.device.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrero.device.reader.business.BusAntennaLed;
import com.melrero.device.reader.business.BusEasAlarm;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgAppCCBChannelGuardOnOff;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetEas;
import com.melrero.device.reader.protocol.gxwl.MsgAppNxpAntennaLed;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetEas;
import com.melrero.device.reader.protocol.gxwl.MsgBaseStop;
import com.melrero.device.reader.protocol.gxwl.ParamEasAction;
import com.melrero.device.reader.sqlite.Settings;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

/**
 * Job 14: EAS set/get and the EAS alarm on the relays, NXP antenna LED, antenna LED board and CCB
 * channel guard, through the TCP host. Each test switches its module off again. Relays and LEDs
 * are /sys/class/leds/NAME/brightness (a writer kept open appends, so the last char is the
 * level); GPI levels are appended to /dev/ioinput, which Gin reads on from where it is.
 */
public class GuardsJobTest extends JobTestBase {

    /**
     * This polls every 20 ms until the LED shows level or ms runs out, then asserts once, so a
     * timeout fails with the LED's name.
     */
    static void waitLed(String name, String level, int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!level.equals(led(name)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(name, level, led(name));
    }

    private static MsgAppSetEas eas(int onOff) {
        MsgAppSetEas set = new MsgAppSetEas();
        set.setOnOff(onOff);
        return set;
    }

    private static MsgAppNxpAntennaLed nxp(int rwType, int onOff) {
        MsgAppNxpAntennaLed msg = new MsgAppNxpAntennaLed();
        msg.setRwType(rwType);
        msg.setOnOff(onOff);
        return msg;
    }

    /**
     * rwType is always 1 here; the tests read the state back with a message built without setters.
     */
    private static MsgAppCCBChannelGuardOnOff ccb(int onOff) {
        MsgAppCCBChannelGuardOnOff msg = new MsgAppCCBChannelGuardOnOff();
        msg.setRwType(1);
        msg.setOnOff(onOff);
        return msg;
    }

    /**
     * i from 1 to 8 names chnl_led1 to chnl_led8 and i = 9 names status_led.
     */
    private static void setLeds(String level) throws Exception {
        for (int i = 1; i <= 9; i++) {
            Files.write(Paths.get("/sys/class/leds/" + (i < 9 ? "chnl_led" + i : "status_led") + "/brightness"),
                    level.getBytes(StandardCharsets.US_ASCII));
        }
    }

    private static void assertLeds(String level) throws Exception {
        for (int i = 1; i <= 9; i++) {
            assertEquals(level, led(i < 9 ? "chnl_led" + i : "status_led"));
        }
    }

    @Test
    public void easSetGetAndAlarmOnRelays() throws Exception {
        try (Host host = Host.tcp()) {
            // onOff 2 is refused with code 1.
            assertEquals(1, host.call(eas(2)).getRtCode());

            // EPC (BusEas area 0) starting E200: the board's first tag matches, the other two don't
            MsgAppSetEas set = eas(1);
            set.setArea(0);
            set.setbMatchData(new byte[]{(byte) 0xE2, 0x00});
            set.setbMatchMask(new byte[]{(byte) 0xFF, (byte) 0xFF});
            set.setMatchAction(new ParamEasAction(new byte[]{0x01, 1, 0x05, 0, 1}));   // GPO1 high 1 s
            set.setUnMatchAction(new ParamEasAction(new byte[]{0x02, 1, 0x05, 0, 1})); // GPO2 high 1 s
            assertEquals(0, host.call(set).getRtCode());
            MsgAppGetEas get = host.call(new MsgAppGetEas());
            assertEquals(1, get.getOnOff());
            assertEquals(0, get.getArea());
            assertArrayEquals(new byte[]{(byte) 0xE2, 0x00}, get.getbMatchData());
            assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xFF}, get.getbMatchMask());
            // started again without a dispose, as a reader restart does: one match and one unmatch
            // worker go on
            BusEasAlarm.getInstance().init();
            Thread.sleep(300);
            assertEquals(2, workers(BusEasAlarm.class));

            // Both relays must be low before the read, so the rises below come from this
            // inventory.
            assertEquals("0", led("relay1"));
            assertEquals("0", led("relay2"));
            inventory(host);
            // Both relays must rise within 2 s because board tags both match and miss; each then
            // drops within 3 s once its 1 s hold ends.
            waitLed("relay1", "1", 2000);
            waitLed("relay2", "1", 2000);
            waitLed("relay1", "0", 3000);
            waitLed("relay2", "0", 3000);

            // EAS off: reads drive nothing
            assertEquals(0, host.call(eas(0)).getRtCode());
            // After EAS is off, the 500 ms wait gives any alarm time to show before the relays are
            // checked.
            inventory(host);
            Thread.sleep(500);
            assertEquals("0", led("relay1"));
            assertEquals("0", led("relay2"));
        }
    }

    @Test
    public void nxpAntennaLedFollowsReadsOnAntennaOne() throws Exception {
        try (Host host = Host.tcp()) {
            // A message with no setters only reads the state, which is off by default.
            MsgAppNxpAntennaLed get = host.call(new MsgAppNxpAntennaLed());
            assertEquals(0, get.getRtCode());
            assertEquals(0, get.getOnOff());
            // onOff 2 leaves the reply's code unset, so the server sends nothing back
            host.send(nxp(1, 2));
            // No reply frame with id 0x49 may arrive within 1 s.
            assertEquals(0, count(host.read("0001", 0x49, 1000), "0001", 0x49, "0"));

            // Switching on raises relay1 at once, before any read.
            assertEquals(0, host.call(nxp(1, 1)).getRtCode());
            assertEquals("1", led("relay1"));
            inventory(host);
            // A read on antenna 1 pulses relay2 high and then low, while relay3 stays 0.
            waitLed("relay2", "1", 2000);
            waitLed("relay2", "0", 2000);
            assertEquals("0", led("relay3"));
            assertEquals(1, host.call(new MsgAppNxpAntennaLed()).getOnOff());

            // Switching off drops relay1 again.
            assertEquals(0, host.call(nxp(1, 0)).getRtCode());
            assertEquals("0", led("relay1"));
        }
    }

    @Test
    public void antennaLedBoardLightsTheReadAntennaAndGoesDarkOnStop() throws Exception {
        try (Host host = Host.tcp()) {
            // board off (default): a stop leaves the LEDs alone
            setLeds("0");
            assertEquals(0, host.call(new MsgBaseStop()).getRtCode());
            Thread.sleep(300);
            assertLeds("0");

            // no command sets EnableBusLedBoard: set as the settings would hold it, and the board
            // started as ReaderDevice.initNormal starts it. "1" is dark.
            Settings.setUseSettingItem("EnableBusLedBoard", "1");
            // After reInit, every LED is written "1", which means dark.
            BusAntennaLed.getInstance().reInit();
            assertLeds("1");
            // tags read on antenna 1 light its LED and flash the status LED
            inventory(host);
            // Antenna 1's LED goes to "0" (lit), while antenna 2's stays dark.
            waitLed("chnl_led1", "0", 2000);
            assertEquals("1", led("chnl_led2"));
            // The whole file is read, not only its last character, because the writer appends; one
            // "0" anywhere shows that the status LED flashed.
            assertTrue("status LED flashed", new String(Files.readAllBytes(Paths.get("/sys/class/leds/status_led/brightness")),
                    StandardCharsets.US_ASCII).contains("0"));
            // LEDs are set to 0 before the stop so that the check after it shows the stop itself
            // darkened them all again.
            setLeds("0");
            assertEquals(0, host.call(new MsgBaseStop()).getRtCode());
            Thread.sleep(300);
            assertLeds("1");
        }
    }

    @Test
    public void ccbChannelGuardSendsTheTagsOfAPassage() throws Exception {
        try (Host host = Host.tcp()) {
            // The guard is off by default; on is set with ccb(1).
            MsgAppCCBChannelGuardOnOff get = host.call(new MsgAppCCBChannelGuardOnOff());
            assertEquals(0, get.getRtCode());
            assertEquals(0, get.getOnOff());
            assertEquals(0, host.call(ccb(1)).getRtCode());
            // while it runs, reads are held back for the passage report
            assertEquals(0, inventory(host).size());

            // DwChannelGuard defaults: in GPI 0, out GPI 1, 2000 ms; in then out is "in" (direction 0)
            gpi("1XXXXXXXXXXXXXXX");
            // Port 0 then port 1 going high is an in-to-out passage, after which the held tags are
            // sent with direction 0.
            gpi("X1XXXXXXXXXXXXXX");
            Set<String> epcs = new HashSet<>();
            // Only EPC tag reports (type "0010", id 0x00, mt_12 "1") are collected; other frames
            // are skipped.
            for (Message m : host.read(null, 0, 1500)) {
                if ("0010".equals(m.msgType.mt_8_11) && m.msgType.msgId == 0x00 && "1".equals(m.msgType.mt_12)) {
                    LogBaseEpcInfo tag = new LogBaseEpcInfo();
                    tag.ackUnpack(m.cData);
                    assertEquals(0, tag.getDirection());
                    epcs.add(tag.getEpc());
                }
            }
            // Both ports go low again so that later tests start from a low level.
            gpi("00XXXXXXXXXXXXXX");
            // A set is used, so the tags only have to be the board's tags, in any order and with
            // repeats collapsed.
            assertEquals(new HashSet<>(boardTags()), epcs);

            // With the guard off, reads come through directly again, at least three per inventory.
            assertEquals(0, host.call(ccb(0)).getRtCode());
            assertTrue(inventory(host).size() >= 3);
        }
    }
}
