/*
 * Thin static wrappers over fastjson2 JSON: serialize any object to a string, and parse a string
 * into either one typed bean or a typed list.
 */
package com.belverel.datacenter.datadevelop.business.util.utils;

import com.alibaba.fastjson2.JSON;

import java.util.List;

/**
 * fastjson 转换工具类
 */
public class FastJsonUtils {

    public static String getBeanToJson(Object object) {
        return JSON.toJSONString(object);
    }

    public static <T> T getJsonToBean(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static <T> List<T> getJsonToList(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }
}
