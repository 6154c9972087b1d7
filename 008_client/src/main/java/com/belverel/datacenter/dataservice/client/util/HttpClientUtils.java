/*
 * Posts an object as JSON and maps the reply to a given type, returning null on any failure.
 */
package com.belverel.datacenter.dataservice.client.util;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.alibaba.fastjson2.JSON;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http调用工具类
 */
public class HttpClientUtils {

    private static final Logger log = LoggerFactory.getLogger(HttpClientUtils.class);

    /**
     * 以JSON请求体发送POST请求，并把响应JSON转换成指定类型；调用失败返回null
     *
     * @param url     请求地址
     * @param headers 请求头
     * @param body    请求体
     * @param type    响应类型
     * @param timeout 超时时间（毫秒）
     */
    public static <T> T doPostJson(String url, Map<String, String> headers, Object body, Class<T> type, int timeout) {
        // Hutool's timeout sets both the connect and the read timeout, and try-with-resources
        // closes the response.
        try (HttpResponse response = HttpRequest.post(url)
                .addHeaders(headers)
                .body(JSON.toJSONString(body), "application/json;charset=UTF-8")
                .timeout(timeout)
                .execute()) {
            return JSON.parseObject(response.body(), type);
        } catch (Exception e) {
            log.error("post json error,url|{},body|{}", url, body, e);
            return null;
        }
    }
}
