/*
 * Checks end to end that the GxwlWebClient singleton can POST a JSON report over HTTPS to a server
 * whose certificate it has never seen. The test makes a fresh key pair with the JDK's keytool and
 * loads it into a TLS context for a loopback HttpsServer. The server's handler records the request
 * body and answers with a fixed JSON result. The test then checks both directions: the
 * CLReportData fields as the server received them, and the reply mapped back into CLResultData.
 */
package com.melrero.device.reader.business.channelguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melrero.device.reader.web.client.GxwlWebClient;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class HTTPSTrustManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void webClientPostsToSelfSignedHttpsServer() throws Exception {
        // self-signed key made now by keytool, for another host name than 127.0.0.1
        File ks = new File(tmp.getRoot(), "server.p12");
        char[] pwd = "changeit".toCharArray();
        // keytool is taken from the running JVM's java.home. Its -storepass must equal pwd,
        // because both the store and the key entry are opened with that password below. inheritIO
        // puts keytool's output in the test log.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "srv",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "1", "-dname", "CN=reader-test")
                .inheritIO().start();
        // A nonzero exit means no keystore was written, so the test stops here rather than failing
        // later inside load.
        assertEquals(0, keytool.waitFor());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) {
            keyStore.load(in, pwd);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pwd);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents its certificate but never asks the
        // client for one. The null trust managers and null randomness take the defaults.
        serverContext.init(kmf.getKeyManagers(), null, null);

        AtomicReference<String> received = new AtomicReference<>();
        // Port 0 lets the system pick a free port, which is read back from getAddress when the URL
        // is built. A backlog of 0 takes the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/dw", exchange -> {
            // The handler runs on the server's own thread, so the AtomicReference is what hands
            // the posted body to the test thread.
            received.set(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            byte[] reply = "{\"alarmType\":5,\"alarmTime\":1500,\"code\":0}".getBytes("UTF-8");
            // The reply length is given up front, so the body goes out with a fixed Content-Length
            // rather than chunked.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            CLReportData report = new CLReportData();
            // text beyond Latin-1 is posted as UTF-8
            report.setSerialNo("SN1-\u4e1c\u95e8");
            report.setInOrOut("in");
            String response = GxwlWebClient.getInstance().postJsonSyncRtJson(
                    "https://127.0.0.1:" + server.getAddress().getPort() + "/dw", report, 5000);

            // The posted body is used as the failure message, so a mismatch shows what was
            // actually sent.
            assertTrue(received.get(), received.get().contains("\"serialNo\":\"SN1-\u4e1c\u95e8\"") && received.get().contains("\"inOrOut\":\"in\""));
            CLResultData result = new ObjectMapper().readValue(response, CLResultData.class);
            assertEquals(5, result.getAlarmType());
            assertEquals(1500, result.getAlarmTime());
        } finally {
            // This runs even when the post or an assertion fails. stop(0) closes the server
            // without waiting for open exchanges.
            server.stop(0);
        }
    }
}
