package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector.MariadbQueryImpl;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;

/**
 * MariaDB 执行器
 */
public class MariadbExecutor extends JdbcExecutor {

    public MariadbExecutor(DatasourceDto datasourceDto) {
        super(new MariadbQueryImpl(datasourceDto), "Mariadb");
    }

    public MariadbExecutor() {
        super(new MariadbQueryImpl(), "Mariadb");
    }
}
