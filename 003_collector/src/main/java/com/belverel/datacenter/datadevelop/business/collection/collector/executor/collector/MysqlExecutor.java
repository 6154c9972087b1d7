/*
 * MySQL executor with no logic of its own: JdbcExecutor receives a MysqlQueryImpl and the label
 * "Mysql".
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector.MysqlQueryImpl;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;

/**
 * MySQL 执行器
 */
public class MysqlExecutor extends JdbcExecutor {

    public MysqlExecutor(DatasourceDto datasourceDto) {
        super(new MysqlQueryImpl(datasourceDto), "Mysql");
    }

    /**
     * The no-datasource form builds the query impl without connection settings.
     */
    public MysqlExecutor() {
        super(new MysqlQueryImpl(), "Mysql");
    }
}
