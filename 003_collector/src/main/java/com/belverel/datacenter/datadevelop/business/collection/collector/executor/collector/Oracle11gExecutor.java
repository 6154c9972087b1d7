/*
 * Adapts an Oracle 11g collector object, held in the operation field, to the AbstractExecutor
 * operations. Most methods open a connection through it, delegate one call, and close the
 * connection again, so the connection lives only for that call. All methods share that one
 * operation instance and its connection state. Failures come back in different shapes depending on
 * the method: an empty JSON object or list, null, a FAIL enum, or an ExecuteResultVo with success
 * false and an error message.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.IExecuteTypeEnum;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.UpdateTableCNameResultEnum;
import com.belverel.datacenter.datadevelop.business.collection.collector.operation.ICollector;
import com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector.Oracle11gQueryImpl;
import com.belverel.datacenter.datadevelop.business.collection.collector.vo.ExecuteResultVo;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.datasourcemanager.dto.TableDto;
import com.belverel.entity.metadata.collection.SampleDataCollectionVO;
import com.belverel.entity.metadata.collection.TableRowsCountDto;
import com.belverel.entity.metadata.job.dto.CollectConfigDto;
import com.belverel.entity.metadata.job.dto.TableCollectDto;
import com.belverel.entity.metadata.job.dto.TableColumnsCollectDto;
import com.belverel.entity.metadata.job.dto.TableForeignKeyCollectDto;
import com.belverel.entity.metadata.job.dto.TableIndexCollectDto;
import com.belverel.entity.metadata.job.dto.TablePrimaryKeyCollectDto;
import com.belverel.entity.metadata.job.dto.TableViewCollectDto;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description Oracle 11g采集器
 */
@Data
public class Oracle11gExecutor extends AbstractExecutor {

    private static final Logger log = LoggerFactory.getLogger(Oracle11gExecutor.class);
    private ICollector operation;


    /**
     * Any exception raised while building the collector from the datasource settings is rethrown
     * unchecked, so construction either sets operation or fails outright.
     */
    public Oracle11gExecutor(DatasourceDto datasourceDto) {
        try {
            this.operation = new Oracle11gQueryImpl(datasourceDto);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the collector with no datasource settings; datasourceAddParamCheck and
     * buildConnectionParams are the delegating methods here that never call createConnection.
     */
    public Oracle11gExecutor() {
        this.operation = new Oracle11gQueryImpl();
    }

    /**
     * 元数据采集逻辑
     * @param configList 采集配置列表
     * @return 采集结果JSONObject
     */
    @Override
    public JSONObject metaExecutor(List<CollectConfigDto> configList) {
        // Returned empty when the connection cannot be opened, which callers can tell apart from
        // the null returned after a query failure.
        JSONObject jsonObject = new JSONObject();

        // 创建连接
        boolean connection = operation.createConnection();

        if (!connection) {
            return jsonObject;
        }

        try {
            // The six queries run in order on the same open connection with the same config list;
            // if one throws, the later ones are skipped and the error is only logged.
            List<TableCollectDto> tableCollectDtoList = operation.queryTableInfo(configList);
            List<TableColumnsCollectDto> tableColumnsCollectDtoList = operation.queryColumnInfo(configList);
            List<TablePrimaryKeyCollectDto> tablePrimaryKeyCollectDtoList = operation.queryPrimaryKey(configList);
            List<TableForeignKeyCollectDto> tableForeignKeyCollectDtoList = operation.queryForeignInfo(configList);
            List<TableIndexCollectDto> tableIndexCollectDtoList = operation.queryIndex(configList);
            List<TableViewCollectDto> tableViewCollectDtoList = operation.queryView(configList);

            // Result keys are table, columns, primaryKey, foreignKey, index and view, each mapped
            // to the list its query returned.
            jsonObject.put("table", tableCollectDtoList);
            jsonObject.put("columns", tableColumnsCollectDtoList);
            jsonObject.put("primaryKey", tablePrimaryKeyCollectDtoList);
            jsonObject.put("foreignKey", tableForeignKeyCollectDtoList);
            jsonObject.put("index", tableIndexCollectDtoList);
            jsonObject.put("view", tableViewCollectDtoList);

            return jsonObject;
        } catch (Exception e) {
            log.error("DM collect executor error,{}", e);
        } finally {
            // 关闭连接
            operation.closeConnection();
        }
        // Reached only when a query threw; the finally block has already closed the connection.
        return null;
    }

    /**
     * 执行逻辑
     * @param sampleDataCollectionVO
     * @return 执行结果
     */
    @Override
    public List<Map<String, Object>> sampleExecutor(SampleDataCollectionVO sampleDataCollectionVO) {
        // A null request or null table name skips the database and returns null, while a failed
        // connection returns an empty list, so callers can distinguish the two.
        if (Optional.ofNullable(sampleDataCollectionVO).isPresent() && Optional.ofNullable(sampleDataCollectionVO.getTableName()).isPresent()) {

            // 创建连接
            boolean connection = operation.createConnection();

            if (!connection) {
                return new ArrayList<>();
            }

            try {
                // There is no catch here: an exception from the sample query reaches the caller,
                // and finally closes the connection first.
                return operation.querySampleData(sampleDataCollectionVO);
            } finally {
                // 关闭连接
                operation.closeConnection();
            }
        }
        return null;
    }

    /**
     * 执行逻辑
     * @param sampleDataCollectionVO
     * @return 执行结果
     */
    @Override
    public List<Map<String, Object>> sampleCountExecutor(SampleDataCollectionVO sampleDataCollectionVO) {
        // Unlike sampleExecutor, both a missing table name and a failed connection yield null
        // here.
        if (Optional.ofNullable(sampleDataCollectionVO).isPresent() && Optional.ofNullable(sampleDataCollectionVO.getTableName()).isPresent()) {

            // 创建连接
            boolean connection = operation.createConnection();

            if (!connection) {
                return null;
            }

            try {
                return operation.querySampleCount(sampleDataCollectionVO);
            } finally {
                // 关闭连接
                operation.closeConnection();
            }
        }
        return null;
    }

    @Override
    public ExecuteResultVo executeSql(String sql) {
        ExecuteResultVo executeResultVo = new ExecuteResultVo();
        boolean connection = operation.createConnection();
        if (!connection) {
            String errorMsg = "ORACLE create connection failed!";
            executeResultVo.setSuccess(Boolean.FALSE);
            executeResultVo.setErrorMsg(errorMsg);
            return executeResultVo;
        }

        try {
            // The success flag is whatever execute reports, so a false result carries no error
            // message; only a connection failure or an exception fills errorMsg.
            boolean isSuccess = operation.execute(sql);
            executeResultVo.setSuccess(isSuccess);
            // The finally block closes the connection before this return completes.
            return executeResultVo;
        } catch (Exception e) {
            log.error("ORACLE execute sql failed|{}", e);
            executeResultVo.setSuccess(Boolean.FALSE);
            executeResultVo.setErrorMsg(e.getMessage());
        } finally {
            operation.closeConnection();
        }
        // Reached only after an exception, with success false and the exception message set.
        return executeResultVo;
    }

    @Override
    public ExecuteResultVo executeQuery(String sql) {
        ExecuteResultVo executeResultVo = new ExecuteResultVo();
        boolean connection = operation.createConnection();
        if (!connection) {
            String errorMsg = "ORACLE create connection failed!";
            executeResultVo.setSuccess(Boolean.FALSE);
            executeResultVo.setErrorMsg(errorMsg);
            return executeResultVo;
        }

        try {
            // success is set true only after the query returns normally; on an exception
            // queryResultList is never assigned.
            List<Map<String, Object>> resultList = operation.executeQuery(sql);
            executeResultVo.setQueryResultList(resultList);
            executeResultVo.setSuccess(Boolean.TRUE);
            return executeResultVo;
        } catch (Exception e) {
            log.error("ORACLE execute sql failed|{}", e);
            executeResultVo.setSuccess(Boolean.FALSE);
            executeResultVo.setErrorMsg(e.getMessage());
        } finally {
            operation.closeConnection();
        }
        return executeResultVo;
    }

    @Override
    public ExecuteResultVo executeSqlOfType(String sql, IExecuteTypeEnum executeTypeEnum) {
        // Returns null for any SQL and type without opening a connection.
        return null;
    }

    /**
     * 释放资源
     */
    @Override
    public void closeResource() {
        // Closes whatever connection operation currently holds, including the one
        // getResultSetMetaData leaves open.
        operation.closeConnection();
    }


    /**
     * 更新表或视图的备注
     * @param tableName
     * @param newTableComment
     * @return UpdateTableCNameResultEnum
     */
    @Override
    public UpdateTableCNameResultEnum updateTableCName(String tableName, String newTableComment) {
        boolean connection = operation.createConnection();
        if (!connection) {
            return UpdateTableCNameResultEnum.FAIL;
        }
        // Assigned inside try; if the update throws, the exception propagates after the connection
        // closes, so result is only read after a normal return.
        boolean result;
        try {
            result = operation.updateTableCName(tableName, newTableComment);
        } finally {
            operation.closeConnection();
        }
        if (result) {
            return UpdateTableCNameResultEnum.SUCCESS;
        } else {
            return UpdateTableCNameResultEnum.FAIL;
        }
    }

    @Override
    public JSONObject getTableList(TableDto tableDto) {
        boolean connection = operation.createConnection();

        // A failed connection returns an empty JSON object rather than null; otherwise the
        // collector's result is returned after closing.
        if (!connection) {
            return new JSONObject();
        }
        JSONObject tableList = operation.getTableList(tableDto);
        operation.closeConnection();
        return tableList;
    }

    @Override
    public JSONObject getTableDetail(String tableName) {
        boolean connection = operation.createConnection();

        // Same pattern as getTableList: empty JSON object on a failed connection, otherwise the
        // collector's detail after closing.
        if (!connection) {
            return new JSONObject();
        }
        JSONObject tableDetail = operation.getTableDetail(tableName);
        operation.closeConnection();
        return tableDetail;
    }

    @Override
    public ResultVO datasourceAddParamCheck(DatasourceDto datasourceDto) {
        // Pure delegation; no connection is opened.
        return this.operation.datasourceAddParamCheck(datasourceDto);
    }

    @Override
    public DatasourceDto buildConnectionParams(DatasourceDto datasourceDto) {
        return this.operation.buildConnectionParams(datasourceDto);
    }

    @Override
    public Boolean testConnection() {
        // Close is called even when opening failed; the returned value is just the outcome of
        // createConnection.
        boolean connection = operation.createConnection();
        operation.closeConnection();
        return connection;
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        // Opens, counts through the collector and closes, returning the collector's Integer
        // unchanged.
        operation.createConnection();
        Integer rowsCount = operation.tableTotalRowsCount(tableRowsCountDto);
        operation.closeConnection();
        return rowsCount;
    }

    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        // Returns false for any arguments and writes nothing to the response.
        return false;
    }

    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        // A failed connection returns null; on success the connection stays open after returning,
        // and closeResource is the method here that closes it.
        boolean connection = operation.createConnection();
        if (!connection) {
            return null;
        }

        return operation.getResultSetMetaData(sql);
    }
}
