/*
 * Byte codes for what a version data update touched: 1 table, 2 field, 3 primary key, 4 foreign
 * key, 5 table view, 6 ordinary index.
 */
package com.belverel.datacenter.datadevelop.business.util.constant;

public class VersionChangeConstant {

    /**
     * Private constructor blocks instantiation.
     */
    private VersionChangeConstant() {
    }

    /**
     * 版本数据更新类型:table
     */
    public static final Byte TABLE = 1;
    /**
     * 版本数据更新类型:field
     */
    public static final Byte FIELD = 2;
    /**
     * 版本数据更新类型:主键
     */
    public static final Byte PRIMARY_KEY = 3;
    /**
     * 版本数据更新类型:外键
     */
    public static final Byte FOREIGN_KEY = 4;
    /**
     * 版本数据更新类型:表视图
     */
    public static final Byte TABLE_VIEW = 5;
    /**
     * 版本数据更新类型:普通索引
     */
    public static final Byte TABLE_INDEX = 6;
}
