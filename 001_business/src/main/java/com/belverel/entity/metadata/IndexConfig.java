package com.belverel.entity.metadata;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * ES 索引配置
 */
@Data
@Accessors(chain = true)
public class IndexConfig {

    /**
     * 索引名
     */
    private String indexName;

    /**
     * 索引中文名
     */
    private String indexNameCn;
}
