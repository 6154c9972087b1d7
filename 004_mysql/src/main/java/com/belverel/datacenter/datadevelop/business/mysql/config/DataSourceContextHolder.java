/*
 * Per-thread holder for the routing key that DynamicDataSource reads; each thread sees only its
 * own value, which is null until set.
 */
package com.belverel.datacenter.datadevelop.business.mysql.config;

/**
 * 保存当前线程使用的数据源类型
 */
public class DataSourceContextHolder {

    private static final ThreadLocal<String> CONTEXT_HOLDER = new ThreadLocal<>();

    public static void setDbType(String dbType) {
        CONTEXT_HOLDER.set(dbType);
    }

    public static String getDbType() {
        return CONTEXT_HOLDER.get();
    }

    public static void clearDbType() {
        CONTEXT_HOLDER.remove();
    }
}
