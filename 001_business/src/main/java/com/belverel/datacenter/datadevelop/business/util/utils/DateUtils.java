/*
 * Formats the current local date-time with a caller-supplied pattern, e.g. "yyyyMMdd" gives eight
 * digits for today.
 */
package com.belverel.datacenter.datadevelop.business.util.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * 日期工具类
 */
public class DateUtils {

    /**
     * 按格式返回当前时间
     */
    public static String getNowTimeString(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }
}
