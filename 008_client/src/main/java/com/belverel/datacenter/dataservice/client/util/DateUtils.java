/*
 * Date helpers that return yyyy-MM-dd strings; the forms without a date argument start from
 * LocalDate.now() in the system default zone.
 */
package com.belverel.datacenter.dataservice.client.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * 同环比时间计算用的日期工具类，日期格式与请求参数一致：yyyy-MM-dd
 */
public class DateUtils {

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * 今年加offset年的年初，如 -1 为去年1月1日
     */
    public static String getBeginOfYear(int offset) {
        return LocalDate.now().plusYears(offset).withDayOfYear(1).format(FORMATTER);
    }

    /**
     * 指定日期的去年同一天
     */
    public static String lastYear(String date) {
        // February 29 has no match a year back, so 2024-02-29 gives 2023-02-28; input in any other
        // format throws DateTimeParseException.
        return LocalDate.parse(date, FORMATTER).minusYears(1).format(FORMATTER);
    }

    /**
     * 今天加offset年的同一天，如 -1 为去年今日
     */
    public static String lastYear(int offset) {
        return LocalDate.now().plusYears(offset).format(FORMATTER);
    }

    /**
     * 上个月的今天
     */
    public static String lastMonth() {
        return LocalDate.now().minusMonths(1).format(FORMATTER);
    }

    /**
     * 指定日期的上个月同一天
     */
    public static String lastMonth(String date) {
        // Month ends clamp, so 2024-03-31 gives 2024-02-29.
        return LocalDate.parse(date, FORMATTER).minusMonths(1).format(FORMATTER);
    }
}
