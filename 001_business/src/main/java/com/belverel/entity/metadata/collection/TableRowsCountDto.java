package com.belverel.entity.metadata.collection;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 表数据量查询参数
 */
@Data
@Accessors(chain = true)
public class TableRowsCountDto {

    /**
     * 表名
     */
    private String tableName;

    /**
     * 分区名
     */
    private String partition;
}
