package com.belverel.datacenter.datadevelop.business.collection.collector.connection;

import com.belverel.datacenter.datadevelop.business.collection.collector.vo.FileProperties;
import com.belverel.datacenter.datadevelop.business.util.utils.FilePathUtil;
import com.belverel.datacenter.datadevelop.business.util.utils.Matcher;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.ListObjectsArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.Result;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;
import io.minio.messages.Item;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.springframework.util.FastByteArrayOutputStream;

/**
 * 〈minio工具类〉
 *
 */
@Slf4j
public class MinioConnection extends AbstractConnection {

    /**
     * Null until createConnection runs.
     */
    private MinioClient minioClient;

    private final DatasourceDto datasourceDto;
    /**
     * Replaced in the constructor by the datasource's database value.
     */
    private String bucketName = "";

    /**
     * Part size for multipart uploads of unknown length; 5 MiB is the smallest part size
     * S3-compatible stores accept.
     */
    private static final long PART_SIZE = 5 * 1024 * 1024L;

    public MinioConnection(DatasourceDto datasourceDto) {
        this.datasourceDto = datasourceDto;
        bucketName = datasourceDto.getDatabase();
    }

    @Override
    public Boolean createConnection() {
        try {
            // Always plain http, built from host and port only.
            String url = String.format("http://%s:%s", datasourceDto.getHost(), datasourceDto.getPort());
            minioClient = MinioClient.builder()
                    .endpoint(url)
                    .credentials(datasourceDto.getDatasourceUsername(), datasourceDto.getDatasourcePassword())
                    .build();

            // A reachable server alone is not enough; the connection counts as made only if the
            // configured bucket exists.
            boolean isExist = minioClient.bucketExists(BucketExistsArgs.builder().bucket(bucketName).build());
            if (!isExist) {
                log.error("Bucket {} does not exists.", bucketName);
                return false;
            }
            return true;
        } catch (Exception e) {
            log.error("Minio create connection error!{}", e);
            return false;
        }
    }


    /**
     * Reads the whole object into memory before writing to the response, so headers are set only
     * after the read succeeds. The bucketName argument is not used, because readFile targets the
     * bucket set in the constructor. Any failure is logged and returns false.
     */
    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        try {
            InputStream inputStream = readFile(filePath);

            byte[] buffer = new byte[1024 * 4];
            int len;
            // Declaring the object stream in the try-with-resources closes it whether copying ends
            // normally or fails.
            try (FastByteArrayOutputStream outputStream = new FastByteArrayOutputStream(); InputStream stream = inputStream) {
                while ((len = stream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                outputStream.flush();
                byte[] bytes = outputStream.toByteArray();

                response.setCharacterEncoding("utf-8");
                response.setContentType("application/octet-stream;charset=utf-8");
                log.info("download file:{}", fileName);
                // URLEncoder does form encoding, so a space becomes +, e.g. my file.csv is sent as
                // my+file.csv.
                response.addHeader("Content-Disposition", "attachment;fileName=" + URLEncoder.encode(fileName, "UTF-8"));
                ServletOutputStream responseOutputStream = response.getOutputStream();
                responseOutputStream.write(bytes);
                responseOutputStream.flush();
            }
            return true;
        } catch (Exception e) {
            log.error("Download Minio File failed !|{}", e);
            return false;
        }
    }


    /**
     * Returns the open object stream; the caller is responsible for closing it.
     */
    @Override
    public InputStream readFile(String filePath) throws Exception {
        GetObjectArgs getObjectArgs = GetObjectArgs.builder().bucket(bucketName).object(filePath).build();
        return minioClient.getObject(getObjectArgs);
    }


    @Override
    public boolean writerFile(InputStream inputStream, String filePath) throws Exception {
        // 上传文件的流，使用minioClient.putObject();
        minioClient.putObject(PutObjectArgs.builder().bucket(bucketName)
                // 对象大小未知时传 -1，按分片大小分片上传
                .stream(inputStream, -1, PART_SIZE)
                // 文件在minio的存储路径
                .object(filePath)
                // 设置文件类型：application/octet-stream
                .contentType("application/octet-stream")
                .build());
        // The stream is closed here after a successful upload, so callers hand over ownership of
        // it.
        inputStream.close();
        return true;
    }


    /**
     * rootDir is passed twice so that relative paths stay measured from the starting prefix while
     * the recursion changes the prefix being listed.
     */
    @Override
    public List<FileProperties> listFilesProperties(String rootDir, String fileRuler) throws Exception {
        List<FileProperties> list = new ArrayList<>();
        iterateFile(rootDir, rootDir, fileRuler, list);
        return list;
    }

    /**
     * The stat gives only a last-modified time, which fills both the modify and the create time; a
     * leading slash makes the key look like an absolute path.
     */
    @Override
    public FileProperties listFileProperties(String filePath, String fileRelativePath) throws Exception {
        FileProperties fileProperties = new FileProperties();
        StatObjectResponse objectStat = minioClient.statObject(StatObjectArgs.builder().bucket(bucketName).object(filePath).build());
        String fullPath = "/" + objectStat.object();
        fileProperties.setFileSize(objectStat.size())
                .setFileName(FilePathUtil.getFileName(fullPath))
                .setLastModifyTime(objectStat.lastModified().toInstant().getEpochSecond())
                .setFileRelativePath(FilePathUtil.getRelativePath(fullPath, fileRelativePath))
                .setFileFullPath(fullPath)
                .setCreateTime(objectStat.lastModified().toInstant().getEpochSecond());
        return fileProperties;
    }


    private void iterateFile(String rootDir, String fileDir, String fileRuler, List<FileProperties> list) throws Exception {
        // A non-recursive listing returns objects directly under the prefix, plus common prefixes
        // as directory items, which this method descends into itself.
        Iterable<Result<Item>> results = minioClient.listObjects(ListObjectsArgs.builder().bucket(bucketName).prefix(fileDir).recursive(false).build());

        for (Result<Item> result : results) {
            Item item = result.get();

            if (item.isDir()) {
                System.out.println("遍历目录: " + item.objectName());
                iterateFile(rootDir, item.objectName(), fileRuler, list);
            } else {
                // Zero-byte objects whose names end in a slash are skipped rather than reported as
                // files.
                if (item.size() == 0L && item.objectName().endsWith("/")) {
                    log.info("只是一个超链接非文件和文件夹，不做处理，文件大小：{}，文件名：{}", item.size(), item.objectName());
                    continue;
                }

                // A null, empty or * rule accepts every file; otherwise only the file-name part,
                // not the path, is tested with Matcher.isMatch.
                if (null == fileRuler || "".equals(fileRuler) || "*".equals(fileRuler) || Matcher.isMatch(FilePathUtil.getFileName(item.objectName()), fileRuler)) {
                    // Object keys have no leading slash, so one is added, e.g. logs/a.csv becomes
                    // /logs/a.csv before the relative path is taken against rootDir.
                    String fullPath = "/" + item.objectName();
                    FileProperties fileProperties = new FileProperties();
                    fileProperties.setFileSize(item.size())
                            .setFileName(FilePathUtil.getFileName(fullPath))
                            .setLastModifyTime(item.lastModified().toInstant().getEpochSecond())
                            .setFileRelativePath(FilePathUtil.getRelativePath(fullPath, rootDir))
                            .setFileFullPath(fullPath)
                            .setFileSize(item.size())
                            .setCreateTime(item.lastModified().toInstant().getEpochSecond());
                    list.add(fileProperties);
                } else {
                    log.info("文件名不匹配采集正则表达式:{},{}", item.objectName(), fileRuler);
                }
            }
        }
    }

}
