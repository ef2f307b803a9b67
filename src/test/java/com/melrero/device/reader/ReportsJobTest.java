package com.melrero.device.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrero.device.reader.business.BusAlarm;
import com.melrero.device.reader.business.BusHttpReport;
import com.melrero.device.reader.business.BusUdpReport;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseGroupEpcInfo;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetAlarmPerform;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetHttpReport;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetUdpReport;
import com.melrero.device.reader.protocol.gxwl.MsgAppGroupReportOnOff;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetAlarmPerform;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetBeep;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetBeepOnOff;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetHttpReport;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetUdpReport;
import com.melrero.device.reader.protocol.gxwl.MsgBaseInventoryEpc;
import com.melrero.device.reader.protocol.gxwl.MsgBaseStop;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Job 13: tag reports to a UDP receiver and an HTTP server on 127.0.0.1, grouped reports to the
 * host, the tag beep switch, the beeper command and the alarm output settings.
 */
public class ReportsJobTest extends JobTestBase {

    /**
     * Polls LED name's brightness for ms; true once it reads value.
     */
    private static boolean sees(String name, String value, int ms) throws Exception {
        // Polls every 2 ms. It returns false on timeout instead of failing, so a caller can assert
        // that an output stayed off as well as that it came on.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (value.equals(led(name))) {
                return true;
            }
            Thread.sleep(2);
        }
        return false;
    }

    @Test
    public void udpReportSendsTagsWithSerialToReceiver() throws Exception {
        try (Host host = Host.tcp(); DatagramSocket rx = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // a switch other than 0/1 is refused without a reply (the code leaves rtCode unset)
            MsgAppSetUdpReport bad = new MsgAppSetUdpReport();
            bad.setOnOff(2);
            bad.setReportIp("127.0.0.1");
            host.send(bad);
            // For 1.5 s, no frame with id 0x27 may arrive, meaning the bad set got no reply at
            // all.
            for (Message m : host.read("0001", 0x27, 1500)) {
                assertFalse(m.msgType.msgId == 0x27);
            }

            MsgAppSetUdpReport set = new MsgAppSetUdpReport();
            set.setOnOff(1);
            set.setReportIp("127.0.0.1");
            set.setReportPort(rx.getLocalPort());
            // A report cycle of 10.
            set.setCycle(10);
            assertEquals(0, host.call(set).getRtCode());
            // set again while the report runs: one report worker goes on
            assertEquals(0, host.call(set).getRtCode());
            // Waits 1.5 s so that a duplicate worker would have had time to start, or an old one
            // time to stop, before the count.
            Thread.sleep(1500);
            assertEquals(1, workers(BusUdpReport.class));
            MsgAppGetUdpReport get = host.call(new MsgAppGetUdpReport());
            // Compared as one list, so a failure shows all four fields at once.
            assertEquals(Arrays.asList(1, "127.0.0.1", rx.getLocalPort(), 10),
                    Arrays.asList(get.getOnOff(), get.getReportIp(), get.getReportPort(), get.getCycle()));

            sendInventory(host);
            // If no datagram arrives within 5 s, receive throws and the test fails rather than
            // hanging.
            rx.setSoTimeout(5000);
            Set<String> epcs = new TreeSet<>();
            // Repeated tags are only added to the set again, so the loop ends once every board tag
            // has been seen at least once.
            while (epcs.size() < boardTags().size()) {
                DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
                rx.receive(p);
                // Only the received length is copied; the rest of the 1500-byte buffer would spoil
                // the CRC check.
                Message m = new Message(Arrays.copyOf(p.getData(), p.getLength()));
                assertTrue(m.checkCrc());
                LogBaseEpcInfo tag = new LogBaseEpcInfo();
                tag.ackUnpack(m.cData);
                // Each datagram carries exactly one tag.
                assertEquals(1, tag.getTotalCount());
                // The serial is searched for in the raw payload as ASCII, wherever the packing
                // puts it.
                assertTrue(new String(m.cData, StandardCharsets.US_ASCII).contains(ReaderDevice.DEVICE_SERIAL));
                epcs.add(tag.getEpc());
            }
            // Set equality also rejects any EPC that is not a board tag.
            assertEquals(new TreeSet<>(boardTags()), epcs);

            set.setOnOff(0);
            assertEquals(0, host.call(set).getRtCode());
        }
    }

    @Test
    public void httpReportPostsTagsAndHeartbeat() throws Exception {
        // Synchronized because server threads add posts while the test thread reads them; the loop
        // below also locks the list, as iterating a synchronizedList requires.
        List<String> posts = Collections.synchronizedList(new ArrayList<>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Each post is stored as its path and body joined by a space, so a prefix test on the
            // path needs the trailing space.
            posts.add(ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            // The reply is 200 with a body of "{}" and an exact content length.
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        // The path /report is the report URL; heartbeats come in under /report/Heartbeat.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
        try (Host host = Host.tcp()) {
            MsgAppSetHttpReport set = new MsgAppSetHttpReport();
            set.setOnOff(1);
            set.setCycle(1);
            // A cycle of 1 and a timeout of 2.
            set.setTimeout(2);
            set.setLsUrl(new ArrayList<>(Collections.singletonList(url)));
            assertEquals(0, host.call(set).getRtCode());
            MsgAppGetHttpReport get = host.call(new MsgAppGetHttpReport());
            assertEquals(Arrays.asList(1, 1, 2, Collections.singletonList(url)),
                    Arrays.asList(get.getOnOff(), get.getCycle(), get.getTimeout(), get.getLsUrl()));

            sendInventory(host);
            String report = null;
            String heartbeat = null;
            long end = System.currentTimeMillis() + 10000;
            // Checks every 200 ms for up to 10 s; a later matching post overwrites an earlier one,
            // and either one will do.
            while ((report == null || heartbeat == null) && System.currentTimeMillis() < end) {
                Thread.sleep(200);
                synchronized (posts) {
                    for (String post : posts) {
                        if (post.startsWith("/report/Heartbeat ")) {
                            heartbeat = post;
                        } else if (post.startsWith("/report ")) {
                            report = post;
                        }
                    }
                }
            }
            // The failure message shows the post found, or null if none came.
            assertTrue(String.valueOf(heartbeat), heartbeat != null && heartbeat.contains(ReaderDevice.DEVICE_SERIAL));
            assertTrue(String.valueOf(report), report != null && report.contains(ReaderDevice.DEVICE_SERIAL));
            for (String epc : boardTags()) {
                assertTrue(report.contains(epc));
            }

            set.setOnOff(0);
            assertEquals(0, host.call(set).getRtCode());
        } finally {
            // Stops the server at once, whether or not the test passed.
            server.stop(0);
        }
    }

    @Test
    public void httpReportSetAgainDuringAPostKeepsOneWorkerEach() throws Exception {
        // nothing listens on the URL's port, so each heartbeat post waits out the 3 s timeout
        int port;
        // The socket is bound to reserve a free port and then closed, so nothing listens there
        // afterwards.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        try (Host host = Host.tcp()) {
            MsgAppSetHttpReport set = new MsgAppSetHttpReport();
            set.setOnOff(1);
            set.setCycle(1);
            set.setTimeout(3);
            set.setLsUrl(new ArrayList<>(Collections.singletonList("http://127.0.0.1:" + port + "/report")));
            assertEquals(0, host.call(set).getRtCode());
            // The second set comes 500 ms in, while the first heartbeat post is still waiting out
            // its 3 s timeout.
            Thread.sleep(500);
            assertEquals(0, host.call(set).getRtCode());
            // 4 s is longer than the 3 s timeout, so a post left over from the first set has
            // finished before the count.
            Thread.sleep(4000);
            // tag aggregation, post queue and heartbeat: one thread each
            assertEquals(3, workers(BusHttpReport.class));
            set.setOnOff(0);
            assertEquals(0, host.call(set).getRtCode());
        }
    }

    @Test
    public void groupReportSendsGroupedTagsInsteadOfRawOnes() throws Exception {
        try (Host host = Host.tcp()) {
            MsgAppGroupReportOnOff on = new MsgAppGroupReportOnOff();
            // rwType 1 writes the settings; rwType 0 reads them into the same message.
            on.setRwType(1);
            on.setOnOff(1);
            on.setGroupType(1);
            on.setCycle(1000);
            assertEquals(0, host.call(on).getRtCode());
            MsgAppGroupReportOnOff read = new MsgAppGroupReportOnOff();
            read.setRwType(0);
            host.call(read);
            // rtCode is cast to int so it compares equal to 0 inside the list.
            assertEquals(Arrays.asList(0, 1, 1, 1000),
                    Arrays.asList((int) read.getRtCode(), read.getOnOff(), read.getGroupType(), read.getCycle()));

            sendInventory(host);
            Set<String> epcs = new TreeSet<>();
            Set<Long> indexes = new TreeSet<>();
            // Every frame received within 4 s, of any type, is checked.
            for (Message m : host.read(null, 0, 4000)) {
                // A raw tag is a frame of type 0010 and id 0x00; with grouping on, none may
                // appear.
                assertFalse("raw tag", "0010".equals(m.msgType.mt_8_11) && m.msgType.msgId == 0x00);
                // A grouped tag is a frame of type 0010 and id 0x10 with mt_12 set to "1".
                if ("0010".equals(m.msgType.mt_8_11) && m.msgType.msgId == 0x10 && "1".equals(m.msgType.mt_12)) {
                    LogBaseGroupEpcInfo tag = new LogBaseGroupEpcInfo();
                    tag.ackUnpack(m.cData);
                    // Each grouped row carries the number of distinct tags in its cycle.
                    assertEquals(boardTags().size(), tag.getTagCountByCycle());
                    epcs.add(tag.getEpc());
                    indexes.add(tag.getTagIndexInCycle());
                }
            }
            assertEquals(new TreeSet<>(boardTags()), epcs);
            // With three board tags, the indexes within a cycle must be exactly 0, 1 and 2.
            assertEquals(new TreeSet<>(Arrays.asList(0L, 1L, 2L)), indexes);

            // each set restarts the grouping; after three, the five rounds of a continuous
            // inventory within one 5 s cycle come as one batch, each tag from its first read
            // to its last
            on.setCycle(5000);
            for (int i = 0; i < 3; i++) {
                assertEquals(0, host.call(on).getRtCode());
            }
            MsgBaseInventoryEpc continuous = new MsgBaseInventoryEpc();
            // Antenna mask 1 and inventory mode 1 start a continuous inventory.
            continuous.setAntennaEnable(1L);
            continuous.setInventoryMode(1);
            host.send(continuous);
            // Reads for 4.3 s while the inventory runs, then another 3.5 s after the stop; 7.8 s
            // in all covers the end of the 5 s cycle and the batch it sends.
            List<Message> frames = host.read(null, 0, 4300);
            host.send(new MsgBaseStop());
            frames.addAll(host.read(null, 0, 3500));
            List<LogBaseGroupEpcInfo> rows = new ArrayList<>();
            for (Message m : frames) {
                if ("0010".equals(m.msgType.mt_8_11) && m.msgType.msgId == 0x10 && "1".equals(m.msgType.mt_12)) {
                    LogBaseGroupEpcInfo tag = new LogBaseGroupEpcInfo();
                    tag.ackUnpack(m.cData);
                    rows.add(tag);
                }
            }
            // One row per tag shows that repeated reads within the cycle were merged.
            assertEquals(boardTags().size(), rows.size());
            for (LogBaseGroupEpcInfo tag : rows) {
                // A span of at least 2000 ms between a tag's first and last read shows that the
                // row covers several rounds.
                assertTrue(tag.getEpc(), tag.getlLastTime() - tag.getlFirstTime() >= 2000);
            }

            MsgAppGroupReportOnOff off = new MsgAppGroupReportOnOff();
            off.setRwType(1);
            off.setOnOff(0);
            assertEquals(0, host.call(off).getRtCode());
        }
    }

    @Test
    public void beepSwitchAndBeepCommand() throws Exception {
        // The name passed to led for the beeper output.
        String beep = "xbeep";
        try (Host host = Host.tcp()) {
            MsgAppSetBeepOnOff onOff = new MsgAppSetBeepOnOff();
            onOff.setOnOff(2);
            // A switch value of 2 is refused with return code 1.
            assertEquals(1, host.call(onOff).getRtCode());
            // 0: each read tag beeps; 1: tags are silent
            for (int value : new int[]{0, 1}) {
                onOff.setOnOff(value);
                assertEquals(0, host.call(onOff).getRtCode());
                sendInventory(host);
                // The beeper must be seen on within 1.5 s when the switch is 0, and must not be
                // seen on when it is 1.
                assertEquals("beep switch " + value, value == 0, sees(beep, "1", 1500));
                // Reads frames of type 0010 and id 0x01 for up to 3 s, so this round's inventory
                // frames are consumed before the next round starts.
                host.read("0010", 0x01, 3000);
                Thread.sleep(200); // a tag beep still under way ends
            }

            MsgAppSetBeep set = new MsgAppSetBeep();
            set.setOnOff(1);
            set.setBeepType(1);
            assertEquals(0, host.call(set).getRtCode());
            // beepType 1 turns the beeper on and keeps it on until an off command.
            assertTrue(sees(beep, "1", 200));
            set.setOnOff(0);
            assertEquals(0, host.call(set).getRtCode());
            assertTrue(sees(beep, "0", 200));
            set.setOnOff(1);
            // beepType 0 turns it on and then off again by itself within 600 ms: a single beep.
            set.setBeepType(0);
            assertEquals(0, host.call(set).getRtCode());
            assertTrue(sees(beep, "1", 300));
            assertTrue(sees(beep, "0", 600));
        }
    }

    @Test
    public void alarmPerformSetsOutputAndHoldTime() throws Exception {
        try (Host host = Host.tcp()) {
            MsgAppSetAlarmPerform set = new MsgAppSetAlarmPerform();
            set.setGpoIndex(2);
            // Selects output 2 and a hold time of 1 s.
            set.setKeepTime(1);
            assertEquals(0, host.call(set).getRtCode());
            // zeros leave the stored values
            assertEquals(0, host.call(new MsgAppSetAlarmPerform()).getRtCode());
            MsgAppGetAlarmPerform get = host.call(new MsgAppGetAlarmPerform());
            // Still 2 and 1 after the all-zero set.
            assertEquals(Arrays.asList(2, 1), Arrays.asList(get.getGpoIndex(), get.getKeepTime()));
        }
        // nothing in the app raises the alarm yet: raised here, it holds relay 2 on for 1 s
        String relay = "relay2";
        BusAlarm.getInstance().alarm();
        assertTrue(sees(relay, "1", 500));
        // Marks when the relay was first seen on, so the hold time can be measured.
        long on = System.currentTimeMillis();
        assertTrue(sees(relay, "0", 2500));
        // Checks against 800 ms rather than the full second, which leaves a margin for polling
        // lag.
        assertTrue(System.currentTimeMillis() - on >= 800);
    }
}
