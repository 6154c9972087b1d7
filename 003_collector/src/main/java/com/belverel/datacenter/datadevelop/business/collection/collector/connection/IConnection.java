package com.belverel.datacenter.datadevelop.business.collection.collector.connection;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.IExecuteTypeEnum;
import com.belverel.datacenter.datadevelop.business.collection.collector.vo.FileProperties;
import com.belverel.entity.datasourcemanager.dto.TableDto;
import com.belverel.entity.metadata.collection.TableRowsCountDto;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * 数据源连接
 */
public interface IConnection {

    /**
     * 创建连接
     *
     * @return 是否成功
     */
    Boolean createConnection();

    /**
     * 执行查询
     *
     * @param sql 查询语句
     * @return 结果行
     */
    List<Map<String, Object>> queryList(String sql);

    /**
     * 关闭连接
     *
     * @return 是否成功
     */
    Boolean closeConnection();

    /**
     * 执行语句
     *
     * @param sql 语句
     * @return 是否成功
     */
    boolean execute(String sql);

    /**
     * 按类型执行
     *
     * @param sql             语句
     * @param executeTypeEnum 执行类型
     * @return 是否成功
     */
    boolean execute(String sql, IExecuteTypeEnum executeTypeEnum);

    /**
     * 当前库名
     *
     * @return 库名
     */
    String getCatalog();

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
     * JDBC 连接
     *
     * @return 连接
     */
    Connection getConnection();

    /**
     * 查询结果的元数据
     *
     * @param sql 查询语句
     * @return 元数据
     */
    ResultSetMetaData getResultSetMetaData(String sql);

    /**
     * 读取文件
     *
     * @param filePath 文件路径
     * @return 输入流
     */
    InputStream readFile(String filePath) throws Exception;

    /**
     * 写入文件
     *
     * @param inputStream 输入流
     * @param filePath    文件路径
     * @return 是否成功
     */
    boolean writerFile(InputStream inputStream, String filePath) throws Exception;

    /**
     * 递归列出目录下符合规则的文件属性
     *
     * @param fileRootDir 根目录
     * @param fileRuler   文件名规则
     * @return 文件属性列表
     */
    List<FileProperties> listFilesProperties(String fileRootDir, String fileRuler) throws Exception;

    /**
     * 单个文件的属性
     *
     * @param filePath         文件路径
     * @param fileRelativePath 计算相对路径的根目录
     * @return 文件属性
     */
    FileProperties listFileProperties(String filePath, String fileRelativePath) throws Exception;
}
