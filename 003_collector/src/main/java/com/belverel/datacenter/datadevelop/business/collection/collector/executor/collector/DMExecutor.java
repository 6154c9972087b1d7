/*
 * Runs metadata collection, sample reads, table listing and SQL execution against a DM datasource
 * through a single ICollector held in the operation field. For each request the executor opens
 * that collector's connection, hands off the work, and closes the connection again. Success and
 * failure are reported by what is returned, not by exceptions: the JSON methods return an empty
 * object when no connection can be made, and the SQL methods always return an ExecuteResultVo.
 * Because every method works through the same collector, its connection is opened and closed per
 * call rather than held between calls, except where a method leaves it open.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.IExecuteTypeEnum;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.UpdateTableCNameResultEnum;
import com.belverel.datacenter.datadevelop.business.collection.collector.operation.ICollector;
import com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector.DMQueryImpl;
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

public class DMExecutor extends AbstractExecutor {

    private static final Logger log = LoggerFactory.getLogger(DMExecutor.class);

    /**
     * Holds the connection for each method and performs all database access; it is also the only
     * state compared by equals and hashCode.
     */
    private ICollector operation;

    /**
     * Wraps any failure from building the DM collector in a RuntimeException, keeping the original
     * exception as the cause.
     */
    public DMExecutor(DatasourceDto datasourceDto){
        try {
            operation = new DMQueryImpl(datasourceDto);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public DMExecutor(){
        operation = new DMQueryImpl();
    }

    /**
     * All six queries must finish before anything is put into the result, so the method never
     * returns a partly filled object. It returns the full object, an empty one when no connection
     * was made, or null when a query threw.
     */
    @Override
    public JSONObject metaExecutor(List<CollectConfigDto> configList) {
        JSONObject jsonObject = new JSONObject();
        boolean connection = operation.createConnection();
        if(!connection)
            // 连接失败，数据采集任务结束
            return jsonObject;

        try {
            // 元数据统计
            List<TableCollectDto> tableCollectDtoList = operation.queryTableInfo(configList);
            List<TableColumnsCollectDto> tableColumnsCollectDtoList = operation.queryColumnInfo(configList);
            List<TablePrimaryKeyCollectDto> tablePrimaryKeyCollectDtoList = operation.queryPrimaryKey(configList);
            List<TableForeignKeyCollectDto> tableForeignKeyCollectDtoList = operation.queryForeignInfo(configList);
            List<TableIndexCollectDto> tableIndexCollectDtoList = operation.queryIndex(configList);
            List<TableViewCollectDto> tableViewCollectDtoList = operation.queryView(configList);

            // The keys are fixed strings, so renaming one changes the shape of the result for
            // every caller that reads it.
            jsonObject.put("table", tableCollectDtoList);
            jsonObject.put("columns", tableColumnsCollectDtoList);
            jsonObject.put("primaryKey", tablePrimaryKeyCollectDtoList);
            jsonObject.put("foreignKey", tableForeignKeyCollectDtoList);
            jsonObject.put("index", tableIndexCollectDtoList);
            jsonObject.put("view", tableViewCollectDtoList);

        } catch (Exception e) {
            log.error("DM collect executor error,{}", e);
            // Null here, unlike the empty object on a failed connection, lets a caller tell a
            // query error from a connection error. The finally block still closes the connection
            // after this return.
            return null;
        } finally {
            // 关闭数据连接
            operation.closeConnection();
        }
        return jsonObject;
    }

    /**
     * Returns null without connecting when the request or its table name is null, and returns an
     * empty list when the connection fails. An exception from querySampleData is not caught: it
     * escapes after the connection is closed.
     */
    @Override
    public List<Map<String, Object>> sampleExecutor(SampleDataCollectionVO sampleDataCollectionVO) {
        if (Optional.ofNullable(sampleDataCollectionVO).isPresent() && Optional.ofNullable(sampleDataCollectionVO.getTableName()).isPresent()) {
            // 创建连接
            boolean connection = operation.createConnection();
            if (!connection)
                // 连接失败，数据采集任务结束
                return new ArrayList<>();
            // query
            try {
                return operation.querySampleData(sampleDataCollectionVO);
            } finally {
                // 关闭连接
                operation.closeConnection();
            }
        }

        return null;
    }

    /**
     * Follows the same guard as sampleExecutor, but returns null rather than an empty list when
     * the connection fails, so every failure here looks the same to a caller.
     */
    @Override
    public List<Map<String, Object>> sampleCountExecutor(SampleDataCollectionVO sampleDataCollectionVO) {
        if (Optional.ofNullable(sampleDataCollectionVO).isPresent()  && Optional.ofNullable(sampleDataCollectionVO.getTableName()).isPresent()) {
            // 创建连接
            boolean connection = operation.createConnection();
            if (!connection)
                return null;
            // query
            try {
                return operation.querySampleCount(sampleDataCollectionVO);
            } finally {
                // 关闭连接
                operation.closeConnection();
            }
        }
        return null;
    }

    /**
     * Always returns an ExecuteResultVo. For example, if the connection cannot be opened, the
     * result has success FALSE and errorMsg DM create connection failed!, and the method returns
     * before the try, so closeConnection is not called.
     */
    @Override
    public ExecuteResultVo executeSql(String sql) {
        ExecuteResultVo executeResultVo = new ExecuteResultVo();

        // 创建连接
        boolean connection = operation.createConnection();
        if (!connection){
            String errorMsg = "DM create connection failed!";
            executeResultVo.setSuccess(Boolean.FALSE);
            executeResultVo.setErrorMsg(errorMsg);
            return executeResultVo;
        }

        // 执行sql
        try {
            // A false return from execute gives success FALSE with errorMsg left unset, while the
            // exception path below also records the exception's message.
            boolean isSuccess = operation.execute(sql);
            executeResultVo.setSuccess(isSuccess);
            return executeResultVo;
        } catch (Exception e) {
            log.error("DM execute sql failed|{}",e);
            executeResultVo.setSuccess(Boolean.FALSE);
            executeResultVo.setErrorMsg(e.getMessage());
            return executeResultVo;
        } finally {
            // 关闭数据连接
            operation.closeConnection();
        }
    }

    /**
     * Success is set to TRUE only after the result list has been stored, so an empty list still
     * counts as success. A thrown exception gives success FALSE with its message, and the
     * connection is closed on both paths.
     */
    @Override
    public ExecuteResultVo executeQuery(String sql) {
        ExecuteResultVo executeResultVo = new ExecuteResultVo();

        // 创建连接
        boolean connection = operation.createConnection();
        if (!connection){
            String errorMsg = "DM create connection failed!";
            executeResultVo.setSuccess(Boolean.FALSE);
            executeResultVo.setErrorMsg(errorMsg);
            return executeResultVo;
        }

        // execute query
        try {
            List<Map<String, Object>> resultList = operation.executeQuery(sql);
            executeResultVo.setQueryResultList(resultList);
            executeResultVo.setSuccess(Boolean.TRUE);
            return executeResultVo;
        } catch (Exception e) {
            log.error("DM execute sql failed|{}",e);
            executeResultVo.setSuccess(Boolean.FALSE);
            executeResultVo.setErrorMsg(e.getMessage());
            return executeResultVo;
        } finally {
            // 关闭数据连接
            operation.closeConnection();
        }
    }

    @Override
    public ExecuteResultVo executeSqlOfType(String sql, IExecuteTypeEnum executeTypeEnum) {
        // TODO 根据sql类型、是否返回数据sql选择器
        return null;
    }

    /**
     * getResultSetMetaData opens a connection and does not close it; this method closes it through
     * the same collector.
     */
    @Override
    public void closeResource() {
        operation.closeConnection();
    }

    /**
     * A failed connection and a false update both yield FAIL. The update result is read inside the
     * try so the connection is closed before it is mapped to an enum; if the update throws, the
     * exception propagates after the close.
     */
    @Override
    public UpdateTableCNameResultEnum updateTableCName(String tableName, String newTableComment) {
        // 创建连接
        boolean connection = operation.createConnection();
        if (!connection)
            return UpdateTableCNameResultEnum.FAIL;

        // 执行sql
        boolean result;
        try {
            result = operation.updateTableCName(tableName, newTableComment);
        } finally {
            // 关闭数据连接
            operation.closeConnection();
        }

        if(result)
            return UpdateTableCNameResultEnum.SUCCESS;
        else
            return UpdateTableCNameResultEnum.FAIL;
    }

    /**
     * Returns an empty JSONObject when the connection cannot be opened; otherwise it returns the
     * collector's object after closing the connection.
     */
    @Override
    public JSONObject getTableList(TableDto tableDto) {
        boolean connection = operation.createConnection();
        if (!connection)
            return new JSONObject();

        JSONObject tableList = operation.getTableList(tableDto);

        operation.closeConnection();
        return tableList;
    }

    /**
     * Uses the same pattern as getTableList: an empty JSONObject on a failed connection, otherwise
     * the collector's detail object after the close.
     */
    @Override
    public JSONObject getTableDetail(String tableName) {
        boolean connection = operation.createConnection();
        if (!connection)
            return new JSONObject();

        JSONObject tableDetail = operation.getTableDetail(tableName);

        operation.closeConnection();

        return tableDetail;
    }

    /**
     * Delegates without opening a connection, checking the datasourceDto passed in rather than any
     * datasource this executor was built with.
     */
    @Override
    public ResultVO datasourceAddParamCheck(DatasourceDto datasourceDto) {
        return operation.datasourceAddParamCheck(datasourceDto);
    }

    @Override
    public DatasourceDto buildConnectionParams(DatasourceDto datasourceDto) {
        return operation.buildConnectionParams(datasourceDto);
    }

    /**
     * Reports only whether the connection could be opened; closeConnection runs whether or not the
     * open succeeded.
     */
    @Override
    public Boolean testConnection() {
        boolean connection = operation.createConnection();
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
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        return false;
    }

    /**
     * Returns null on a failed connection. On success it returns with the connection still open,
     * and closeResource is the method that closes it.
     */
    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        boolean connection = operation.createConnection();
        if(!connection){
            return null;
        }else{
            return operation.getResultSetMetaData(sql);
        }
    }


    public ICollector getOperation() {
        return this.operation;
    }

    public void setOperation(final ICollector operation) {
        this.operation = operation;
    }

    /**
     * Executors are equal when their operations are equal or both are null. Calling canEqual on
     * the other side keeps equality symmetric if a subclass narrows canEqual.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DMExecutor)) return false;
        final DMExecutor other = (DMExecutor) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$operation = this.getOperation();
        final Object other$operation = other.getOperation();
        if (this$operation == null ? other$operation != null : !this$operation.equals(other$operation)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof DMExecutor;
    }

    /**
     * Matches equals by hashing only operation: 59 plus the operation's hash, or 59 + 43 = 102
     * when operation is null.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $operation = this.getOperation();
        result = result * PRIME + ($operation == null ? 43 : $operation.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "DMExecutor(operation=" + this.getOperation() + ")";
    }
}
