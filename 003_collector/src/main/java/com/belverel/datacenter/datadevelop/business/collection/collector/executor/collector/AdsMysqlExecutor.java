/*
 * Executor for ADS for MySQL with no logic of its own: JdbcExecutor receives an AdsMysqlQueryImpl
 * and the label "AdsForMysql".
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector.AdsMysqlQueryImpl;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;

/**
 * ADS（AnalyticDB for MySQL） 执行器
 */
public class AdsMysqlExecutor extends JdbcExecutor {

    public AdsMysqlExecutor(DatasourceDto datasourceDto) {
        super(new AdsMysqlQueryImpl(datasourceDto), "AdsForMysql");
    }

    /**
     * The no-datasource form builds the query impl without connection settings.
     */
    public AdsMysqlExecutor() {
        super(new AdsMysqlQueryImpl(), "AdsForMysql");
    }
}
