/*
 * Encodes and decodes the payload of a reader message whose type field is "0010" and whose id is
 * 0x60. The payload carries an antenna-enable value, an inventory mode and optional parameter
 * records. The byte-array constructor reads the fields in the order pack writes them: 32 bits of
 * antenna value, 8 bits of mode, then records that each start with one type byte. pack stores the
 * encoded bytes in cData and dataLen, while ackUnpack turns a one-byte reply in cData into a
 * return code and message text.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;
import com.melrero.device.reader.utils.HexUtils;
import com.melrero.device.reader.utils.StringUtils;

import java.util.Hashtable;

public class MsgBaseInventoryGJb extends Message{

    /**
     * Sets only the message type and id, with an empty payload; any exception is swallowed.
     */
    public MsgBaseInventoryGJb(){

            try{
                msgType=new MsgType();
                msgType.mt_8_11="0010";
                msgType.msgId=(byte)0x60;
                dataLen=0;

            }catch(Exception ex){

            }
    }
    public MsgBaseInventoryGJb(byte[] btMsg)
    {
            // Runs the no-argument constructor first, so the type and id are set even if parsing
            // later fails; a parse exception is swallowed and keeps whatever fields were read
            // before it.
            this();
            try{
                    if(btMsg!=null&&btMsg.length>0)
                    {
                            BitBuffer oBitBuf=BitBuffer.wrap(btMsg);
                            oBitBuf.position(0);
                            this.antennaEnable=oBitBuf.getLongUnsigned(32);
                            this.inventoryMode=oBitBuf.getIntUnsigned(8);

                            // Loops while the bit position, in whole bytes, is still inside the
                            // array; for a 7-byte array the 5 header bytes leave position 40 bits,
                            // so 5 < 7 and two more bytes are read.
                            while(oBitBuf.position()/8<btMsg.length){
                                    byte btParamType=oBitBuf.getByte();
                                    switch(btParamType){
                                            case 1:
                                                    // Only the filter record (type 1) has a 16-bit
                                                    // length prefix; types 2, 3 and 5 are read with
                                                    // fixed sizes of 2, 3 and 4 bytes.
                                                    int len=oBitBuf.getIntUnsigned(16);
                                                    byte[] btP1=new byte[len];
                                                    oBitBuf.get(btP1);
                                                    this.filter=new ParamEpcFilter(btP1);
                                                    break;
                                            case 2:
                                                    byte[] btP2=new byte[2];
                                                    oBitBuf.get(btP2);
                                                    this.readTid=new ParamEpcReadTid(btP2);
                                                    break;
                                            case 3:
                                                    byte[] btP3=new byte[3];
                                                    oBitBuf.get(btP3);
                                                    this.readUserdata=new ParamEpcReadUserdata(btP3);
                                                    break;
                                            case 5:
                                                    byte[] btP5=new byte[4];
                                                    oBitBuf.get(btP5);
                                                    this.hexPassword= HexUtils.bytes2HexString(btP5);
                                                    break;
                                            // An unknown type byte consumes no further data, so
                                            // the byte after it is read as the next type byte.
                                            default:
                                                    break;

                                    }
                            }

                    }

            }catch (Exception ex){

            }
    }
    /**
     * pack writes this value as 32 bits, so it must be set before pack is called.
     */
    private Long antennaEnable;

    public Long getAntennaEnable() {
        return antennaEnable;
    }

    public void setAntennaEnable(Long antennaEnable) {
        this.antennaEnable = antennaEnable;
    }

    /**
     * Written and read as 8 bits, so only 0 to 255 survive a round trip.
     */
    private int inventoryMode;

    public int getInventoryMode() {
        return inventoryMode;
    }

    public void setInventoryMode(int inventoryMode) {
        this.inventoryMode = inventoryMode;
    }

    private ParamEpcFilter filter;
    private ParamEpcReadTid readTid;
    private ParamEpcReadUserdata readUserdata;

    public ParamEpcFilter getFilter() {
        return filter;
    }

    public void setFilter(ParamEpcFilter filter) {
        this.filter = filter;
    }

    public ParamEpcReadTid getReadTid() {
        return readTid;
    }

    public void setReadTid(ParamEpcReadTid readTid) {
        this.readTid = readTid;
    }

    public ParamEpcReadUserdata getReadUserdata() {
        return readUserdata;
    }

    public void setReadUserdata(ParamEpcReadUserdata readUserdata) {
        this.readUserdata = readUserdata;
    }

    /**
     * 访问密码
     */
    private String hexPassword;

    public String getHexPassword() {
        return hexPassword;
    }

    public void setHexPassword(String hexPassword) {
        this.hexPassword = hexPassword;
    }
    /**
     * Records are written in the order 1, 2, 3, 5, and any that are null or empty are left out;
     * with only the antenna value and mode set, the payload is 5 bytes.
     */
    @Override
    public void pack() {
            BitBuffer oBitBuf= BitBuffer.allocateDynamic();

            oBitBuf.putLong(this.antennaEnable,32);
            oBitBuf.putLong(this.inventoryMode,8);
            if(this.filter!=null){
                    oBitBuf.putInt(1,8);
                    byte[] tmpByte= this.filter.toBytes();
                    // The length goes in 16 bits, the width the parser reads back.
                    oBitBuf.putInt(tmpByte.length,16);
                    oBitBuf.put(tmpByte);
            }
            if(this.readTid!=null)
            {
                    oBitBuf.putInt(2,8);
                    oBitBuf.put(this.readTid.toBytes());
            }
            if(this.readUserdata!=null)
            {
                    oBitBuf.putInt(3,8);
                    oBitBuf.put(this.readUserdata.toBytes());
            }
            // The password record has no length prefix, so the parser expects its hex string to
            // decode to exactly 4 bytes.
            if(!StringUtils.isNullOfEmpty(this.hexPassword))
            {
                    oBitBuf.putInt(5,8);
                    oBitBuf.put(HexUtils.hexString2Bytes(this.hexPassword));
            }

            this.cData=oBitBuf.asByteArray();
            // dataLen is kept equal to the encoded payload length.
            this.dataLen=this.cData.length;

    }
    /**
     * Only a reply of exactly one byte is decoded; a code outside 0x00 to 0x05 still sets rtCode
     * but leaves rtMsg unchanged.
     */
    @Override
    public void ackUnpack() {
            final Hashtable<Byte,String> dicErrorMsg=new Hashtable<Byte,String>(){{
                    put((byte)0x00,"Success.");
                    put((byte)0x01,"Port parameter error.");
                    put((byte)0x02,"Filter parameter error.");
                    put((byte)0x03,"Tid parameter reader error.");
                    put((byte)0x04,"Userdata parameter error.");
                    put((byte)0x05,"Other error.");
            }};
            if(this.cData!=null&&this.cData.length==1)
            {
                    this.setRtCode(this.cData[0]);
                    if(dicErrorMsg.containsKey(this.cData[0]))
                    {
                            this.setRtMsg(dicErrorMsg.get(this.cData[0]));
                    }
            }
    }
}
