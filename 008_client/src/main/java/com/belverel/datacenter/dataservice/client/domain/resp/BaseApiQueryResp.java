package com.belverel.datacenter.dataservice.client.domain.resp;

import java.util.List;

import lombok.Data;

/**
 * 数据接口查询结果
 *
 * @param <T> 行数据类型
 */
@Data
public class BaseApiQueryResp<T> {
    /**
     * 行数据
     */
    private List<T> data;
}
