/*
 * Stand-in for Apache MINA's serial transport class org.apache.mina.transport.serial.SerialAddress
 * (mina-transport-serial is not served). Only what the app's callers use: the tty name, baud rate
 * and line settings of a serial port.
 */
package org.apache.mina.transport.serial;

import java.net.SocketAddress;

public class SerialAddress extends SocketAddress {

    public enum DataBits { DATABITS_5, DATABITS_6, DATABITS_7, DATABITS_8 }

    public enum StopBits { BITS_1, BITS_2, BITS_1_5 }

    public enum Parity { NONE, ODD, EVEN, MARK, SPACE }

    public enum FlowControl { NONE }

    final String name;
    final int bauds;
    final DataBits dataBits;
    final StopBits stopBits;
    final Parity parity;

    /**
     * The flowControl argument is dropped here, whereas MINA's SerialAddress keeps it and returns
     * it from getFlowControl().
     */
    public SerialAddress(String name, int bauds, DataBits dataBits, StopBits stopBits, Parity parity, FlowControl flowControl) {
        this.name = name;
        this.bauds = bauds;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    @Override
    public String toString() {
        return name + ":" + bauds;
    }
}
