/*
 * Runs SQL and metadata calls against AnalyticDB for PostgreSQL by delegating to one ICollector
 * kept for the executor's life. Most methods open a connection, call the collector and close it
 * again, so callers need not manage connections. executeSql and executeQuery report failures in an
 * ExecuteResultVo with success false and a message rather than throwing. getResultSetMetaData
 * leaves its connection open until closeResource, and the parameter check and connection-parameter
 * building use no connection.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.operation.ICollector;
import com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector.AnalyticDBPostgreSQLQueryImpl;
import com.belverel.datacenter.datadevelop.business.collection.collector.vo.ExecuteResultVo;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.datasourcemanager.dto.TableDto;
import com.belverel.entity.metadata.collection.TableRowsCountDto;

import java.sql.ResultSetMetaData;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AnalyticDB for PostgreSQL 执行器
 */
public class AnalyticDBPostgreSQLExecutor extends AbstractExecutor {

    private static final Logger log = LoggerFactory.getLogger(AnalyticDBPostgreSQLExecutor.class);

    /**
     * Shared by all methods; every open and close pair below acts on this one collector.
     */
    private final ICollector operation;

    /**
     * Any exception from building the collector is rethrown unchecked, so creating the executor
     * fails at once rather than on first use.
     */
    public AnalyticDBPostgreSQLExecutor(DatasourceDto datasourceDto) {
        try {
            operation = new AnalyticDBPostgreSQLQueryImpl(datasourceDto);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the collector without a datasource; datasourceAddParamCheck and buildConnectionParams
     * still work, because the collector's versions of them do not touch its connection.
     */
    public AnalyticDBPostgreSQLExecutor() {
        operation = new AnalyticDBPostgreSQLQueryImpl();
    }

    @Override
    public ExecuteResultVo executeSql(String sql) {
        ExecuteResultVo executeResultVo = new ExecuteResultVo();
        // A connection failure is returned in the result with a fixed message instead of being
        // thrown.
        boolean connection = operation.createConnection();
        if (!connection) {
            executeResultVo.setSuccess(Boolean.FALSE);
            executeResultVo.setErrorMsg("AnalyticDB PostgreSQL create connection failed!");
            return executeResultVo;
        }
        try {
            // The collector's boolean becomes the success flag; errorMsg stays unset when it
            // returns false without throwing.
            boolean isSuccess = operation.execute(sql);
            executeResultVo.setSuccess(isSuccess);
            return executeResultVo;
        } catch (Exception e) {
            log.error("AnalyticDB PostgreSQL execute sql failed|{}", e);
            executeResultVo.setSuccess(Boolean.FALSE);
            executeResultVo.setErrorMsg(e.getMessage());
            return executeResultVo;
        } finally {
            // Runs after either return, so the connection is closed after success and after an
            // exception alike.
            operation.closeConnection();
        }
    }

    @Override
    public ExecuteResultVo executeQuery(String sql) {
        ExecuteResultVo executeResultVo = new ExecuteResultVo();
        boolean connection = operation.createConnection();
        if (!connection) {
            executeResultVo.setSuccess(Boolean.FALSE);
            executeResultVo.setErrorMsg("AnalyticDB PostgreSQL create connection failed!");
            return executeResultVo;
        }
        try {
            List<Map<String, Object>> resultList = operation.executeQuery(sql);
            executeResultVo.setQueryResultList(resultList);
            // Success is set only after the rows come back; an exception leaves queryResultList
            // unset.
            executeResultVo.setSuccess(Boolean.TRUE);
            return executeResultVo;
        } catch (Exception e) {
            log.error("AnalyticDB PostgreSQL execute sql failed|{}", e);
            executeResultVo.setSuccess(Boolean.FALSE);
            executeResultVo.setErrorMsg(e.getMessage());
            return executeResultVo;
        } finally {
            operation.closeConnection();
        }
    }

    @Override
    public void closeResource() {
        operation.closeConnection();
    }

    @Override
    public JSONObject getTableList(TableDto tableDto) {
        boolean connection = operation.createConnection();
        if (!connection) {
            // A failed connection gives callers an empty object rather than an exception.
            return new JSONObject();
        }
        JSONObject tableList = operation.getTableList(tableDto);
        operation.closeConnection();
        return tableList;
    }

    @Override
    public JSONObject getTableDetail(String tableName) {
        boolean connection = operation.createConnection();
        if (!connection) {
            return new JSONObject();
        }
        JSONObject tableDetail = operation.getTableDetail(tableName);
        operation.closeConnection();
        return tableDetail;
    }

    @Override
    public ResultVO datasourceAddParamCheck(DatasourceDto datasourceDto) {
        return operation.datasourceAddParamCheck(datasourceDto);
    }

    @Override
    public DatasourceDto buildConnectionParams(DatasourceDto datasourceDto) {
        return operation.buildConnectionParams(datasourceDto);
    }

    @Override
    public Boolean testConnection() {
        boolean connection = operation.createConnection();
        // closeConnection runs even when creation failed; the result is only the outcome of
        // creation.
        operation.closeConnection();
        return connection;
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        operation.createConnection();
        Integer rowsCount = operation.tableTotalRowsCount(tableRowsCountDto);
        operation.closeConnection();
        return rowsCount;
    }

    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        boolean connection = operation.createConnection();
        if (!connection) {
            // null tells the caller that the connection could not be made.
            return null;
        }
        // Unlike the other methods, this one does not close the connection; closeResource is what
        // releases it.
        return operation.getResultSetMetaData(sql);
    }
}
