/*
 * Sets the working mode for msgType with mt_8_11 "0101" and msgId 0x11, optionally with
 * serial-port settings. The byte-array constructor reads a mode byte followed by parameter blocks
 * tagged 0x01 (four RS485 bytes) or 0x02 (one RS232 byte). pack writes the mode and then only the
 * block that this mode selects. ackUnpack reads a one-byte return code.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

public class MsgTestSetWorkingMode extends Message {
    /**
     * -1 marks a value that was not supplied; the constructor overwrites only the fields whose
     * block appears in the payload.
     */
    private int mode = -1;
    private int rs485Baudrate = -1;
    private int rs485Databits = -1;
    private int rs485Parity = -1;
    private int rs485Stopbits = -1;
    private int rs232Baudrate = -1;

    public MsgTestSetWorkingMode() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0101";
            this.msgType.msgId = 0x11;
            this.dataLen = 0;
        } catch (Exception ignored) {
        }
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getRs485Baudrate() {
        return rs485Baudrate;
    }

    public void setRs485Baudrate(int rs485Baudrate) {
        this.rs485Baudrate = rs485Baudrate;
    }

    public int getRs485Databits() {
        return rs485Databits;
    }

    public void setRs485Databits(int rs485Databits) {
        this.rs485Databits = rs485Databits;
    }

    public int getRs485Parity() {
        return rs485Parity;
    }

    public void setRs485Parity(int rs485Parity) {
        this.rs485Parity = rs485Parity;
    }

    public int getRs485Stopbits() {
        return rs485Stopbits;
    }

    public void setRs485Stopbits(int rs485Stopbits) {
        this.rs485Stopbits = rs485Stopbits;
    }

    public int getRs232Baudrate() {
        return rs232Baudrate;
    }

    public void setRs232Baudrate(int rs232Baudrate) {
        this.rs232Baudrate = rs232Baudrate;
    }

    public MsgTestSetWorkingMode(byte[] data) {
        this();
        try {
            if (data != null && data.length > 0) {
                BitBuffer buffer = BitBuffer.wrap(data);
                buffer.position(0); //Set the position to the read buffer.

                this.mode = buffer.getIntUnsigned(8);

                // Blocks are chosen by their tag, not by mode, so a received payload may carry
                // both blocks, one or neither.
                while (buffer.position() / 8 < data.length) {
                    byte pid = buffer.getByte();
                    switch (pid) {
                        // Tag 0x01 is followed by exactly four bytes in the order baud rate, data
                        // bits, parity and stop bits; an unknown tag consumes only itself.
                        case 0x01:
                            this.rs485Baudrate = buffer.getIntUnsigned(8);
                            this.rs485Databits = buffer.getIntUnsigned(8);
                            this.rs485Parity = buffer.getIntUnsigned(8);
                            this.rs485Stopbits = buffer.getIntUnsigned(8);
                            break;
                        case 0x02:
                            this.rs232Baudrate = buffer.getIntUnsigned(8);
                            break;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void pack(){
        BitBuffer buffer = BitBuffer.allocateDynamic();

        // Packed sizes: mode 0x08 gives 6 bytes (mode, tag 0x01, then the four RS485 values); mode
        // 0x09 gives 3 bytes (mode, tag 0x02, then the RS232 value); any other mode gives the mode
        // byte alone.
        buffer.putLong(this.mode, 8);

        // Mode 0x08 carries the RS485 settings, mode 0x09 the RS232 baud rate.
        if (0x08 == this.mode) {
            buffer.putInt(0x01, 8);
            // The RS485 fields must be set before packing mode 0x08; if left at -1 they are still
            // written as 8-bit fields.
            buffer.put(this.rs485Baudrate,8);
            buffer.put(this.rs485Databits,8);
            buffer.put(this.rs485Parity,8);
            buffer.put(this.rs485Stopbits,8);

        } else if (0x09 == this.mode) {
            buffer.putInt(0x02, 8);
            buffer.put(this.rs232Baudrate,8);
        }

        this.cData = buffer.asByteArray();
        this.dataLen = cData.length;
    }

    @Override
    public void ackUnpack() {
        Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {{
            put((byte) 0x00, "Success.");
            put((byte) 0x01, "Other error.");
        }};

        // Only a one-byte reply is decoded, and a code missing from the table leaves rtMsg unset.
        if (cData != null && cData.length == 1) {
            this.setRtCode(cData[0]);

            if (dicErrorMsg.containsKey(cData[0])) {
                this.setRtMsg(dicErrorMsg.get(cData[0]));
            }
        }
    }
}
