package com.belverel.entity.metadata.job.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 元数据采集的表名过滤配置
 */
@Data
@Accessors(chain = true)
public class CollectConfigDto {

    /**
     * 过滤类型，见 MetaCollectFilterTypeEnum
     */
    private Integer filterType;

    /**
     * 过滤表达式，# 连接的多个条件须同时满足
     */
    private String filterExpression;
}
