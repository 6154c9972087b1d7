package com.belverel.entity.metadata.collection;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 数据采样参数
 */
@Data
@Accessors(chain = true)
public class SampleDataCollectionVO {

    /**
     * 表名
     */
    private String tableName;

    /**
     * 起始行
     */
    private Integer startRow;

    /**
     * 取数行数
     */
    private Integer endRow;

    /**
     * 统计总数时的行数上限
     */
    private Integer totalLimit;

    /**
     * 页码，从 1 开始
     */
    private Integer pageNo;

    /**
     * 每页条数
     */
    private Integer pageSize;
}
