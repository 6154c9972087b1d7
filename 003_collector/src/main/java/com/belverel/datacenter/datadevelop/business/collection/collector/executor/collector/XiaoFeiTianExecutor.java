/*
 * Adapts the executor contract to a source reached through XiaoFeiTianQueryImpl, overriding only
 * connection testing, row counting, file download, parameter checks and resource release. Each of
 * these calls opens a connection on the single final collector before delegating. testConnection
 * and tableTotalRowsCount close it again themselves. downloadFile leaves it open, so release goes
 * through closeResource.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.belverel.datacenter.datadevelop.business.collection.collector.operation.ICollector;
import com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector.XiaoFeiTianQueryImpl;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.metadata.collection.TableRowsCountDto;

import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

/**
 * XiaoFeiTian Executor实现类
 *
 */
@Slf4j
public class XiaoFeiTianExecutor extends AbstractExecutor {

    /**
     * Final, so the collector chosen at construction serves every call on this executor.
     */
    private final ICollector operation;

    public XiaoFeiTianExecutor(DatasourceDto datasourceDto) {
        // Checked exceptions from building the collector are rethrown unchecked, so a failed setup
        // prevents construction.
        try {
            operation = new XiaoFeiTianQueryImpl(datasourceDto);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public XiaoFeiTianExecutor() {
        operation = new XiaoFeiTianQueryImpl();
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
        // Closed immediately; the result only tells whether opening worked.
        operation.closeConnection();
        return connection;
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        // 创建数据库连接
        boolean connection = operation.createConnection();
        if (!connection) {
            log.error("Create XiaoFeiTian connection Failed!");
            // A failed connection is logged and reported as a count of 0, which callers cannot
            // tell apart from an empty table.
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
            log.error("Create XiaoFeiTian connection Failed!");
            return false;
        }
        // The file is written through the given response by the collector, and the connection is
        // not closed here.
        return operation.downloadFile(bucketName, filePath, fileName, response, protocol);

    }
}
