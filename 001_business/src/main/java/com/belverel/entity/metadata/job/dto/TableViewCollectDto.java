package com.belverel.entity.metadata.job.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 采集的视图元数据
 */
@Data
@Accessors(chain = true)
public class TableViewCollectDto {

    /**
     * 数据源ID
     */
    private Long datasourceId;

    /**
     * 所属表名
     */
    private String metadataTableName;

    /**
     * 视图名
     */
    private String name;

    /**
     * 视图定义
     */
    private String ddl;
}
