/*
 * Checks that the parameter commands sent over the TCP host channel are stored and read back
 * correctly. Commands that change the network or the TCP channel restart the connection, so those
 * tests reassign host from reconnect and close it in a finally block. The high-speed test also
 * reads the app's settings database directly to check the stored baud rate.
 */
package com.melrero.device.reader;

import static org.junit.Assert.assertEquals;

import com.melrero.device.reader.protocol.gxwl.MsgAppGetEthernetIP;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetEthernetMac;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetRs485;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetSerialParam;
import com.melrero.device.reader.protocol.gxwl.MsgAppGetTcpMode;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetEthernetIP;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetRs485;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetSerialParam;
import com.melrero.device.reader.protocol.gxwl.MsgAppSetTcpMode;
import com.melrero.device.reader.protocol.gxwl.MsgAppTcpHighSpeed;
import com.melrero.device.reader.sqlite.Settings;

import org.junit.Test;

/**
 * Job 4 over the TCP host channel: RS232 and RS485 parameters, TCP mode, TCP high speed,
 * Ethernet IP and MAC.
 */
public class ReaderParamsJobTest extends JobTestBase {

    @Test
    public void serialAndRs485Params() throws Exception {
        try (Host host = Host.tcp()) {
            MsgAppSetSerialParam serial = new MsgAppSetSerialParam();
            serial.setSerialBaudrate(1); // 19200
            assertEquals(0, host.call(serial).getRtCode());
            // The get returns the rate code, not the rate in baud.
            assertEquals(1, host.call(new MsgAppGetSerialParam()).getSerialBaudrate());
            // 460800 is for RS485 only: RS232 answers 1 and keeps its rate
            serial = new MsgAppSetSerialParam();
            serial.setSerialBaudrate(4);
            // Return code 1 means refused, and the get that follows shows the stored code is still
            // 1.
            assertEquals(1, host.call(serial).getRtCode());
            assertEquals(1, host.call(new MsgAppGetSerialParam()).getSerialBaudrate());

            MsgAppSetRs485 rs485 = new MsgAppSetRs485();
            rs485.setAddress(3);
            // Rate code 4 is accepted for RS485 even though RS232 refuses it.
            rs485.setBaudRate(4);
            assertEquals(0, host.call(rs485).getRtCode());
            MsgAppGetRs485 get = host.call(new MsgAppGetRs485());
            assertEquals(3, get.getAddress());
            assertEquals(4, get.getBaudRate());
        }
    }

    @Test
    public void tcpModeAndHighSpeed() throws Exception {
        Host host = Host.tcp();
        try {
            MsgAppSetTcpMode set = new MsgAppSetTcpMode();
            // The server port is kept at TCP_PORT, so the reconnect below reaches the same port.
            set.setTcpMode(0);
            set.setServerPort(TCP_PORT);
            set.setClientIp("127.0.0.1");
            set.setClientPort(9100);
            assertEquals(0, host.call(set).getRtCode());
            // Applying a TCP mode restarts the channel, so the test connects again, waiting up to
            // 5 s.
            host = host.reconnect(5000);
            MsgAppGetTcpMode get = host.call(new MsgAppGetTcpMode());
            assertEquals(0, get.getTcpMode());
            assertEquals(TCP_PORT, get.getServerPort());
            assertEquals("127.0.0.1", get.getClientIp());
            assertEquals(9100, get.getClientPort());

            MsgAppTcpHighSpeed on = new MsgAppTcpHighSpeed();
            // sgType 1 writes the switch; sgType 0 reads it back in the reply's onOff.
            on.setSgType(1);
            on.setOnOff(1);
            assertEquals(0, host.call(on).getRtCode());
            MsgAppTcpHighSpeed read = new MsgAppTcpHighSpeed();
            read.setSgType(0);
            assertEquals(1, host.call(read).getOnOff());
            // Turning high speed on stores 460800 as the TcpBaudRate setting.
            assertEquals("460800", Settings.getUseSettingItem("TcpBaudRate").Value);
        } finally {
            host.close();
        }
    }

    @Test
    public void ethernetIpAndMac() throws Exception {
        Host host = Host.tcp();
        try {
            // a static address without mask, gateway and DNS answers 1
            MsgAppSetEthernetIP set = new MsgAppSetEthernetIP();
            // In this command autoIp 1 selects a static address and 0 selects DHCP.
            set.setAutoIp(1);
            set.setIp("192.168.5.20");
            assertEquals(1, host.call(set).getRtCode());
            set.setMask("255.255.255.0");
            set.setGateway("192.168.5.1");
            set.setDns1("192.168.5.2");
            set.setDns2("8.8.8.8");
            // The same message with mask, gateway and both DNS servers now filled in is accepted.
            assertEquals(0, host.call(set).getRtCode());
            // The network change drops the connection, so the test reconnects before reading back.
            host = host.reconnect(5000);
            MsgAppGetEthernetIP get = host.call(new MsgAppGetEthernetIP());
            assertEquals(1, get.getAutoIp());
            assertEquals("192.168.5.20", get.getIp());
            assertEquals("255.255.255.0", get.getMask());
            assertEquals("192.168.5.1", get.getGateway());
            assertEquals("192.168.5.2", get.getDns1());
            assertEquals("8.8.8.8", get.getDns2());

            // the board's eth0 (stubs/board) has MAC 02:00:00:00:00:01
            assertEquals("02:00:00:00:00:01", host.call(new MsgAppGetEthernetMac()).getMac());

            // DHCP: with no lease on the board the get gives 0.0.0.0
            MsgAppSetEthernetIP dhcp = new MsgAppSetEthernetIP();
            dhcp.setAutoIp(0);
            assertEquals(0, host.call(dhcp).getRtCode());
            host = host.reconnect(5000);
            get = host.call(new MsgAppGetEthernetIP());
            // autoIp 0 is stored as DHCP even though no lease is obtained.
            assertEquals(0, get.getAutoIp());
            assertEquals("0.0.0.0", get.getIp());
            assertEquals("0.0.0.0", get.getMask());
        } finally {
            host.close();
        }
    }
}
