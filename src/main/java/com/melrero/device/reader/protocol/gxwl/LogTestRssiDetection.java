/*
 * Converts a list of ParamRssiDetection entries to and from cData, with four bytes per entry. pack
 * numbers entries from 1 in an 8-bit index and follows each index with a 16-bit frequency and an
 * 8-bit RSSI. ackUnpack rebuilds the list by reading an index byte and, when it is above 0,
 * passing the next three bytes to ParamRssiDetection.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.ArrayList;

public class LogTestRssiDetection extends Message {

    ArrayList<ParamRssiDetection> listRssiDetection;

    public LogTestRssiDetection() {
        try{
            msgType = new MsgType();
            msgType.mt_8_11 = "0101";
            this.msgType.msgId = 0x00;
            this.msgType.mt_12 = "1";
            this.dataLen = 0;
        }catch (Exception e){

        }
    }

    @Override
    public void pack() {
        try {
            BitBuffer bb = BitBuffer.allocateDynamic();
            // A null or empty list leaves cData and dataLen unchanged.
            if (listRssiDetection != null && listRssiDetection.size() > 0) {
                int index = 1;
                for (ParamRssiDetection item : listRssiDetection) {
                    bb.putInt(index, 8);
                    bb.putInt(item.getFrequency(), 16);
                    bb.putInt(item.getRssi(), 8);
                    index++;
                }
                this.cData = bb.asByteArray();
                dataLen = this.cData.length;
            }

        } catch (Exception e) {

        }
    }

    @Override
    public void ackPack() {

    }

    @Override
    public void ackUnpack() {
        if (this.cData != null && this.cData.length > 0) {
            BitBuffer bb = BitBuffer.wrap(this.cData);
            bb.position(0);
            listRssiDetection = new ArrayList<>();
            while (bb.position() / 8 < this.cData.length) {
                int pid = bb.getIntUnsigned(8);
                // A zero index consumes only that byte, and the loop continues with the next one.
                if (pid > 0) {
                    byte[] param = new byte[3];
                    bb.get(param);
                    listRssiDetection.add(new ParamRssiDetection(param));
                }
            }

        }
    }

}
