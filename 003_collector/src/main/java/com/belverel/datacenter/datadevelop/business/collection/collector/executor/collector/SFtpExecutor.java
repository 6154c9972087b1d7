/*
 * Wraps an SFtpQueryImpl collector behind the executor contract, covering connection testing,
 * parameter checks, row counts, file download and file-metadata listing. Each call works through
 * the single operation field, opening a connection before it delegates. Most methods close the
 * connection afterwards. Errors show up as false, an empty list or null rather than as exceptions.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.belverel.datacenter.datadevelop.business.collection.collector.operation.ICollector;
import com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector.SFtpQueryImpl;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.metadata.collection.TableRowsCountDto;
import com.belverel.entity.metadata.job.dto.FileCollectDto;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SFtpExecutor extends AbstractExecutor {
    private final ICollector operation;

    /**
     * Any exception from building the collector for this data source is rethrown, wrapped in a
     * RuntimeException.
     */
    public SFtpExecutor(DatasourceDto datasourceDto) {
        try {
            operation = new SFtpQueryImpl(datasourceDto);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public SFtpExecutor() {
        operation = new SFtpQueryImpl();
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

    /**
     * The result is only whether createConnection succeeded; the connection is closed straight
     * away.
     */
    @Override
    public Boolean testConnection() {
        boolean connection = operation.createConnection();
        operation.closeConnection();
        return connection;
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        operation.createConnection();
        Integer rowsCount = operation.tableTotalRowsCount(tableRowsCountDto);
        operation.closeConnection();
        return rowsCount;
    }

    /**
     * Logs and returns false if the connection fails. Otherwise it returns the collector's own
     * result, with the bucket, path, name, response and protocol passed through unchanged.
     */
    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        boolean connection = operation.createConnection();
        if (!connection) {
            log.error("Create FTP connection Failed!");
            return false;
        }
        return operation.downloadFile(bucketName, filePath, fileName, response, protocol);
    }

    /**
     * Lists file metadata under fileDir. It gives an empty list if the connection fails, and null
     * if the collector throws, after logging and closing the connection.
     */
    @Override
    public List<FileCollectDto> fileMetaExecutor(String fileDir) {
        boolean connection = operation.createConnection();
        if (!connection) return new ArrayList<>();
        try {
            return operation.getFileMetaData(fileDir);
        } catch (Exception e) {
            log.error("SFTP collect executor error,{}", e);
        } finally {
            operation.closeConnection();
        }
        return null;
    }
}
