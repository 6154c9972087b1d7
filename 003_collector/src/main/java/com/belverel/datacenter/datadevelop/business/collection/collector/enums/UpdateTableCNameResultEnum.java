package com.belverel.datacenter.datadevelop.business.collection.collector.enums;

/**
 * 更新表中文名（表注释）的结果
 */
public enum UpdateTableCNameResultEnum {
    /**
     * 成功
     */
    SUCCESS,
    /**
     * 失败
     */
    FAIL,
    /**
     * 数据源不支持
     */
    NOT_SUPPORT
}
