package com.belverel.datacenter.datadevelop.business.collection.collector.connection;

import com.belverel.datacenter.datadevelop.business.collection.collector.vo.FileProperties;
import com.belverel.datacenter.datadevelop.business.util.utils.FilePathUtil;
import com.belverel.datacenter.datadevelop.business.util.utils.Matcher;
import com.belverel.datacenter.datadevelop.business.util.utils.NumberUtils;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FastByteArrayOutputStream;

public class HDFSConnection extends AbstractConnection {

    private static final Logger log = LoggerFactory.getLogger(HDFSConnection.class);

    /**
     * Stays null until createConnection succeeds; the other methods use it without a null check.
     */
    private FileSystem fs;
    private final DatasourceDto datasourceDto;

    public HDFSConnection(DatasourceDto datasourceDto) {
        this.datasourceDto = datasourceDto;
    }

    @Override
    public Boolean createConnection() {
        try {
            Configuration conf = new Configuration();
            String hdfsUrl = "hdfs://" + datasourceDto.getHost() + ":" + datasourceDto.getPort();
            conf.set("fs.defaultFS", hdfsUrl);
            // Passing the user name makes the cluster run every later operation as that user.
            fs = FileSystem.get(new URI(hdfsUrl), conf, datasourceDto.getDatasourceUsername());
            return true;
        } catch (Exception e) {
            log.error("HDFS create connection error!{}", e);
        }
        return false;
    }

    @Override
    public Boolean closeConnection() {
        try {
            // Needed because a failed createConnection leaves fs null.
            if (null != fs){
                fs.close();
            }
            return true;
        } catch (IOException e) {
            log.error("关闭Hdfs数据源异常：{}", e);
            return false;
        }
    }

    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol){
        try {
            byte[] buf = new byte[1024*4];
            int len;
            //定义ByteArrayOutputStream
            try (InputStream is = readFile(filePath); FastByteArrayOutputStream os = new FastByteArrayOutputStream()){
                // Reads in 4 KiB chunks until end of stream, buffering the whole file before the
                // response is touched.
                while ((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
                os.flush();
                byte[] bytes = os.toByteArray();
                //通知浏览器以附件形式下载
                response.setCharacterEncoding("utf-8");
                response.setContentType("application/octet-stream;charset=utf-8");
                //解决中文文件名下载后乱码的问题
                log.info("download file:{}",fileName);
                response.addHeader("Content-Disposition", "attachment;fileName=" + URLEncoder.encode(fileName, "UTF-8"));
                ServletOutputStream stream = response.getOutputStream();
                stream.write(bytes);
                stream.flush();
            }
            return true;
        } catch (Exception e) {
            log.error("Download HDFS File failed !|{}", e);
        }
        return false;
    }

    @Override
    public InputStream readFile(String filePath) throws Exception {
        // 文件路径
        Path path = new Path(filePath);
        // 检查路径是否存在
        if (!fs.exists(path)) {
            // Missing files throw instead of returning null, so downloadFile reports them as a
            // false result.
            throw new IOException("文件不存在: " + filePath);
        }
        // 创建输入流
        return fs.open(path);
    }

    @Override
    public boolean writerFile(InputStream inputStream, String filePath) throws Exception {
        Path outputPath = new Path(filePath);
        // Delete is recursive, so a directory at the target path is removed with all its contents
        // before the file is written.
        if (fs.exists(outputPath)) { // 如果路径已存在，则删除
            fs.delete(outputPath, true);
        }
        // 创建文件
        FSDataOutputStream outputStream = fs.create(outputPath);
        // Copies in 1 MiB chunks; the loop ends when read returns 0 or -1.
        byte[] buffer = new byte[1024 * 1024];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, bytesRead);
        }
        // Both streams are closed here, including the caller's input stream, so the caller must
        // not reuse it.
        outputStream.close();
        inputStream.close();
        return true;
    }

    @Override
    public List<FileProperties> listFilesProperties(String fileDir, String fileRuler) throws Exception {
        List<FileProperties> list = new ArrayList<>();
        // Using the start directory as both root and current directory makes relative paths start
        // from it.
        iterateFile(fileDir, fileDir, fileRuler, list);
        return list;
    }

    @Override
    public FileProperties listFileProperties(String filePath,String fileRelativePath) throws Exception {
        Path path = new Path(filePath);
        // 检查路径是否存在
        if (!fs.exists(path)) {
            // Unlike the FTP version, a missing or directory path throws rather than returning
            // null.
            throw new IOException("文件路径不存在: " + filePath);
        }

        // 检查路径是否为目录
        if (fs.isDirectory(path)) {
            throw new IOException("提供的路径非文件路径: " + filePath);
        }

        // 获取文件状态
        FileStatus fileStatus = fs.getFileStatus(path);
        FileProperties fileProperties = new FileProperties();
        //获取文件路径
        String fullPath = fileStatus.getPath().toUri().getPath();
        fileProperties.setFileSize(fileStatus.getLen())
                .setFileName(fileStatus.getPath().getName())
                .setLastModifyTime(NumberUtils.discardLastThreeDigits(fileStatus.getModificationTime()))
                .setFileRelativePath(FilePathUtil.getRelativePath(fullPath, fileRelativePath))
                .setCreateTime(NumberUtils.discardLastThreeDigits(fileStatus.getModificationTime()))
                .setFileFullPath(fullPath);
        return fileProperties;
    }

    private void iterateFile(String rootDir,String fileDir, String fileRuler, List<FileProperties> list) throws Exception {
        // 文件路径
        Path path = new Path(fileDir);
        // 检查路径是否存在
        if (!fs.exists(path)) {
            // The start directory is checked once here; a missing or non-directory start aborts
            // the whole listing.
            throw new IOException("Directory does not exist: " + fileDir);
        }
        // 检查路径是否为目录
        if (!fs.isDirectory(path)) {
            throw new IOException("The provided path is not a directory: " + fileDir);
        }
        // 递归获取目录中的文件
        RemoteIterator<LocatedFileStatus> fileIterator = fs.listFiles(path, true);
        // The listing is recursive, so files in nested directories arrive through this one
        // iterator.
        while (fileIterator.hasNext()) {
            LocatedFileStatus fileStatus = fileIterator.next();
            String fileName = fileStatus.getPath().getName();
            String fileFullPath = fileStatus.getPath().toUri().getPath();
            if (!fileStatus.isDirectory()) {
                //如果设置了文件匹配规则
                if(null != fileRuler && !"".equals(fileRuler)  && !"*".equals(fileRuler)){
                    //文件名匹配
                    if(!Matcher.isMatch(fileName,fileRuler)){
                        log.debug("文件名不匹配采集正则表达式:{},{}",fileFullPath,fileRuler);
                        continue;
                    }
                }
                // A null, empty or "*" rule skips the name test above, so every file is kept.
                FileProperties fileProperties = new FileProperties();
                fileProperties.setFileSize(fileStatus.getLen())
                        .setFileName(fileName)
                        .setLastModifyTime(NumberUtils.discardLastThreeDigits(fileStatus.getModificationTime()))
                        .setFileRelativePath(FilePathUtil.getRelativePath(fileFullPath, rootDir))
                        .setFileFullPath(fileFullPath)
                        .setCreateTime(NumberUtils.discardLastThreeDigits(fileStatus.getModificationTime()));
                list.add(fileProperties);
            } else if (fileStatus.isDirectory()) {
                log.info("遍历目录: " + fileFullPath); // 处理目录
                // Recursion passes the original root so relative paths stay measured from where
                // the walk began.
                iterateFile(rootDir, fileFullPath, fileRuler, list);
            } else if(fileStatus.getLen() == 0 && fileName.endsWith("/")){
                log.debug("只是一个超链接非文件和文件夹，不做处理，文件大小：{}，文件名：{}",fileStatus.getLen(),fileFullPath);
            }

        }
    }

}
