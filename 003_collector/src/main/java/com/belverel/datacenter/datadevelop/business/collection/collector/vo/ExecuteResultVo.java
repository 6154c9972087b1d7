package com.belverel.datacenter.datadevelop.business.collection.collector.vo;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 执行 SQL 的结果
 */
@Data
public class ExecuteResultVo {

    /**
     * 是否成功
     */
    private Boolean success;

    /**
     * 失败信息
     */
    private String errorMsg;

    /**
     * 查询结果
     */
    private List<Map<String, Object>> queryResultList;
}
