/*
 * Adapts an ICollector built as ElasticsearchQueryImpl to the executor contract of
 * AbstractExecutor. Callers use it to collect metadata, sample rows, run queries and test
 * connectivity against an Elasticsearch datasource. Every method acts on the single operation
 * field, and most open a connection on it, make one delegated call and close it again, so callers
 * need no separate open step. A failed connection is reported differently per method: as an empty
 * JSONObject or list, as null, or as an ExecuteResultVo with success false. Features this type
 * does not handle answer with fixed values and do not connect.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.IExecuteTypeEnum;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.UpdateTableCNameResultEnum;
import com.belverel.datacenter.datadevelop.business.collection.collector.operation.ICollector;
import com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector.ElasticsearchQueryImpl;
import com.belverel.datacenter.datadevelop.business.collection.collector.vo.ExecuteResultVo;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.datasourcemanager.dto.TableDto;
import com.belverel.entity.metadata.collection.SampleDataCollectionVO;
import com.belverel.entity.metadata.collection.TableRowsCountDto;
import com.belverel.entity.metadata.job.dto.CollectConfigDto;
import com.belverel.entity.metadata.job.dto.TableCollectDto;
import com.belverel.entity.metadata.job.dto.TableColumnsCollectDto;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description Elasticsearch执行器
 */
public class ElasticsearchExecutor extends AbstractExecutor {

    private static final Logger log = LoggerFactory.getLogger(ElasticsearchExecutor.class);

    /**
     * 具体执行操作
     */
    private final ICollector operation;

    /**
     * 使用指定数据源构造
     */
    public ElasticsearchExecutor(DatasourceDto datasourceDto) {
        // Any exception from building ElasticsearchQueryImpl is rethrown unchecked. The final
        // operation field requires this, since it must be assigned on every normal exit. It also
        // lets ExecutorFactory.buildWithConnection propagate the failure without a throws clause.
        try {
            this.operation = new ElasticsearchQueryImpl(datasourceDto);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 可测试连接的构造
     */
    public ElasticsearchExecutor() {
        // ExecutorFactory.buildWithoutConnection uses this constructor, where no decrypted
        // datasource is available.
        this.operation = new ElasticsearchQueryImpl();
    }

    /**
     * The result holds the table list under "table" and the column list under "columns". Callers
     * can tell three outcomes apart: an empty object means no connection, null means a query
     * threw, and a filled object means success.
     */
    @Override
    public JSONObject metaExecutor(List<CollectConfigDto> configList) {
        JSONObject jsonObject = new JSONObject();
        boolean connection = this.operation.createConnection();
        if (!connection) {
            //创建连接失败,直接返回
            return jsonObject;
        }

        try {
            // Both queries share one open connection and run in turn. If the column query throws,
            // the table list already fetched is discarded and the method returns null.
            List<TableCollectDto> tableCollectDtoList = this.operation.queryTableInfo(configList);
            List<TableColumnsCollectDto> tableColumnsCollectDtoList = this.operation.queryColumnInfo(configList);

            jsonObject.put("table", tableCollectDtoList);
            jsonObject.put("columns", tableColumnsCollectDtoList);

            return jsonObject;
        } catch (Exception e) {
            log.error("elasticsearch collect executor error,{}", e);
            return null;
        } finally {
            // This closes the connection on both the success and the exception paths. The early
            // return above never opened a connection, so it skips this.
            this.operation.closeConnection();
        }
    }

    /**
     * Null input or a null table name gives null without connecting, and a failed connection gives
     * an empty list. Exceptions from querySampleData are not caught; they reach the caller after
     * the finally block closes the connection.
     */
    @Override
    public List<Map<String, Object>> sampleExecutor(SampleDataCollectionVO sampleDataCollectionVO) {
        if (Optional.ofNullable(sampleDataCollectionVO).isPresent() && Optional.ofNullable(sampleDataCollectionVO.getTableName()).isPresent()) {
            boolean connection = this.operation.createConnection();
            if (!connection) {
                return new ArrayList<>();
            }
            try {
                return this.operation.querySampleData(sampleDataCollectionVO);
            } finally {
                this.operation.closeConnection();
            }
        }
        return null;
    }

    /**
     * The guard matches sampleExecutor, but a failed connection yields null instead of an empty
     * list. Null here therefore means either missing input or no connection.
     */
    @Override
    public List<Map<String, Object>> sampleCountExecutor(SampleDataCollectionVO sampleDataCollectionVO) {
        if (Optional.ofNullable(sampleDataCollectionVO).isPresent() && Optional.ofNullable(sampleDataCollectionVO.getTableName()).isPresent()) {
            boolean connection = this.operation.createConnection();
            if (!connection) {
                return null;
            }

            try {
                return this.operation.querySampleCount(sampleDataCollectionVO);
            } finally {
                this.operation.closeConnection();
            }
        }
        return null;
    }

    /**
     * There is no separate execution path; statements run through executeQuery and come back as a
     * query result list.
     */
    @Override
    public ExecuteResultVo executeSql(String sql) {

        return this.executeQuery(sql);
    }

    /**
     * This method never returns null. For example, a failed connection gives success false with
     * "Elastic create connection failed!", and no query is attempted.
     */
    @Override
    public ExecuteResultVo executeQuery(String sql) {
        ExecuteResultVo executeResultVo = new ExecuteResultVo();

        boolean connection = this.operation.createConnection();
        if (!connection) {
            String errorMsg = "Elastic create connection failed!";
            executeResultVo.setSuccess(Boolean.FALSE);
            executeResultVo.setErrorMsg(errorMsg);
            return executeResultVo;
        }

        try {
            List<Map<String, Object>> resultList = this.operation.executeQuery(sql);

            executeResultVo.setQueryResultList(resultList);
            executeResultVo.setSuccess(Boolean.TRUE);

            return executeResultVo;
        } catch (Exception e) {
            // e.getMessage() can be null, so errorMsg may be null even when success is false.
            log.error("Elastic execute sql failed|{}", e);
            executeResultVo.setSuccess(Boolean.FALSE);
            executeResultVo.setErrorMsg(e.getMessage());
            return executeResultVo;
        } finally {
            this.operation.closeConnection();
        }
    }

    /**
     * The success flag is the operation's boolean for this execute type. If the operation returns
     * false without throwing, errorMsg stays unset.
     */
    @Override
    public ExecuteResultVo executeSqlOfType(String sql, IExecuteTypeEnum executeTypeEnum) {
        ExecuteResultVo executeResultVo = new ExecuteResultVo();

        boolean connection = this.operation.createConnection();
        if (!connection) {
            String errorMsg = "Elastic create connection failed!";
            executeResultVo.setSuccess(Boolean.FALSE);
            executeResultVo.setErrorMsg(errorMsg);
            return executeResultVo;
        }

        try {
            boolean isSuccess = this.operation.executeSqlOfType(sql, executeTypeEnum);
            executeResultVo.setSuccess(isSuccess);
            return executeResultVo;
        } catch (Exception e) {
            log.error("Elastic execute failed|{}", e);
            executeResultVo.setSuccess(Boolean.FALSE);
            executeResultVo.setErrorMsg(e.getMessage());
            return executeResultVo;
        } finally {
            this.operation.closeConnection();
        }
    }

    @Override
    public void closeResource() {
        this.operation.closeConnection();
    }

    /**
     * Returns NOT_SUPPORT whatever the arguments, without connecting.
     */
    @Override
    public UpdateTableCNameResultEnum updateTableCName(String tableName, String newTableComment) {
        return UpdateTableCNameResultEnum.NOT_SUPPORT;
    }

    /**
     * Returns an empty JSONObject when no connection opens. Otherwise it returns the operation's
     * table list and closes the connection after that call returns; an exception from it
     * propagates to the caller.
     */
    @Override
    public JSONObject getTableList(TableDto tableDto) {
        boolean connection = this.operation.createConnection();
        if (!connection) {
            return new JSONObject();
        }

        JSONObject tableList = this.operation.getTableList(tableDto);
        this.operation.closeConnection();

        return tableList;
    }

    @Override
    public JSONObject getTableDetail(String tableName) {
        boolean connection = this.operation.createConnection();
        if (!connection) {
            return new JSONObject();
        }

        JSONObject tableDetail = this.operation.getTableDetail(tableName);
        this.operation.closeConnection();

        return tableDetail;
    }

    @Override
    public ResultVO datasourceAddParamCheck(DatasourceDto datasourceDto) {
        return this.operation.datasourceAddParamCheck(datasourceDto);
    }

    @Override
    public DatasourceDto buildConnectionParams(DatasourceDto datasourceDto) {
        return this.operation.buildConnectionParams(datasourceDto);
    }

    /**
     * Returns true only if createConnection succeeded, and the connection is closed straight after
     * whatever the outcome.
     */
    @Override
    public Boolean testConnection() {
        boolean connection = this.operation.createConnection();
        this.operation.closeConnection();
        return connection;
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        this.operation.createConnection();

        Integer rowsCount = this.operation.tableTotalRowsCount(tableRowsCountDto);
        this.operation.closeConnection();

        return rowsCount;
    }

    /**
     * Returns false at once, without connecting or touching the response.
     */
    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        return false;
    }

    /**
     * Returns null when no connection opens; otherwise the metadata comes straight from the
     * operation.
     */
    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        boolean connection = this.operation.createConnection();
        if (!connection) {
            return null;
        }

        return this.operation.getResultSetMetaData(sql);
    }


}
