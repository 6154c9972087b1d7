/*
 * Holds one map for the whole process, from client id to DsClient, built from every row that
 * ClientConfigMapper returns. build() with no argument looks up the id "default"; build(clientId)
 * loads the map on first use while it is empty and throws CLIENT_NOT_FOUND for an unknown id.
 * rebuild reloads every time it is called, creating new DsClient instances and replacing the
 * volatile map reference in one step.
 */
package com.belverel.datacenter.dataservice.client.factory;

import com.belverel.datacenter.dataservice.client.domain.model.ClientConfigModel;
import com.belverel.datacenter.dataservice.client.exception.DsClientError;
import com.belverel.datacenter.dataservice.client.exception.DsClientException;
import com.belverel.datacenter.dataservice.client.mapper.ClientConfigMapper;
import com.belverel.datacenter.datadevelop.business.util.utils.BeanFactoryUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * client工厂
 */
public class ClientFactory {
    private static final Logger log = LoggerFactory.getLogger(ClientFactory.class);
    private static final ClientFactory INSTANCE = new ClientFactory();

    private ClientFactory() {
    }

    public static ClientFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Only ever reassigned to a newly built map, never modified in place.
     */
    private volatile Map<String, DsClient> clientMap = new HashMap<>();

    private void init() {
        ClientConfigMapper mapper = BeanFactoryUtils.getBean(ClientConfigMapper.class);
        List<ClientConfigModel> clients = mapper.queryAllClient();
        if (CollectionUtils.isEmpty(clients)) {
            log.error("client init error,client config is empty");
            // With no client rows the load aborts here, so the current map is not replaced.
            throw new DsClientException(DsClientError.CLIENT_CONFIG_EMPTY);
        }

        Map<String, DsClient> map = new HashMap<>();

        for (ClientConfigModel client : clients) {
            // Constructing each DsClient also looks up the optional cache bean and adds a trailing
            // slash to the service URL if it lacks one.
            DsClient dsClient = new DsClient(client.getClientId(), client.getClientName(), client.getAppKey(), client.getServiceUrl());
            // If two rows share a client id, the later row wins.
            map.put(client.getClientId(), dsClient);
        }

        //替换map
        clientMap = map;
    }

    /**
     * 获取ds client
     *
     * @return ds client
     */
    public DsClient build() {
        return this.build("default");
    }

    /**
     * 获取ds client
     *
     * @param clientId 配置标识
     * @return ds client
     */
    public DsClient build(String clientId) {
        if (StringUtils.isBlank(clientId)) {
            log.error("can not build service client,client id is empty");
            throw new DsClientException(DsClientError.CLIENT_BUILD_ID_NOT_NULL);
        }

        // An empty map means nothing has been loaded yet, so the first build triggers the database
        // read.
        if (CollectionUtils.isEmpty(clientMap)) {
            this.init();
        }

        DsClient dsClient = clientMap.get(clientId);
        if (null ==dsClient){
            log.error("get ds client error,result is null,clientId|{}",clientId);
            throw new DsClientException(DsClientError.CLIENT_NOT_FOUND);
        }
        return dsClient;
    }

    /**
     * 重建工厂任务
     */
    public void rebuild() {
        this.init();
        log.info("Client Map Info:{}", clientMap);
    }
}
