/*
 * Exercises upgrades from the host side: the app APK in numbered packets and by HTTP download, and
 * the whitelist file sent up and fetched back in packets. packet and upload build the packet
 * sequences shared by the app and whitelist paths, and each transfer ends with packet number
 * 0xFFFFFFFF. httpUpgrade sends the download request and gathers both its reply and the Over
 * upload. registerPackage must run before a transfer is expected to pass the package check. Each
 * upgrade test deletes the upgrade file first, so whether the file exists afterwards shows the
 * outcome.
 */
package com.melrero.device.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.pm.PackageInfo;

import com.melrero.device.reader.protocol.gxwl.LogAppHttpUpgradeOver;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetWhiteList;
import com.melrero.device.reader.protocol.gxwl.MsgAppHttpUpgrade;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetWhiteList;
import com.melrero.device.reader.protocol.gxwl.MsgUpgradeApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Job 11: app upgrade by packets and by HTTP, whitelist upgrade and upload by packets.
 * A received APK is checked with PackageManager.getPackageArchiveInfo(GET_ACTIVITIES |
 * GET_SIGNATURES) and copied to /sdcard/GxReader/reader.apk, where the board's installer takes
 * it; the app itself installs nothing. Robolectric cannot collect an APK's signatures (its
 * StrictJarFile reads no jar manifest), so the tests register the package for the received
 * file's path (/sdcard/reader.apk) after showing that an unknown file is refused.
 */
public class UpgradeJobTest extends JobTestBase {

    /**
     * This is the path that registerPackage keys the archive info to, so it must match where the
     * app stores a received file.
     */
    static final File RECEIVED = new File("/sdcard/reader.apk");
    static final File UPGRADE = new File("/sdcard/GxReader/reader.apk");

    static byte[] content(int n) {
        byte[] b = new byte[n];
        // Seeding with n makes the content repeatable: content(4500) gives the same bytes on every
        // run, so a failure repeats with identical data.
        new Random(n).nextBytes(b);
        return b;
    }

    static void registerPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.melrero.device.reader";
        // From here on in the test, the package manager shadow returns this PackageInfo for the
        // received file's path.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setPackageArchiveInfo(RECEIVED.getPath(), info);
    }

    /**
     * Sends one MsgUpgradeApp (or MsgAppSetWhiteList) packet; returns the packet's result code.
     */
    static int packet(Host host, boolean app, long number, byte[] data) throws Exception {
        if (app) {
            MsgUpgradeApp m = new MsgUpgradeApp();
            m.setPacketNumber(number);
            m.setPacketContent(data);
            host.call(m);
            // call unpacks the reply into m itself, so the packet number read here is the one the
            // reply echoed.
            assertEquals(number, m.getPacketNumber().longValue());
            return m.getRtCode();
        }
        MsgAppSetWhiteList m = new MsgAppSetWhiteList();
        m.setPacketNumber(number);
        m.setPacketContent(data);
        return host.call(m).getRtCode();
    }

    /**
     * Sends file in packets of 1000 bytes (the first one with start), then the end packet.
     */
    static int upload(Host host, boolean app, byte[] file) throws Exception {
        // i runs while i*1000 lies inside the file, and every data packet must answer 0. 4500
        // bytes give packets 0 to 4 with 500 bytes in the last; 2600 bytes give 0 to 2 with 600 in
        // the last.
        for (int i = 0; i * 1000 < file.length; i++) {
            assertEquals(0, packet(host, app, i, Arrays.copyOfRange(file, i * 1000, Math.min(file.length, i * 1000 + 1000))));
        }
        // The end packet carries no content, and its code is returned for the caller to check,
        // since the file is only judged then.
        return packet(host, app, 0xFFFFFFFFL, null);
    }

    @Test
    public void appUpgradeByPackets() throws Exception {
        byte[] apk = content(4500);
        UPGRADE.delete();
        try (Host host = Host.tcp()) {
            // packets out of order, or no transfer started, answer 1
            assertEquals(1, packet(host, true, 0xFFFFFFFFL, null));
            assertEquals(0, packet(host, true, 0, Arrays.copyOf(apk, 1000)));
            assertEquals(1, packet(host, true, 2, new byte[1000]));
            // a file that is no package is refused at the end and not handed on
            assertEquals(1, upload(host, true, apk));
            assertFalse(UPGRADE.exists());

            registerPackage();
            assertEquals(0, upload(host, true, apk));
            assertArrayEquals(apk, Files.readAllBytes(UPGRADE.toPath()));
            // After a finished transfer, packet 1 without a new packet 0 answers 1.
            assertEquals(1, packet(host, true, 1, new byte[10]));
        }
    }

    /**
     * Asks for an upgrade from url and checks the reply's code; returns the Over report or null.
     */
    static LogAppHttpUpgradeOver httpUpgrade(Host host, String url, int rtCode) throws Exception {
        MsgAppHttpUpgrade m = new MsgAppHttpUpgrade();
        m.setLsUrl(url);
        host.send(m);
        // the Over may come before the reply when the download ends at once
        List<Message> frames = host.read("0001", 0x03, rtCode == 0 ? 20000 : 1000);
        // Frames from both reads are scanned together, so whichever of the Over and the reply
        // arrives first is still found.
        frames.addAll(host.read("0001", 0x54, 1000));
        LogAppHttpUpgradeOver over = null;
        for (Message f : frames) {
            if ("1".equals(f.msgType.mt_12) && f.msgType.msgId == 0x03) {
                over = new LogAppHttpUpgradeOver();
                over.ackUnpack(f.cData);
            } else if (f.msgType.msgId == 0x54) {
                // The reply is unpacked into m, so m's result code is the one asserted below.
                m.ackUnpack(f.cData);
            }
        }
        assertEquals(rtCode, m.getRtCode());
        return over;
    }

    @Test
    public void appUpgradeByHttp() throws Exception {
        byte[] apk = content(70000);
        registerPackage();
        // Port 0 lets the system choose a free port, which getAddress supplies when the URLs are
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/reader.apk", ex -> {
            ex.sendResponseHeaders(200, apk.length);
            ex.getResponseBody().write(apk);
            ex.close();
        });
        server.createContext("/missing.apk", ex -> {
            // The error status comes with a non-empty body, so a download that yields bytes under
            // 404 must still end with result 1 and no file.
            byte[] page = "<html>not found</html>".getBytes();
            ex.sendResponseHeaders(404, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        UPGRADE.delete();
        try (Host host = Host.tcp()) {
            // an empty URL is refused; a URL nothing answers on, or an error page, ends the upgrade
            // with result 1 and no file
            assertEquals(null, httpUpgrade(host, "", 1));
            // No listener is expected on port 1 on loopback. The request is still accepted with 0,
            // and the failure only shows as result 1 in the Over.
            LogAppHttpUpgradeOver over = httpUpgrade(host, "http://127.0.0.1:1/reader.apk", 0);
            assertNotNull(over);
            assertEquals(1, over.getUpResult());
            assertFalse(UPGRADE.exists());
            over = httpUpgrade(host, "http://127.0.0.1:" + server.getAddress().getPort() + "/missing.apk", 0);
            assertEquals(1, over.getUpResult());
            assertFalse(UPGRADE.exists());

            over = httpUpgrade(host, "http://127.0.0.1:" + server.getAddress().getPort() + "/reader.apk", 0);
            assertNotNull(over);
            assertEquals(0, over.getUpResult());
            assertArrayEquals(apk, Files.readAllBytes(UPGRADE.toPath()));
        } finally {
            // Stopping in finally frees the server's port and thread even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void whitelistUpgradeThenUpload() throws Exception {
        File db = new File("/sdcard/GxReader/white.db");
        File tmp = new File("/sdcard/GxReader/white_tmp.db");
        // had records whether either file existed before, so the finally block deletes only files
        // this test created.
        boolean had = db.exists() || tmp.exists();
        byte[] list = content(2600);
        try (Host host = Host.tcp()) {
            assertEquals(0, upload(host, false, list));
            assertArrayEquals(list, Files.readAllBytes(db.toPath()));
            // upload: packets of 256 bytes asked by number; the last one is numbered 0xFFFFFFFF
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            MsgAppGetWhiteList m;
            long n = 0;
            do {
                m = new MsgAppGetWhiteList();
                // call writes the reply's packet number back into m, which is how the do-while
                // sees the end marker after the last piece.
                m.setPacketNumber(n++);
                assertEquals(0, host.call(m).getRtCode());
                got.write(m.getPacketContent());
            } while (m.getPacketNumber() != 0xFFFFFFFFL);
            assertArrayEquals(list, got.toByteArray());
            // a packet out of order answers 1
            assertEquals(0, packet(host, false, 0, new byte[10]));
            assertEquals(1, packet(host, false, 2, new byte[10]));
        } finally {
            // the list is no whitelist database: leave the board's storage as it was
            if (!had) {
                db.delete();
                tmp.delete();
            }
        }
    }
}
