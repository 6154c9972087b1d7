/*
 * Exposes an FTP datasource to the collection framework through one FtpConnection built in the
 * constructor. Opening, closing and file download are delegated to that connection, and
 * getFileMetaData turns its directory listing into FileCollectDto objects. The no-arg constructor
 * leaves the connection null, which closeConnection treats as already closed.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector;

import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionFactory;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionType;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.FtpConnection;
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

public class FtpQueryImpl extends AbstractCollector {

    private static final Logger log = LoggerFactory.getLogger(FtpQueryImpl.class);
    private FtpConnection connection;

    private DatasourceDto datasourceDto;

    public FtpQueryImpl(DatasourceDto datasourceDto) {
        this.connection = (FtpConnection) ConnectionFactory.build(ConnectionType.FtpClient, datasourceDto);
        this.datasourceDto = datasourceDto;
    }

    /**
     * Leaves connection and datasourceDto null, so only closeConnection is usable on such an
     * instance.
     */
    public FtpQueryImpl() {
    }

    @Override
    public boolean createConnection() {
        return this.connection.createConnection();
    }

    @Override
    public boolean closeConnection() {
        if (Optional.ofNullable(this.connection).isPresent()) {
            return this.connection.closeConnection();
        }
        return true;
    }

    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        return this.connection.downloadFile(bucketName, filePath, fileName, response, protocol);
    }

    @Override
    public List<FileCollectDto> getFileMetaData(String fileDir) {
        List<FileCollectDto> list = new ArrayList<>();
        try {
            List<FileProperties> fileProperties = this.connection.listFilesProperties(fileDir, "*");
            for (FileProperties file : fileProperties) {
                FileCollectDto dto = new FileCollectDto();
                // Spring BeanUtils.copyProperties copies each readable FileProperties property
                // into a writable FileCollectDto property with the same name and a compatible
                // type; other target properties stay unset.
                BeanUtils.copyProperties(file, dto);
                list.add(dto);
            }
            return list;
        } catch (Exception e) {
            log.error("获取文件");
            // Any failure while listing or copying returns null, while an empty listing returns an
            // empty list, so callers can tell the two apart.
            return null;
        }
    }


}
