/*
 * Generates random alphanumeric codes that contain at least one digit, either one at a time or as
 * a set of distinct codes.
 */
package com.belverel.datacenter.datadevelop.business.util.utils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * 随机数帮助类
 **/
public class RandomUtil {

    /**
     * 随机数范围
     */
    private static final String STR = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";


    /**
     * 随机码
     *
     * @param length 长度
     * @return 随机码
     */
    public static String randomCode(int length) {
        // length must be at least 1: for 0 no digit is found, and nextInt(0) then throws
        // IllegalArgumentException.
        Random random = new SecureRandom();
        String randomStr = RandomStringUtils.random(length, STR);
        if (!hasNumber(randomStr)) {
            // String.replace swaps every occurrence of the chosen character, not just one
            // position. With abca, position 0 and digit 7, the code becomes 7bc7, which gives at
            // least one digit while keeping the length.
            randomStr = randomStr.replace(randomStr.charAt(random.nextInt(length)),
                    (random.nextInt(10) + "").toCharArray()[0]);
        }
        return randomStr;
    }

    /**
     * 随机码列表
     * 随机码不会重复
     *
     * @param length   长度
     * @param quantity 数量
     * @return 随机码列表
     */
    public static List<String> randomCodeList(int length, int quantity) {
        // quantity must not exceed the number of distinct codes possible for the given length, or
        // this loop never ends. A quantity of zero or less gives an empty list.
        Set<String> codeSet = new HashSet<>();
        while (codeSet.size() < quantity) {
            codeSet.add(randomCode(length));
        }
        List<String> codeList = new ArrayList<>();
        // The list follows HashSet iteration order, not the order in which the codes were made.
        codeList.addAll(codeSet);
        return codeList;
    }

    /**
     * 是否有数字
     *
     * @param random 随机字符串
     * @return boolean
     */
    private static boolean hasNumber(String random) {
        for (int i = 0; i < random.length(); i++) {
            if (Character.isDigit(random.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
