/*
 * Passes a payload through as an opaque byte array. ackUnpack takes a non-empty cData as mData,
 * ackPack hands mData back as cData with its length, and pack defers to Message.
 */
package com.melrero.device.reader.protocol.gxwl;

/**
 * Description: 芯片温度 <br>
 */
public class LogBaseMcuTemperature extends Message{

    private byte[] mData;

    public byte[] getmData() {
        return mData;
    }

    public void setmData(byte[] mData) {
        this.mData = mData;
    }

    public LogBaseMcuTemperature(){
        try{
            msgType = new MsgType();
            msgType.mt_8_11 = "0010";
            msgType.msgId = 0x04;//0x04--4-[芯片温度]
            msgType.mt_12 = "1";
            dataLen = 0;
        }catch (Exception e){

        }

    }

    @Override
    public void pack() {
        super.pack();
    }

    @Override
    public void ackPack() {
        try{
            // The array is shared, not copied. A null mData leaves cData null and throws at the
            // length read, and that exception is swallowed.
            this.cData = this.mData;
            dataLen = this.cData.length;
        }catch (Exception e){

        }
    }

    @Override
    public void ackUnpack() {
        if(this.cData != null && this.cData.length > 0){
            this.mData = this.cData;
        }
    }



}
