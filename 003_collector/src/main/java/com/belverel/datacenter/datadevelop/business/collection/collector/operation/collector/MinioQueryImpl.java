/*
 * Wraps a MinIO connection that ConnectionFactory builds from a datasource, and passes each
 * collector operation on to it. The connection is made once, in the constructor. getFileMetaData
 * turns the connection's file listing into FileCollectDto objects. It returns null when the
 * listing or copying fails.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector;

import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionFactory;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionType;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.MinioConnection;
import com.belverel.datacenter.datadevelop.business.collection.collector.vo.FileProperties;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.metadata.job.dto.FileCollectDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

public class MinioQueryImpl extends AbstractCollector {

    private static final Logger log = LoggerFactory.getLogger(MinioQueryImpl.class);

    private MinioConnection connection;
    private DatasourceDto datasourceDto;

    public MinioQueryImpl(DatasourceDto datasourceDto) {
        // The factory is asked for the MINIO type and the result is cast to MinioConnection; any
        // other returned type fails here with a ClassCastException.
        this.connection = (MinioConnection) ConnectionFactory.build(ConnectionType.MINIO, datasourceDto);
        this.datasourceDto = datasourceDto;
    }

    /**
     * Leaves both connection and datasourceDto null.
     */
    public MinioQueryImpl() {
    }

    @Override
    public boolean createConnection() {
        return connection.createConnection();
    }

    @Override
    public boolean closeConnection() {
        // With no connection there is nothing to close, so this reports success.
        if (Optional.ofNullable(connection).isPresent()) {
            return connection.closeConnection();
        }
        return true;
    }

    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {

        return connection.downloadFile(bucketName, filePath, fileName, response, protocol);
    }

    /**
     * 获取文件元数据信息
     */
    @Override
    public List<FileCollectDto> getFileMetaData(String fileDir) {
        List<FileCollectDto> list = new ArrayList<>();
        try {
            List<FileProperties> fileProperties = connection.listFilesProperties(fileDir, "*");
            for (FileProperties file : fileProperties) {
                FileCollectDto dto = new FileCollectDto();
                // Copies each readable property of file onto the writable property of dto with the
                // same name and a compatible type; other dto fields keep their defaults.
                BeanUtils.copyProperties(file, dto);
                list.add(dto);
            }
        } catch (Exception e) {
            log.error("获取文件");
            // Any failure discards the partly built list and gives callers null, while an empty
            // listing still yields an empty list.
            return null;
        }
        return list;
    }
}
