package com.belverel.datacenter.dataservice.client.mapper;

import com.belverel.datacenter.dataservice.client.domain.model.ClientApiModel;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * 客户端API访问配置
 */
@Mapper
public interface ClientAccessMapper {

    /**
     * 查询全部API配置
     */
    List<ClientApiModel> queryAllApi();
}
