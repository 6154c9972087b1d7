/*
 * Extends commons-lang3 StringUtils so that project code gets all of its static helpers, plus two
 * extra methods, through a single class.
 */
package com.belverel.datacenter.datadevelop.business.util.utils;

import java.util.concurrent.ThreadLocalRandom;

/**
 * 字符串工具类，在 commons-lang3 的基础上增加项目用到的方法
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /**
     * 对象转字符串，对象为空时返回 null
     */
    public static String getNotNullValue(Object object) {
        return null == object ? null : object.toString();
    }

    /**
     * 指定长度的随机数字串
     */
    public static String getRandomNumberString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each digit is drawn independently from 0 to 9, so leading zeros can occur; a length
            // of 0 gives an empty string.
            builder.append(ThreadLocalRandom.current().nextInt(10));
        }
        return builder.toString();
    }
}
