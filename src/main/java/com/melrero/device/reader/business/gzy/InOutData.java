/*
 * Plain bean for one door pass report: a string timestamp, the list of tag codes and isin. Setters
 * store values as given, and unset fields stay null or 0.
 */
package com.melrero.device.reader.business.gzy;

import java.util.ArrayList;

/**
 * 进出门上报（Jackson 序列化）：时间戳、标签列表、进出标志(1 进 0 出)
 */
public class InOutData {
    private String timestamp;
    private ArrayList<String> identifycodes;
    /**
     * An unset isin is 0, which reads the same as an out pass.
     */
    private int isin;

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public ArrayList<String> getIdentifycodes() {
        return identifycodes;
    }

    public void setIdentifycodes(ArrayList<String> identifycodes) {
        this.identifycodes = identifycodes;
    }

    public int getIsin() {
        return isin;
    }

    public void setIsin(int isin) {
        this.isin = isin;
    }
}
