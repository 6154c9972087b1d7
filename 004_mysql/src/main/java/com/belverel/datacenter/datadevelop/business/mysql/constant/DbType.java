/*
 * Routing keys; getDbType gives the string stored per thread and used as a key in
 * DynamicDataSourceConfig's target map.
 */
package com.belverel.datacenter.datadevelop.business.mysql.constant;

/**
 * 数据源类型，值为 DataSourceContextHolder 中保存的路由键
 */
public enum DbType {

    /** 主库 */
    MYSQL_MASTER("mysql_master"),

    /** 从库 */
    MYSQL_SLAVE("mysql_slave");

    private final String dbType;

    DbType(String dbType) {
        this.dbType = dbType;
    }

    public String getDbType() {
        return dbType;
    }
}
