/*
 * Drives the base board through a TCP host and checks both what the host gets back and what the
 * board log records. The first test reads each base setting, writes a new value, reads it back and
 * then writes the old value again. It also sends tag operations and looks for each exact frame
 * among the log lines added after the send. The inventory helper sends an inventory, gathers
 * reply, Stop reply, tag report and Over frames by type and id, and turns them into "id@antenna"
 * and "Over n" strings that the second test compares with the board's tags. Other test classes
 * also use of and boardLog.
 */
package com.melrero.device.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrero.device.reader.protocol.gxwl.LogBase6bInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcOver;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgBaseDestroyEpc;
import com.melrero.device.reader.protocol.gxwl.MsgBaseDestroyGJb;
import com.melrero.device.reader.protocol.gxwl.MsgBaseDestroyGb;
import com.melrero.device.reader.protocol.gxwl.MsgBaseGetAntennaHub;
import com.melrero.device.reader.protocol.gxwl.MsgBaseGetAutoDormancy;
import com.melrero.device.reader.protocol.gxwl.MsgBaseGetBaseband;
import com.melrero.device.reader.protocol.gxwl.MsgBaseGetCapabilities;
import com.melrero.device.reader.protocol.gxwl.MsgBaseGetFreqRange;
import com.melrero.device.reader.protocol.gxwl.MsgBaseGetFrequency;
import com.melrero.device.reader.protocol.gxwl.MsgBaseGetGbBaseband;
import com.melrero.device.reader.protocol.gxwl.MsgBaseGetGjbBaseband;
import com.melrero.device.reader.protocol.gxwl.MsgBaseGetPower;
import com.melrero.device.reader.protocol.gxwl.MsgBaseGetResidenceTime;
import com.melrero.device.reader.protocol.gxwl.MsgBaseGetTagLog;
import com.melrero.device.reader.protocol.gxwl.MsgBaseInventory6b;
import com.melrero.device.reader.protocol.gxwl.MsgBaseInventoryEpc;
import com.melrero.device.reader.protocol.gxwl.MsgBaseInventoryGJb;
import com.melrero.device.reader.protocol.gxwl.MsgBaseInventoryGb;
import com.melrero.device.reader.protocol.gxwl.MsgBaseInventoryMonzaQT;
import com.melrero.device.reader.protocol.gxwl.MsgBaseLock6b;
import com.melrero.device.reader.protocol.gxwl.MsgBaseLock6bGet;
import com.melrero.device.reader.protocol.gxwl.MsgBaseLockEpc;
import com.melrero.device.reader.protocol.gxwl.MsgBaseLockGJb;
import com.melrero.device.reader.protocol.gxwl.MsgBaseLockGb;
import com.melrero.device.reader.protocol.gxwl.MsgBaseSetAntennaHub;
import com.melrero.device.reader.protocol.gxwl.MsgBaseSetAutoDormancy;
import com.melrero.device.reader.protocol.gxwl.MsgBaseSetBaseband;
import com.melrero.device.reader.protocol.gxwl.MsgBaseSetFreqRange;
import com.melrero.device.reader.protocol.gxwl.MsgBaseSetFrequency;
import com.melrero.device.reader.protocol.gxwl.MsgBaseSetGbBaseband;
import com.melrero.device.reader.protocol.gxwl.MsgBaseSetGjbBaseband;
import com.melrero.device.reader.protocol.gxwl.MsgBaseSetPower;
import com.melrero.device.reader.protocol.gxwl.MsgBaseSetResidenceTime;
import com.melrero.device.reader.protocol.gxwl.MsgBaseSetTagLog;
import com.melrero.device.reader.protocol.gxwl.MsgBaseStop;
import com.melrero.device.reader.protocol.gxwl.MsgBaseSuperRW;
import com.melrero.device.reader.protocol.gxwl.MsgBaseWrite6b;
import com.melrero.device.reader.protocol.gxwl.MsgBaseWriteEpc;
import com.melrero.device.reader.protocol.gxwl.MsgBaseWriteGJb;
import com.melrero.device.reader.protocol.gxwl.MsgBaseWriteGb;
import com.melrero.device.reader.utils.HexUtils;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 9: base commands a TCP host sends are forwarded to the base board and the base's own reply
 * frame comes back; inventories of each protocol bring the tag reports and their Over frame.
 */
public class ForwardBaseJobTest extends JobTestBase {

    /**
     * Builds a message of class c through its public byte[] constructor, passing the decoded hex
     * as the single argument; a class without that constructor makes the call throw.
     */
    static <T extends Message> T of(Class<T> c, String hex) throws Exception {
        return c.getConstructor(byte[].class).newInstance((Object) HexUtils.hexString2Bytes(hex));
    }

    /**
     * The BOARD_LOG environment variable overrides the default path. The whole file is read on
     * every call, so callers take its size before a send and skip that many lines afterwards to
     * see only new lines.
     */
    static List<String> boardLog() throws Exception {
        String env = System.getenv("BOARD_LOG");
        return Files.readAllLines(Paths.get(env == null ? "/run/board/baseboard.log" : env));
    }

    @Test
    public void setGetPairsAndTagOperationsReachTheBase() throws Exception {
        // set class, get class, new value (request data of the set = reply data of the get)
        Object[][] pairs = {
                {MsgBaseSetPower.class, MsgBaseGetPower.class, "0114021503160417"},
                {MsgBaseSetFreqRange.class, MsgBaseGetFreqRange.class, "03"},
                {MsgBaseSetFrequency.class, MsgBaseGetFrequency.class, "000100020506"},
                {MsgBaseSetAntennaHub.class, MsgBaseGetAntennaHub.class, "010003"},
                {MsgBaseSetTagLog.class, MsgBaseGetTagLog.class, "0100640230"},
                {MsgBaseSetBaseband.class, MsgBaseGetBaseband.class, "0101020403010402"},
                {MsgBaseSetAutoDormancy.class, MsgBaseGetAutoDormancy.class, "01010064"},
                {MsgBaseSetResidenceTime.class, MsgBaseGetResidenceTime.class, "0100C8020032"},
                {MsgBaseSetGbBaseband.class, MsgBaseGetGbBaseband.class, "010203"},
                {MsgBaseSetGjbBaseband.class, MsgBaseGetGjbBaseband.class, "040506"},
        };
        // try-with-resources closes the host connection even when an assertion fails partway.
        try (Host host = Host.tcp()) {
            // Capabilities come first so that a host unable to talk to the base fails here, before
            // any setting is changed.
            MsgBaseGetCapabilities caps = host.call(new MsgBaseGetCapabilities());
            assertEquals(33, caps.getMaxPower());
            assertEquals(4, caps.getAntennaCount());
            // Each row runs read, set, read, restore in that order, so a row leaves the base as it
            // found it.
            for (Object[] p : pairs) {
                @SuppressWarnings("unchecked")
                Class<? extends Message> setClass = (Class<? extends Message>) p[0];
                @SuppressWarnings("unchecked")
                Class<? extends Message> getClass = (Class<? extends Message>) p[1];
                // The old value is read first so that it can be written back at the end of the
                // row.
                Message old = host.call(getClass.getConstructor().newInstance());
                assertEquals(getClass.getSimpleName(), 0, old.getRtCode());
                // before holds the get's reply data as hex and is later sent as a set's request
                // data to restore the old value.
                String before = HexUtils.bytes2HexString(old.cData);

                // Building the set from bytes and packing it again must give the same hex;
                // otherwise the data sent would differ from p[2] and the read-back comparison
                // would mean nothing.
                Message set = of(setClass, (String) p[2]);
                set.pack();
                assertEquals(setClass.getSimpleName(), p[2], HexUtils.bytes2HexString(set.cData));
                assertEquals(setClass.getSimpleName(), 0, host.call(set).getRtCode());
                // A fresh get instance is used, so the compared data comes only from this reply.
                Message got = host.call(getClass.getConstructor().newInstance());
                // The reply data must equal the set's request data byte for byte, e.g. "03" for
                // the frequency range.
                assertEquals(getClass.getSimpleName(), p[2], HexUtils.bytes2HexString(got.cData));
                // the stand-in keeps its state for later test classes
                assertEquals(0, host.call(of(setClass, before)).getRtCode());
            }

            // tag operations: each frame reaches the base unchanged and its answer comes back
            Object[][] ops = {
                    {MsgBaseWriteEpc.class, "00000001010002000411223344"},
                    {MsgBaseLockEpc.class, "000000010201"},
                    {MsgBaseDestroyEpc.class, "0000000112345678"},
                    {MsgBaseWrite6b.class, "00000001E004000000000001080002AABB"},
                    {MsgBaseLock6b.class, "00000001E00400000000000108"},
                    {MsgBaseLock6bGet.class, "00000001E00400000000000108"},
                    {MsgBaseWriteGb.class, "000000010300000002A1B2"},
                    {MsgBaseLockGb.class, "000000010403"},
                    {MsgBaseDestroyGb.class, "0000000187654321"},
                    {MsgBaseWriteGJb.class, "000000010300010002C1D2"},
                    {MsgBaseLockGJb.class, "000000010300"},
                    {MsgBaseDestroyGJb.class, "00000001AABBCCDD"},
                    // QT read/write: antennas, type, start, auth, then id 1 with the write data
                    {MsgBaseSuperRW.class, "000000010100030000011234"},
            };
            for (Object[] op : ops) {
                @SuppressWarnings("unchecked")
                Message m = of((Class<? extends Message>) op[0], (String) op[1]);
                // seen marks the end of the log before this frame, so an earlier identical frame
                // cannot satisfy the check.
                int seen = boardLog().size();
                assertEquals(op[0].toString(), 0, host.call(m).getRtCode());
                // The expected log line is "<", the type "0010", the message id as two hex digits
                // and the unchanged request hex. endsWith is used so that whatever the log writes
                // before it does not matter.
                String line = String.format("< 0010 %02X %s", m.msgType.msgId, op[1]);
                // The line can only be found if the request data reached the base unchanged.
                assertTrue(line, boardLog().stream().skip(seen).anyMatch(l -> l.endsWith(line)));
            }
            // After the lock operations, the lock query on the same tag reports state 0.
            assertEquals(0, host.call(of(MsgBaseLock6bGet.class, "00000001E00400000000000108")).getLockState());
        }
    }

    /**
     * Runs an inventory (stopped after 2.5 s when stop) and checks the base's reply came back;
     * returns the tag reports as id@antenna and the Over frame's code.
     */
    static List<String> inventory(Host host, Message inv, int overId, boolean stop) throws Exception {
        // The inventory is only sent here; its reply, reports and Over are all collected by the
        // reads below.
        host.send(inv);
        // Without stop, this waits up to 5 s for the Over; with stop, it reads for 2.5 s so that
        // the continuous inventory can run several rounds first.
        List<Message> frames = host.read("0010", overId, stop ? 2500 : 5000);
        if (stop) {
            // When stop is set, the Over only comes after Stop. The next read waits for it, and
            // the one after that collects Stop's own reply, id 0xFF.
            host.send(new MsgBaseStop());
            frames.addAll(host.read("0010", overId, 5000));
            frames.addAll(host.read("0010", 0xFF, 1000));
        }
        // a reply goes out once the base's answer is taken, so it may come after the Over
        frames.addAll(host.read("0010", inv.msgType.msgId & 0xFF, 1000));
        // Reports are added in arrival order, so callers can compare the list directly with an
        // expected order.
        List<String> ids = new ArrayList<>();
        boolean replied = false;
        // With no Stop sent, stopped starts true so that the Stop assertion below passes; with
        // stop, it stays false until a Stop reply with code 0 is seen.
        boolean stopped = !stop;
        for (Message m : frames) {
            // Frames with mt_12 "0" are treated as replies and those with "1" as reports; a reply
            // counts only if its data is the single byte 0.
            if ("0".equals(m.msgType.mt_12) && m.msgType.msgId == inv.msgType.msgId) {
                replied = m.cData.length == 1 && m.cData[0] == 0;
            } else if ("0".equals(m.msgType.mt_12) && m.msgType.msgId == (byte) 0xFF) {
                stopped = m.cData.length == 1 && m.cData[0] == 0;
            } else if ("1".equals(m.msgType.mt_12) && (m.msgType.msgId & 0xFF) == overId) {
                LogBaseEpcOver over = new LogBaseEpcOver();
                over.ackUnpack(m.cData);
                ids.add("Over " + over.getRtCode());
            } else if ("1".equals(m.msgType.mt_12) && (m.msgType.msgId & 0xFF) == overId - 1) {
                if (overId == 0x21) {
                    LogBase6bInfo tag = new LogBase6bInfo();
                    tag.ackUnpack(m.cData);
                    ids.add(tag.getTid() + "@" + tag.getAntId());
                } else {
                    LogBaseEpcInfo tag = new LogBaseEpcInfo();
                    tag.ackUnpack(m.cData);
                    ids.add(tag.getEpc() + "@" + tag.getAntId());
                }
            }
        }
        // Both assertions run after the loop, so a missing reply fails the call even if every tag
        // was reported.
        assertTrue("reply to " + inv.getClass().getSimpleName(), replied);
        assertTrue("reply to Stop", stopped);
        return ids;
    }

    @Test
    public void inventoriesOfEachProtocolReportTagsThenOver() throws Exception {
        // antenna enable mask 1 is used everywhere below, so each board tag is expected once on
        // antenna 1, in board order.
        List<String> round = new ArrayList<>();
        for (String t : boardTags()) {
            round.add(t + "@1");
        }
        // once is a full round followed by Over with code 0; list equality also fails on
        // duplicated, missing or reordered reports.
        List<String> once = new ArrayList<>(round);
        once.add("Over 0");
        MsgBaseInventory6b inv6b = new MsgBaseInventory6b();
        inv6b.setAntennaEnable(1L);
        try (Host host = Host.tcp()) {
            // 0x21, 0x31, 0x41 and 0x01 are the Over ids passed to inventory for each protocol;
            // the tag report ids are derived from them.
            assertEquals(once, inventory(host, inv6b, 0x21, false));
            assertEquals(once, inventory(host, of(MsgBaseInventoryGb.class, "0000000100"), 0x31, false));
            assertEquals(once, inventory(host, of(MsgBaseInventoryGJb.class, "0000000100"), 0x41, false));
            // EPC with a DES key (PID 6): the app keeps the key and the base gets the request without it
            int seen = boardLog().size();
            // The request carries "0601" after the part that the base log shows, which is
            // "0000000100".
            assertEquals(once, inventory(host, of(MsgBaseInventoryEpc.class, "00000001000601"), 0x01, false));
            assertTrue(boardLog().stream().skip(seen).anyMatch(l -> l.endsWith("< 0010 10 0000000100")));
            // continuous until Stop: whole rounds, then Over with code 1 (stopped)
            List<String> qt = inventory(host, of(MsgBaseInventoryMonzaQT.class, "0000000101"), 0x01, true);
            // The Over is taken off the end first, so the remaining list holds only tag reports.
            assertEquals("Over 1", qt.remove(qt.size() - 1));
            // At least one whole round must have been reported before Stop, and the first round
            // must match the board's order exactly; later rounds may be partial.
            assertTrue(qt.size() >= round.size());
            assertEquals(round, qt.subList(0, round.size()));
        }
    }
}
