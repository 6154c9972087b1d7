/*
 * MD5 of a string's UTF-8 bytes as lowercase hex; a null input throws NullPointerException.
 */
package com.belverel.datacenter.dataservice.client.util;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

/**
 * MD5工具类
 */
public class Md5Util {

    /**
     * 不加盐的MD5，返回32位小写十六进制串
     */
    public static String notSaltMD5(String str) {
        return DigestUtils.md5DigestAsHex(str.getBytes(StandardCharsets.UTF_8));
    }
}
