/*
 * Serves an object-storage datasource by handing connection handling, row counting and file
 * download to an AliyunOSSConnection that ConnectionFactory builds from the datasource. Every
 * other ICollector operation keeps the AbstractCollector default.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector;

import com.belverel.datacenter.datadevelop.business.collection.collector.connection.AliyunOSSConnection;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionFactory;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionType;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.metadata.collection.TableRowsCountDto;

import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

public class AliyunOSSImpl extends AbstractCollector {
    private AliyunOSSConnection connection;
    private DatasourceDto datasourceDto;

    public AliyunOSSImpl(DatasourceDto datasourceDto) {
        // The factory result is cast, so it must be an AliyunOSSConnection for the AliyunOSS type
        // or construction throws ClassCastException.
        this.connection = (AliyunOSSConnection) ConnectionFactory.build(ConnectionType.AliyunOSS, datasourceDto);
        this.datasourceDto = datasourceDto;
    }

    /**
     * Leaves the connection null, so closeConnection reports success and the other overrides need
     * the datasource constructor.
     */
    public AliyunOSSImpl() {
    }

    @Override
    public boolean createConnection() {
        return this.connection.createConnection();
    }

    @Override
    public boolean closeConnection() {
        if (Optional.ofNullable(connection).isPresent()) {
            return connection.closeConnection();
        } else {
            return true;
        }
    }

    /**
     * 获取表数据总量
     *
     * @param tableRowsCountDto
     * @return
     */
    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        return connection.tableTotalRowsCount(tableRowsCountDto);
    }

    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        // Passes all arguments unchanged, and the connection writes the file to the HTTP response.
        return connection.downloadFile(bucketName, filePath, fileName, response, protocol);
    }
}
