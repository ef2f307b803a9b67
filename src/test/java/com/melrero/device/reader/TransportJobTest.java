/*
 * Switches the reader's working mode to RS485 and then to RS232 over TCP. After each switch it
 * checks, through the matching serial port, that frames pass straight to the base board.
 * assertBaseAnswers resends a reader-info request until a reply with no app build date comes back,
 * which tells the base board's reply from the app's. The RS485 line settings are read back after
 * the restart. At the end, the count of threads running BaseSerialClient code must settle at
 * three.
 */
package com.melrero.device.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melrero.device.reader.dal.base.BaseSerialClient;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetReaderInfo;
import com.melrero.device.reader.protocol.gxwl.MsgTestGetWorkingMode;
import com.melrero.device.reader.protocol.gxwl.MsgTestSetWorkingMode;

import org.junit.Test;

import java.util.Arrays;

/**
 * Job 15 (transport modes): a host on TCP switches the working mode (MsgTestSetWorkingMode, the
 * app restarts as ReaderDevice.reInit does); then the RS485 (mode 8) or RS232 (mode 9) host port is
 * bridged raw to the base board: a frame written there is answered by the base board itself.
 */
public class TransportJobTest extends JobTestBase {

    @Test
    public void rs485ThenRs232BridgeRawToBase() throws Exception {
        MsgTestSetWorkingMode mode = new MsgTestSetWorkingMode();
        // Mode 8 with line settings 2, 3, 4 and 2. These values are only checked to read back
        // unchanged, in the same order, after the restart.
        mode.setMode(8);
        mode.setRs485Baudrate(2);
        mode.setRs485Databits(3);
        mode.setRs485Parity(4);
        mode.setRs485Stopbits(2);
        // Each mode change goes in its own session, closed right after the reply, since the app
        // restarts once it has answered.
        try (Host host = Host.tcp()) {
            assertEquals(0, host.call(mode).getRtCode());
        }
        assertBaseAnswers("/run/board/ttyS3");
        // A new TCP session after the restart reads the stored settings back.
        try (Host host = Host.tcp()) {
            MsgTestGetWorkingMode get = host.call(new MsgTestGetWorkingMode());
            assertEquals(Arrays.asList(8, 2, 3, 4, 2), Arrays.asList(get.getMode(), get.getRs485Baudrate(),
                    get.getRs485Databits(), get.getRs485Parity(), get.getRs485Stopbits()));
        }

        mode = new MsgTestSetWorkingMode();
        mode.setMode(9);
        mode.setRs232Baudrate(2);
        try (Host host = Host.tcp()) {
            assertEquals(0, host.call(mode).getRtCode());
        }
        assertBaseAnswers("/run/board/ttyS1");

        // each restart closed the base link and opened a new one: only the open link's reader,
        // parser and dispatcher threads are left
        long end = System.currentTimeMillis() + 3000;
        while (baseLinkThreads() > 3 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(3, baseLinkThreads());
    }

    private static long baseLinkThreads() {
        // A thread counts when any frame of its stack is in a class whose name starts with
        // BaseSerialClient's name, which also takes in its nested and anonymous classes.
        return Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace)
                .anyMatch(f -> f.getClassName().startsWith(BaseSerialClient.class.getName()))).count();
    }

    /**
     * A plain GXWL frame (no RS485 address) in, the base board's own reply out: it has the serial
     * but none of the versions the app adds to its GetReaderInfo reply. The app restarts in the
     * new mode after its reply, so the host retries until the bridge is up.
     */
    private static void assertBaseAnswers(String port) throws Exception {
        try (Host host = ChannelsJobTest.serial(port)) {
            // Up to 30 tries of one second each: the first base reply ends the method, and 30
            // misses fail it.
            for (int i = 0; i < 30; i++) {
                host.send(new MsgAppGetReaderInfo());
                for (Message m : host.read("0001", 0x00, 1000)) {
                    if ("0001".equals(m.msgType.mt_8_11) && m.msgType.msgId == 0x00) {
                        MsgAppGetReaderInfo info = new MsgAppGetReaderInfo();
                        info.ackUnpack(m.cData);
                        assertEquals(ReaderDevice.DEVICE_SERIAL, info.getImei());
                        // A null build date marks the reply as the base board's own and not the
                        // app's.
                        assertNull(info.getAppBuildDate());
                        return;
                    }
                }
            }
            throw new AssertionError("the base board did not answer on " + port);
        }
    }
}
