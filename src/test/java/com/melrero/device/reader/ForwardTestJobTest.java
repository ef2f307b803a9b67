/*
 * Sends test commands and base board upgrade packets from a TCP host and checks that each request
 * reaches the base board log unchanged and that the base's answer data comes back. forward does
 * both checks for one message, using the board log helpers from ForwardBaseJobTest. The table is
 * ordered so that each get follows the set whose value it must return, and closing rows put
 * changed values back. A second part covers the working mode, which the app answers from its
 * settings, and the last test writes RSSI frames straight into the board's serial device and waits
 * for the subscribed handlers to receive them.
 */
package com.melrero.device.reader;

import static com.melrero.device.reader.ForwardBaseJobTest.boardLog;
import static com.melrero.device.reader.ForwardBaseJobTest.of;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrero.device.reader.dal.base.GxBase;
import com.melrero.device.reader.dal.base.HandlerTestRssiLog;
import com.melrero.device.reader.dal.base.HandlerTestRssiOver;
import com.melrero.device.reader.protocol.gxwl.LogTestRssiDetection;
import com.melrero.device.reader.protocol.gxwl.LogTestRssiOver;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetReaderInfo;
import com.melrero.device.reader.protocol.gxwl.MsgTestCarrierWave;
import com.melrero.device.reader.protocol.gxwl.MsgTestDCbias;
import com.melrero.device.reader.protocol.gxwl.MsgTestDCbiasAuto;
import com.melrero.device.reader.protocol.gxwl.MsgTestDCbiasGet;
import com.melrero.device.reader.protocol.gxwl.MsgTestGetEpcEncryParam;
import com.melrero.device.reader.protocol.gxwl.MsgTestGetRssiCalibration;
import com.melrero.device.reader.protocol.gxwl.MsgTestGetWorkingMode;
import com.melrero.device.reader.protocol.gxwl.MsgTestPowerCalibration;
import com.melrero.device.reader.protocol.gxwl.MsgTestPowerCalibrationGet;
import com.melrero.device.reader.protocol.gxwl.MsgTestR2000GainSet;
import com.melrero.device.reader.protocol.gxwl.MsgTestR2000RegisterRW;
import com.melrero.device.reader.protocol.gxwl.MsgTestSerialNoSet;
import com.melrero.device.reader.protocol.gxwl.MsgTestSetEpcEncryParam;
import com.melrero.device.reader.protocol.gxwl.MsgTestSetRssiCalibration;
import com.melrero.device.reader.protocol.gxwl.MsgTestSetWorkingMode;
import com.melrero.device.reader.protocol.gxwl.MsgTestVSWRcheck;
import com.melrero.device.reader.protocol.gxwl.MsgUpgradeBaseband;
import com.melrero.device.reader.sqlite.Settings;
import com.melrero.device.reader.utils.HexUtils;

import org.junit.Test;

import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Job 10: test commands ("0101") and base board upgrade packets ("0100"/0x01) a TCP host sends
 * reach the base board unchanged and the base's answer comes back to the host.
 */
public class ForwardTestJobTest extends JobTestBase {

    /**
     * Sends the request data hex with class c and checks the base got it and its answer came back.
     */
    static void forward(Host host, Class<? extends Message> c, String hex, String answer) throws Exception {
        // of decodes the hex into the message's fields; cData is then set to the exact bytes so
        // that the frame going out carries hex unchanged.
        Message m = of(c, hex);
        m.cData = HexUtils.hexString2Bytes(hex);
        // seen marks the current end of the board log; only lines added after the call are
        // searched.
        int seen = boardLog().size();
        host.call(m);
        // host.call's return value is not used; the check reads m.cData, so it relies on the call
        // writing the answer's data into m itself.
        assertEquals(c.getSimpleName(), answer, HexUtils.bytes2HexString(m.cData));
        // mt_8_11 is taken from the message, so test commands and upgrade packets share one
        // format. trim matters for empty requests: MsgTestDCbiasGet with "" formats to a line
        // ending in a space, and trimming both sides lets it still match.
        String line = String.format("< %s %02X %s", m.msgType.mt_8_11, m.msgType.msgId, hex).trim();
        assertTrue(line, boardLog().stream().skip(seen).anyMatch(l -> l.trim().endsWith(line)));
    }

    @Test
    public void testCommandsAndBasebandUpgradeReachTheBase() throws Exception {
        // The serial is sent as the hex of its ASCII bytes. The "000C" in front of it is 12, the
        // number of bytes in the serial.
        String serial = HexUtils.bytes2HexString("GX2024999999".getBytes());
        // Each row is class, request hex and expected answer hex. A get answers what the set
        // before it stored, e.g. MsgTestDCbias "05" and then MsgTestDCbiasGet "05".
        Object[][] rows = {
                {MsgTestCarrierWave.class, "0100000001051E", "00"},
                {MsgTestDCbias.class, "05", "00"},
                {MsgTestDCbiasGet.class, "", "05"},
                {MsgTestDCbiasAuto.class, "", "00"},
                {MsgTestPowerCalibration.class, "1E0123", "00"},
                {MsgTestPowerCalibrationGet.class, "1E", "1E0123"},
                {MsgTestVSWRcheck.class, "0000000105", "000096"},
                {MsgTestSetRssiCalibration.class, "FFC4", "00"},
                {MsgTestGetRssiCalibration.class, "", "FFC4"},
                {MsgTestSetEpcEncryParam.class, "1234", "00"},
                {MsgTestGetEpcEncryParam.class, "", "1234"},
                {MsgTestR2000RegisterRW.class, "000100", "00000000"},
                {MsgTestR2000GainSet.class, "00", "00000000"},
                {MsgTestSerialNoSet.class, "000C" + serial, "00"},
                // base board upgrade: packet number, length, content; the base echoes the number
                {MsgUpgradeBaseband.class, "00000000000401020304", "0000000000"},
                {MsgUpgradeBaseband.class, "00000001000405060708", "0000000100"},
                {MsgUpgradeBaseband.class, "FFFFFFFF", "FFFFFFFF00"},
                // the stand-in keeps its state for later test classes
                {MsgTestDCbias.class, "00", "00"},
                {MsgTestSetRssiCalibration.class, "0000", "00"},
                {MsgTestSetEpcEncryParam.class, "0000", "00"},
        };
        try (Host host = Host.tcp()) {
            // Rows run in table order, because gets depend on earlier sets and the last rows undo
            // the changed values.
            for (Object[] r : rows) {
                @SuppressWarnings("unchecked")
                Class<? extends Message> c = (Class<? extends Message>) r[0];
                forward(host, c, (String) r[1], (String) r[2]);
            }
            // the serial number set is what the base now reports
            assertEquals("GX2024999999", host.call(new MsgAppGetReaderInfo()).getImei());
            // The serial is set back to ReaderDevice.DEVICE_SERIAL, after the check above has
            // shown that the new one is reported.
            forward(host, MsgTestSerialNoSet.class, "000C" + HexUtils.bytes2HexString(ReaderDevice.DEVICE_SERIAL.getBytes()), "00");

            // working mode: read from the settings; a set with an unsupported RS485 stop bits
            // index (1) answers 1 before anything reaches the base or the settings
            MsgTestGetWorkingMode mode = host.call(new MsgTestGetWorkingMode());
            // The mode comes from the settings, not from the base, and is 1 here.
            assertEquals(0, mode.getRtCode());
            assertEquals(1, mode.getMode());
            // The set is refused with code 1 because of its stop bits index.
            assertEquals(1, host.call(of(MsgTestSetWorkingMode.class, "080103000001")).getRtCode());
            // This searches the whole log, not only new lines, so no frame with this type and id
            // may ever have reached the base during the run.
            assertFalse(boardLog().stream().anyMatch(l -> l.contains("< 0101 11")));
            // ServiceType still reads "1", so the refused set changed no setting either.
            assertEquals("1", Settings.getUseSettingItem("ServiceType").Value);
        }
    }

    /**
     * RSSI detection reports and their end notice from the base reach the handlers subscribed to
     * them.
     */
    @Test
    public void rssiReportsReachSubscribers() throws Exception {
        // The handlers add from another thread while this test polls, so the lists allow
        // concurrent reads and writes.
        List<LogTestRssiDetection> logs = new CopyOnWriteArrayList<>();
        List<LogTestRssiOver> overs = new CopyOnWriteArrayList<>();
        HandlerTestRssiLog onLog = (cmd, info) -> logs.add(info);
        HandlerTestRssiOver onOver = (cmd, info) -> overs.add(info);
        // Both handlers are subscribed before any frame is written, so neither report can arrive
        // unseen.
        GxBase.getInstance().subTestRssiLog(onLog);
        GxBase.getInstance().subTestRssiOver(onOver);
        // Writing to the board's serial device makes the frames look as if the base sent them.
        try (FileOutputStream board = new FileOutputStream("/run/board/ttyS0")) {
            LogTestRssiDetection log = new LogTestRssiDetection();
            log.cData = HexUtils.hexString2Bytes("010384C4");
            LogTestRssiOver over = new LogTestRssiOver();
            over.cData = new byte[]{0};
            // The detection frame is written before the Over, so by the time the Over is handled
            // the log should already be in logs.
            board.write(log.toBytes());
            board.write(over.toBytes());
            // This polls every 50 ms for up to 3 s and stops as soon as an Over arrives. A timeout
            // is not an error here; the size checks below report it.
            long end = System.currentTimeMillis() + 3000;
            while (overs.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertEquals(1, logs.size());
            assertEquals(1, overs.size());
            assertEquals(0, overs.get(0).getRtCode());
        } finally {
            // Unsubscribing in finally keeps these handlers from collecting frames in later tests,
            // even after a failed assertion.
            GxBase.getInstance().unsubTestRssiLog(onLog);
            GxBase.getInstance().unsubTestRssiOver(onOver);
        }
    }
}
