/*
 * Gives every IConnection method a do-nothing default, so a concrete connection overrides only the
 * operations its backend supports. The defaults signal "unsupported" by returning false, null or
 * zero. The one exception is closeConnection, which reports success because there is nothing to
 * release. Callers must therefore check for null lists, JSON objects and streams. They must also
 * read false from createConnection as a failed connection rather than expect an exception.
 */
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

public abstract class AbstractConnection implements IConnection {

    @Override
    public Boolean createConnection() {
        // False means no connection was opened. Subclasses that reach a real backend replace this.
        return false;
    }

    @Override
    public List<Map<String, Object>> queryList(String sql) {
        return null;
    }

    @Override
    public Boolean closeConnection() {
        return true;
    }

    @Override
    public boolean execute(String sql) {
        return false;
    }

    @Override
    public boolean execute(String sql, IExecuteTypeEnum executeTypeEnum) {
        return false;
    }

    @Override
    public String getCatalog() {
        return null;
    }

    @Override
    public JSONObject getTableList(TableDto tableDto) {
        return null;
    }

    @Override
    public JSONObject getTableDetail (String tableName) {
        return null;
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        // Zero is returned as though the table were empty, so an unsupported count looks the same
        // as a genuinely empty table.
        return 0;
    }

    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        return false;
    }

    @Override
    public Connection getConnection() {
        return null;
    }

    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        return null;
    }

    @Override
    public InputStream readFile(String filePath) throws Exception {
        return null;
    }

    @Override
    public boolean writerFile(InputStream inputStream, String filePath) throws Exception {
        return false;
    }

    @Override
    public List<FileProperties> listFilesProperties(String fileRootDir, String fileRuler) throws Exception {
        return null;
    }

    @Override
    public FileProperties listFileProperties(String filePath, String fileRelativePath) throws Exception {
        return null;
    }
}
