/*
 * Builds and parses the read-report switch message (msgId 0x2F) and its reply. The request payload
 * is one rwType byte followed by optional tag-value pairs. pid 0x01 carries onOff in one byte,
 * 0x02 carries groupType in one byte, and 0x03 carries cycle in four bytes. A field left at
 * Integer.MAX_VALUE counts as unset: pack and ackPack skip it, and the parsers leave it that way
 * when its pid is absent. A reply puts the result code where rwType would be and reuses the same
 * pairs.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.util.Hashtable;

//读卡上报开关；
public  class MsgAppGroupReportOnOff extends Message{
    private int rwType;//0:读；1:写
    /**
     * Integer.MAX_VALUE marks onOff as unset, and pack writes the 0x01 pair only when the value
     * differs, so this value itself can never be sent.
     */
    private int onOff=Integer.MAX_VALUE;
    private int groupType=Integer.MAX_VALUE;//grpId ,0-255 Repeated information;merge = 0r group merge automatically;sep = group separately
    private int cycle=Integer.MAX_VALUE ; //merge/sep = [cycle, ms].[0-max long] value

    public int getRwType() {
        return rwType;
    }

    public void setRwType(int rwType) {
        this.rwType = rwType;
    }
    /**
     * 读卡上报，0:关闭；1:开启；
     * @return
     */
    public int getOnOff() {
        return onOff;
    }

    public void setOnOff(int onOff) {
        this.onOff = onOff;
    }

    public int getGroupType() {
        return groupType;
    }
    /**
     * 标签上报功能，0:同一标签默认间隔时间内不再上报；1:同一标签多次上报；
     */
    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }
    public MsgAppGroupReportOnOff() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0001";
            this.msgType.msgId = 0x2F;
            // dataLen stays 0 until pack or ackPack fills cData. The byte-array constructor runs
            // this first, so msgType is set even when parsing fails.
            this.dataLen=0;
        } catch (Exception e) {}
    }
    public MsgAppGroupReportOnOff(byte[]  data) {
        this();
        try {
            if( data!=null&&  data.length>0){
                BitBuffer bitBuffer = BitBuffer.wrap(data);
                bitBuffer.position(0);
                this.rwType = bitBuffer.getIntUnsigned( 8);
                // Reads pairs while position()/8 is below the byte length. An unknown pid consumes
                // only its own byte, and the next byte is then taken as a pid. Any exception while
                // reading is swallowed below, which keeps the fields parsed so far.
                while (bitBuffer.position() / 8 < data.length) {
                    byte pid = bitBuffer.getByte() ;
                    switch (pid) {
                        case 0x01:
                            this.onOff = bitBuffer.getIntUnsigned(8 );
                            break;
                        case 0x02:
                            this.groupType = bitBuffer.getIntUnsigned(8 );
                            break;
                        case 0x03:
                            this.cycle = bitBuffer.getIntUnsigned(32);
                            break;
                    }
                }
            }
        }
        catch (Exception e) {}
    }
    @Override
    public void pack(){
        // Example: rwType 1, onOff 1, groupType unset and cycle 500 give 1 + 2 + 5 = 8 bytes, so
        // dataLen becomes 8.
        BitBuffer bitBufferc= BitBuffer.allocateDynamic();
        bitBufferc.putLong( this.rwType, 8);
        if (Integer.MAX_VALUE!=this.onOff) {
            bitBufferc.putInt( 0x01, 8);
            bitBufferc.put(this.onOff, 8);
        }
        if (Integer.MAX_VALUE!=this.groupType) {
            bitBufferc.putInt( 0x02, 8);
            bitBufferc.put(this.groupType, 8);
        }
        if (Integer.MAX_VALUE!=this.cycle) {
            bitBufferc.putInt( 0x03, 8);
            bitBufferc.put(this.cycle, 32);
        }
        this.cData=bitBufferc.asByteArray();
        this.dataLen=this.cData.length;
    }
    @Override
    public void ackPack(){
        try {
            BitBuffer bitBufferc= BitBuffer.allocateDynamic();
            // The result code takes the first byte instead of the read/write flag, and the same
            // pairs follow it.
            bitBufferc.putLong( getRtCode(), 8);
            if (Integer.MAX_VALUE!=this.onOff) {
                bitBufferc.putInt(0x01, 8);
                bitBufferc.putInt(this.onOff, 8);
            }
            if (Integer.MAX_VALUE!=this.groupType) {
                bitBufferc.putInt(0x02, 8);
                bitBufferc.put(this.groupType, 8);
            }
            if (Integer.MAX_VALUE!=this.cycle) {
                bitBufferc.putInt(0x03, 8);
                bitBufferc.put(this.cycle, 32);
            }
            this.cData=bitBufferc.asByteArray();
            this.dataLen=this.cData.length;
        } catch (Exception e) {}

    }

    @Override
    public void ackUnpack(){
        Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {
            {
                put((byte) 0, "Success.");
                put((byte) 1, "parameter error .");
            }
        };
        // A one-byte reply carries only the result code, and a code missing from the table leaves
        // rtMsg unchanged. Example: {0x00} sets rtCode 0 and rtMsg "Success.".
        if (this.cData!=null&&this.cData.length == 1) {
            setRtCode( this.cData[0]);
            if (dicErrorMsg.containsKey(this.cData[0])) {
                setRtMsg(dicErrorMsg.get(this.cData[0]));
            }
        }
        else{
            // A longer reply starts with the result code, followed by pairs. For example, {0x00,
            // 0x01, 0x01} sets rtCode 0 and onOff 1, while groupType and cycle keep their prior
            // values.
            BitBuffer bitBuffer = BitBuffer.wrap(this.cData);
            bitBuffer.position(0);
            setRtCode((byte) bitBuffer.getIntUnsigned( 8));
            if (dicErrorMsg.containsKey(getRtCode())) {
                setRtMsg(dicErrorMsg.get(getRtCode()));
            }
            while (bitBuffer.position() / 8 < this.cData.length) {
                byte pid = bitBuffer.getByte() ;
                switch (pid) {
                    case 0x01:
                        this.onOff = bitBuffer.getIntUnsigned(8 );
                        break;
                    case 0x02:
                        this.groupType = bitBuffer.getIntUnsigned(8 );
                        break;
                    case 0x03:
                        this.cycle = bitBuffer.getIntUnsigned(32);
                        break;
                }
            }
        }
    }
}
