/*
 * Compresses a string into GZIP bytes in memory and back. Both directions use UTF-8, so
 * unzip2String(zip2Bytes(s)) gives s again.
 */
package com.dalnorix.tianwei.sdk.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * In-memory GZIP of single log lines. Both methods return null on failure.
 */
public class ZipTools {

    public static byte[] zip2Bytes(String s) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            gzip.write(s.getBytes(StandardCharsets.UTF_8));
            // close() writes the GZIP trailer, so bos must be read only after it, or the stream
            // comes out cut short.
            gzip.close();
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String unzip2String(byte[] bytes) {
        try {
            GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the decompressed data; each chunk of up to 1024 bytes
            // is copied as it arrives.
            while ((len = gzip.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            gzip.close();
            // The bytes are gathered whole before decoding, so a multi-byte UTF-8 character split
            // across two chunks still decodes correctly.
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
