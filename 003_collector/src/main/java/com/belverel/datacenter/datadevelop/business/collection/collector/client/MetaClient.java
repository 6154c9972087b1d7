/*
 * Declares a Feign client for the datadevelop-business-metadata service, rooted at /metadata, that
 * fetches every Elasticsearch index configuration and every index column configuration, each
 * wrapped in a ResultVO. Every request goes through InitializePermissionsFeignConfig.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.client;

import com.belverel.datacenter.datadevelop.business.permission.config.InitializePermissionsFeignConfig;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.entity.metadata.IndexColConfig;
import com.belverel.entity.metadata.IndexConfig;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The contextId keeps this client bean apart from other Feign clients aimed at the same service
 * name. Both endpoints are POSTs with no request body.
 */
@FeignClient(value = "datadevelop-business-metadata", contextId = "collector",
             path = "/metadata",
             configuration = InitializePermissionsFeignConfig.class)
@ResponseBody
public interface MetaClient {

    /**
     * 查询全部ES索引配置
     *
     * @return 索引配置列表
     */
    @PostMapping(value = "/es/queryAllEsIndexConfig")
    ResultVO<List<IndexConfig>> queryAllEsIndexConfig();


    /**
     * 查询全部ES索引字段配置
     *
     * @return 索引字段配置列表
     */
    @PostMapping(value = "/es/queryAllEsIndexColConfig")
    ResultVO<List<IndexColConfig>> queryAllEsIndexColConfig();

}
