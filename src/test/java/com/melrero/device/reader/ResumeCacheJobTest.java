/*
 * Drives the resume cache over a TCP host session. First resume is switched on and each switch is
 * checked to read back. Then an inventory runs, and each tag report is acked by its serial number
 * until the cache-empty upload arrives. Finally the test shows that unacked reports keep the cache
 * non-empty until a clear. The helper tags sorts each batch of frames into tag reports and the end
 * signal, so the test loop only reads, acks and repeats. Resume is left off at the end, the state
 * the first assertion expects at the start.
 */
package com.melrero.device.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgAppAckCache;
import com.melrero.device.reader.protocol.gxwl.MsgAppClearCache;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetCache;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetResume;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetResume;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Job 12: with resume on, read tags are stored in the cache and sent one at a time with their
 * serial number; each ack sends the next, an empty cache ends with an upload of 0001/0x1B code 2.
 * Tags not acked stay cached (get cache answers 0) until cleared.
 */
public class ResumeCacheJobTest extends JobTestBase {

    /**
     * Adds the tag reports among frames to into; true when the cache-empty upload is among them.
     */
    private static boolean tags(List<Message> frames, List<LogBaseEpcInfo> into) {
        boolean over = false;
        for (Message m : frames) {
            // Tag reports are type 0010 id 0x00. Each is unpacked into a LogBaseEpcInfo and
            // appended, so into keeps arrival order and may hold the same EPC twice.
            if ("0010".equals(m.msgType.mt_8_11) && m.msgType.msgId == 0x00) {
                LogBaseEpcInfo tag = new LogBaseEpcInfo();
                tag.ackUnpack(m.cData);
                into.add(tag);
            } else if ("0001".equals(m.msgType.mt_8_11) && m.msgType.msgId == 0x1B && "1".equals(m.msgType.mt_12)) {
                MsgAppGetCache end = new MsgAppGetCache();
                end.ackUnpack(m.cData);
                assertEquals(2, end.getRtCode());
                over = true;
            }
        }
        return over;
    }

    @Test
    public void resumeSendsCachedTagsOneByOneUntilAcked() throws Exception {
        try (Host host = Host.tcp()) {
            // Resume must start off; the loop then checks that each switch value is echoed back by
            // a get.
            assertEquals(0, host.call(new MsgAppGetResume()).getOnOff());
            // on, off and on again: one sender thread goes on
            for (int onOff : new int[]{1, 0, 1}) {
                MsgAppSetResume set = new MsgAppSetResume();
                set.setOnOff(onOff);
                assertEquals(0, host.call(set).getRtCode());
                assertEquals(onOff, host.call(new MsgAppGetResume()).getOnOff());
            }

            // the tags of an inventory come one at a time with serial numbers, each after the ack of the last
            sendInventory(host);
            List<String> epcs = new ArrayList<>();
            boolean over = false;
            // The loop ends at the cache-empty upload or after 15 seconds. Each read waits up to
            // 300 ms for 0001/0x1B and returns the frames received meanwhile, which tags sorts.
            long end = System.currentTimeMillis() + 15000;
            while (!over && System.currentTimeMillis() < end) {
                List<LogBaseEpcInfo> batch = new ArrayList<>();
                over = tags(host.read("0001", 0x1B, 300), batch);
                for (LogBaseEpcInfo tag : batch) {
                    assertTrue(tag.getSerialNumber() > 0);
                    epcs.add(tag.getEpc());
                    MsgAppAckCache ack = new MsgAppAckCache();
                    // The serial goes out as four big-endian bytes, ByteBuffer's default order,
                    // and the cast keeps its low 32 bits: serial 7 is sent as 00 00 00 07.
                    ack.cData = ByteBuffer.allocate(4).putInt((int) tag.getSerialNumber()).array();
                    host.send(ack);
                }
            }
            assertTrue("cache-empty upload", over);
            // Comparing sets ignores order and duplicates, so a tag sent twice still passes as
            // long as every board tag was acked.
            assertEquals(new TreeSet<>(boardTags()), new TreeSet<>(epcs));
            // With everything acked, the get-cache call answers 1, unlike the 0 it answers below
            // while a tag is still cached.
            assertEquals(1, host.call(new MsgAppGetCache()).getRtCode());

            // tags not acked stay cached until cleared
            sendInventory(host);
            // This read only waits for the first tag report and leaves it unacked, so the cache
            // keeps at least that entry.
            host.read("0010", 0x00, 5000);
            assertEquals(0, host.call(new MsgAppGetCache()).getRtCode());
            assertEquals(0, host.call(new MsgAppClearCache()).getRtCode());
            assertEquals(1, host.call(new MsgAppGetCache()).getRtCode());

            MsgAppSetResume off = new MsgAppSetResume();
            off.setOnOff(0);
            assertEquals(0, host.call(off).getRtCode());
            assertEquals(0, host.call(new MsgAppGetResume()).getOnOff());
        }
    }
}
