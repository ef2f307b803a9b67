/*
 * Bean for one reported tag, filled field by field by the caller. The first and last read times
 * are kept as strings, and the read count is a long that stays 0 if it is never set.
 */
package com.melrero.device.reader.business.jszy;

/**
 * 上报的一个标签（Jackson 序列化）：EPC、TID、用户区、首次/末次识别时间[ms]、识别次数
 */
public class JszyTagItem {
    private String epc;
    private String tid;
    private String userdata;
    /**
     * Both times are strings, so how the millisecond value is written out is decided by whoever
     * fills this item.
     */
    private String firstTime;
    private String lastTime;
    private long totalCount;

    public String getEpc() {
        return epc;
    }

    public void setEpc(String epc) {
        this.epc = epc;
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

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }
}
