/*
 * GZIP-compresses and decompresses whole byte arrays in memory and rethrows any I/O failure as
 * UncheckedIOException.
 */
package com.sf.bdp.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;

/**
 * IoT 数据体的 GZIP 压缩与解压
 */
public class CompressionUtil {

    public static byte[] compress(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // try-with-resources closes the GZIP stream before toByteArray runs. Closing writes the
        // GZIP trailer, so the buffer only holds a complete stream after the block ends.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    public static byte[] decompress(byte[] data) {
        // Reads to the end of the stream. Input without a valid GZIP header already fails when the
        // stream is built, and the error is rethrown unchecked.
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return IOUtils.toByteArray(gzip);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
