/*
 * Builds the upgrade request (msgId 0x54), which sends a URL, and reads the one-byte result. The
 * payload is a 16-bit length followed by the URL as US-ASCII bytes. The byte-array constructor
 * reads that back into lsUrl and then steps over optional tag-value pairs.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;

import java.nio.charset.Charset;
import java.util.Hashtable;

public  class MsgAppHttpUpgrade extends Message{
    private String lsUrl;
    private String version;

    public String getLsUrl() {
        return lsUrl;
    }

    public void setLsUrl(String lsUrl) {
        this.lsUrl = lsUrl;
    }

    /**
     * 版本；用户自行指定
     * @return
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
    public MsgAppHttpUpgrade() {
        try {
            this.msgType = new MsgType();
            this.msgType.mt_8_11 = "0001";
            this.msgType.msgId = 0x54;
            this.dataLen=0;
        } catch (Exception e) {}
    }
    public MsgAppHttpUpgrade(byte[]  data) {
        this();
        try {
            if( data!=null&&  data.length>0){
                BitBuffer bitBuffer = BitBuffer.wrap(data);
                bitBuffer.position(0);
                int urlLen= bitBuffer.getIntUnsigned(16);
                byte[] bUrl=new byte[urlLen];
                bitBuffer.get(bUrl);
                this.lsUrl=new String(bUrl,Charset.forName("US-ASCII"));
                // pid 0x01 is followed by a 32-bit value that is read and dropped. An unknown pid
                // consumes only its own byte.
                while (bitBuffer.position() / 8 < data.length) {
                    byte pid = bitBuffer.getByte() ;
                    switch (pid) {
                        case 0x01:
                            bitBuffer.getIntUnsigned(32);
                            break;
                    }
                }
            }
        }
        catch (Exception e) {}
    }
    @Override
    public void pack(){
        try {
            BitBuffer bitBufferc= BitBuffer.allocateDynamic();
            // The length is the char count of lsUrl, which matches the byte count only for ASCII
            // text. For example, a 20-character URL gives 2 + 20 = 22 bytes. A null lsUrl throws
            // inside the try and leaves cData as it was.
            bitBufferc.putLong(this.lsUrl.length(),16);
            bitBufferc.put(this.lsUrl.getBytes("US-ASCII"));
            this.cData=bitBufferc.asByteArray();
            this.dataLen=this.cData.length;
        } catch (Exception e) {}
    }

    @Override
    public void ackUnpack(){
        Hashtable<Byte, String> dicErrorMsg = new Hashtable<Byte, String>() {
            {
                put((byte) 0, "Success.");
                put((byte) 1, "version error .");
                put((byte) 1, "other error .");
            }
        };
        // Only a one-byte reply is decoded, and any other length leaves rtCode and rtMsg as they
        // were.
        if (this.cData!=null&&this.cData.length == 1) {
            setRtCode( this.cData[0]);
            if (dicErrorMsg.containsKey(this.cData[0])) {
                setRtMsg(dicErrorMsg.get(this.cData[0]));
            }
        }
    }
}
