/*
 * Calls a remote data service over HTTP for one configured client. It posts each request to
 * serviceUrl plus apiId with the client's app key in an APP_KEY header, then turns the generic
 * JSON reply into a typed result list. The full call overload fetches the API configuration from
 * ClientApiFactory and can read from and write to a cache. It can also have YearOrMonthRatioUtil
 * add year-on-year and month-on-month figures, passing itself so those extra queries can use
 * buildParamAndExecute. Caching applies only to APIs whose query type equals QueryTypeEnum.HZ's
 * type, and only when a dsClientCacheUtil bean exists.
 */
package com.belverel.datacenter.dataservice.client.factory;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.belverel.datacenter.dataservice.client.config.DsClientCacheUtil;
import com.belverel.datacenter.dataservice.client.constant.CommonConstants;
import com.belverel.datacenter.dataservice.client.constant.QueryTypeEnum;
import com.belverel.datacenter.dataservice.client.domain.model.ClientApiModel;
import com.belverel.datacenter.dataservice.client.domain.req.ApiQueryParams;
import com.belverel.datacenter.dataservice.client.domain.req.BaseApiQueryReq;
import com.belverel.datacenter.dataservice.client.domain.req.BaseReq;
import com.belverel.datacenter.dataservice.client.domain.resp.ApiQueryResp;
import com.belverel.datacenter.dataservice.client.domain.resp.BaseApiQueryResp;
import com.belverel.datacenter.dataservice.client.domain.resp.BaseResp;
import com.belverel.datacenter.datadevelop.business.util.utils.BeanFactoryUtils;
import com.belverel.datacenter.dataservice.client.util.HttpClientUtils;
import com.belverel.datacenter.dataservice.client.util.Md5Util;
import com.belverel.datacenter.dataservice.client.util.YearOrMonthRatioUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务调用client
 */
public class DsClient {
    private static final Logger log = LoggerFactory.getLogger(DsClient.class);
    /**
     * 请求头key
     */
    private static final String APP_KEY = "APP_KEY";

    /**
     * 客户端配置标识
     */
    private String clientId;
    /**
     * 客户端名称
     */
    private String clientName;
    /**
     * 认证字符串
     */
    private String appKey;
    /**
     * 接口前缀
     */
    private String serviceUrl;

    /**
     * Null when the dsClientCacheUtil bean cannot be obtained; readCache and cache then both skip
     * caching.
     */
    private DsClientCacheUtil dsClientCacheUtil;

    public DsClient(String clientId, String clientName, String appKey, String serviceUrl) {
        this.clientId = clientId;
        this.clientName = clientName;
        this.appKey = appKey;
        // serviceUrl must be non-null because endsWith is called on it. The trailing slash lets
        // serviceUrl + apiId form a path, so "ds" with apiId "q1" gives "ds/q1".
        this.serviceUrl = serviceUrl.endsWith("/") ? serviceUrl : (serviceUrl + "/");
        try {
            // Any exception from the bean lookup is treated as "no cache configured" instead of
            // failing construction.
            dsClientCacheUtil = (DsClientCacheUtil) BeanFactoryUtils.getBean("dsClientCacheUtil");
        } catch (Exception e) {
            log.info("client have not config cache,will not use cache");
            dsClientCacheUtil = null;
        }
    }


    /**
     * 不缓存调用接口
     * @param apiId api配置标识
     * @param req 请求参数
     * @param resultType 结果类型
     */
    public <T extends ApiQueryResp, R extends ApiQueryParams> BaseResp<BaseApiQueryResp<T>> call(String apiId,
                                                                                       BaseApiQueryReq<R> req,
                                                                                       Class<T> resultType) {
        // Delegates with caching turned off.
        return this.call(apiId,req,resultType,false);
    }

    /**
     * 调用接口
     * @param apiId api配置标识
     * @param req 请求参数
     * @param resultType 结果类型
     * @param cache 是否缓存
     */
    public <T extends ApiQueryResp, R extends ApiQueryParams> BaseResp<BaseApiQueryResp<T>> call(String apiId,
                                                                                      BaseApiQueryReq<R> req,
                                                                                      Class<T> resultType,
                                                                                      boolean cache) {
        // Delegates with an empty dimension string and both ratio calculations turned off.
        return this.call(apiId,req,"",resultType,cache,false,false);
    }

    /**
     * 调用接口
     * @param apiId api配置标识
     * @param req 请求参数
     * @param dimStr 同比/环比计算维度
     * @param resultType 结果类型
     * @param cache 是否缓存
     * @param yearOnYear 是否计算同比
     * @param monthOnMonth 是否计算环比
     */
    public <T extends ApiQueryResp, R extends ApiQueryParams> BaseResp<BaseApiQueryResp<T>> call(String apiId,
                                                                                       BaseApiQueryReq<R> req,
                                                                                       String dimStr,
                                                                                       Class<T> resultType,
                                                                                       boolean cache,
                                                                                       boolean yearOnYear,
                                                                                       boolean monthOnMonth ) {
        // Throws DsClientException before any cache or HTTP work if apiId is blank or has no
        // configuration.
        ClientApiModel clientApi = ClientApiFactory.getInstance().build(apiId);

        if (cache) {
            // A cache hit returns at once, with no HTTP call and no ratio step. The cache key
            // includes both ratio flags, so a hit comes from a call made with the same flags.
            BaseResp<BaseApiQueryResp<T>> resp = readCache(apiId, req, clientApi, resultType, yearOnYear, monthOnMonth);
            if (null != resp) {
                return resp;
            }
        }

        BaseResp<BaseApiQueryResp<T>> resp = buildParamAndExecute(apiId, req, resultType, clientApi);
        // A failed or empty response is returned unchanged, with no ratios and no caching, so
        // callers must check isSuccess and the nested data themselves.
        if (null == resp || !resp.isSuccess() || null == resp.getData() || null == resp.getData().getData()) {
            log.error("call resp error or data is null,api|{},req|{},resp|{}", apiId, req, resp);
            return resp;
        }

        // The ratio utilities' return values are not used, so their effect comes through the
        // objects passed in. They run before caching, so the stored JSON reflects whatever they
        // changed in resp.
        if (yearOnYear) {
            YearOrMonthRatioUtil.yearOnYear(resp, apiId, req, dimStr, resultType, clientApi, this);
        }

        if (monthOnMonth) {
            YearOrMonthRatioUtil.monthOnMonth(resp, apiId, req, dimStr, resultType, clientApi, this);
        }

        if (cache) {
            cache(apiId, req, resp, clientApi, yearOnYear, monthOnMonth);
        }

        log.info("call api resp data,api|{},req|{},resp|{}", apiId, req, resp);
        return resp;
    }

    /**
     * 读取缓存
     * @param apiId api配置标识
     * @param req 请求参数
     * @param resultType 结果类型
     */
    private <T extends ApiQueryResp, R extends ApiQueryParams> BaseResp<BaseApiQueryResp<T>> readCache(String apiId,
                                                                                              BaseApiQueryReq<R> req,
                                                                                              ClientApiModel clientApi,
                                                                                              Class<T> resultType,
                                                                                              boolean yearOnYear,
                                                                                              boolean monthOnMonth) {

        // Non-HZ APIs are never served from the cache.
        if (!QueryTypeEnum.HZ.getType().equals(clientApi.getQueryType())) {
            return null;
        }

        if (null == dsClientCacheUtil) {
            log.error("can not use cache data,cache config is null,apiId|{}", apiId);
            return null;
        }

        R params = req.getParams();
        String prefixKey = CommonConstants.CACHE_PREFIX + apiId + ":";
        String isYearOnYear = yearOnYear ? "1" : "0";
        String isMonthOnMonth = monthOnMonth ? "1" : "0";
        // The key is CACHE_PREFIX, apiId, the MD5 of the params JSON with null fields written,
        // then the two flags. For example, apiId q1 with both flags off ends in ":year:0:month:0".
        // This must stay identical to the key built in cache(), or reads will never hit.
        String key = prefixKey + Md5Util.notSaltMD5(JSON.toJSONString(params, JSONWriter.Feature.WriteMapNullValue)) +
                ":year:" + isYearOnYear +
                ":month:" + isMonthOnMonth;

        String value = dsClientCacheUtil.get(key);
        log.info("read cache,api|{},req|{},key|{},value|{}", apiId, req, key, value);
        if (null == value) {
            return null;
        }

        // The cached JSON is parsed as an untyped BaseResp, and its data is then rebuilt into
        // typed elements by getResult, the same path a fresh HTTP reply takes.
        BaseResp baseResp = JSON.parseObject(value, BaseResp.class);

        BaseApiQueryResp<T> baseApiQueryResp = this.getResult(baseResp.getData(), resultType);

        baseResp.setData(baseApiQueryResp);

        return baseResp;
    }


    /**
     * 缓存接口响应
     */
    private <T extends ApiQueryResp, R extends ApiQueryParams> void cache(String apiId,
                                                                          BaseApiQueryReq<R> req,
                                                                          BaseResp<BaseApiQueryResp<T>> resp,
                                                                          ClientApiModel clientApi,
                                                                          boolean yearOnYear,
                                                                          boolean monthOnMonth) {

        // Only successful responses that carry data are stored.
        if (null == resp || null == resp.getData() || !resp.isSuccess()) {
            return;
        }

        if (!QueryTypeEnum.HZ.getType().equals(clientApi.getQueryType())) {
            return;
        }

        if (null == dsClientCacheUtil) {
            log.error("can not use cache,cache config is null,apiId|{}", apiId);
            return;
        }

        R params = req.getParams();
        String prefixKey = CommonConstants.CACHE_PREFIX + apiId + ":";
        String isYearOnYear = yearOnYear ? "1" : "0";
        String isMonthOnMonth = monthOnMonth ? "1" : "0";
        // Same key construction as readCache, so a later read with equal params and flags finds
        // this entry.
        String key = prefixKey + Md5Util.notSaltMD5(JSON.toJSONString(params, JSONWriter.Feature.WriteMapNullValue)) +
                ":year:" + isYearOnYear +
                ":month:" + isMonthOnMonth;

        String value = JSON.toJSONString(resp);

        // Expiry is the API's cacheTimeOut in minutes; it must be non-null because intValue is
        // called on it.
        dsClientCacheUtil.setWithExpire(key, value, clientApi.getCacheTimeOut().intValue(), TimeUnit.MINUTES);

        log.info("cache api resp data,apiId|{},req|{},key|{},value|{}", apiId, req, key, value);
    }

    /**
     * 构建请求参数并调用接口
     *
     * @param apiId api配置标识
     * @param req 请求参数
     * @param resultType 结果类型
     * @param clientApi api配置
     */
    public <T extends ApiQueryResp, R extends ApiQueryParams> BaseResp<BaseApiQueryResp<T>> buildParamAndExecute(String apiId,
                                                                                                         BaseApiQueryReq<R> req,
                                                                                                         Class<T> resultType,
                                                                                                         ClientApiModel clientApi) {

        // No encoding is applied, so apiId goes into the path exactly as given.
        String url = serviceUrl + apiId;
        Map<String, String> headers = new HashMap<>();
        headers.put(APP_KEY, appKey);

        // The request timeout comes from the API's reqTimeOut, which must be non-null because
        // intValue is called on it.
        return execute(url, headers, req, resultType, clientApi.getReqTimeOut().intValue());

    }


    private <T extends ApiQueryResp> BaseResp<BaseApiQueryResp<T>> execute(String url,
                                                                   Map<String, String> headers,
                                                                   BaseReq req,
                                                                   Class<T> resultType) {
        return this.execute(url, headers, req, resultType, 300000);
    }

    private <T extends ApiQueryResp> BaseResp<BaseApiQueryResp<T>> execute(String url,
                                                                   Map<String, String> headers,
                                                                   BaseReq req,
                                                                   Class<T> resultType,
                                                                   int timeout) {

        // The reply is first parsed as an untyped BaseResp. A null or unsuccessful reply is
        // returned without converting its data.
        BaseResp baseResp = HttpClientUtils.doPostJson(url, headers, req, BaseResp.class, timeout);


        if (null == baseResp || !baseResp.isSuccess()) {
            return baseResp;
        }

        // Replaces the untyped data with a BaseApiQueryResp whose list elements are instances of
        // resultType.
        BaseApiQueryResp<T> baseApiQueryResp = this.getResult(baseResp.getData(), resultType);

        baseResp.setData(baseApiQueryResp);
        return baseResp;
    }


    /**
     * Serialises data to JSON twice: once into BaseApiQueryResp for its envelope fields, and once
     * into a JSONObject to reach the raw "data" array. That array is then parsed as a list of
     * resultType and set on the envelope. When "data" is missing or null, the envelope keeps
     * whatever the first parse produced.
     */
    private <T extends ApiQueryResp> BaseApiQueryResp<T> getResult(Object data, Class<T> resultType) {
        BaseApiQueryResp baseApiQueryResp = JSON.parseObject(JSON.toJSONString(data), BaseApiQueryResp.class);
        JSONObject resultData = JSON.parseObject(JSON.toJSONString(data), JSONObject.class);

        if (null != baseApiQueryResp && null != resultData && null != resultData.get("data")) {
            List<T> objects = JSON.parseArray(JSON.toJSONString(resultData.get("data")), resultType);
            baseApiQueryResp.setData(objects);
        }

        return baseApiQueryResp;
    }
}
