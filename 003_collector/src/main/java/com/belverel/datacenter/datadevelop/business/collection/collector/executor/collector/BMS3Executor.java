package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.belverel.datacenter.datadevelop.business.collection.collector.operation.ICollector;
import com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector.BMS3QueryImpl;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.metadata.collection.TableRowsCountDto;

import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

/**
 * 北明 S3 执行器
 *
 */
@Slf4j
public class BMS3Executor extends AbstractExecutor {

    private final ICollector operation;

    public BMS3Executor(DatasourceDto datsasourceDto) {
        try {
            operation = new BMS3QueryImpl(datsasourceDto);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public BMS3Executor() {
        operation = new BMS3QueryImpl();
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
        return connection;
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        // 创建数据库连接
        boolean connection = operation.createConnection();
        if (!connection) {
            log.error("Create BMS3 connection Failed!");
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
            log.error("Create BMS3 connection Failed!");
            return false;
        }
        return operation.downloadFile(bucketName, filePath, fileName, response, protocol);

    }
}
