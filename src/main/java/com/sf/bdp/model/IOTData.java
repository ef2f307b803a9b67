/*
 * Encodes one command record as bytes. The ID, command code, one-bit multiple flag and data length
 * are appended as binary text, then each field in list order, each encoded by its type name. The
 * bits build up in a StringBuilder and become a byte array only at the end. Fill the fields
 * through the setters before calling toBytes, because a null field list fails in the loop.
 */
package com.sf.bdp.model;

import android.util.Log;

import com.melrero.device.reader.utils.HexUtils;
import com.sf.bdp.utils.ByteUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class IOTData {

    /**
     * Log tag used when a STRING field cannot be encoded.
     */
    private static final String Tag = IOTData.class.getName();

    /**
     * ID
     */
    private int id;

    /**
     * 命令码
     */
    private int cmd;

    private int multiple = 0;

    /**
     * 数据字段组总长度
     */
    private int length;

    /**
     * 数据字段组
     */
    private List<IOTField> fields;

    private String desc;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCmd() {
        return cmd;
    }

    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    public int getMultiple() {
        return multiple;
    }

    public void setMultiple(int multiple) {
        this.multiple = multiple;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public List<IOTField> getFields() {
        return fields;
    }

    public void setFields(List<IOTField> fields) {
        this.fields = fields;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public byte[] toBytes(){

        // Holds '0' and '1' characters: the header with widths 10, 5 and 1, the length in its
        // extended form, then the data.
        StringBuilder bits = new StringBuilder();

        /* 插入ID */
        bits.append(ByteUtil.int2BinaryStringWithLen(this.id, 10));

        /* 插入Cmd */
        bits.append(ByteUtil.int2BinaryStringWithLen(this.cmd, 5));

        /* 插入Multiple */
        bits.append(ByteUtil.int2BinaryStringWithLen(this.multiple, 1));

        /* 插入Data Length */
        bits.append(ByteUtil.toExtendedBinaryString(this.length));

        /* 插入Data */
        for (IOTField field : this.fields) {

            // Upper-casing lets "word" and "WORD" both map to DataType.WORD. A name outside the
            // enum makes valueOf throw IllegalArgumentException, and a null type throws
            // NullPointerException.
            String type = field.getType().toUpperCase();
            switch (DataType.valueOf(type)) {

                case BYTE:
                    bits.append(ByteUtil.int2BinaryStringWithLen(Byte.valueOf(field.getValue()), 8));
                    break;
                case WORD:
                    bits.append(ByteUtil.int2BinaryStringWithLen(Short.valueOf(field.getValue()), 16));
                    break;
                case DWORD:
                    bits.append(ByteUtil.int2BinaryStringWithLen(Integer.valueOf(field.getValue()), 32));
                    break;
                // Parsed as a Short so values up to 255 are accepted. Byte.valueOf("200") would
                // throw, but Short.valueOf("200") gives 200, which is then written in 8 bits.
                case UNBYTE:
                    bits.append(ByteUtil.int2BinaryStringWithLen(Short.valueOf(field.getValue()), 8));
                    break;
                case UNWORD:
                    bits.append(ByteUtil.int2BinaryStringWithLen(Integer.valueOf(field.getValue()), 16));
                    break;
                // Parsed as a Long because an unsigned 32-bit value such as 4294967295 is out of
                // int range.
                case UNDWORD:
                    bits.append(ByteUtil.int2BinaryStringWithLen(Long.valueOf(field.getValue()), 32));
                    break;
                case LONG:
                    bits.append(ByteUtil.int2BinaryStringWithLen(Long.valueOf(field.getValue()), 64));
                    break;
                case BINARY: // 值已是二进制串
                    bits.append(field.getValue());
                    break;
                case ASCII:
                    String asciiStr = field.getValue();
                    int asciiStrLen = asciiStr.length();
                    // Each char takes 8 bits, and zero bytes pad the field up to its length. For
                    // "AB" with length 4 that is two character bytes plus two zero bytes, 32 bits.
                    // A value longer than the length is written in full.
                    for (int i = 0; i < asciiStrLen; i++) { // 字符串插入
                        bits.append(ByteUtil.int2BinaryStringWithLen(asciiStr.charAt(i), 8));
                    }
                    for (int i = asciiStrLen; i < field.getLength(); i++) { // 0插入
                        bits.append("00000000");
                    }
                    break;
                case STRING:
                    try {
                        String utf8Str = field.getValue();
                        byte[] utf8ByteArr = utf8Str.getBytes("UTF-8");
                        bits.append(ByteUtil.toBinaryString(utf8ByteArr));
                        // Padding counts UTF-8 bytes, not chars. "中" is 3 bytes, so a length of 5
                        // adds 2 zero bytes.
                        int utf8StrLen = utf8Str.getBytes("UTF-8").length;
                        for (int i = utf8StrLen; i < field.getLength(); i++) { // 0插入
                            bits.append("00000000");
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.e(Tag, "unable to get utf8 bytes from string, cause: " + ExceptionUtils.getMessage(e));
                    }
                    break;
                case PLAIN:
                    try {
                        bits.append(ByteUtil.toBinaryString(HexUtils.hexString2Bytes(field.getValue())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The byte count is the number of hex digits halved: "0A0B" counts as 2 bytes,
                    // so a length of 4 adds 2 zero bytes. This padding runs even when the
                    // conversion above threw.
                    for (int i = field.getValue().length()/2; i < field.getLength(); i++) { // 0插入
                        bits.append("00000000");
                    }
                    break;
            }
        }

        // The collected bits become hex text, then the returned byte array.
        return HexUtils.hexString2Bytes(ByteUtil.binaryStr2Hex(bits.toString()));
    }
}
