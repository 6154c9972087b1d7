package com.belverel.entity.metadata.job.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 采集的索引元数据
 */
@Data
@Accessors(chain = true)
public class TableIndexCollectDto {

    /**
     * 数据源ID
     */
    private Long datasourceId;

    /**
     * 所属表名
     */
    private String metadataTableName;

    /**
     * 索引名
     */
    private String name;

    /**
     * 索引类型
     */
    private String indextype;

    /**
     * 索引字段，分号分隔
     */
    private String indexColumnName;
}
