/*
 * Wraps an Amazon S3 SDK client for an S3-compatible object store, configured by host, port and
 * credentials from a DatasourceDto. createConnection builds the client, downloadFile is the only
 * operation that uses it, and closeConnection shuts it down. The SQL and table-metadata methods
 * return null, false or 0. With protocol "soap", a download is saved under a local temp directory.
 * Otherwise it is buffered in memory and written to the servlet response as an attachment.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.connection;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;

import com.alibaba.fastjson2.JSONObject;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.IExecuteTypeEnum;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.datasourcemanager.dto.TableDto;
import com.belverel.entity.metadata.collection.TableRowsCountDto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FastByteArrayOutputStream;

/**
 * @Description : S3连接
 */
public class BMS3Connection extends AbstractConnection {
    private static final Logger log = LoggerFactory.getLogger(BMS3Connection.class);

    /**
     * 数据源连接参数
     **/
    private final DatasourceDto datasourceDto;
    //S3连接
    private AmazonS3 s3Client;

    /**
     * Only stores the settings; the client is built later by createConnection.
     */
    public BMS3Connection(DatasourceDto datasourceDto) {
        this.datasourceDto = datasourceDto;
    }

    @Override
    public Boolean createConnection() {
        String endPoint;
        if (datasourceDto.getHost().trim().indexOf("http") > -1) {
            endPoint = datasourceDto.getHost() + ":" + datasourceDto.getPort();
        } else {
            endPoint = "http://" + datasourceDto.getHost() + ":" + datasourceDto.getPort();
        }
        try {
            ClientConfiguration config = new ClientConfiguration();
            config.withProtocol(Protocol.HTTPS);
            //每个目标服务允许的HTTP连接最大数量
            config.setMaxConnections(100);
            //确定关闭空闲连接时间
            config.setConnectionMaxIdleMillis(60 * 1000);
            //确定在关闭连接前等待数据可用的时间
            config.setSocketTimeout(30 * 1000);
            //超时请求的重试次数
            config.setMaxErrorRetry(2);

            // Path-style access addresses a bucket as a path under the endpoint rather than as a
            // subdomain. A fixed region name is supplied for request signing.
            s3Client = AmazonS3ClientBuilder.standard()
                    .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endPoint, Regions.US_EAST_2.getName()))
                    .withClientConfiguration(config)
                    .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(datasourceDto.getDatasourceUsername(), datasourceDto.getDatasourcePassword())))
                    .withPathStyleAccessEnabled(true)
                    .disableChunkedEncoding()
                    .withForceGlobalBucketAccessEnabled(true)
                    .build();

        } catch (Exception e) {
            // On failure the client stays null and false is returned.
            log.error("Connect aliyunOSS error! endPoint is:" + endPoint, e);
            return false;
        }
        return true;
    }

    @Override
    public List<Map<String, Object>> queryList(String sql) {
        return null;
    }

    @Override
    public Boolean closeConnection() {
        // The null check lets close be called even when createConnection failed or never ran.
        if (s3Client != null) {
            s3Client.shutdown();
        }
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
    public JSONObject getTableDetail(String tableName) {
        return null;
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        return 0;
    }

    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        InputStream is = null;
        try {
            GetObjectRequest request = new GetObjectRequest(bucketName, filePath);
            // The assert only runs when assertions are enabled; otherwise a null client throws
            // inside getObject, and the catch returns false.
            assert s3Client != null;
            S3Object s3Object = s3Client.getObject(request);
            is = s3Object.getObjectContent();
            // For "soap", the object is written to the temp directory under its own key path, with
            // parent folders created, and the response is left untouched.
            if (StringUtils.equals("soap", protocol)) {
                String tempDir = "/data/file/temp/soap/";
                File file = FileUtil.file(tempDir, filePath);
                FileUtil.mkdir(file.getParent());
                try (FileOutputStream out = new FileOutputStream(file)) {
                    IoUtil.copy(is, out);
                }
                return true;
            }

            // The whole object is read into memory before anything is sent, so heap use grows with
            // object size.
            byte[] buf = new byte[4096];
            int len;
            // 创建一个文档流对象
            try (FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
                os.flush();
                // 将输出流转换为byte[]字节数组
                byte[] bytes = os.toByteArray();
                response.setCharacterEncoding("utf-8");
                response.setContentType("application/octet-stream;charset=utf-8");
                log.info("download file:{}", fileName);
                // URLEncoder encodes the name as form data, so spaces become '+' in the header
                // value.
                response.addHeader(
                        "Content-Disposition",
                        "attachment;fileName=" + URLEncoder.encode(fileName, "UTF-8"));

                ServletOutputStream stream = response.getOutputStream();
                stream.write(bytes);
                stream.flush();
            }
        } catch (Exception e) {
            // Any failure, including a missing object or a write error, is logged and reported as
            // false.
            log.error("Download Northwind S3 File failed !", e);
            return false;
        } finally {
            // The object stream is closed on every path, including the early "soap" return.
            IoUtil.close(is);
        }
        return true;
    }

    @Override
    public Connection getConnection() {
        // Object storage has no JDBC connection, so this always returns null.
        return null;
    }

    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        return null;
    }
}
