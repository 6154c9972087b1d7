package com.belverel.datacenter.datadevelop.business.collection.collector.operation;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.IExecuteTypeEnum;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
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

/**
 * Operations a collector offers over one datasource. The shown implementations extend
 * AbstractCollector and override only what their source type supports. Every other method keeps
 * that class's neutral default: null for lists, objects and metadata, false for booleans, 0 for
 * the row count, success for the parameter check, and the input itself for buildConnectionParams.
 * A null or false result can therefore mean "not supported" as well as "nothing found", so check
 * for null before iterating. Boolean results are true on success. Methods taking a bare table name
 * rely on the database of the connection in use, so they assume createConnection has been called
 * first.
 */
public interface ICollector {
    /**
     * 获取表信息
     *
     * @param configList
     * @return
     */
    List<TableCollectDto> queryTableInfo(List<CollectConfigDto> configList);

    /**
     * 获取字段信息
     *
     * @param configList
     * @return
     */
    List<TableColumnsCollectDto> queryColumnInfo(List<CollectConfigDto> configList);

    /**
     * 获取表主键信息
     *
     * @param configList
     * @return
     */
    List<TablePrimaryKeyCollectDto> queryPrimaryKey(List<CollectConfigDto> configList);

    /**
     * 获取外键信息
     *
     * @param configList
     * @return
     */
    List<TableForeignKeyCollectDto> queryForeignInfo(List<CollectConfigDto> configList);

    /**
     * 获取索引信息
     *
     * @param configList
     * @return
     */
    List<TableIndexCollectDto> queryIndex(List<CollectConfigDto> configList);

    /**
     * 获取视图信息
     *
     * @param configList
     * @return
     */
    List<TableViewCollectDto> queryView(List<CollectConfigDto> configList);

    /**
     * 通过表名获取表ddl语句
     *
     * @param tableName
     * @return
     */
    String queryDdl(String tableName);

    /**
     * 获取表数据
     *
     * @param sampleDataCollectionVO
     * @return
     */
    List<Map<String, Object>> querySampleData(SampleDataCollectionVO sampleDataCollectionVO);

    /**
     * 获取表数据总数
     *
     * @param sampleDataCollectionVO
     * @return
     */
    List<Map<String, Object>> querySampleCount(SampleDataCollectionVO sampleDataCollectionVO);

    /**
     * 执行sql
     *
     * @param sql
     * @return
     */
    boolean execute(String sql);

    /**
     * 执行查询sql
     *
     * @param sql
     * @return
     */
    List<Map<String, Object>> executeQuery(String sql);

    /**
     * 按照类型执行sql
     *
     * @param sql
     * @param executeTypeEnum
     * @return
     */
    boolean executeSqlOfType(String sql, IExecuteTypeEnum executeTypeEnum);

    /**
     * 创建连接
     *
     * @return
     */
    boolean createConnection();

    /**
     * 释放连接
     *
     * @return
     */
    boolean closeConnection();

    /**
     * 更新表中文名
     *
     * @param tableName
     * @param newTableComment
     * @return
     */
    boolean updateTableCName(String tableName, String newTableComment);

    /**
     * 获取数据库表
     *
     * @param tableDto
     * @return
     */
    JSONObject getTableList(TableDto tableDto);

    /**
     * 获取选中的数据库表详细信息
     *
     * @param tableName
     * @return
     */
    JSONObject getTableDetail(String tableName);

    /**
     * 数据源添加参数校验
     *
     * @param datasourceDto
     * @return
     */
    ResultVO datasourceAddParamCheck(DatasourceDto datasourceDto);

    /**
     * 构建连接参数
     *
     * @param datasourceDto
     * @return
     */
    DatasourceDto buildConnectionParams(DatasourceDto datasourceDto);

    /**
     * 获取表的总数据量
     *
     * @param tableRowsCountDto
     * @return
     */
    Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto);

    /**
     * 下载文件
     *
     * @param bucketName
     * @param filePath
     * @param fileName
     * @param response
     * @param protocol
     * @return
     */
    boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol);

    /**
     * 获取表分区信息
     * @return
     */
    List<Map<String, Object>> collectPartitionInfo();

    /**
     * 获取查询结果的元数据
     * @param sql
     * @return
     */
    ResultSetMetaData getResultSetMetaData(String sql);

    /**
     * 获取文件元数据信息
     * @param fileDir
     * @return
     */
    List<FileCollectDto> getFileMetaData(String fileDir);
}
