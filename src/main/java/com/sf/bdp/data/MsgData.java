/*
 * Carries one record for sending: product and data ids, an optional imei, field values and a
 * creation time in milliseconds. The constructors copy the ids and pad a non-empty imei to 17
 * characters with NUL characters. Where values are given, they wrap them in a list, and each
 * constructor with arguments stamps the current time.
 */
package com.sf.bdp.data;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MsgData {

    private int productId;
    private int dataId;
    private String imei;
    private List<String> fieldValues;
    /**
     * Set in every constructor that takes arguments; the no-argument constructor leaves it at 0
     * until setCurTimeStamp is called.
     */
    private long curTimeStamp;

    public MsgData(int productId, int dataId, String imei, String... fieldValues) {
        this.productId = productId;
        this.dataId = dataId;
        if (StringUtils.isNotEmpty(imei)) {
            StringBuilder sb = new StringBuilder(imei);
            // For example, a 15-character imei gets two '\0' appended, giving 17 characters, while
            // one of 17 or more characters is kept as is. A null or empty imei leaves the field
            // null.
            if (imei.length() < 17) {
                for (int i = imei.length(); i < 17; i++) {
                    sb.append("\0");
                }
            }
            this.imei = sb.toString();
        }
        // Arrays.asList returns a fixed-size list backed by the varargs array, so add or remove on
        // it throws UnsupportedOperationException.
        this.fieldValues = Arrays.asList(fieldValues);
        this.curTimeStamp = System.currentTimeMillis();
    }

    public MsgData(int productId, int dataId, String... fieldValues) {
        this.productId = productId;
        this.dataId = dataId;
        if (StringUtils.isNotEmpty(imei)) {
            StringBuilder sb = new StringBuilder(imei);
            if (imei.length() < 17) {
                for (int i = imei.length(); i < 17; i++) {
                    sb.append("\0");
                }
            }
            this.imei = sb.toString();
        }
        this.fieldValues = Arrays.asList(fieldValues);
        this.curTimeStamp = System.currentTimeMillis();
    }

    /**
     * This constructor leaves fieldValues null.
     */
    public MsgData(int productId, int dataId, String imei) {
        this.productId = productId;
        this.dataId = dataId;
        if (StringUtils.isNotEmpty(imei)) {
            StringBuilder sb = new StringBuilder(imei);
            if (imei.length() < 17) {
                for (int i = imei.length(); i < 17; i++) {
                    sb.append("\0");
                }
            }
            this.imei = sb.toString();
        }

        this.curTimeStamp = System.currentTimeMillis();
    }

    public MsgData() {
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getDataId() {
        return dataId;
    }

    public void setDataId(int dataId) {
        this.dataId = dataId;
    }

    public String getImei() {
        return imei;
    }

    public List<String> getFieldValues() {
        return fieldValues;
    }

    public void setFieldValues(List<String> fieldValues) {
        this.fieldValues = fieldValues;
    }

    public long getCurTimeStamp() {
        return curTimeStamp;
    }

    public void setCurTimeStamp(long curTimeStamp) {
        this.curTimeStamp = curTimeStamp;
    }

    /**
     * Stores the value as given, without the padding the constructors apply.
     */
    public void setImei(String imei) {
        this.imei = imei;
    }
}
