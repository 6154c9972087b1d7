/*
 * Collector for AnalyticDB for PostgreSQL that forwards query, metadata and row-count calls to an
 * AnalyticDBPostgreSQLConnection built from the datasource. Validation and connection-parameter
 * building are handed to a new PostgresSqlQueryImpl on each call. AnalyticDBPostgreSQLExecutor
 * wraps its calls in createConnection and closeConnection around these.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.AnalyticDBPostgreSQLConnection;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionFactory;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionType;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.datasourcemanager.dto.TableDto;
import com.belverel.entity.metadata.collection.TableRowsCountDto;

import java.sql.ResultSetMetaData;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * AnalyticDB for PostgreSQL 采集：连接、执行 SQL、表列表与表详情、表数据量；
 * 连接地址与参数校验同 PostgreSQL
 */
public class AnalyticDBPostgreSQLQueryImpl extends AbstractCollector {

    /**
     * Set only by the datasource constructor and still null after the no-arg one; closeConnection
     * tolerates that.
     */
    private AnalyticDBPostgreSQLConnection connection;

    public AnalyticDBPostgreSQLQueryImpl(DatasourceDto datasourceDto) {
        // The factory returns a general type, and the cast relies on the AnalyticDBPostgreSQL type
        // giving this class; any other class throws ClassCastException.
        this.connection = (AnalyticDBPostgreSQLConnection) ConnectionFactory.build(ConnectionType.AnalyticDBPostgreSQL, datasourceDto);
    }

    /**
     * Leaves connection null, which is enough for datasourceAddParamCheck and
     * buildConnectionParams because they never read it.
     */
    public AnalyticDBPostgreSQLQueryImpl() {
    }

    @Override
    public boolean createConnection() {
        return connection.createConnection();
    }

    @Override
    public boolean closeConnection() {
        // A missing connection counts as closed, so closing after the no-arg constructor returns
        // true.
        if (Optional.ofNullable(connection).isPresent()) {
            return connection.closeConnection();
        }
        return true;
    }

    @Override
    public boolean execute(String sql) {
        return connection.execute(sql);
    }

    @Override
    public List<Map<String, Object>> executeQuery(String sql) {
        return connection.queryList(sql);
    }

    @Override
    public JSONObject getTableList(TableDto tableDto) {
        return connection.getTableList(tableDto);
    }

    @Override
    public JSONObject getTableDetail(String tableName) {
        return connection.getTableDetail(tableName);
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        return connection.tableTotalRowsCount(tableRowsCountDto);
    }

    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        return connection.getResultSetMetaData(sql);
    }

    @Override
    public ResultVO datasourceAddParamCheck(DatasourceDto datasourceDto) {
        // A fresh PostgresSqlQueryImpl per call applies PostgreSQL's checks; nothing from this
        // instance is involved.
        return new PostgresSqlQueryImpl().datasourceAddParamCheck(datasourceDto);
    }

    @Override
    public DatasourceDto buildConnectionParams(DatasourceDto datasourceDto) {
        return new PostgresSqlQueryImpl().buildConnectionParams(datasourceDto);
    }
}
