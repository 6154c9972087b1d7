/*
 * Runs KingBase metadata collection, sample reads, SQL execution and table lookups through one
 * KingBase collector, which the executor creates once and reuses. Most calls open a connection on
 * that collector, delegate the work, and close the connection again, so calls on one instance
 * share its connection state. Metadata collection queries tables, columns, primary keys, foreign
 * keys, indexes and views in that order on one connection. It packs the six lists into one JSON
 * object. A failed connection is never thrown. Each method turns it into an empty value, null,
 * FAIL, or a result carrying an error message.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.IExecuteTypeEnum;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.UpdateTableCNameResultEnum;
import com.belverel.datacenter.datadevelop.business.collection.collector.operation.ICollector;
import com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector.KingBaseQueryImpl;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Description: KingBase 采集
 * </p>
 *
 **/

public class KingBaseExecutor extends AbstractExecutor {
    private static final Logger log = LoggerFactory.getLogger(KingBaseExecutor.class);
    /**
     * The one collector all data-touching methods use. Its connection is opened and closed per
     * call, except in getResultSetMetaData, which leaves it open.
     */
    private final ICollector operation;

    /**
     * Any exception from building the collector is rethrown unchecked, so callers need no
     * checked-exception handling to construct an executor.
     */
    public KingBaseExecutor(DatasourceDto datasourceDto) {
        try {
            this.operation = new KingBaseQueryImpl(datasourceDto);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the collector without datasource settings. The parameter check and
     * buildConnectionParams use it without connecting.
     */
    public KingBaseExecutor() {
        this.operation = new KingBaseQueryImpl();
    }

    @Override
    public JSONObject metaExecutor(List<CollectConfigDto> configList) {
        JSONObject jsonObject = new JSONObject();
        boolean connection = operation.createConnection();
        // A failed connection returns an empty object, while an exception after connecting returns
        // null, so empty and null mean different failures.
        if (!connection) {
            return jsonObject;
        }
        try {
            // All six queries share the connection opened above. If any one throws, none of the
            // lists is stored and the method returns null.
            List<TableCollectDto> tableCollectDtoList = operation.queryTableInfo(configList);
            List<TableColumnsCollectDto> tableColumnsCollectDtoList = operation.queryColumnInfo(configList);
            List<TablePrimaryKeyCollectDto> tablePrimaryKeyCollectDtoList = operation.queryPrimaryKey(configList);
            List<TableForeignKeyCollectDto> tableForeignKeyCollectDtoList = operation.queryForeignInfo(configList);
            List<TableIndexCollectDto> tableIndexCollectDtoList = operation.queryIndex(configList);
            List<TableViewCollectDto> tableViewCollectDtoList = operation.queryView(configList);

            // Unlike the Hive executor, no list is checked for null here. A null list is put under
            // its key as is, so callers may see any key with no usable value.
            jsonObject.put("table", tableCollectDtoList);
            jsonObject.put("columns", tableColumnsCollectDtoList);
            jsonObject.put("primaryKey", tablePrimaryKeyCollectDtoList);
            jsonObject.put("foreignKey", tableForeignKeyCollectDtoList);
            jsonObject.put("index", tableIndexCollectDtoList);
            jsonObject.put("view", tableViewCollectDtoList);

            return jsonObject;
        } catch (Exception e) {
            log.error("KingBase collect executor error,{}",e);
            return null;
        }finally {
            // Closes the connection on the normal return and after a caught exception alike.
            operation.closeConnection();
        }
    }

    @Override
    public List<Map<String, Object>> sampleExecutor(SampleDataCollectionVO sampleDataCollectionVO) {
        // A null request or a null table name returns null without connecting.
        if(Optional.ofNullable(sampleDataCollectionVO).isPresent()&&Optional.ofNullable(sampleDataCollectionVO.getTableName()).isPresent()){
            boolean connection = operation.createConnection();
            if(!connection){
                // On a failed connection, this returns an empty list rather than null. A caller
                // can tell an unreachable source (empty) from a missing table name (null).
                return new ArrayList<>();
            }
            try {
                return operation.querySampleData(sampleDataCollectionVO);
            } finally {
                operation.closeConnection();
            }
        }
        return null;
    }

    @Override
    public List<Map<String, Object>> sampleCountExecutor(SampleDataCollectionVO sampleDataCollectionVO) {
        if(Optional.ofNullable(sampleDataCollectionVO).isPresent()&&Optional.ofNullable(sampleDataCollectionVO.getTableName()).isPresent()){
            boolean connection = operation.createConnection();
            // Unlike the sample read, a failed connection here returns null, the same value as a
            // missing table name.
            if(!connection){
                return null;
            }
            try {
                return operation.querySampleCount(sampleDataCollectionVO);
            } finally {
                operation.closeConnection();
            }
        }
        return null;
    }

    @Override
    public ExecuteResultVo executeSql(String sql) {
        ExecuteResultVo executeResultVo = new ExecuteResultVo();
        boolean connection = operation.createConnection();
        // A connection failure is reported inside the result, with success FALSE and a fixed
        // message, and is not thrown.
        if(!connection){
            String errorMsg = "KingBase create connection failed!";
            executeResultVo.setSuccess(Boolean.FALSE);
            executeResultVo.setErrorMsg(errorMsg);
            return executeResultVo;
        }
        try {
            boolean isSuccess = operation.execute(sql);
            // Success mirrors execute's return. A false return without an exception gives success
            // FALSE with no error message.
            executeResultVo.setSuccess(isSuccess);
            return executeResultVo;
        } catch (Exception e){
            log.error("KingBase execute sql failed|{}", e);
            executeResultVo.setSuccess(Boolean.FALSE);
            // The result carries only the exception message. The full exception goes to the log.
            executeResultVo.setErrorMsg(e.getMessage());
            return executeResultVo;
        } finally {
            operation.closeConnection();
        }

    }

    @Override
    public ExecuteResultVo executeQuery(String sql) {
        ExecuteResultVo executeResultVo = new ExecuteResultVo();
        boolean connection = operation.createConnection();
        if(!connection){
            String errorMsg = "KingBase create connection failed!";
            executeResultVo.setSuccess(Boolean.FALSE);
            executeResultVo.setErrorMsg(errorMsg);
            return executeResultVo;
        }
        try {
            List<Map<String, Object>> resultList  = operation.executeQuery(sql);
            // A successful query stores the row maps and sets success TRUE, even when the list is
            // empty.
            executeResultVo.setQueryResultList(resultList);
            executeResultVo.setSuccess(Boolean.TRUE);
            return executeResultVo;
        } catch (Exception e){
            log.error("KingBase execute sql failed|{}", e);
            executeResultVo.setSuccess(Boolean.FALSE);
            executeResultVo.setErrorMsg(e.getMessage());
            return executeResultVo;
        } finally {
            operation.closeConnection();
        }
    }

    @Override
    public ExecuteResultVo executeSqlOfType(String sql, IExecuteTypeEnum executeTypeEnum) {
        return null;
    }

    @Override
    public void closeResource(){
        // Releases the connection that getResultSetMetaData leaves open.
        operation.closeConnection();
    }

    @Override
    public UpdateTableCNameResultEnum updateTableCName(String tableName, String newTableComment) {
        boolean connection = operation.createConnection();
        if(!connection){
            return UpdateTableCNameResultEnum.FAIL;
        }
        boolean result = operation.updateTableCName(tableName, newTableComment);
        operation.closeConnection();
        // true from the collector gives SUCCESS. false gives FAIL, the same answer as a failed
        // connection.
        if (result){
            return UpdateTableCNameResultEnum.SUCCESS;
        }
        return UpdateTableCNameResultEnum.FAIL;
    }

    @Override
    public JSONObject getTableList(TableDto tableDto) {
        boolean connection = operation.createConnection();
        if(!connection){
            // A failed connection gives an empty JSON object, never null, and getTableDetail below
            // does the same.
            return new JSONObject();
        }
        JSONObject tableList = operation.getTableList(tableDto);
        operation.closeConnection();
        return tableList;
    }

    @Override
    public JSONObject getTableDetail(String tableName) {
        boolean connection = operation.createConnection();
        if(!connection){
            return new JSONObject();
        }
        JSONObject tableDetail = operation.getTableDetail(tableName);
        operation.closeConnection();
        return tableDetail;
    }

    @Override
    public ResultVO datasourceAddParamCheck(DatasourceDto datasourceDto) {
        // No connection is opened for the parameter check or for building the connection
        // parameters.
        return operation.datasourceAddParamCheck(datasourceDto);
    }

    @Override
    public DatasourceDto buildConnectionParams(DatasourceDto datasourceDto) {
        return operation.buildConnectionParams(datasourceDto);
    }

    @Override
    public Boolean testConnection() {
        boolean connection = operation.createConnection();
        // The connection is closed even if it never opened. The returned value is only whether
        // createConnection succeeded.
        operation.closeConnection();
        return connection;
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        operation.createConnection();
        // The row count comes straight from the collector between opening and closing the
        // connection.
        Integer rowsCount = operation.tableTotalRowsCount(tableRowsCountDto);
        operation.closeConnection();
        return rowsCount;
    }

    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName,HttpServletResponse response, String protocol) {
        // This executor has no file download, so it always returns false.
        return false;
    }

    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        boolean connection = operation.createConnection();
        if(!connection){
            return null;
        }
        // The connection stays open after this returns, so call closeResource once the metadata
        // has been read.
        return operation.getResultSetMetaData(sql);
    }
}
