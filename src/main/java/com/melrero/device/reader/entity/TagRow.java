/*
 * Flattens one tag read from any of three protocol records into a single row that can be reported.
 * Each constructor marks the row with a type code ("6b", "6c" or "gb") and copies the fields that
 * record type has. It sets first and last antenna to the reading antenna, then calls InitAntId to
 * raise the one matching per-antenna flag. Fields a record type lacks stay null or zero, and the
 * time fields are left for setters to fill.
 */
package com.melrero.device.reader.entity;

import com.melrero.device.reader.protocol.gxwl.LogBase6bInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseEpcInfo;
import com.melrero.device.reader.protocol.gxwl.LogBaseGbInfo;

public class TagRow {

    private String type;//标签类型
    private String epc;//EPC
    /**
     * Raw bytes of the EPC, alongside the string form in epc; the constructors store whatever
     * array the record returns, without copying it here.
     */
    private byte[] bepc;//EPC
    private String tid;//TID
    private String userdata;//USER
    private byte[] buserdata;//USER
    private String reserved;
    private byte[] breserved;
    private byte[] bEpcBlock;//保护区/EPC区
    private String epcBlock;//保护区/EPC区
    private int antId;//天线id
    /**
     * Starts at 1 for every row and changes only through setAllAnt; no constructor touches it.
     */
    private long allAnt = 1L;
    /**
     * Per-antenna flags, 0 or 1: InitAntId sets at most one of ant1 to ant8 to 1, and ant9 to
     * ant16 change only through their setters.
     */
    private long ant1 = 0;
    private long ant2 = 0;
    private long ant3 = 0;
    private long ant4 = 0;
    private long ant5 = 0;
    private long ant6 = 0;
    private long ant7 = 0;
    private long ant8 = 0;
    private long ant9 = 0;
    private long ant10 = 0;
    private long ant11 = 0;
    private long ant12 = 0;
    private long ant13 = 0;
    private long ant14 = 0;
    private long ant15 = 0;
    private long ant16 = 0;
    private int rssi;//信号强度
    /**
     * String form of the first-seen time, with lFirstTime below holding a numeric form; no
     * constructor sets either pair, so they start as null and 0.
     */
    private String fristTime;//首次发现时间
    private String lastTime;//最后发现时间
    private long lFirstTime;//首次发现时间
    private long lLastTime;//最后发现时间
    private int firstAntId;//首次天线id
    private int lastAntId;//最后天线id

    /**
     * Leaves every field at its default except allAnt, which is 1.
     */
    public TagRow() {
    }

    /**
     * Builds a row from a 6b record, which supplies no EPC, reserved or EPC-block data, so those
     * fields stay null.
     */
    public TagRow(LogBase6bInfo tag) {
        this.type = "6b";
        this.tid = tag.getTid();
        this.userdata = tag.getUserdata();
        this.buserdata = tag.getbUser();
        // byteValue keeps only the low 8 bits and & 0xff reads them unsigned, giving 0 to 255;
        // rssi is handled the same way.
        this.antId = tag.getAntId().byteValue() & 0xff;
        this.rssi = tag.getRssi().byteValue() & 0xff;
        // Unlike antId, these keep the signed byte: a raw id of 200 gives antId 200 but firstAntId
        // and lastAntId -56.
        this.firstAntId = tag.getAntId().byteValue();
        this.lastAntId = tag.getAntId().byteValue();
        // Uses the masked antId, so only ids that mask to 1 to 8 raise a flag; an id of 256 masks
        // to 0 and raises none.
        InitAntId(this.antId);
    }

    /**
     * Builds a row from a 6c record, the only type that also fills reserved and the EPC-block
     * fields.
     */
    public TagRow(LogBaseEpcInfo tag) {
        this.type = "6c";
        this.epc = tag.getEpc();
        this.bepc = tag.getbEpc();

        this.tid = tag.getTid();
        this.userdata = tag.getUserdata();
        this.buserdata = tag.getbUser();
        this.reserved = tag.getReserved();
        // Masking with 0xff keeps only the low 8 bits as 0 to 255, while firstAntId and lastAntId
        // below take getAntId unmasked.
        this.antId = tag.getAntId() & 0xff;
        this.breserved = tag.getbRes();
        this.bEpcBlock = tag.getbEpcBlock();
        this.epcBlock = tag.getEpcBlock();
        this.rssi = tag.getRssi() & 0xff;
        this.firstAntId = tag.getAntId();
        this.lastAntId = tag.getAntId();
        InitAntId(this.antId);
    }

    /**
     * Builds a row from a gb record; reserved and the EPC-block fields stay null.
     */
    public TagRow(LogBaseGbInfo tag) {
        this.type = "gb";
        this.epc = tag.getEpc();
        this.bepc = tag.getbEpc();
        this.tid = tag.getTid();
        this.userdata = tag.getUserdata();
        this.buserdata = tag.getbUser();
        // No masking here: antId and rssi are stored exactly as the record returns them, so a
        // value outside 1 to 8 simply raises no antenna flag.
        this.antId = tag.getAntId();
        this.rssi = tag.getRssi();
        this.firstAntId = tag.getAntId();
        this.lastAntId = tag.getAntId();
        InitAntId(this.antId);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEpc() {
        return epc;
    }

    public void setEpc(String epc) {
        this.epc = epc;
    }

    public byte[] getBepc() {
        return bepc;
    }

    public void setBepc(byte[] bepc) {
        this.bepc = bepc;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getUserdata() {
        return userdata;
    }

    public void setUserdata(String userdata) {
        this.userdata = userdata;
    }

    public byte[] getBuserdata() {
        return buserdata;
    }

    public void setBuserdata(byte[] buserdata) {
        this.buserdata = buserdata;
    }

    public String getReserved() {
        return reserved;
    }

    public void setReserved(String reserved) {
        this.reserved = reserved;
    }

    public byte[] getBreserved() {
        return breserved;
    }

    public void setBreserved(byte[] breserved) {
        this.breserved = breserved;
    }

    public String getEpcBlock() {
        return epcBlock;
    }

    public void setEpcBlock(String epcBlock) {
        this.epcBlock = epcBlock;
    }

    public byte[] getbEpcBlock() {
        return bEpcBlock;
    }

    public void setbEpcBlock(byte[] bEpcBlock) {
        this.bEpcBlock = bEpcBlock;
    }

    public int getAntId() {
        return antId;
    }

    public void setAntId(int antId) {
        this.antId = antId;
    }

    public long getAllAnt() {
        return allAnt;
    }

    public void setAllAnt(long allAnt) {
        this.allAnt = allAnt;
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

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getFristTime() {
        return fristTime;
    }

    public void setFristTime(String fristTime) {
        this.fristTime = fristTime;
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

    /**
     * 天线变量初始化，将天线编号判断后来赋值
     * 目前仅处理1至8号天线
     *
     * @param antNo 天线序号
     */
    private void InitAntId(int antNo) {
        // Each case sets one flag: antNo 3 sets ant3 to 1, while 0, negatives and 9 upward fall to
        // default and leave every flag at 0, with allAnt still 1.
        switch (antNo) {
            case 1:
                ant1 = 1;
                break;
            case 2:
                ant2 = 1;
                break;
            case 3:
                ant3 = 1;
                break;
            case 4:
                ant4 = 1;
                break;
            case 5:
                ant5 = 1;
                break;
            case 6:
                ant6 = 1;
                break;
            case 7:
                ant7 = 1;
                break;
            case 8:
                ant8 = 1;
                break;
            default:
                break;
        }
    }
}
