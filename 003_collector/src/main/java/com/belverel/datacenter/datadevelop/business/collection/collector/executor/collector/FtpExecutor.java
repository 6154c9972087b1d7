/*
 * Adapts an ICollector built as FtpQueryImpl to the executor contract for an FTP file server. It
 * covers parameter checks, connection tests, row counts, file download and directory metadata
 * listing. testConnection, tableTotalRowsCount, downloadFile and fileMetaExecutor each open a
 * connection on the shared operation field before their delegated call. The two parameter methods
 * delegate without opening one.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.belverel.datacenter.datadevelop.business.collection.collector.operation.ICollector;
import com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector.FtpQueryImpl;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.metadata.collection.TableRowsCountDto;
import com.belverel.entity.metadata.job.dto.FileCollectDto;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description FTP 服务器执行器
 */
public class FtpExecutor extends AbstractExecutor {

    private static final Logger log = LoggerFactory.getLogger(FtpExecutor.class);
    private final ICollector operation;

    /**
     * 使用指定数据源构造
     */
    public FtpExecutor(DatasourceDto datasourceDto) {
        // Construction failures are rethrown unchecked, so either the final operation field gets
        // assigned or the constructor fails.
        try {
            this.operation = new FtpQueryImpl(datasourceDto);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 可测试连接的构造
     */
    public FtpExecutor() {
        this.operation = new FtpQueryImpl();
    }

    @Override
    public void closeResource() {
        this.operation.closeConnection();
    }

    @Override
    public ResultVO datasourceAddParamCheck(DatasourceDto datasourceDto) {
        return this.operation.datasourceAddParamCheck(datasourceDto);
    }

    @Override
    public DatasourceDto buildConnectionParams(DatasourceDto datasourceDto) {
        return this.operation.buildConnectionParams(datasourceDto);
    }

    /**
     * Reports whether createConnection succeeded and closes the connection straight after,
     * whatever the outcome.
     */
    @Override
    public Boolean testConnection() {
        boolean connection = this.operation.createConnection();
        this.operation.closeConnection();
        return connection;
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        this.operation.createConnection();

        Integer rowsCount = this.operation.tableTotalRowsCount(tableRowsCountDto);
        this.operation.closeConnection();

        return rowsCount;
    }

    /**
     * Logs and returns false when no connection opens; otherwise it returns whatever the
     * operation's downloadFile returns for this file and response.
     */
    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        boolean connection = this.operation.createConnection();
        if (!connection) {
            log.error("Create FTP connection Failed!");
            return false;
        }

        //正常情况
        return this.operation.downloadFile(bucketName, filePath, fileName, response, protocol);
    }

    /**
     * There are three outcomes: an empty list means no connection, null means reading metadata for
     * fileDir threw, and otherwise the operation's list is returned. Once connected, the finally
     * block closes the connection in both of the last two cases.
     */
    @Override
    public List<FileCollectDto> fileMetaExecutor(String fileDir) {
        boolean connection = this.operation.createConnection();
        if (!connection) {
            return new ArrayList<>();
        }

        try {
            return this.operation.getFileMetaData(fileDir);
        } catch (Exception e) {
            log.error("FTP collect executor error,{}", e);
            return null;
        } finally {
            this.operation.closeConnection();
        }
    }

}
