package com.belverel.entity.metadata;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * ES 索引字段配置
 */
@Data
@Accessors(chain = true)
public class IndexColConfig {

    /**
     * 索引名
     */
    private String indexName;

    /**
     * 字段名
     */
    private String columnName;

    /**
     * 字段中文名
     */
    private String columnNameCn;
}
