/*
 * Same shape as the smoke box report: a serial number, a report time and a JszyTagItem list. Only
 * the list reference is stored, so the caller's list is the one that gets serialized.
 */
package com.melrero.device.reader.business.jszy;

import java.util.ArrayList;
import java.util.Date;

/**
 * 垛位标签上报（Jackson 序列化）：设备序列号、上报时间、标签列表
 */
public class StackTagData {
    private String serialNo;
    private Date reportTime;
    private ArrayList<JszyTagItem> tagList;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public Date getReportTime() {
        return reportTime;
    }

    public void setReportTime(Date reportTime) {
        this.reportTime = reportTime;
    }

    public ArrayList<JszyTagItem> getTagList() {
        return tagList;
    }

    public void setTagList(ArrayList<JszyTagItem> tagList) {
        this.tagList = tagList;
    }
}
