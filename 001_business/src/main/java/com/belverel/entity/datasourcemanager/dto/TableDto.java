package com.belverel.entity.datasourcemanager.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 数据库表分页查询参数
 */
@Data
@Accessors(chain = true)
public class TableDto {

    /**
     * 页码，从 1 开始
     */
    private Integer page;

    /**
     * 每页条数
     */
    private Integer pageSize;

    /**
     * 表名、表注释关键字
     */
    private String keywords;
}
