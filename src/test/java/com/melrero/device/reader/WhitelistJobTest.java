/*
 * Runs the whitelist cycle as a host would. It builds a one-row greenDAO database file, sends it
 * in 256-byte packets, reads it back byte for byte, sets the EAS actions and switches the check
 * on. It then watches the relay outputs react to an inventory, before and after the list is
 * deleted. inventoryDrives ties an inventory to its relay effect by polling the led values. The
 * second test checks that bad switch values and out-of-order packets answer 1.
 */
package com.melrero.device.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.melrero.device.reader.business.BusWhitelistCheck;
import com.melrero.device.reader.protocol.gxwl.MsgAppDelWhiteList;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetWhiteList;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetWhiteListOnOff;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetEas;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetWhiteList;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetWhiteListOnOff;
import com.melrero.device.reader.protocol.gxwl.ParamEasAction;
import com.melrero.device.reader.sqlite.greendao.DaoMaster;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Job 8: a whitelist file imported in packets, read back, switched on, checked against read tags
 * (a tag in the list runs the EAS match action, here GPO1; none in the list the unmatch action,
 * GPO2), then deleted.
 */
public class WhitelistJobTest extends JobTestBase {

    /**
     * Runs one inventory and waits until relay `on` is set; relay `off` must stay clear meanwhile.
     */
    private static void inventoryDrives(Host host, int on, int off) throws Exception {
        inventory(host);
        long end = System.currentTimeMillis() + 4000;
        // Polls every 20 ms for up to 4 s; on every pass the other relay must still read 0, so a
        // wrong action fails at once.
        while (!"1".equals(led("relay" + on)) && System.currentTimeMillis() < end) {
            assertEquals("relay" + off, "0", led("relay" + off));
            Thread.sleep(20);
        }
        assertEquals("relay" + on, "1", led("relay" + on));
        // Waits, with no deadline, until the relay reads 0 again, so the next inventory starts
        // from a cleared output.
        while (!"0".equals(led("relay" + on))) {
            Thread.sleep(50);
        }
    }

    @Test
    public void whitelistImportReadCheckDelete() throws Exception {
        String epc = boardTags().get(0);
        // the host's whitelist file: a greenDAO WHITE_LIST database holding the first stand-in tag
        File file = File.createTempFile("white", ".db");
        file.deleteOnExit();
        // DevOpenHelper creates the schema in the temporary file, so the insert finds the
        // WHITE_LIST table. The database is closed before its bytes are read.
        SQLiteDatabase db = new DaoMaster.DevOpenHelper(RuntimeEnvironment.getApplication(), file.getPath(), null)
                .getWritableDatabase();
        db.execSQL("INSERT INTO WHITE_LIST (EPC) VALUES (?)", new Object[]{epc});
        db.close();
        byte[] data = Files.readAllBytes(file.toPath());

        try (Host host = Host.tcp()) {
            // Packets hold 256 bytes and are numbered from 0, with a shorter last packet when the
            // size is not a multiple of 256; each must answer 0.
            for (int n = 0; n * 256 < data.length; n++) {
                MsgAppSetWhiteList packet = new MsgAppSetWhiteList();
                packet.setPacketNumber((long) n);
                packet.setPacketContent(Arrays.copyOfRange(data, n * 256, Math.min(data.length, n * 256 + 256)));
                assertEquals("packet " + n, 0, host.call(packet).getRtCode());
            }
            // An end packet numbered 0xFFFFFFFF with no content completes the import.
            MsgAppSetWhiteList last = new MsgAppSetWhiteList();
            last.setPacketNumber(0xFFFFFFFFL);
            assertEquals(0, host.call(last).getRtCode());

            ByteArrayOutputStream read = new ByteArrayOutputStream();
            // Fetches by increasing number. Either a nonzero code or the end number stops the
            // loop, and the byte comparison below then shows whether the whole file came back.
            for (long n = 0; ; n++) {
                MsgAppGetWhiteList get = new MsgAppGetWhiteList();
                get.setPacketNumber(n);
                host.call(get);
                if (get.getRtCode() != 0) {
                    break;
                }
                read.write(get.getPacketContent());
                if (get.getPacketNumber() == 0xFFFFFFFFL) {
                    break;
                }
            }
            assertArrayEquals(data, read.toByteArray());

            MsgAppSetEas eas = new MsgAppSetEas();
            eas.setArea(1);
            eas.setMatchAction(new ParamEasAction(new byte[]{0x01, 1, 0x05, 0, 1}));
            eas.setUnMatchAction(new ParamEasAction(new byte[]{0x02, 1, 0x05, 0, 1}));
            assertEquals(0, host.call(eas).getRtCode());

            MsgAppSetWhiteListOnOff on = new MsgAppSetWhiteListOnOff();
            on.setOnOrOff(1);
            // Filter area 0 is accepted here, while 3 answers 1 in the second test.
            on.setFilterArea(0);
            assertEquals(0, host.call(on).getRtCode());
            // on again while the check runs: one check worker goes on
            assertEquals(0, host.call(on).getRtCode());
            // The pause gives the repeated switch-on time to settle before the BusWhitelistCheck
            // workers are counted.
            Thread.sleep(1500);
            assertEquals(1, workers(BusWhitelistCheck.class));
            MsgAppGetWhiteListOnOff state = host.call(new MsgAppGetWhiteListOnOff());
            assertEquals(1, state.getOnOrOff());
            assertEquals(0, state.getFilterArea());

            inventoryDrives(host, 1, 2);
            // After the delete, the same tag is no longer in the list, so the same inventory must
            // now set relay 2 and leave relay 1 clear.
            assertEquals(0, host.call(new MsgAppDelWhiteList()).getRtCode());
            inventoryDrives(host, 2, 1);
        }
    }

    @Test
    public void whitelistBadParametersAnswerError() throws Exception {
        try (Host host = Host.tcp()) {
            MsgAppSetWhiteListOnOff onOff = new MsgAppSetWhiteListOnOff();
            // On/off value 2 answers 1, and so does value 1 with filter area 3.
            onOff.setOnOrOff(2);
            assertEquals(1, host.call(onOff).getRtCode());
            onOff.setOnOrOff(1);
            onOff.setFilterArea(3);
            assertEquals(1, host.call(onOff).getRtCode());

            MsgAppSetWhiteList packet = new MsgAppSetWhiteList();
            packet.setPacketContent(new byte[]{1, 2, 3});
            // A packet sent without a number set is accepted with 0, so the next one, numbered 2,
            // is out of order.
            assertEquals(0, host.call(packet).getRtCode());
            packet.setPacketNumber(2L);
            assertEquals("packet out of order", 1, host.call(packet).getRtCode());
        }
    }
}
