/*
 * Appends UTF-8 text to a file; I/O failures are printed and swallowed, so a lost write is
 * invisible to the caller.
 */
package com.sf.bdp.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

public class FileUtil {

    /** 追加文本到文件末尾，目录不存在时创建 */
    public static void appendStr2File(String path, String content) {
        try {
            FileUtils.writeStringToFile(new File(path), content, StandardCharsets.UTF_8, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
