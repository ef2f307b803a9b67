/*
 * Plays the HTTP server, the temperature meter and the GPI inputs around the DW channel guard. It
 * checks what the guard posts and which relay it lights. Every set comes from guard with the same
 * cycle, timeouts and GPI pair. The sequence configures mode 1, switches to mode 3, then moves
 * mode 3 to another GPI pair. The shared maps let each step change the server's answer per path
 * while the guard runs, and refused collects the posts answered with 503.
 */
package com.melrero.device.reader;

import static com.melrero.device.reader.GuardsJobTest.waitLed;
import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melrero.device.reader.business.channelguard.TemperatureManager;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetDWChannelGuard;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetDWChannelGuard;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Job 14, DW channel guard: 0x45/0x46 store it; mode 1 (BusChannelGuard, with the temperature
 * meter on ttyS2, played here on /run/board/ttyS2) and mode 3 (BusWxlf) turn two GPI edges into
 * an in/out report posted to an HTTP server on 127.0.0.1, whose answer lights a relay. A started
 * guard runs until the next start, so this job has its own JVM.
 */
public class DwChannelGuardJobTest extends JobTestBase {

    private static MsgAppSetDWChannelGuard guard(int onOff, String url, String channelNo) {
        // Fixed settings: cycle 2, timeout 1, GPI 0 as in, GPI 1 as out and a 2000 ms in/out
        // timeout. Only the mode, the URL and the channel number vary.
        MsgAppSetDWChannelGuard set = new MsgAppSetDWChannelGuard();
        set.setOnOff(onOff);
        set.setCycle(2);
        set.setTimeout(1);
        set.setLsUrl(url);
        set.setInGpiIndex(0);
        set.setOutGpiIndex(1);
        set.setInOutTimeout(2000);
        set.setChannelNo(channelNo);
        return set;
    }

    /** The meter: each query (F0 4F 01 EF EE) gets 36.50 body, 25.00 room, 36.70 corrected, 100. */
    private static void thermometer() {
        // Sends the same 14-byte frame in reply to every read, whatever the read held, until end
        // of stream or an error ends the loop.
        Thread t = new Thread(() -> {
            try (FileInputStream in = new FileInputStream("/run/board/ttyS2");
                 FileOutputStream out = new FileOutputStream("/run/board/ttyS2")) {
                byte[] buf = new byte[64];
                while (in.read(buf) > 0) {
                    out.write(new byte[]{(byte) 0xF0, 0x4F, 0x00, 0x08, 0x0E, 0x42, 0x09, (byte) 0xC4,
                            0x0E, 0x56, 0x00, 0x64, (byte) 0xEF, (byte) 0xEE});
                }
            } catch (Exception e) {
            }
        });
        // A daemon thread, so the meter does not keep the JVM alive after the test.
        t.setDaemon(true);
        t.start();
    }

    private static Set<String> tagsOf(JsonNode report) {
        Set<String> tags = new HashSet<>();
        // Collected into a set, so order and duplicates are ignored when reports are compared.
        report.get("tags").forEach(tag -> tags.add(tag.asText()));
        return tags;
    }

    @Test
    public void guardPostsPassagesAndLightsTheAnswer() throws Exception {
        Map<String, BlockingQueue<JsonNode>> posts = new ConcurrentHashMap<>();
        Map<String, String> answers = new ConcurrentHashMap<>();
        BlockingQueue<JsonNode> refused = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // alarm type 2: red (GPO 3) for 1500 ms; an empty answer is a 503 (offline)
        for (String path : new String[]{"/dw", "/wxlf"}) {
            BlockingQueue<JsonNode> queue = new LinkedBlockingQueue<>();
            posts.put(path, queue);
            answers.put(path, "{\"alarmType\":2,\"alarmTime\":1500}");
            server.createContext(path, ex -> {
                JsonNode post = new ObjectMapper().readTree(ex.getRequestBody());
                // The answer is looked up on every request, so putting a new answer affects the
                // next post. A length of -1 sends the 503 with no body.
                if (answers.get(path).isEmpty()) {
                    refused.add(post);
                    ex.sendResponseHeaders(503, -1);
                    ex.close();
                    return;
                }
                queue.add(post);
                byte[] body = answers.get(path).getBytes(StandardCharsets.US_ASCII);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            });
        }
        server.start();
        thermometer();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try (Host host = Host.tcp()) {
            // The guard starts off; the set switches mode 1 on and the get reads back each stored
            // field.
            assertEquals(0, host.call(new MsgAppGetDWChannelGuard()).getOnOff());
            assertEquals(0, host.call(guard(1, url + "/dw", "CH-01")).getRtCode());
            MsgAppGetDWChannelGuard get = host.call(new MsgAppGetDWChannelGuard());
            assertEquals(0, get.getRtCode());
            assertEquals(1, get.getOnOff());
            assertEquals(url + "/dw", get.getLsUrl());
            assertEquals(2000, get.getInOutTimeout());
            assertEquals("CH-01", get.getChannelNo());

            // the guard opens the meter 5 s after it starts
            long end = System.currentTimeMillis() + 10000;
            // Polling for up to 10 s covers the 5 s the guard waits before opening the meter.
            while (!TemperatureManager.getInstance().isOpen() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            inventory(host);
            // Position i of the pattern stands for GPI i. GPI 0 (in) rises first, then GPI 1
            // (out), and mode 1 reports that order as "in".
            gpi("1XXXXXXXXXXXXXXX");
            gpi("X1XXXXXXXXXXXXXX");
            JsonNode in = posts.get("/dw").poll(8, TimeUnit.SECONDS);
            // Both inputs are lowered only after the report has been taken, ready for the next
            // passage.
            gpi("00XXXXXXXXXXXXXX");
            assertEquals("CH-01", in.get("serialNo").asText());
            assertEquals("in", in.get("inOrOut").asText());
            assertEquals(new HashSet<>(boardTags()), tagsOf(in));
            // 36.5 is the body reading that the fake meter always returns.
            assertEquals(36.5, in.get("t").get("temperature").asDouble(), 0.001);
            // With alarmTime 1500 ms, relay3 must come on within 2 s and go off within the
            // following 3 s.
            waitLed("relay3", "1", 2000);
            waitLed("relay3", "0", 3000);

            // offline: the passage's report is retried with its own tags, not with reads made after
            answers.put("/dw", "");
            inventory(host);
            gpi("1XXXXXXXXXXXXXXX");
            gpi("X1XXXXXXXXXXXXXX");
            // While the server refuses, the first post lands in refused and must hold only the
            // tags read during the passage.
            assertEquals(new HashSet<>(boardTags()), tagsOf(refused.poll(8, TimeUnit.SECONDS)));
            gpi("00XXXXXXXXXXXXXX");
            // A later read of another EPC must not join the retried report. After 1.5 s the answer
            // is restored, and the accepted retry still carries only the original tags.
            ModulesJobTest.boardReports(1, "E2000000000000000000B001", 3);
            Thread.sleep(1500);
            answers.put("/dw", "{\"alarmType\":2,\"alarmTime\":1500}");
            assertEquals(new HashSet<>(boardTags()), tagsOf(posts.get("/dw").poll(5, TimeUnit.SECONDS)));

            // mode 3 (BusWxlf): out then in is "out"; an answer sets GPO 2
            assertEquals("0", led("relay2"));
            assertEquals(0, host.call(guard(3, url + "/wxlf", "CH-03")).getRtCode());
            // Out (GPI 1) rising before in (GPI 0) is reported as "out".
            gpi("X1XXXXXXXXXXXXXX");
            gpi("1XXXXXXXXXXXXXXX");
            JsonNode out = posts.get("/wxlf").poll(5, TimeUnit.SECONDS);
            gpi("00XXXXXXXXXXXXXX");
            assertEquals("CH-03", out.get("serialNo").asText());
            assertEquals("out", out.get("inOrOut").asText());
            waitLed("relay2", "1", 2000);

            // on GPI 2/3 (the mode 1 guard keeps 0/1): a red answer while the green of the
            // passage before is lit puts the green out
            MsgAppSetDWChannelGuard wxlf = guard(3, url + "/wxlf", "CH-03");
            wxlf.setInGpiIndex(2);
            wxlf.setOutGpiIndex(3);
            assertEquals(0, host.call(wxlf).getRtCode());
            String[] answersInTurn = {"{\"alarmType\":1,\"alarmTime\":60000}", "{\"alarmType\":3,\"alarmTime\":1500}"};
            String[] greenAfter = {"1", "0"};
            // The first answer (type 1, 60000 ms) must light relay1. The second (type 3) must turn
            // it off even though the first answer's 60 s have not run out.
            for (int i = 0; i < 2; i++) {
                answers.put("/wxlf", answersInTurn[i]);
                gpi("XX1XXXXXXXXXXXXX");
                gpi("XXX1XXXXXXXXXXXX");
                // The post itself is not checked; the poll only waits until the passage has been
                // reported.
                posts.get("/wxlf").poll(5, TimeUnit.SECONDS);
                gpi("XX00XXXXXXXXXXXX");
                waitLed("relay1", greenAfter[i], 2000);
            }
        } finally {
            // Stops the HTTP server at once, even when an assertion failed.
            server.stop(0);
        }
    }
}
