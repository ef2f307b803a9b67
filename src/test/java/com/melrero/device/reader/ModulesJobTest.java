/*
 * Checks each report and device module from outside, one test per module. A GXWL command from Host
 * sets the module up, then the test acts as its peer. It checks what crosses the boundary: bytes
 * on the PLC socket, POST paths and JSON bodies caught by a local HTTP server, and an MQTT payload
 * decoded with the config.json layout. It also checks worker-thread counts and the size of
 * /dev/watchdog. Inputs are GPI levels and tag reports written with boardReports. Settings items
 * and module singletons outlive each test, so tests drive GPI 0 low in finally and turn off any
 * module they switched on through a setting item.
 */
package com.melrero.device.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrero.device.reader.business.Bus6b6CPingPong;
import com.melrero.device.reader.business.BusSFFork;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetCykeoTcpPlc;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetJszy;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetSfFork;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetCykeoTcpPlc;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetJszy;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetSfFork;
import com.melrero.device.reader.protocol.gxwl.MsgAppWatchDog;
import com.melrero.device.reader.protocol.gxwl.MsgBaseInventoryEpc;
import com.melrero.device.reader.protocol.gxwl.MsgBaseStop;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.HexUtils;
import com.sf.bdp.util.DeserializeUtil;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Job 14, the report and device modules: Cykeo PLC TCP report, JSZY HTTP report, SF fork MQTT
 * report, 6B/6C ping-pong inventory and the watchdog, each set up by its GXWL command from the TCP
 * host, with the outside peer (PLC client, HTTP server, mosquitto) on 127.0.0.1. GPI levels are
 * appended to /dev/ioinput; tags the stand-in can't give (antenna 5, other EPCs) are written as
 * base-board reports into the board's end of the ttyS0 pty (/run/board/ttyS0).
 */
public class ModulesJobTest extends JobTestBase {

    /** the base board reports epc on antenna ant, n times */
    static void boardReports(int ant, String epc, int n) throws Exception {
        // The report is packed once and its bytes repeated n times into one buffer, so the reader
        // gets all n copies in a single write to the board end of the pty. epc is hex:
        // "123456789ABC" gives a 6-byte EPC.
        LogBaseEpcInfo tag = new LogBaseEpcInfo();
        tag.setbEpc(HexUtils.hexString2Bytes(epc));
        tag.setAntId((byte) ant);
        tag.pack();
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (int i = 0; i < n; i++) {
            frames.write(tag.toBytes());
        }
        try (FileOutputStream board = new FileOutputStream("/run/board/ttyS0")) {
            board.write(frames.toByteArray());
        }
    }

    private static int freePort() throws Exception {
        // Port 0 makes the OS choose a free port. The socket is closed on return, so the broker
        // can bind that number.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void cykeoPlcGetsReadTagOnGpiAndStopsWhenOff() throws Exception {
        List<String> expected = new ArrayList<>();
        // Only 12-byte EPCs give an expected serial: 4 ASCII chars from bytes 2..5 plus hex digits
        // 12..20 of the 24-digit EPC string, 13 characters in all, the length read from the PLC
        // socket. E.g. bytes "AB1234" followed by 0A0B0C0D0E0F give "1234" + "0A0B0C0D0" =
        // "12340A0B0C0D0".
        for (String tag : boardTags()) {
            byte[] epc = HexUtils.hexString2Bytes(tag);
            if (epc.length == 12) {
                // the first 6 bytes as ASCII less 2 chars, then 9 hex digits of the last 6 bytes
                String serial = new String(epc, 0, 6, StandardCharsets.US_ASCII).substring(2) + HexUtils.bytes2HexString(epc).substring(12, 21);
                expected.add(new String(serial.getBytes(StandardCharsets.US_ASCII), StandardCharsets.US_ASCII));
            }
        }
        try (Host host = Host.tcp()) {
            MsgAppGetCykeoTcpPlc get = host.call(new MsgAppGetCykeoTcpPlc());
            // The values the test expects at its start: off, with a 3000 ms read timeout.
            assertEquals(0, get.getOnOff());
            assertEquals(3000, get.getReadTimeout());
            MsgAppSetCykeoTcpPlc set = new MsgAppSetCykeoTcpPlc();
            set.setOnOff(1);
            set.setReadTimeout(2000);
            // each set restarts the module: its worker must run after the third as after the first
            for (int i = 0; i < 3; i++) {
                assertEquals(0, host.call(set).getRtCode());
            }
            get = host.call(new MsgAppGetCykeoTcpPlc());
            assertEquals(1, get.getOnOff());
            assertEquals(2000, get.getReadTimeout());
            // The test connects as the PLC client on 9161. The 300 ms pause lets the connection be
            // taken before GPI 0 goes high. The 8 s timeout bounds readFully, which needs all 13
            // bytes.
            try (Socket plc = new Socket("127.0.0.1", 9161)) {
                plc.setSoTimeout(8000);
                Thread.sleep(300);
                gpi("1XXXXXXXXXXXXXXX");
                byte[] got = new byte[13];
                new DataInputStream(plc.getInputStream()).readFully(got);
                assertTrue(new String(got, StandardCharsets.US_ASCII), expected.contains(new String(got, StandardCharsets.US_ASCII)));
                gpi("0XXXXXXXXXXXXXXX");

                // off, with no timeout given: the stored timeout is 0 and the server closes
                set = new MsgAppSetCykeoTcpPlc();
                set.setOnOff(0);
                assertEquals(0, host.call(set).getRtCode());
                get = host.call(new MsgAppGetCykeoTcpPlc());
                assertEquals(0, get.getOnOff());
                assertEquals(0, get.getReadTimeout());
                assertEquals(-1, plc.getInputStream().read());
            }
        } finally {
            // GPI 0 is forced low even on failure, so a later test does not start with the port
            // high.
            gpi("0XXXXXXXXXXXXXXX");
        }
    }

    @Test
    public void jszyPostsStackAndSmokeTags() throws Exception {
        LinkedBlockingQueue<String[]> posts = new LinkedBlockingQueue<>();
        // Port 0 gives a free port. Every request is queued as its path and body, and all answers
        // are 200 with "{}". /SmokeTag answers are held 1 s, so the second tray below overlaps a
        // post still in flight.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            posts.add(new String[]{ex.getRequestURI().getPath(), new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            if ("/SmokeTag".equals(ex.getRequestURI().getPath())) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            byte[] ok = "{}".getBytes(StandardCharsets.US_ASCII);
            ex.sendResponseHeaders(200, ok.length);
            ex.getResponseBody().write(ok);
            ex.close();
        });
        server.start();
        try (Host host = Host.tcp()) {
            MsgAppGetJszy get = host.call(new MsgAppGetJszy());
            assertEquals(0, get.getOnOff());
            assertEquals(10000, get.getStartTime());
            MsgAppSetJszy set = new MsgAppSetJszy();
            set.setOnOff(1);
            // Short timings (500, 500 and 1000 ms, one read, HTTP timeout 2) keep each phase
            // within the poll windows below. Posts go to paths under lsUrl, such as /StackTag.
            set.setStartTime(500);
            set.setOverTime(500);
            set.setStackTime(1000);
            set.setMinReadCount(1);
            set.setHttpRequestTimeout(2);
            set.setLsUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            assertEquals(0, host.call(set).getRtCode());
            get = host.call(new MsgAppGetJszy());
            assertEquals(1, get.getOnOff());
            assertEquals(1000, get.getStackTime());
            assertEquals(set.getLsUrl(), get.getLsUrl());

            // a 6-byte EPC on antenna 5 is a stack tag, posted by the next stack check
            boardReports(5, "123456789ABC", 1);
            // poll waits up to 5 s and gives null on timeout, which assertNotNull turns into a
            // failure. The body must carry the device serial, and the EPC as the first tagList
            // entry.
            String[] post = posts.poll(5, TimeUnit.SECONDS);
            assertNotNull(post);
            assertEquals("/StackTag", post[0]);
            JsonObject body = JsonParser.parseString(post[1]).getAsJsonObject();
            assertEquals(ReaderDevice.DEVICE_SERIAL, body.get("serialNo").getAsString());
            assertEquals("123456789ABC", body.getAsJsonArray("tagList").get(0).getAsJsonObject().get("epc").getAsString());

            // a tray: GPI 0 high for 1.4 s, a smoke tag (91...) read near its start and its end
            gpi("1XXXXXXXXXXXXXXX");
            // The two reports fall about 1 s apart inside the roughly 1.3 s the level is high, so
            // the posted totalCount is 2.
            boardReports(1, "91000000000000000000ABCD", 1);
            Thread.sleep(1000);
            boardReports(1, "91000000000000000000ABCD", 1);
            Thread.sleep(300);
            gpi("0XXXXXXXXXXXXXXX");
            post = posts.poll(5, TimeUnit.SECONDS);
            assertNotNull(post);
            assertEquals("/SmokeTag", post[0]);
            JsonObject tag = JsonParser.parseString(post[1]).getAsJsonObject().getAsJsonArray("tagList").get(0).getAsJsonObject();
            assertEquals("91000000000000000000ABCD", tag.get("epc").getAsString());
            assertEquals(2, tag.get("totalCount").getAsInt());

            // the next tray starts while that post is still being answered (held 1 s)
            gpi("1XXXXXXXXXXXXXXX");
            // 15 reports 200 ms apart keep this tray high about 3 s, past the 1 s hold on the
            // previous /SmokeTag answer.
            for (int i = 0; i < 15; i++) {
                boardReports(1, "91000000000000000000ABCE", 1);
                Thread.sleep(200);
            }
            gpi("0XXXXXXXXXXXXXXX");
            post = posts.poll(5, TimeUnit.SECONDS);
            assertNotNull(post);
            assertEquals("/SmokeTag", post[0]);
            tag = JsonParser.parseString(post[1]).getAsJsonObject().getAsJsonArray("tagList").get(0).getAsJsonObject();
            assertEquals("91000000000000000000ABCE", tag.get("epc").getAsString());

            // off: stack tags are no longer posted
            set.setOnOff(0);
            assertEquals(0, host.call(set).getRtCode());
            // Two stack reports, then 2.5 s with no post of any path; the wait is longer than the
            // 1000 ms stack time set above.
            boardReports(5, "123456789ABC", 2);
            assertNull(posts.poll(2500, TimeUnit.MILLISECONDS));
        } finally {
            gpi("0XXXXXXXXXXXXXXX");
            // stop(0) ends the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** undoes the 0x54 escapes between the 0x55 marks of an SF frame */
    private static byte[] unescape(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < frame.length; i++) {
            // The first and last bytes, the 0x55 marks, are copied as they are. Inside them, 0x54
            // followed by 0x01 gives 0x54, and followed by any other byte gives 0x55. E.g. 55 54
            // 01 54 02 55 becomes 55 54 55 55.
            if (i > 0 && i < frame.length - 1 && frame[i] == 0x54) {
                out.write(frame[++i] == 0x01 ? 0x54 : 0x55);
            } else {
                out.write(frame[i]);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void sfForkPublishesTrayEventToMqtt() throws Exception {
        int port = freePort();
        File brokerLog = File.createTempFile("mosquitto", ".log");
        // The broker runs verbose on the free port, with its output in brokerLog, which is read at
        // the end. /usr/sbin/mosquitto is used when present, otherwise the one found on PATH.
        Process broker = new ProcessBuilder(Files.exists(Paths.get("/usr/sbin/mosquitto")) ? "/usr/sbin/mosquitto" : "mosquitto",
                "-v", "-p", "" + port).redirectErrorStream(true).redirectOutput(brokerLog).start();
        MqttClient sub = null;
        try (Host host = Host.tcp()) {
            // Polls the port up to 50 times, 100 ms apart, until the broker accepts a connection.
            for (int i = 0; ; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception e) {
                    assertTrue("mosquitto did not start", i < 50);
                    Thread.sleep(100);
                }
            }
            // no GXWL command switches the module on; the set below restarts it when enabled
            Settings.setUseSettingItem("EnableBusSfFork", "1");
            MsgAppSetSfFork set = new MsgAppSetSfFork();
            set.setBuildingId("B7");
            set.setForkId("F01");
            set.setProductId(2969);
            set.setProductKey("PK1");
            set.setProductPwd("ppw");
            set.setDeviceImei("FORK0001");
            set.setDeivcePwd("dpw");
            set.setMqttServerLink("tcp://127.0.0.1:" + port);
            assertEquals(0, host.call(set).getRtCode());
            // sent again, the set restarts the module: its first MQTT client must leave the broker
            assertEquals(0, host.call(set).getRtCode());
            MsgAppGetSfFork get = host.call(new MsgAppGetSfFork());
            assertEquals("F01", get.getForkId());
            assertEquals(2969, get.getProductId());
            assertEquals("FORK0001", get.getDeviceImei());
            assertEquals(set.getMqttServerLink(), get.getMqttServerLink());

            LinkedBlockingQueue<byte[]> got = new LinkedBlockingQueue<>();
            sub = new MqttClient("tcp://127.0.0.1:" + port, "test-sub", new MemoryPersistence());
            sub.connect();
            // The topic is built from the product key and device IMEI set above. The subscription
            // is made at QoS 2 before the tray starts, so the event published at its end reaches
            // the queue.
            sub.subscribe("/sf/iot/PK1/FORK0001/Operation_Event", 2, (t, m) -> got.add(m.getPayload()));

            // a tray of at least 10 s with one tag read 5 times in it
            gpi("1XXXXXXXXXXXXXXX");
            // 5 s plus 5.3 s keeps GPI 0 high for 10.3 s, over the 10 s tray length, with the 5
            // reports in the middle.
            Thread.sleep(5000);
            boardReports(1, "E2000000000000000000A001", 5);
            Thread.sleep(5300);
            gpi("0XXXXXXXXXXXXXXX");
            byte[] payload = got.poll(10, TimeUnit.SECONDS);
            assertNotNull(payload);

            String structure = null;
            // The payload layout is the config.json entry whose protoDataId is 101. The payload is
            // unescaped before DeserializeUtil parses it, and only the first row is checked.
            for (JsonElement e : JsonParser.parseReader(new InputStreamReader(getClass().getClassLoader().getResourceAsStream("config.json"), StandardCharsets.UTF_8)).getAsJsonArray()) {
                if (e.getAsJsonObject().get("protoDataId").getAsInt() == 101) structure = e.toString();
            }
            List<Map<String, Object>> rows = DeserializeUtil.deserializeByDataStructure(new Gson(), unescape(payload), structure);
            Map<String, Object> row = rows.get(0);
            assertEquals(2969, ((Number) row.get("productId")).intValue());
            assertEquals("E2000000000000000000A001", row.get("Tray_ID"));
            assertEquals("F01", row.get("Fork_ID"));
            assertEquals("B7", row.get("BuildingID"));
            // The time fields are checked only as a difference, which must cover the 10 s tray.
            assertTrue(((Number) row.get("Time_End")).longValue() - ((Number) row.get("Time_Start")).longValue() >= 10000);
            // the success light (relay 1, green) is on for 3 s
            Thread.sleep(300);
            assertEquals("1", led("relay1"));
            // the two clients share the device's client id: none took it over from the other
            assertFalse(Files.readAllLines(brokerLog.toPath()).stream().anyMatch(l -> l.contains("closing old connection")));
        } finally {
            gpi("0XXXXXXXXXXXXXXX");
            // The setting is switched off and the singleton disposed because the module otherwise
            // lives on in the JVM; the subscriber and the broker are shut down after it.
            Settings.setUseSettingItem("EnableBusSfFork", "0");
            BusSFFork.getInstance().dispose();
            if (sub != null) {
                sub.disconnect();
            }
            broker.destroy();
            brokerLog.delete();
        }
    }

    @Test
    public void hybridInventoryAlternates6cAnd6bUntilStop() throws Exception {
        // no GXWL command switches it on: set and started as ReaderDevice.initNormal starts it
        Settings.setUseSettingItem("EnableInventoryHybrid", "1");
        // reInit starts the module from the setting. A second reInit while it runs must leave
        // exactly two worker threads, counted by workers() over Bus6b6CPingPong's nested classes.
        Bus6b6CPingPong.getInstance().reInit();
        Thread.sleep(300);
        // started again while it runs, as a reader restart does: one relay and one sender go on
        Bus6b6CPingPong.getInstance().reInit();
        Thread.sleep(300);
        assertEquals(2, workers(Bus6b6CPingPong.class));
        try (Host host = Host.tcp()) {
            MsgBaseInventoryEpc inventory = new MsgBaseInventoryEpc();
            inventory.setAntennaEnable(1L);
            inventory.setInventoryMode(0);
            assertEquals(0, host.call(inventory).getRtCode());
            StringBuilder overs = new StringBuilder();
            int epcs = 0, uids = 0;
            // cat null collects for the full 1.5 s. Among uploads (category 0010, mt_12 "1"), 0x00
            // counts EPC reports and 0x20 UID reports, and each Over is logged as C for 0x01 or B
            // for 0x21.
            for (Message m : host.read(null, 0, 1500)) {
                if ("0010".equals(m.msgType.mt_8_11) && "1".equals(m.msgType.mt_12)) {
                    int id = m.msgType.msgId & 0xFF;
                    epcs += id == 0x00 ? 1 : 0;
                    uids += id == 0x20 ? 1 : 0;
                    overs.append(id == 0x01 ? "C" : id == 0x21 ? "B" : "");
                }
            }
            assertTrue(epcs > 0 && uids > 0);
            // At least 4 Overs with no letter twice in a row means the rounds alternate, e.g. CBCB
            // or BCBC.
            assertTrue(overs.toString(), overs.length() >= 4 && !overs.toString().contains("CC") && !overs.toString().contains("BB"));

            assertEquals(0, host.call(new MsgBaseStop()).getRtCode());
            // The first 500 ms drains frames sent before the stop took effect; the next 1 s must
            // hold no upload at all.
            host.read(null, 0, 500);
            for (Message m : host.read(null, 0, 1000)) {
                assertFalse("0010".equals(m.msgType.mt_8_11) && "1".equals(m.msgType.mt_12));
            }

            // 6B rounds only: each follows the last one's Over
            Bus6b6CPingPong.getInstance().read6c = false;
            assertEquals(0, host.call(inventory).getRtCode());
            List<Message> frames = host.read(null, 0, 1500);
            assertTrue(count(frames, "0010", 0x21, "1") >= 2);
            assertEquals(0, count(frames, "0010", 0x01, "1"));
            assertEquals(0, host.call(new MsgBaseStop()).getRtCode());
        } finally {
            Bus6b6CPingPong.getInstance().read6c = true;
            Settings.setUseSettingItem("EnableInventoryHybrid", "0");
            Bus6b6CPingPong.getInstance().dispose();
        }
    }

    private static MsgAppWatchDog watchDog(int rwType, int onOff) {
        // In these tests rwType 0 queries: the reply's onOff is read and Integer.MAX_VALUE is
        // sent. rwType 1 sets the state.
        MsgAppWatchDog msg = new MsgAppWatchDog();
        msg.setRwType(rwType);
        msg.setOnOff(onOff);
        return msg;
    }

    @Test
    public void watchDogIsFedWhileOnAndBadOnOffGetsNoReply() throws Exception {
        try (Host host = Host.tcp()) {
            assertEquals(0, host.call(watchDog(0, Integer.MAX_VALUE)).getOnOff());
            assertEquals(0, host.call(watchDog(1, 1)).getRtCode());
            assertEquals(1, host.call(watchDog(0, Integer.MAX_VALUE)).getOnOff());
            // "1" at once, and again every 5 s
            long end = System.currentTimeMillis() + 8000;
            // Each feed appends one "1" to /dev/watchdog. The loop waits up to 8 s for two feeds,
            // the first at once and the second about 5 s later; the file must then hold exactly
            // "11".
            while (Files.size(Paths.get("/dev/watchdog")) < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertArrayEquals("11".getBytes(StandardCharsets.US_ASCII), Files.readAllBytes(Paths.get("/dev/watchdog")));

            // onOff 3 is neither 0, 1 nor 2: no return code is set, so nothing is sent back
            host.send(watchDog(1, 3));
            // read stops early if a 0001/0x4B frame arrives, and the loop then fails on it; 1 s
            // with none passes.
            for (Message m : host.read("0001", 0x4B, 1000)) {
                assertFalse("0001".equals(m.msgType.mt_8_11) && m.msgType.msgId == 0x4B);
            }

            assertEquals(0, host.call(watchDog(1, 0)).getRtCode());
            assertEquals(0, host.call(watchDog(0, Integer.MAX_VALUE)).getOnOff());
            // Off: 5.5 s, longer than the 5 s feed period, must add no byte to the file.
            long fed = Files.size(Paths.get("/dev/watchdog"));
            Thread.sleep(5500);
            assertEquals(fed, Files.size(Paths.get("/dev/watchdog")));
        }
    }
}
