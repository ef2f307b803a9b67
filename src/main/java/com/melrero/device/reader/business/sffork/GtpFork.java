/*
 * Pallet job message. productId, protoDataId and topic choose where and how SfForkPublisher.pub
 * sends it. getFieldValues supplies the payload: tray, fork, building, start time and end time, in
 * a fixed order.
 */
package com.melrero.device.reader.business.sffork;

/**
 * 托盘作业事件（报文 101）
 */
public class GtpFork {
    private int productId;
    private int protoDataId;
    private String topic;
    private String tray_ID;
    private String fork_ID;
    private String buildingID;
    private long time_Start;
    private long time_End;

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getProtoDataId() {
        return protoDataId;
    }

    public void setProtoDataId(int protoDataId) {
        this.protoDataId = protoDataId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getTray_ID() {
        return tray_ID;
    }

    public void setTray_ID(String tray_ID) {
        this.tray_ID = tray_ID;
    }

    public void setFork_ID(String fork_ID) {
        this.fork_ID = fork_ID;
    }

    public String getBuildingID() {
        return buildingID;
    }

    public void setBuildingID(String buildingID) {
        this.buildingID = buildingID;
    }

    public void setTime_Start(long time_Start) {
        this.time_Start = time_Start;
    }

    public void setTime_End(long time_End) {
        this.time_End = time_End;
    }

    /** 字段值，顺序同 config.json 中报文 101 的 fields */
    public String[] getFieldValues() {
        // Reordering this array changes which value lands in which field. Longs become decimal
        // strings through concatenation, e.g. time_Start 1700 becomes "1700", and a null tray_ID,
        // fork_ID or buildingID stays null in the array.
        return new String[]{tray_ID, fork_ID, buildingID, "" + time_Start, "" + time_End};
    }
}
