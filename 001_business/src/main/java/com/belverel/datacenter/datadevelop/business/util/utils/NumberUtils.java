/*
 * Drops the last three decimal digits of a long by dividing by 1000, which truncates toward zero.
 */
package com.belverel.datacenter.datadevelop.business.util.utils;

public class NumberUtils {

    /**
     * 去除后三位
     */
    public static long discardLastThreeDigits(long input) {
        return input / 1000;
    }
}
