package com.sf.bdp.model;

/**
 * @描述 数据字段类型： byte, word, dword, unbyte, unword, undword, long, plain, binary, ascii, string
 */
public enum DataType {

    /**
     * IOTData matches these names against upper-cased field type text, so renaming them breaks
     * parsing.
     */
    BYTE, WORD, DWORD, UNBYTE, UNWORD, UNDWORD, LONG,
    PLAIN, BINARY, ASCII, STRING
}
