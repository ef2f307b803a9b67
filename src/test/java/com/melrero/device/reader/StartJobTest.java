/*
 * Checks start-up in normal mode over one TCP host session. Reader info must carry the device
 * serial and app version, and the power-on time must advance with the host clock. An inventory
 * must return exactly the board's tags, and a stop must be accepted.
 */
package com.melrero.device.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrero.device.reader.protocol.gxwl.MsgAppGetReaderInfo;
import com.melrero.device.reader.protocol.gxwl.MsgBaseStop;

import org.junit.Test;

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
            assertEquals("1.0", info.getAppVersions());
            // the host's clock moves as a board's: four seconds on, the power-on time is four more
            ReaderHost.keepRunning(4000);
            long passed = host.call(new MsgAppGetReaderInfo()).getPowerOnTime() - info.getPowerOnTime();
            // Power-on time counts whole seconds, so a window of 3 to 5 around the 4000 ms step
            // allows for rounding on either reading.
            assertTrue("power-on time grew by " + passed, passed >= 3 && passed <= 5);

            // The inventory's result is compared as returned with boardTags, not as a set.
            assertEquals(boardTags(), inventory(host));

            MsgBaseStop stop = host.call(new MsgBaseStop());
            assertEquals(0, stop.getRtCode());
        }
    }
}
