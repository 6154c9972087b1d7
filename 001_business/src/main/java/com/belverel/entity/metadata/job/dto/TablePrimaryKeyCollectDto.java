package com.belverel.entity.metadata.job.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 采集的主键元数据
 */
@Data
@Accessors(chain = true)
public class TablePrimaryKeyCollectDto {

    /**
     * 数据源ID
     */
    private Long datasourceId;

    /**
     * 所属表名
     */
    private String metadataTableName;

    /**
     * 主键字段
     */
    private String pkColumnName;

    /**
     * 主键序号
     */
    private String primarykeynumber;

    /**
     * 主键字段注释
     */
    private String comment;
}
