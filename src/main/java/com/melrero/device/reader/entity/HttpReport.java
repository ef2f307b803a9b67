/*
 * Holds one device's batch of tag reads: the serial, a report time string, a count and a
 * collection of TagRow objects, each stored and returned as given.
 */
package com.melrero.device.reader.entity;

import java.util.Collection;

public class HttpReport {
    private String deviceSerial;
    private String reportTime;
    /**
     * Set separately from tags; nothing here keeps it equal to the collection's size.
     */
    private int size;
    private Collection<TagRow> tags;

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public String getReportTime() {
        return reportTime;
    }

    public void setReportTime(String reportTime) {
        this.reportTime = reportTime;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public Collection<TagRow> getTags() {
        return tags;
    }

    public void setTags(Collection<TagRow> tags) {
        this.tags = tags;
    }
}
