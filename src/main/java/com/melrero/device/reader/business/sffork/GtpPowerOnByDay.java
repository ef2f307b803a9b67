/*
 * Daily power-on duration message. productId, protoDataId and topic route the publish.
 * getFieldValues gives fork id, building id, timestamp and duration as strings for
 * SfForkPublisher.pub.
 */
package com.melrero.device.reader.business.sffork;

/**
 * 当天开机时长[s]（报文 100）
 */
public class GtpPowerOnByDay {
    private int productId;
    private int protoDataId;
    private String topic;
    private String fork_ID;
    private String buildingID;
    private long timestamp;
    private long power_on_Duration;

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

    public void setFork_ID(String fork_ID) {
        this.fork_ID = fork_ID;
    }

    public void setBuildingID(String buildingID) {
        this.buildingID = buildingID;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setPower_on_Duration(long power_on_Duration) {
        this.power_on_Duration = power_on_Duration;
    }

    /** 字段值，顺序同 config.json 中报文 100 的 fields */
    public String[] getFieldValues() {
        // The longs are turned into decimal text by concatenation, e.g. power_on_Duration 3600
        // becomes "3600", while unset strings stay null. Changing the order moves values into
        // different fields.
        return new String[]{fork_ID, buildingID, "" + timestamp, "" + power_on_Duration};
    }
}
