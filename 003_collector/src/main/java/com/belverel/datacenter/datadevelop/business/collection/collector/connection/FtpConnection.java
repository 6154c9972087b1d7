/*
 * Wraps an Apache Commons Net FTPClient around one data source's host, port and credentials so the
 * collector can read, write, list and download remote files. createConnection must run first,
 * because every other method sends commands on the same client and relies on its login, active
 * mode and binary type. downloadFile and readFile open data streams that must be closed and
 * completed before the client can take its next command. Listing walks directories depth-first
 * into one shared list, keeping only files whose names pass Matcher.isMatch.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.connection;

import com.belverel.datacenter.datadevelop.business.collection.collector.vo.FileProperties;
import com.belverel.datacenter.datadevelop.business.util.utils.FilePathUtil;
import com.belverel.datacenter.datadevelop.business.util.utils.Matcher;
import com.belverel.datacenter.datadevelop.business.util.utils.NumberUtils;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FastByteArrayOutputStream;

public class FtpConnection extends AbstractConnection {

    private static final Logger log = LoggerFactory.getLogger(FtpConnection.class);
    /**
     * One client per instance, created unconnected here; all methods share it, so an instance
     * serves one command sequence at a time.
     */
    private final FTPClient ftpClient;
    private final DatasourceDto datasourceDto;

    public FtpConnection(DatasourceDto datasourceDto) {
        this.datasourceDto = datasourceDto;
        ftpClient = new FTPClient();
    }

    @Override
    public Boolean createConnection() {
        try {
            // A non-numeric port makes parseInt throw, which the catch below turns into a false
            // result.
            ftpClient.connect(datasourceDto.getHost(), Integer.parseInt(datasourceDto.getPort()));
            boolean login = ftpClient.login(datasourceDto.getDatasourceUsername(), datasourceDto.getDatasourcePassword());
            if (!login){
                log.error("Ftp failed to login in creating connection !");
                return false;
            }
            // Active mode has the server open the data connection back to this client for each
            // transfer or listing.
            ftpClient.enterLocalActiveMode();
            // Binary type sends bytes unchanged, so downloaded and stored files match the remote
            // copy byte for byte.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            boolean present = Optional.ofNullable(ftpClient).isPresent();
            if (!present) {
                log.error("Ftp create connection failed!");
            }
            return present;
        } catch (Exception e) {
            log.error("Ftp create connection error!{}", e);
        }
        return false;
    }

    @Override
    public Boolean closeConnection() {
        try {
            if (Optional.ofNullable(ftpClient).isPresent()){
                ftpClient.logout();
                ftpClient.disconnect();
            }
            return true;
        } catch (Exception e) {
            log.error("关闭ftp服务器连接失败！|{}",e);
            return false;
        }
    }

    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol){
        try {
            // If the transfer cannot start this is null, the read below then throws, and the
            // method returns false without touching the response.
            InputStream is = ftpClient.retrieveFileStream(filePath);
            byte[] buf = new byte[1024*4];
            int len;
            //定义ByteArrayOutputStream
            try (InputStream in = is; FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
                // The whole file is buffered in memory before any header is set, so a read failure
                // leaves the response unwritten.
                while ((len = in.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
                os.flush();
                byte[] bytes = os.toByteArray();
                //通知浏览器以附件形式下载
                response.setCharacterEncoding("utf-8");
                response.setContentType("application/octet-stream;charset=utf-8");
                //解决中文文件名下载后乱码的问题
                log.info("download file:{}",fileName);
                // The file name is URL-encoded so non-ASCII names survive in the header.
                response.addHeader("Content-Disposition", "attachment;fileName=" + URLEncoder.encode(fileName, "UTF-8"));
                ServletOutputStream stream = response.getOutputStream();
                stream.write(bytes);
                stream.flush();
            } finally {
                // 数据流关闭后须完成传输，否则后续FTP命令失败
                if (is != null) {
                    ftpClient.completePendingCommand();
                }
            }
            return true;
        } catch (Exception e) {
            log.error("Download FTP File failed !|{}", e);
            return false;
        }
    }

    @Override
    public InputStream readFile(String filePath) throws Exception {
        // The returned stream is open on the data connection; the caller must close it and call
        // completePendingCommand before the next command, as downloadFile does.
        return ftpClient.retrieveFileStream(filePath);
    }

    @Override
    public boolean writerFile(InputStream inputStream, String filePath) throws Exception {
        // Returns the client's own success flag, so a server refusal gives false rather than an
        // exception.
        return ftpClient.storeFile(filePath, inputStream);
    }

    @Override
    public List<FileProperties> listFilesProperties(String rootDir, String fileRuler) throws Exception {
        List<FileProperties> list = new ArrayList<>();
        // The start directory is passed as both root and current directory, so relative paths are
        // computed against where the walk began.
        iterateFile(rootDir, rootDir, fileRuler, list);
        return list;
    }

    @Override
    public FileProperties listFileProperties(String filePath,String fileRelativePath) throws Exception {
        FileProperties fileProperties = new FileProperties();
        // Listing a single file's path yields one entry for it; an empty result means nothing
        // exists there.
        FTPFile[] ftpFiles = ftpClient.listFiles(filePath);

        if(null == ftpFiles || ftpFiles.length < 1){
            return null;
        }
        // 文件类型：0代表文件，1代表文件夹
        int fileType = ftpFiles[0].getType();
        // A directory, link or unknown entry gives null rather than properties.
        if(fileType != FTPFile.FILE_TYPE){
            // 不是文件则返回
            return null;
        }
        //取到文件
        FTPFile ftpFile = ftpFiles[0];
        // The listing offers one timestamp, so it fills both last-modify and create time.
        fileProperties.setFileName(ftpFile.getName())
                .setFileSize(ftpFile.getSize())
                .setFileFullPath(filePath)
                .setLastModifyTime(NumberUtils.discardLastThreeDigits(ftpFile.getTimestamp().getTimeInMillis()))
                .setFileRelativePath(FilePathUtil.getRelativePath(filePath, fileRelativePath))
                .setCreateTime(NumberUtils.discardLastThreeDigits(ftpFile.getTimestamp().getTimeInMillis()));
        return fileProperties;
    }

    private void iterateFile(String rootDir, String fileDir, String fileRuler, List<FileProperties> list) throws Exception {
        FTPFile[] ftpFiles = ftpClient.listFiles(fileDir);
        FileProperties fileProperties;
        // If the listing fails and gives no entries, the loop simply adds nothing.
        for (FTPFile ftpFile : ftpFiles) {
            // 文件类型：0代表文件，1代表文件夹
            int fileType = ftpFile.getType();
            // Only plain files are matched; links and unknown types fall through both branches and
            // are skipped.
            if(fileType == FTPFile.FILE_TYPE){
                // Every file's name is tested here, even when the rule is empty or a wildcard.
                if (Matcher.isMatch(ftpFile.getName(), fileRuler)) {
                    fileProperties = new FileProperties();
                    fileProperties.setFileName(ftpFile.getName())
                            .setFileSize(ftpFile.getSize())
                            .setFileFullPath(fileDir + "/"+ftpFile.getName())
                            .setLastModifyTime(NumberUtils.discardLastThreeDigits(ftpFile.getTimestamp().getTimeInMillis()))
                            .setFileRelativePath(FilePathUtil.getRelativePath(fileDir + "/" + ftpFile.getName(), rootDir))
                            .setCreateTime(NumberUtils.discardLastThreeDigits(ftpFile.getTimestamp().getTimeInMillis()));
                    list.add(fileProperties);
                } else {
                    log.info("文件名不匹配:{},{}", ftpFile.getName(), fileRuler);
                }
            }else if(fileType == FTPFile.DIRECTORY_TYPE){
                // Child paths are joined with "/", e.g. dir "/data" and entry "in" give
                // "/data/in", and each nested match lands in the same list.
                iterateFile(rootDir,fileDir+"/"+ftpFile.getName(), fileRuler, list);
            }
        }
    }

}
