/*
 * Gives every ICollector method a do-nothing default, so a concrete collector overrides only the
 * operations its source supports. Every query or metadata method returns null and every action
 * method returns false. The row count is 0, the parameter check always succeeds, and
 * connection-parameter building returns its argument. A null or false result can therefore mean
 * that a subclass kept the default rather than that a real operation found nothing or failed.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.IExecuteTypeEnum;
import com.belverel.datacenter.datadevelop.business.collection.collector.operation.ICollector;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.datacenter.datadevelop.business.util.utils.ResultVOUtil;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.datasourcemanager.dto.TableDto;
import com.belverel.entity.metadata.collection.SampleDataCollectionVO;
import com.belverel.entity.metadata.collection.TableRowsCountDto;
import com.belverel.entity.metadata.job.dto.CollectConfigDto;
import com.belverel.entity.metadata.job.dto.FileCollectDto;
import com.belverel.entity.metadata.job.dto.TableCollectDto;
import com.belverel.entity.metadata.job.dto.TableColumnsCollectDto;
import com.belverel.entity.metadata.job.dto.TableForeignKeyCollectDto;
import com.belverel.entity.metadata.job.dto.TableIndexCollectDto;
import com.belverel.entity.metadata.job.dto.TablePrimaryKeyCollectDto;
import com.belverel.entity.metadata.job.dto.TableViewCollectDto;

import java.sql.ResultSetMetaData;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCollector implements ICollector {
    private static final Logger log = LoggerFactory.getLogger(AbstractCollector.class);

    /**
     * Returns null rather than an empty list, as do the other collection queries below, so callers
     * of an unsupported source must check for null before iterating.
     */
    @Override
    public List<TableCollectDto> queryTableInfo(List<CollectConfigDto> configList) {
        return null;
    }

    @Override
    public List<TableColumnsCollectDto> queryColumnInfo(List<CollectConfigDto> configList) {
        return null;
    }

    @Override
    public List<TablePrimaryKeyCollectDto> queryPrimaryKey(List<CollectConfigDto> configList) {
        return null;
    }

    @Override
    public List<TableForeignKeyCollectDto> queryForeignInfo(List<CollectConfigDto> configList) {
        return null;
    }

    @Override
    public List<TableIndexCollectDto> queryIndex(List<CollectConfigDto> configList) {
        return null;
    }

    @Override
    public List<TableViewCollectDto> queryView(List<CollectConfigDto> configList) {
        return null;
    }

    @Override
    public String queryDdl(String tableName) {
        return null;
    }

    @Override
    public List<Map<String, Object>> querySampleData(SampleDataCollectionVO sampleDataCollectionVO) {
        return null;
    }

    @Override
    public List<Map<String, Object>> querySampleCount(SampleDataCollectionVO sampleDataCollectionVO) {
        return null;
    }

    /**
     * Returns false as if the statement had not run; execute, executeSqlOfType and
     * updateTableCName all share this default.
     */
    @Override
    public boolean execute(String sql) {
        return false;
    }

    @Override
    public List<Map<String, Object>> executeQuery(String sql) {
        return null;
    }

    @Override
    public boolean executeSqlOfType(String sql, IExecuteTypeEnum executeTypeEnum) {
        return false;
    }

    /**
     * Both connection defaults return false, so a subclass that overrides neither looks as though
     * it failed to open and to release its connection.
     */
    @Override
    public boolean createConnection() {
        return false;
    }

    @Override
    public boolean closeConnection() {
        return false;
    }

    @Override
    public boolean updateTableCName(String tableName, String newTableComment) {
        return false;
    }

    @Override
    public JSONObject getTableList(TableDto tableDto) {
        return null;
    }

    @Override
    public JSONObject getTableDetail(String tableName) {
        return null;
    }

    /**
     * Accepts any datasource; subclasses reject missing fields by returning an error ResultVO
     * instead.
     */
    @Override
    public ResultVO datasourceAddParamCheck(DatasourceDto datasourceDto) {
        return ResultVOUtil.success();
    }

    /**
     * Returns the same object unchanged, so the datasource URL stays whatever the caller already
     * set on it.
     */
    @Override
    public DatasourceDto buildConnectionParams(DatasourceDto datasourceDto) {
        return datasourceDto;
    }

    /**
     * Zero rather than null, so a caller that unboxes this Integer gets no NullPointerException
     * from the default.
     */
    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        return 0;
    }

    /**
     * Returns false without touching the response, so nothing is written back to the client.
     */
    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        return false;
    }

    @Override
    public List<Map<String, Object>> collectPartitionInfo() {
        return null;
    }

    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        return null;
    }

    @Override
    public List<FileCollectDto> getFileMetaData(String fileDir) {
        return null;
    }
}
