/*
 * Small string helpers: parsing k=v&k=v strings into a map, checks for empty strings and integers,
 * and scaling nanoseconds to us, ms or s.
 */
package com.braroto.cmf.utils;

import java.util.HashMap;

/**
 * 字符串工具
 */
public class StringUtils {

    /**
     * 解析k=v&k=v形式的参数
     *
     * @param params 参数
     * @return 参数表，参数为空时返回null
     */
    public static HashMap<String, String> parseParams(String params) {
        if (isEmpty(params)) {
            return null;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        for (String pair : params.split("&")) {
            // Splits at the first '=': "u=a=b" maps u to "a=b" and "b" maps b to "". "=c" has
            // index 0, so it is kept whole as a key with an empty value. Empty pieces from "&&"
            // are skipped, and later duplicate keys overwrite earlier ones.
            int index = pair.indexOf('=');
            if (index > 0) {
                map.put(pair.substring(0, index), pair.substring(index + 1));
            } else if (pair.length() > 0) {
                map.put(pair, "");
            }
        }
        return map;
    }

    /**
     * 是否为空
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 是否为整数，可带负号
     */
    public static boolean isNumeric(String str) {
        return str != null && str.matches("-?\\d+");
    }

    /**
     * 格式化时间，如12.3ms
     *
     * @param nanos 纳秒
     */
    public static String formatTime(long nanos) {
        // Example: 12,300,000 ns is under 10^9, so it prints as 12.3ms.
        if (nanos < 1000000L) {
            return String.format("%.1fus", nanos / 1000.0);
        }
        if (nanos < 1000000000L) {
            return String.format("%.1fms", nanos / 1000000.0);
        }
        return String.format("%.1fs", nanos / 1000000000.0);
    }
}
