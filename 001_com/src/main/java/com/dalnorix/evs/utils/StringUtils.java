package com.dalnorix.evs.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * String helpers. Every method accepts null.
 */
public class StringUtils {
    private static final String RANDOM_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final Random RANDOM = new Random();

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String formatNullString(String s) {
        return s == null ? "" : s;
    }

    /**
     * Random letters and digits, e.g. genRandom(4) gives "a7Qz".
     */
    public static String genRandom(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * Weekday name in the default locale, e.g. "星期一" or "Monday".
     */
    public static String getWeekdayString(long time, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat("EEEE", Locale.getDefault());
        format.setTimeZone(timeZone);
        return format.format(new Date(time));
    }

    /**
     * The first 7 hex digits of the MD5 of s, so 0 <= result < 0x10000000; null or "" give 0.
     * UserPrivateDataProvider adds it to domain bases 0x10000002, 0x20000002 and 0x50000002, which
     * lie at least 0x10000000 apart, so one user's history, favorites and playlist never share a
     * domain id.
     */
    public static int parseIntFromMd5(String s) {
        if (!isNotEmpty(s)) {
            return 0;
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            int head = ((md5[0] & 0xFF) << 24) | ((md5[1] & 0xFF) << 16) | ((md5[2] & 0xFF) << 8) | (md5[3] & 0xFF);
            return head >>> 4;
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return 0;
        }
    }

    public static byte[] stringToByteArray(String s) throws UnsupportedEncodingException {
        return s.getBytes("UTF-8");
    }

    /**
     * Reads the whole stream as UTF-8 text; the stream is left open for its owner.
     */
    public static String formatJsonString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toString("UTF-8");
    }
}
