package com.belverel.entity.metadata.job.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 采集的外键元数据
 */
@Data
@Accessors(chain = true)
public class TableForeignKeyCollectDto {

    /**
     * 数据源ID
     */
    private Long datasourceId;

    /**
     * 所属表名
     */
    private String metadataTableName;

    /**
     * 外键名
     */
    private String dbForeignKeyName;

    /**
     * 外键字段
     */
    private String fkColumnName;

    /**
     * 引用表
     */
    private String referenceTableName;

    /**
     * 引用字段
     */
    private String referenceColumnName;
}
