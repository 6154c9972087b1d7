package com.belverel.datacenter.dataservice.client.mapper;

import com.belverel.datacenter.dataservice.client.domain.model.ClientConfigModel;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * 客户端配置
 */
@Mapper
public interface ClientConfigMapper {

    /**
     * 查询全部未删除的客户端配置
     */
    List<ClientConfigModel> queryAllClient();
}
