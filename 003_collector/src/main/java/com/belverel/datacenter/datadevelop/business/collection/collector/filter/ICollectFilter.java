package com.belverel.datacenter.datadevelop.business.collection.collector.filter;

/**
 * 过滤接口，通过过滤接口，对需要采集的表过进行筛选
 */
public interface ICollectFilter {


    /**
     * 表名过滤
     * @param tableName 表名
     * @return 是否命中过滤条件，true：命中，false：不命中
     */
    Boolean tableNameFilter(String tableName);

}
