package com.melrero.device.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;
import com.melrero.device.reader.protocol.gxwl.Message;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetReaderInfo;
import com.melrero.device.reader.protocol.gxwl.MsgBaseInventoryEpc;
import com.melrero.device.reader.protocol.gxwl.MsgBaseStop;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 1 (start in normal mode) and the issue-6 path: a host on TCP reads the reader info the base
 * board gave, and an EPC inventory brings the stand-in's tags and the Over frame.
 */
public class StartJobTest extends JobTestBase {

    @Test
    public void startReadsSerialAndInventoryReportsTags() throws Exception {
        assertEquals("GX2024000001", ReaderDevice.DEVICE_SERIAL);
        try (Host host = Host.tcp()) {
            MsgAppGetReaderInfo info = host.call(new MsgAppGetReaderInfo());
            assertEquals(0, info.getRtCode());
            assertEquals(ReaderDevice.DEVICE_SERIAL, info.getImei());

            MsgBaseInventoryEpc inventory = new MsgBaseInventoryEpc();
            inventory.setAntennaEnable(1L);
            inventory.setInventoryMode(0);
            host.send(inventory);
            List<String> epcs = new ArrayList<>();
            for (Message m : host.read("0010", 0x01, 5000)) {
                if ("1".equals(m.msgType.mt_12) && m.msgType.msgId == 0x00) {
                    LogBaseEpcInfo tag = new LogBaseEpcInfo();
                    tag.ackUnpack(m.cData);
                    epcs.add(tag.getEpc());
                }
            }
            List<String> expected = new ArrayList<>();
            for (String line : Files.readAllLines(Paths.get(System.getenv("BOARD_TAGS")))) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    expected.add(line.trim().toUpperCase());
                }
            }
            assertEquals(expected, epcs);

            MsgBaseStop stop = host.call(new MsgBaseStop());
            assertEquals(0, stop.getRtCode());
        }
    }
}
