/*
 * Carries one tag-read report and converts it to and from the byte payload in cData. pack writes a
 * fixed head: a 16-bit EPC length, the EPC bytes, a 16-bit PC and an 8-bit antenna id. It then
 * appends one tagged field for each optional value that differs from its absent default, covering
 * RSSI, result, TID, user and reserved banks, first and last times, first and last antennas, cycle
 * counters and per-antenna counts. ackUnpack reads the same head and then loops over tag bytes,
 * filling the matching field for each, so callers set fields before pack or read them after
 * ackUnpack.
 */
package com.melrero.device.reader.protocol.gxwl;

import com.melrero.device.reader.utils.BitBuffer;
import com.melrero.device.reader.utils.GxwlLog;
import com.melrero.device.reader.utils.HexUtils;

import java.util.Arrays;

/**
 * Description：标签数据上报 <br>
 * 1、上报外部标签的读出数据 <br>
 */
public class LogBaseGroupEpcInfo extends Message {
    private String epc;
    /**
     * Raw EPC bytes. pack sends these rather than the epc string, and ackUnpack sets epc to the
     * hex form of them. A null or empty array is sent as length 0.
     */
    private byte[] bEpc;        //label
    /**
     * Written and read as 16 bits. Values above 0x7FFF come back negative through the short cast;
     * for example, 0x8000 reads back as -32768.
     */
    private short pc;
    private byte antId;
    /**
     * Zero marks RSSI as absent: pack writes tag 0x01 only for a nonzero value, and ackUnpack
     * resets this to 0 before parsing.
     */
    private int rssi = 0;
    /**
     * 0xFF, which is -1 as a byte, marks result as absent, and pack skips tag 0x02 for it.
     * ackUnpack does not reset it, so a value from an earlier parse stays unless the payload
     * carries tag 0x02.
     */
    private byte result = (byte) 0xFF;
    private String tid;
    /**
     * TID bytes for tag 0x03. A null array means no tag is written, while an empty array still
     * writes the tag with length 0.
     */
    private byte[] bTid;
    private String userdata;
    /**
     * User-bank bytes for tag 0x04, with the same null and empty rules as bTid.
     */
    private byte[] bUser;
    private String reserved;
    /**
     * Bytes for tag 0x05, with the same null and empty rules as bTid.
     */
    private byte[] bRes;

    /**
     * Text forms of the times; neither pack nor ackUnpack touches them, so only the setters change
     * them.
     */
    private String firstTime;
    private String lastTime;
    /**
     * Times in milliseconds, as the seconds-and-microseconds split in pack and the rebuild in
     * ackUnpack show. Only values above 0 are sent, under tags 0x06 and 0x07.
     */
    private long lFirstTime;
    private long lLastTime;
    /**
     * Sent under tags 0x08 and 0x09 as 8 bits, and only when above 0.
     */
    private int firstAntId;
    private int lastAntId;
    /**
     * Cycle counters for tags 0x0A to 0x0C, each sent as 32 bits when above 0.
     */
    private long cycleSerial;
    private long tagCountByCycle;
    private long tagIndexInCycle;

    /**
     * Starts at 1, so a freshly built report carries tag 0xFF with this count unless it is set to
     * 0 or below.
     */
    private long allAnt = 1;
    /**
     * ant1 to ant16 map in order to tags 0x20 to 0x2F and are sent as 32 bits only when above 0,
     * so after ackUnpack a zero count and an absent one look the same.
     */
    private long ant1;
    private long ant2;
    private long ant3;
    private long ant4;
    private long ant5;
    private long ant6;
    private long ant7;
    private long ant8;
    private long ant9;
    private long ant10;
    private long ant11;
    private long ant12;
    private long ant13;
    private long ant14;
    private long ant15;
    private long ant16;


    public String getEpc() {
        return epc;
    }

    public void setEpc(String epc) {
        this.epc = epc;
    }

    public byte[] getbEpc() {
        return bEpc;
    }

    public void setbEpc(byte[] bEpc) {
        this.bEpc = bEpc;
    }

    /**
     * Boxes the primitive pc into a Short.
     */
    public Short getPc() {
        return pc;
    }

    public void setPc(short pc) {
        this.pc = pc;
    }

    public byte getAntId() {
        return antId;
    }

    public void setAntId(byte antId) {
        this.antId = antId;
    }

    public long getAllAnt() {
        return allAnt;
    }

    public void setAllAnt(long allAnt) {
        this.allAnt = allAnt;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public byte getResult() {
        return result;
    }

    public void setResult(byte result) {
        this.result = result;
    }


    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public byte[] getbTid() {
        return bTid;
    }

    public void setbTid(byte[] bTid) {
        this.bTid = bTid;
    }

    public String getUserdata() {
        return userdata;
    }

    public void setUserdata(String userdata) {
        this.userdata = userdata;
    }

    public byte[] getbUser() {
        return bUser;
    }

    public void setbUser(byte[] bUser) {
        this.bUser = bUser;
    }

    public String getReserved() {
        return reserved;
    }

    public void setReserved(String reserved) {
        this.reserved = reserved;
    }

    public byte[] getbRes() {
        return bRes;
    }

    public void setbRes(byte[] bRes) {
        this.bRes = bRes;
    }

    public long getAnt1() {
        return ant1;
    }

    public void setAnt1(long ant1) {
        this.ant1 = ant1;
    }
    public long getAnt2() {
        return ant2;
    }

    public void setAnt2(long ant2) {
        this.ant2 = ant2;
    }
    public long getAnt3() {
        return ant3;
    }

    public void setAnt3(long ant3) {
        this.ant3 = ant3;
    }
    public long getAnt4() {
        return ant4;
    }

    public void setAnt4(long ant4) {
        this.ant4 = ant4;
    }

    public long getAnt5() {
        return ant5;
    }

    public void setAnt5(long ant5) {
        this.ant5 = ant5;
    }
    public long getAnt6() {
        return ant6;
    }

    public void setAnt6(long ant6) {
        this.ant6 = ant6;
    }
    public long getAnt7() {
        return ant7;
    }

    public void setAnt7(long ant7) {
        this.ant7 = ant7;
    }
    public long getAnt8() {
        return ant8;
    }

    public void setAnt8(long ant8) {
        this.ant8 = ant8;
    }

    public long getAnt9() {
        return ant9;
    }

    public void setAnt9(long ant9) {
        this.ant9 = ant9;
    }
    public long getAnt10() {
        return ant10;
    }

    public void setAnt10(long ant10) {
        this.ant10 = ant10;
    }
    public long getAnt11() {
        return ant11;
    }

    public void setAnt11(long ant11) {
        this.ant11 = ant11;
    }

    public long getAnt12() {
        return ant12;
    }

    public void setAnt12(long ant12) {
        this.ant12 = ant12;
    }
    public long getAnt13() {
        return ant13;
    }

    public void setAnt13(long ant13) {
        this.ant13 = ant13;
    }
    public long getAnt14() {
        return ant14;
    }

    public void setAnt14(long ant14) {
        this.ant14 = ant14;
    }
    public long getAnt15() {
        return ant15;
    }

    public void setAnt15(long ant15) {
        this.ant15 = ant15;
    }

    public long getAnt16() {
        return ant16;
    }

    public void setAnt16(long ant16) {
        this.ant16 = ant16;
    }

    /**
     * Sets the message-type fields that the inherited Message framing uses for this report and
     * starts with no payload; dataLen becomes the payload size only after pack.
     */
    public LogBaseGroupEpcInfo(){
        try{
            msgType = new MsgType();
            msgType.mt_8_11 = "0010";
            msgType.msgId = 0x10;//0x10-->16
            msgType.mt_12 = "1";
            dataLen = 0;
        }catch (Exception e){

        }
    }

    public String getFirstTime() {
        return firstTime;
    }

    public void setFirstTime(String firstTime) {
        this.firstTime = firstTime;
    }

    public String getLastTime() {
        return lastTime;
    }

    public void setLastTime(String lastTime) {
        this.lastTime = lastTime;
    }

    public long getlFirstTime() {
        return lFirstTime;
    }

    public void setlFirstTime(long lFirstTime) {
        this.lFirstTime = lFirstTime;
    }

    public long getlLastTime() {
        return lLastTime;
    }

    public void setlLastTime(long lLastTime) {
        this.lLastTime = lLastTime;
    }

    public int getFirstAntId() {
        return firstAntId;
    }

    public void setFirstAntId(int firstAntId) {
        this.firstAntId = firstAntId;
    }

    public int getLastAntId() {
        return lastAntId;
    }

    public void setLastAntId(int lastAntId) {
        this.lastAntId = lastAntId;
    }

    public long getCycleSerial() {
        return cycleSerial;
    }

    public void setCycleSerial(long cycleSerial) {
        this.cycleSerial = cycleSerial;
    }

    public long getTagCountByCycle() {
        return tagCountByCycle;
    }

    public void setTagCountByCycle(long tagCountByCycle) {
        this.tagCountByCycle = tagCountByCycle;
    }

    public long getTagIndexInCycle() {
        return tagIndexInCycle;
    }

    public void setTagIndexInCycle(long tagIndexInCycle) {
        this.tagIndexInCycle = tagIndexInCycle;
    }

    /**
     * Builds cData in a growable BitBuffer, starting with the fixed head. Each optional field
     * follows as a one-byte tag plus its value, in ascending tag order except that 0xFF comes
     * before the antenna tags 0x20 to 0x2F. Fields at their absent default add no bytes.
     */
    @Override
    public void pack() {
        try{
            BitBuffer bb = BitBuffer.allocateDynamic();
            int len = 0;
            if(bEpc != null){
                len = bEpc.length;
            }
            // The 16-bit length tells ackUnpack how many EPC bytes follow; for example, a 12-byte
            // EPC gives 0x000C and then 12 bytes.
            bb.putInt(len,16);
            if(len > 0){
                bb.put(bEpc);
            }
            bb.putInt(pc,16);
            bb.putInt(antId,8);

            if(rssi != 0){
                bb.putInt(0x01,8);
                bb.putInt(rssi,8);
            }
            if(result != (byte) 0xFF){
                bb.putInt(0x02,8);
                bb.putInt(result,8);
            }

            // len is reused here; the TID length field is 16 bits, the same as the EPC length.
            if(bTid != null){
                bb.putInt(0x03,8);
                len = bTid.length;
                bb.putInt(len,16);
                if(len > 0){
                    bb.put(bTid);
                }
            }

            if(bUser != null){
                bb.putInt(0x04,8);
                len = bUser.length;
                bb.putInt(len,16);
                if(len > 0){
                    bb.put(bUser);
                }
            }

            if(bRes != null){
                bb.putInt(0x05,8);
                len = bRes.length;
                bb.putInt(len,16);
                if(len > 0){
                    bb.put(bRes);
                }
            }


            // times are sent as seconds plus microseconds
            if(lFirstTime > 0){
                bb.putInt(0x06,8);
                // For example, lFirstTime 1500 sends 1 second and 500000 microseconds, and
                // ackUnpack rebuilds 1*1000 + 500000/1000 = 1500.
                bb.putInt((int)(lFirstTime / 1000));
                bb.putInt((int)((lFirstTime % 1000) * 1000));
            }

            if(lLastTime > 0){
                bb.putInt(0x07,8);
                bb.putInt((int) (lLastTime / 1000));
                bb.putInt((int) ((lLastTime % 1000) * 1000));
            }

            if(firstAntId > 0){
                bb.putInt(0x08,8);
                bb.putInt(firstAntId,8);
            }

            if(lastAntId > 0){
                bb.putInt(0x09,8);
                bb.putInt(lastAntId,8);
            }



            if(cycleSerial > 0){
                bb.putInt(0x0A,8);
                // The long goes out in 32 bits, matching the getLongUnsigned(32) read for tags
                // 0x0A to 0x0C and 0xFF to 0x2F in ackUnpack.
                bb.putLong(cycleSerial,32);
            }

            if(tagCountByCycle > 0){
                bb.putInt(0x0B,8);
                bb.putLong(tagCountByCycle,32);
            }

            if(tagIndexInCycle > 0){
                bb.putInt(0x0C,8);
                bb.putLong(tagIndexInCycle,32);
            }

            if(allAnt > 0){
                bb.putInt(0xFF,8);
                bb.putLong(allAnt,32);
            }

            if(ant1 > 0){
                bb.putInt(0x20,8);
                bb.putLong(ant1,32);
            }

            if(ant2 > 0){
                bb.putInt(0x21,8);
                bb.putLong(ant2,32);
            }

            if(ant3 > 0){
                bb.putInt(0x22,8);
                bb.putLong(ant3,32);
            }
            if(ant4 > 0){
                bb.putInt(0x23,8);
                bb.putLong(ant4,32);
            }

            if(ant5 > 0){
                bb.putInt(0x24,8);
                bb.putLong(ant5,32);
            }
            if(ant6 > 0){
                bb.putInt(0x25,8);
                bb.putLong(ant6,32);
            }
            if(ant7 > 0){
                bb.putInt(0x26,8);
                bb.putLong(ant7,32);
            }
            if(ant8 > 0){
                bb.putInt(0x27,8);
                bb.putLong(ant8,32);
            }

            if(ant9 > 0){
                bb.putInt(0x28, 8);
                bb.putLong(ant9, 32);
            }
            if(ant10 > 0){
                bb.putInt(0x29, 8);
                bb.putLong(ant10, 32);
            }
            if(ant11 > 0){
                bb.putInt(0x2A, 8);
                bb.putLong(ant11, 32);
            }
            if(ant12 > 0){
                bb.putInt(0x2B, 8);
                bb.putLong(ant12, 32);
            }
            if(ant13 > 0){
                bb.putInt(0x2C,8);
                bb.putLong(ant13,32);
            }
            if(ant14 > 0){
                bb.putInt(0x2D,8);
                bb.putLong(ant14,32);
            }
            if(ant15 > 0){
                bb.putInt(0x2E,8);
                bb.putLong(ant15,32);
            }
            if(ant16 > 0){
                bb.putInt(0x2F,8);
                bb.putLong(ant16,32);
            }


            // dataLen is taken from the finished buffer, so it matches cData after every pack that
            // completes.
            this.cData = bb.asByteArray();
            dataLen = this.cData.length;
        }catch (Exception e){
            // On an exception only the top stack frame is logged, and cData and dataLen keep
            // whatever they held before this call.
            GxwlLog.i("[BusGroupReport] Exception ====>>" + e.getStackTrace()[0].toString());
        }

    }

    /**
     * No reply payload is built for this report.
     */
    @Override
    public void ackPack() {

    }

    /**
     * Parses cData back into the fields. The byte arrays, their hex strings and rssi are cleared
     * first. The remaining fields keep earlier values until a tag in this payload overwrites them.
     */
    @Override
    public void ackUnpack() {
        try{
            bEpc = null;
            epc = null;
            bTid = null;
            tid = null;
            bUser = null;
            userdata = null;
            bRes = null;
            reserved = null;
            rssi = 0x00;

            // A null or empty cData leaves the cleared fields as they are.
            if(this.cData != null && this.cData.length > 0){
                int tmp;
                BitBuffer bb = BitBuffer.wrap(this.cData);

                // position counts bits, which is why the loop below divides it by 8 before
                // comparing it with the byte length.
                bb.position(0);

                tmp = bb.getIntUnsigned(16);
                // A zero EPC length leaves bEpc and epc null.
                if(tmp > 0){
                    bEpc = new byte[tmp];
                    bEpc = bb.get(bEpc);
                    epc = HexUtils.bytes2HexString(bEpc);
                }
                pc = (short) bb.getIntUnsigned(16);
                antId = (byte) bb.getIntUnsigned(8);

                // Runs while unread bytes remain; each pass reads one tag byte and then the value
                // that its case expects.
                while(bb.position()/8 < this.cData.length){
                    tmp = bb.getByteUnsigned(8);
                    switch (tmp){
                        case 0x01:
                            // The byte cast sign-extends, so a stored 0xC8 gives rssi -56.
                            rssi = (byte) bb.getIntUnsigned(8);
                            break;
                        case 0x02:
                            result = (byte) bb.getIntUnsigned(8);
                            break;
                        case 0x03:
                            try{
                                tmp = bb.getIntUnsigned(16);
                                // bTid becomes an empty array even for length 0, so an empty TID
                                // round-trips as empty rather than null, while tid stays null in
                                // that case.
                                bTid = new byte[tmp];
                                if(tmp > 0){
                                    bTid = bb.get(bTid);
                                    tid = HexUtils.bytes2HexString(bTid);
                                }
                            }catch (Exception e){
                                // A failure inside one field is printed, and the loop goes on
                                // reading the next tag byte from the current position.
                                e.printStackTrace();
                            }
                            break;
                        case 0x04:
                            try{
                                tmp = bb.getIntUnsigned(16);
                                bUser = new byte[tmp];
                                if(tmp > 0){
                                    bUser = bb.get(bUser);
                                    userdata = HexUtils.bytes2HexString(bUser);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            break;
                        case 0x05:
                            try{
                                tmp = bb.getIntUnsigned(16);
                                bRes = new byte[tmp];
                                if(tmp > 0){
                                    bRes = bb.get(bRes);
                                    reserved = HexUtils.bytes2HexString(bRes);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            break;
                        case 0x06:
                          try{
                              long second = bb.getLongUnsigned(32);
                              long useconds = bb.getLongUnsigned(32);
                              // Microseconds below a whole millisecond are dropped: 2 seconds and
                              // 999 microseconds give 2000.
                              lFirstTime = second * 1000 + (useconds / 1000);
                          }catch (Exception e){
                              e.printStackTrace();
                          }
                            break;
                        case 0x07:
                            try{
                                long second = bb.getLongUnsigned(32);
                                long useconds = bb.getLongUnsigned(32);
                                lLastTime = second * 1000 + (useconds / 1000);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            break;
                        case 0x08:
                            try{
                                firstAntId = (int) bb.getLongUnsigned(8);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            break;
                        case 0x09:
                            try{
                                lastAntId = (int) bb.getLongUnsigned(8);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            break;
                        case 0x0A:
                            try{
                                cycleSerial = bb.getLongUnsigned(32);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            break;
                        case 0x0B:
                            try {
                                tagCountByCycle = bb.getLongUnsigned(32);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            break;
                        case 0x0C:
                            try{
                                tagIndexInCycle = bb.getLongUnsigned(32);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            break;
                        case 0xFF:
                            try {
                                allAnt = bb.getLongUnsigned(32);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            break;
                        case 0x20:
                            try{
                                ant1 = bb.getLongUnsigned(32);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            break;
                        case 0x21:
                            try {
                                ant2 = bb.getLongUnsigned(32);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            break;
                        case 0x22:
                            try {
                                ant3 = bb.getLongUnsigned(32);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            break;
                        case 0x23:
                           try {
                               ant4 = bb.getLongUnsigned(32);
                           }catch (Exception e){
                               e.printStackTrace();
                           }

                            break;
                        case 0x24:
                            try{
                                ant5 = bb.getLongUnsigned(32);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            break;
                        case 0x25:
                            try{
                                ant6 = bb.getLongUnsigned(32);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            break;
                        case 0x26:
                            try{
                                ant7 = bb.getLongUnsigned(32);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            break;
                        case 0x27:
                            try{
                                ant8 = bb.getLongUnsigned(32);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            break;
                        case 0x28:
                            try{
                                ant9 = bb.getLongUnsigned(32);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            break;
                        case 0x29:
                            try{
                                ant10 = bb.getLongUnsigned(32);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            break;
                        case 0x2A:
                            try{
                                ant11 = bb.getLongUnsigned(32);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            break;
                        case 0x2B:
                            try{
                                ant12 = bb.getLongUnsigned(32);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            break;
                        case 0x2C:
                            try{
                                ant13 = bb.getLongUnsigned(32);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            break;
                        case 0x2D:
                            try{
                                ant14 = bb.getLongUnsigned(32);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            break;
                        case 0x2E:
                            try{
                                ant15 = bb.getLongUnsigned(32);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            break;
                        case 0x2F:
                            try{
                                ant16 = bb.getLongUnsigned(32);
                            }catch (Exception e){
                                e.printStackTrace();
                            }

                            break;
                        // An unknown tag consumes no value bytes, so whatever follows it is read
                        // as the next tag byte.
                        default:
                            break;
                    }
                }
            }
        }catch (Exception e){

        }
    }

    /**
     * Lists only the tag-data fields; the times, antenna ids, cycle counters and per-antenna
     * counts are left out.
     */
    @Override
    public String toString() {
        return "LogBaseEpcInfo{" +
                "epc='" + epc + '\'' +
                ", bEpc=" + Arrays.toString(bEpc) +
                ", pc=" + pc +
                ", antId=" + antId +
                ", rssi=" + rssi +
                ", result=" + result +
                ", tid='" + tid + '\'' +
                ", bTid=" + Arrays.toString(bTid) +
                ", userdata='" + userdata + '\'' +
                ", bUser=" + Arrays.toString(bUser) +
                ", reserved='" + reserved + '\'' +
                '}';
    }

    /**
     * Hex form of the inherited msgData field, not of cData.
     */
    public String toHexString() {
        return "HexString{" +
                HexUtils.bytes2HexString(msgData) +
                '}';
    }
}
