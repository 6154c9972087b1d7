/*
 * Holds one map for the whole process, from apiId to API configuration, loaded from the
 * ClientAccessMapper bean that is looked up when a load runs. build loads the map on first use
 * while it is empty, then looks up the id; rebuild reloads it every time it is called. Each load
 * fills a new local map and then assigns it to the volatile field in one step, so a reader sees
 * either the old map or the new one. While loading, an API that has a measure field gets dimension
 * fields derived from its response-field JSON.
 */
package com.belverel.datacenter.dataservice.client.factory;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.dataservice.client.domain.model.ClientApiModel;
import com.belverel.datacenter.dataservice.client.exception.DsClientError;
import com.belverel.datacenter.dataservice.client.exception.DsClientException;
import com.belverel.datacenter.dataservice.client.mapper.ClientAccessMapper;
import com.belverel.datacenter.datadevelop.business.util.utils.BeanFactoryUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * client接口工厂
 */
public class ClientApiFactory {
    private static final Logger log = LoggerFactory.getLogger(ClientApiFactory.class);
    private static final ClientApiFactory INSTANCE = new ClientApiFactory();

    private ClientApiFactory() {
    }

    public static ClientApiFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Starts empty, so the first build call triggers init; after that it is only reassigned to a
     * freshly built map and never changed in place.
     */
    private volatile Map<String, ClientApiModel> clientApiMap = new HashMap<>();

    private void init() {
        ClientAccessMapper mapper = BeanFactoryUtils.getBean(ClientAccessMapper.class);
        List<ClientApiModel> apis = mapper.queryAllApi();
        // When the API table is empty, the load throws API_CONFIG_EMPTY before the assignment, so
        // the previous map stays in use.
        if (CollectionUtils.isEmpty(apis)) {
            log.error("api init error,api config is empty");
            throw new DsClientException(DsClientError.API_CONFIG_EMPTY);
        }

        Map<String, ClientApiModel> map = new HashMap<>();

        for (ClientApiModel apiModel : apis) {

            if (StringUtils.isNotBlank(apiModel.getMeasureField())){
                String measureField = apiModel.getMeasureField();
                String respFields = apiModel.getRespFields();
                JSONObject fieldConfig = JSON.parseObject(respFields);
                // Every response-field key except the measure field becomes a dimension; for
                // example respFields {"city":…,"amount":…} with measureField amount gives
                // dimFields [city].
                List<String> dimFields = fieldConfig.keySet().stream().filter(key -> !measureField.equals(key)).collect(Collectors.toList());
                apiModel.setDimFields(dimFields);
            }

            // If two rows share an apiId, the row returned later replaces the earlier one.
            map.put(apiModel.getApiId(), apiModel);
        }

        //替换map
        clientApiMap = map;
    }

    /**
     * 获取client api配置信息
     *
     * @param apiId 配置标识
     * @return client api配置信息
     */
    public ClientApiModel build(String apiId) {
        if (StringUtils.isBlank(apiId)) {
            log.error("can not build client api,apiId is empty");
            throw new DsClientException(DsClientError.CLIENT_API_BUILD_ID_NOT_NULL);
        }

        // An empty map is taken to mean not yet loaded, so only the first build pays for the
        // database read.
        if (CollectionUtils.isEmpty(clientApiMap)) {
            this.init();
        }

        ClientApiModel apiModel = clientApiMap.get(apiId);

        if (null == apiModel){
            log.error("get api config error,result is null,apiId|{}",apiId);
            throw new DsClientException(DsClientError.API_NOT_FOUND);
        }

        return apiModel;
    }

    /**
     * 重建工厂任务
     */
    public void rebuild() {
        this.init();
        log.info("CLIENT_API_MAP Info:{}", clientApiMap);
    }

}
