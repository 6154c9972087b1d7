/*
 * Derives a four-character month-and-day string from an execution time of length 4, 6 or 8, and
 * defaults to 0101.
 */
package com.belverel.datacenter.datadevelop.business.util.utils;

public class PartitionUtil {
    public static String getDateByExecTime(String execTime) {
        // execTime must not be null. A six-character value ABCDEF gives EF01, and an
        // eight-character value ABCDEFGH gives EFGH.
        if (execTime.length() == 4) {
            // 年
            return "0101";
        } else if (execTime.length() == 6) {
            // 月
            return execTime.substring(4, 6) + "01";
        } else if (execTime.length() == 8) {
            // 日
            return execTime.substring(4,8);
        }
        // Any other length falls back to 0101.
        return "0101";
    }
}
