/*
 * Each test builds a message either from a hex payload or through its setters, and packs it into
 * cData. Those bytes then go back through the parsing constructor, or through ackUnpack of the
 * same or the paired Get class. The result is compared field by field. The hex strings are
 * payloads only, with no frame header or CRC.
 */
package com.melrero.device.reader.protocol.gxwl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melrero.device.reader.utils.HexUtils;

import org.junit.Test;

/**
 * What pack writes is what the parsing constructor or ackUnpack reads back, for the messages with
 * optional fields; a reply with an error code sets rtCode and rtMsg.
 */
public class MessageCodecTest {

    @Test
    public void inventoryEpcOptionalParamsSurviveParseAndPack() {
        // antennas 1+3, continuous, read TID (mode 0, 6 words), userdata (word 2, 4 words), password
        byte[] request = HexUtils.hexString2Bytes("000000050102000603000204050000ABCD");
        // The parsing constructor reads the optional fields in. pack must then write back exactly
        // the same bytes, so a field that is dropped, reordered or resized breaks the array match.
        MsgBaseInventoryEpc msg = new MsgBaseInventoryEpc(request);
        msg.pack();
        assertArrayEquals(request, msg.cData);

        // A one-byte reply is read as the return code, and code 2 maps to the fixed text checked
        // below.
        msg.ackUnpack(new byte[]{2});
        assertEquals(2, msg.getRtCode());
        assertEquals("Filter parameter error.", msg.getRtMsg());
    }

    @Test
    public void epcInfoOptionalFieldsSurvivePackAndUnpack() {
        LogBaseEpcInfo tag = new LogBaseEpcInfo();
        // Every optional field is set, so pack writes all of them and ackUnpack must find each one
        // in turn. One wrong field length would shift every field after it.
        tag.setEpc("E2000017221101441890ABCD");
        tag.setPc((short) 0x3000);
        tag.setAntId((byte) 2);
        // -56 checks that the RSSI byte is read back as a signed value.
        tag.setRssi((byte) -56);
        tag.setResult((byte) 0);
        tag.setTid("E28011700000020A1B2C3D4E");
        tag.setUserdata("0102");
        tag.setSerialNumber(77L);
        tag.pack();

        LogBaseEpcInfo back = new LogBaseEpcInfo();
        back.ackUnpack(tag.cData);
        assertEquals(tag.getEpc(), back.getEpc());
        assertEquals(0x3000, back.getPc());
        assertEquals(2, back.getAntId());
        assertEquals(-56, back.getRssi());
        assertEquals(tag.getTid(), back.getTid());
        assertEquals(tag.getUserdata(), back.getUserdata());
        assertEquals(77L, back.getSerialNumber());
    }

    @Test
    public void appSetMessagesSurvivePackAndParse() {
        MsgAppSetGpiTrigger trigger = new MsgAppSetGpiTrigger();
        trigger.setGpiPort(1);
        trigger.setTriggerStart(3);
        trigger.setHexTriggerCommand("0001021000050000000100");
        trigger.setTriggerOver(6);
        trigger.setOverDelayTime(50);
        trigger.setLevelUploadSwitch(1);
        trigger.pack();
        // The constructor takes pack's output directly, so cData after pack is the very payload
        // the parsing constructor expects.
        MsgAppSetGpiTrigger triggerBack = new MsgAppSetGpiTrigger(trigger.cData);
        assertEquals(1, triggerBack.getGpiPort());
        assertEquals(3, triggerBack.getTriggerStart());
        assertEquals(trigger.getHexTriggerCommand(), triggerBack.getHexTriggerCommand());
        assertEquals(6, triggerBack.getTriggerOver());
        assertEquals(50, triggerBack.getOverDelayTime());
        assertEquals(1, triggerBack.getLevelUploadSwitch());

        MsgAppSetTcpMode mode = new MsgAppSetTcpMode();
        mode.setTcpMode(1);
        // The port 9100 is above 255, so it checks that the port survives packing in more than one
        // byte, alongside a dotted IP string.
        mode.setClientIp("127.0.0.1");
        mode.setClientPort(9100);
        mode.pack();
        MsgAppSetTcpMode modeBack = new MsgAppSetTcpMode(mode.cData);
        assertEquals(1, modeBack.getTcpMode());
        assertEquals("127.0.0.1", modeBack.getClientIp());
        assertEquals(9100, modeBack.getClientPort());

        MsgAppSetEthernetIP ip = new MsgAppSetEthernetIP();
        ip.setAutoIp(1);
        ip.setIp("10.1.2.3");
        ip.setMask("255.255.0.0");
        ip.setGateway("10.1.0.1");
        // dns1 is left unset. Reading dns2 back correctly shows that dns2 has its own position,
        // whatever pack writes for dns1.
        ip.setDns2("10.1.0.53");
        ip.pack();
        MsgAppSetEthernetIP ipBack = new MsgAppSetEthernetIP(ip.cData);
        assertEquals(1, ipBack.getAutoIp());
        assertEquals("10.1.2.3", ipBack.getIp());
        assertEquals("255.255.0.0", ipBack.getMask());
        assertEquals("10.1.0.1", ipBack.getGateway());
        assertEquals("10.1.0.53", ipBack.getDns2());
    }

    @Test
    public void sixteenBitFieldsKeepTheirHighValues() {
        // residence time: max 300, min 300
        byte[] times = HexUtils.hexString2Bytes("01012C02012C");
        // 300 is 0x012C, so it needs both bytes. A reader that kept only the low byte would give
        // 0x2C, which is 44.
        MsgBaseSetResidenceTime set = new MsgBaseSetResidenceTime(times);
        assertEquals(300, set.getMinTime());
        set.pack();
        assertArrayEquals(times, set.cData);
        // The Get class parses the same layout both through its constructor and through ackUnpack.
        assertEquals(300, new MsgBaseGetResidenceTime(times).getMinTime());
        MsgBaseGetResidenceTime get = new MsgBaseGetResidenceTime();
        get.ackUnpack(times);
        assertEquals(300, get.getMinTime());

        // EPC encryption password 40000 (0x9C40)
        MsgTestSetEpcEncryParam password = new MsgTestSetEpcEncryParam();
        // 40000 is above Short.MAX_VALUE (32767). A signed 16-bit read would give 40000 - 65536 =
        // -25536 instead.
        password.setPassword(40000);
        password.pack();
        assertEquals(40000, new MsgTestSetEpcEncryParam(password.cData).getPassword());
        MsgTestGetEpcEncryParam got = new MsgTestGetEpcEncryParam();
        got.ackUnpack(password.cData);
        assertEquals(40000, got.getPassword());
    }

    @Test
    public void repliesWithOnlyACodeOrNoDataAreRead() {
        MsgTestRssiDetection rssi = new MsgTestRssiDetection();
        // Code 4 maps to the generic error text.
        rssi.ackUnpack(new byte[]{4});
        assertEquals(4, rssi.getRtCode());
        assertEquals("Other error.", rssi.getRtMsg());

        MsgAppCCBChannelGuardOnOff ccb = new MsgAppCCBChannelGuardOnOff();
        // An empty reply must not throw. rtCode is then left at (byte) 0xFF, which is -1.
        ccb.ackUnpack(new byte[0]);
        assertEquals((byte) 0xFF, ccb.getRtCode());
    }
}
