/*
 * ClickHouse executor with no logic of its own: JdbcExecutor receives a ClickhouseQueryImpl and
 * the label "Clickhouse".
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector.ClickhouseQueryImpl;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;

/**
 * ClickHouse 执行器
 */
public class ClickHouseExecutor extends JdbcExecutor {

    public ClickHouseExecutor(DatasourceDto datasourceDto) {
        super(new ClickhouseQueryImpl(datasourceDto), "Clickhouse");
    }

    /**
     * The no-datasource form builds the query impl without connection settings.
     */
    public ClickHouseExecutor() {
        super(new ClickhouseQueryImpl(), "Clickhouse");
    }
}
