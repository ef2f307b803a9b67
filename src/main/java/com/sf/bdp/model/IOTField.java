/*
 * Describes one field of a message and carries its value as text. clone gives a copy whose value
 * can be changed independently of the original.
 */
package com.sf.bdp.model;

/**
 * 数据字段：序号、名称、类型(DataType)、字节长度、值
 */
public class IOTField implements Cloneable {

    private int index;

    private String name;

    private String type;

    private int length;

    private String value;

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public Object clone() {
        try {
            // Shallow copy: the fields are ints and immutable Strings, so setValue on the copy
            // leaves the original alone. The class is Cloneable, so the AssertionError cannot be
            // reached.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
