package com.belverel.datacenter.dataservice.client.constant;

/**
 * @Description 公共常量配置类
 */
public class CommonConstants {
    /**
     * 缓存key前缀
     */
    public static final String CACHE_PREFIX = "dc:sdk:cache:";
    /**
     * 空数据展示字符
     */
    public static final String EMPTY_DATA_SHOW = "-";
    /**
     * 空数据占位字符
     */
    public static final String EMPTY_DATA_CHAR = "#";
    /**
     * 同比字段
     */
    public static final String DEFAULT_YEAR_ON_YEAR_FIELD = "yearOnYear";
    /**
     * 同比数据字段
     */
    public static final String DEFAULT_YEAR_ON_YEAR_DATA_FIELD = "yearOnYearData";
    /**
     * 环比字段
     */
    public static final String DEFAULT_MONTH_ON_MONTH_FIELD = "monthOnMonth";
    /**
     * 环比数据字段
     */
    public static final String DEFAULT_MONTH_ON_MONTH_DATA_FIELD = "monthOnMonthData";
}
