/*
 * A base executor that implements both the connection-based and the connection-less executor
 * interfaces, so a subclass overrides only what its data source supports. Each default has a fixed
 * meaning. Queries, metadata and result methods return null. Connection testing and file download
 * return false. The row count is 0, a table comment update returns NOT_SUPPORT, and closing
 * resources does nothing. Parameter checking always succeeds and connection parameters pass
 * through unchanged, so these two defaults never block adding a data source. Callers must expect
 * null from any operation that a subclass does not override.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.IExecuteTypeEnum;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.UpdateTableCNameResultEnum;
import com.belverel.datacenter.datadevelop.business.collection.collector.executor.IWithConnectionExecutor;
import com.belverel.datacenter.datadevelop.business.collection.collector.executor.IWithoutConnectionExecutor;
import com.belverel.datacenter.datadevelop.business.collection.collector.vo.ExecuteResultVo;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.datacenter.datadevelop.business.util.utils.ResultVOUtil;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.datasourcemanager.dto.TableDto;
import com.belverel.entity.metadata.collection.SampleDataCollectionVO;
import com.belverel.entity.metadata.collection.TableRowsCountDto;
import com.belverel.entity.metadata.job.dto.CollectConfigDto;
import com.belverel.entity.metadata.job.dto.FileCollectDto;

import java.sql.ResultSetMetaData;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * 执行器默认实现，数据源不支持的操作取默认值
 */
public abstract class AbstractExecutor implements IWithConnectionExecutor, IWithoutConnectionExecutor {

    @Override
    public Boolean testConnection() {
        // Reports failure, so a type that does not override this never passes a connection test.
        return false;
    }

    @Override
    public JSONObject metaExecutor(List<CollectConfigDto> configList) {
        return null;
    }

    @Override
    public List<FileCollectDto> fileMetaExecutor(String fileDir) {
        return null;
    }

    @Override
    public List<Map<String, Object>> sampleExecutor(SampleDataCollectionVO sampleDataCollectionVO) {
        return null;
    }

    @Override
    public List<Map<String, Object>> sampleCountExecutor(SampleDataCollectionVO sampleDataCollectionVO) {
        return null;
    }

    @Override
    public ExecuteResultVo executeSql(String sql) {
        return null;
    }

    @Override
    public ExecuteResultVo executeQuery(String sql) {
        return null;
    }

    @Override
    public ExecuteResultVo executeSqlOfType(String sql, IExecuteTypeEnum executeTypeEnum) {
        return null;
    }

    @Override
    public void closeResource() {
    }

    @Override
    public UpdateTableCNameResultEnum updateTableCName(String tableName, String newTableComment) {
        return UpdateTableCNameResultEnum.NOT_SUPPORT;
    }

    @Override
    public JSONObject getTableList(TableDto tableDto) {
        return null;
    }

    @Override
    public JSONObject getTableDetail(String tableName) {
        return null;
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        // Unlike the null defaults, 0 cannot be told apart from a real empty table.
        return 0;
    }

    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        return false;
    }

    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        return null;
    }

    @Override
    public ResultVO datasourceAddParamCheck(DatasourceDto datasourceDto) {
        // Accepts any parameters and returns a success result with no data.
        return ResultVOUtil.success();
    }

    @Override
    public DatasourceDto buildConnectionParams(DatasourceDto datasourceDto) {
        // Returns the very object it was given, unmodified.
        return datasourceDto;
    }
}
