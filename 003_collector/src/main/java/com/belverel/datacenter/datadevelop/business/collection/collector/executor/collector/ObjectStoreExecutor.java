/*
 * Base for object-storage executors: a subclass passes in a collector and a display name, and
 * every method forwards to that collector. Calls that need a connection open one first. If that
 * fails they log the name and return a neutral value, 0 rows or false for a download, instead of
 * throwing. testConnection and tableTotalRowsCount close the connection again after use.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.belverel.datacenter.datadevelop.business.collection.collector.operation.ICollector;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.metadata.collection.TableRowsCountDto;

import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

/**
 * 对象存储执行器：连接、计数与下载委托给数据源的采集实现，阿里云 OSS、北明 S3 执行器共用
 */
@Slf4j
public abstract class ObjectStoreExecutor extends AbstractExecutor {

    private final ICollector operation;

    /**
     * 数据源名称，用于日志
     */
    private final String name;

    /**
     * Protected, so only subclasses choose the collector and name.
     */
    protected ObjectStoreExecutor(ICollector operation, String name) {
        this.operation = operation;
        this.name = name;
    }

    @Override
    public void closeResource() {
        operation.closeConnection();
    }

    @Override
    public ResultVO datasourceAddParamCheck(DatasourceDto datasourceDto) {
        return operation.datasourceAddParamCheck(datasourceDto);
    }

    @Override
    public DatasourceDto buildConnectionParams(DatasourceDto datasourceDto) {
        return operation.buildConnectionParams(datasourceDto);
    }

    @Override
    public Boolean testConnection() {
        // 创建数据库连接
        boolean connection = operation.createConnection();
        operation.closeConnection();
        // The result is the outcome of creation; closeConnection runs either way.
        return connection;
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        // 创建数据库连接
        boolean connection = operation.createConnection();
        if (!connection) {
            log.error("Create {} connection Failed!", name);
            // A failed connection returns 0, the same value an empty count would give.
            return 0;
        }
        Integer rowsCount = operation.tableTotalRowsCount(tableRowsCountDto);
        operation.closeConnection();
        return rowsCount;
    }

    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        // 创建数据库连接
        boolean connection = operation.createConnection();
        if (!connection) {
            log.error("Create {} connection Failed!", name);
            // false here means no connection; otherwise the collector's own download result is
            // returned.
            return false;
        }
        return operation.downloadFile(bucketName, filePath, fileName, response, protocol);

    }
}
