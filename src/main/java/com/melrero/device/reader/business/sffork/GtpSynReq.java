/*
 * Time sync request carrying the firmware version. Routing fields plus getFieldValues feed
 * SfForkPublisher.pub. The payload holds only fork id, building id and version.
 */
package com.melrero.device.reader.business.sffork;

/**
 * 时间同步请求，带固件版本（报文 102）
 */
public class GtpSynReq {
    private int productId;
    private int protoDataId;
    private String topic;
    private String fork_ID;
    private String buildingID;
    private String firmware_Version;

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

    public void setFirmware_Version(String firmware_Version) {
        this.firmware_Version = firmware_Version;
    }

    /** 字段值，顺序同 config.json 中报文 102 的 fields */
    public String[] getFieldValues() {
        // All three values are strings passed as set, so any field left unset goes out as null.
        return new String[]{fork_ID, buildingID, firmware_Version};
    }
}
