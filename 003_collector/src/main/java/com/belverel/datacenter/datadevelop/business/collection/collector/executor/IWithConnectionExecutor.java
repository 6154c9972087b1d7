package com.belverel.datacenter.datadevelop.business.collection.collector.executor;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.IExecuteTypeEnum;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.UpdateTableCNameResultEnum;
import com.belverel.datacenter.datadevelop.business.collection.collector.vo.ExecuteResultVo;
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
 * 连接数据源的执行器：测试连接、元数据采集、数据采样、执行 SQL、表信息与文件下载
 */
public interface IWithConnectionExecutor {

    /**
     * 测试连接
     *
     * @return 是否连通
     */
    Boolean testConnection();

    /**
     * 采集元数据（表、字段、主键、外键、索引、视图、分区）
     *
     * @param configList 表名过滤配置
     * @return 采集结果
     */
    JSONObject metaExecutor(List<CollectConfigDto> configList);

    /**
     * 采集文件元数据
     *
     * @param fileDir 目录
     * @return 文件列表
     */
    List<FileCollectDto> fileMetaExecutor(String fileDir);

    /**
     * 数据采样
     *
     * @param sampleDataCollectionVO 采样参数
     * @return 样例数据
     */
    List<Map<String, Object>> sampleExecutor(SampleDataCollectionVO sampleDataCollectionVO);

    /**
     * 采样数据总数
     *
     * @param sampleDataCollectionVO 采样参数
     * @return 总数
     */
    List<Map<String, Object>> sampleCountExecutor(SampleDataCollectionVO sampleDataCollectionVO);

    /**
     * 执行 SQL
     *
     * @param sql 语句
     * @return 执行结果
     */
    ExecuteResultVo executeSql(String sql);

    /**
     * 执行查询 SQL
     *
     * @param sql 语句
     * @return 执行结果
     */
    ExecuteResultVo executeQuery(String sql);

    /**
     * 按类型执行
     *
     * @param sql             语句
     * @param executeTypeEnum 执行类型
     * @return 执行结果
     */
    ExecuteResultVo executeSqlOfType(String sql, IExecuteTypeEnum executeTypeEnum);

    /**
     * 释放资源
     */
    void closeResource();

    /**
     * 更新表中文名
     *
     * @param tableName       表名
     * @param newTableComment 新注释
     * @return 更新结果
     */
    UpdateTableCNameResultEnum updateTableCName(String tableName, String newTableComment);

    /**
     * 分页获取数据库表
     *
     * @param tableDto 分页与关键字
     * @return 表列表
     */
    JSONObject getTableList(TableDto tableDto);

    /**
     * 获取表详细信息
     *
     * @param tableName 表名
     * @return 表信息与字段列表
     */
    JSONObject getTableDetail(String tableName);

    /**
     * 表的总数据量
     *
     * @param tableRowsCountDto 表名等参数
     * @return 行数
     */
    Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto);

    /**
     * 下载文件
     *
     * @param bucketName 桶名
     * @param filePath   文件路径
     * @param fileName   文件名
     * @param response   响应
     * @param protocol   协议
     * @return 是否成功
     */
    boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol);

    /**
     * 查询结果的元数据
     *
     * @param sql 查询语句
     * @return 元数据
     */
    ResultSetMetaData getResultSetMetaData(String sql);
}
