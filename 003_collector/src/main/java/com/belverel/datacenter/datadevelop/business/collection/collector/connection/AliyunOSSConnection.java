/*
 * Adapts an Aliyun OSS object store to the connection interface. createConnection builds an
 * OSSClient from the DTO's host, port and credentials, and checks it by listing buckets.
 * downloadFile copies an object either to a local temp file or into an HTTP response, and
 * closeConnection shuts the client down. The SQL and table methods return null, false or 0.
 * downloadFile relies on ossClient having been set by createConnection.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.connection;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;

import com.alibaba.fastjson2.JSONObject;
import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.Bucket;
import com.aliyun.oss.model.OSSObject;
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

public class AliyunOSSConnection extends AbstractConnection {

    private static final Logger log = LoggerFactory.getLogger(AliyunOSSConnection.class);


    private OSSClient ossClient;

    private final DatasourceDto datasourceDto;

    public AliyunOSSConnection (DatasourceDto datasourceDto){this.datasourceDto = datasourceDto;}


    @Override
    public Boolean createConnection() {
        String endPoint;
        if (datasourceDto.getHost().trim().indexOf("http") > -1){
            endPoint = datasourceDto.getHost() + ":" + datasourceDto.getPort();
        }else {
            endPoint = "http://"+datasourceDto.getHost() + ":" + datasourceDto.getPort();
        }

        try {

            // The DTO's username and password act as the access key id and secret, and CNAME
            // support is turned off.
            ossClient = new OSSClient(
                    endPoint,
                    datasourceDto.getDatasourceUsername(),
                    datasourceDto.getDatasourcePassword(),
                    new ClientConfiguration().setSupportCname(false));
            // Listing buckets is a round trip that proves the endpoint and credentials work. Any
            // non-null list, even an empty one, gives true. ossClient is already assigned at this
            // point, so closeConnection can shut it down even after a failed check.
            List<Bucket> list =  ossClient.listBuckets();

            if (null != list && list.size() >= 0)
                return true;

        } catch (Exception e){
            log.error(
                    "Connect aliyunOSS error! endPoint is:"+endPoint, e
            );

        }
        return false;
    }

    @Override
    public List<Map<String, Object>> queryList(String sql) {
        return null;
    }

    @Override
    public Boolean closeConnection() {
        // The null check lets close run safely when createConnection was never called.
        if (ossClient != null) {
            ossClient.shutdown();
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

    /**
     * Fetches the object at bucketName/filePath. Its content stream is closed in the finally block
     * on every path, both branches included.
     */
    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        InputStream is = null;
        try {
            OSSObject ossObject = ossClient.getObject(bucketName, filePath);

            is = ossObject.getObjectContent();
            // For "soap", the object is written under a fixed temp directory, keeping filePath as
            // its relative path, with parent directories created first. The method then returns
            // true without touching response or fileName.
            if (StringUtils.equals("soap", protocol)){
                //soap 请求的文件写入本地临时目录
                String tempDir = "/data/file/temp/soap/";
                File file = FileUtil.file(tempDir, filePath);
                FileUtil.mkdir(file.getParent());
                try (FileOutputStream out = new FileOutputStream(file)) {
                    IoUtil.copy(is, out);
                }
                return true;
            }

            // Otherwise the whole object is buffered in memory through 4 KB reads before any byte
            // reaches the response, so memory use grows with object size.
            byte[] buf = new byte[1024 * 4];
            try (FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
                int len;
                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
                os.flush();
                final byte[] bytes = os.toByteArray();
                response.setCharacterEncoding("utf-8");
                response.setContentType("application/octet-stream;charset=utf-8");
                log.info("download file:{}", fileName);
                // The file name is URL-encoded as UTF-8 for the header. URLEncoder turns spaces
                // into '+'.
                response.addHeader("Content-Disposition", "attachment;fileName=" + URLEncoder.encode(fileName, "UTF-8"));
                ServletOutputStream stream = response.getOutputStream();
                stream.write(bytes);
                stream.flush();
            }
            return true;
        }catch (Exception e){
            log.error("Download AliyunOSS File failed !", e);
            return false;
        } finally {
            IoUtil.close(is);
        }
    }



    @Override
    public Connection getConnection() {
        return null;
    }

    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        return null;
    }



}
