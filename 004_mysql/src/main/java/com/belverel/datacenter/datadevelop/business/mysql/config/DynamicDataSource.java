/*
 * Picks the target data source for each connection from the current thread's key; a null key
 * routes to the default target.
 */
package com.belverel.datacenter.datadevelop.business.mysql.config;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 按 DataSourceContextHolder 中的数据源类型路由的数据源，未设置时使用默认的主库
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

    @Override
    protected Object determineCurrentLookupKey() {
        return DataSourceContextHolder.getDbType();
    }
}
