/*
 * Opens a JSch session and SFTP channel from the datasource host, port, user and password, then
 * reads, writes, downloads and lists remote files through that single channel. createConnection
 * sets the session and channel fields that all other methods use, and closeConnection closes both.
 * downloadFile reads the whole file through readFile into memory before writing it to the HTTP
 * response. listFilesProperties walks directories depth-first through iterateFile, skipping hidden
 * files and names rejected by the rule. It records each match with its path relative to the root.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.connection;

import com.belverel.datacenter.datadevelop.business.collection.collector.vo.FileProperties;
import com.belverel.datacenter.datadevelop.business.util.utils.FilePathUtil;
import com.belverel.datacenter.datadevelop.business.util.utils.Matcher;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FastByteArrayOutputStream;

public class SFtpConnection extends AbstractConnection {

	private static final Logger log = LoggerFactory.getLogger(SFtpConnection.class);
	private ChannelSftp sftpChannel;
	private Session session;
	private final DatasourceDto datasourceDto;

	public SFtpConnection(DatasourceDto datasourceDto){
		this.datasourceDto=datasourceDto;
	}


	@Override
	public Boolean createConnection() {
		JSch jsch = new JSch();
		try {
			// A non-numeric port makes parseInt throw; the catch below turns that into false.
			session = jsch.getSession(datasourceDto.getDatasourceUsername(), datasourceDto.getHost(), Integer.parseInt(datasourceDto.getPort()));
			session.setPassword(datasourceDto.getDatasourcePassword());
			// JSch takes this timeout in milliseconds, so 10 seconds.
			session.setTimeout(10000);
			// The server's host key is accepted without a known_hosts entry, so connecting to a
			// new host does not fail on key verification.
			session.setConfig("StrictHostKeyChecking", "no");
			session.connect();
			Channel channel = session.openChannel("sftp");
			channel.connect();
			// The cast holds because the channel was opened with type "sftp".
			sftpChannel = (ChannelSftp) channel;
			return true;
		} catch (Exception e) {
			log.error("SFtp create connection error!{}",e);
			return false;
		}
	}

	@Override
	public Boolean closeConnection() {
		try {
			// If createConnection failed these fields may be null; the resulting exception is
			// caught, logged, and false is returned.
			sftpChannel.exit();
			session.disconnect();
			return true;
		}catch (Exception e){
			log.error("关闭SFTP数据源异常：{}",e);
		}
		return false;
	}

	/**
	 * 下载文件
	 *
	 * @param bucketName
	 * @param filePath
	 * @param fileName
	 * @param response
	 * @param protocol
	 * @return
	 */
	@Override
	public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response,
			String protocol) {
		try {
			byte[] buf = new byte[4096];
			// Both streams are closed by try-with-resources, including when a read fails part-way.
			try (InputStream is = readFile(filePath); FastByteArrayOutputStream os = new FastByteArrayOutputStream()) {
				int len;
				//buf作为一个不大于4096的字节数组当作一个缓冲,每次读入4096个字节之后先把这4096个字节写入 os 中，循环往复，
				//但由于我们节点的限制，IO操作可能不会每次都是4096个字节整数位进行写入,总归文件剩余的最后一点字节是不够4096个字节的，
				//read是最终读取的字节数，如果是整数倍的字节，read方法搞返回的是4096，而如果剩余不够的就返回实际的字节数，如果没有剩余字节了，就返回-1；
				while ((len = is.read(buf)) != -1) {
					//从位置0开始写入，写入buf 中的 read(len)个字节，但由于我们手动控制 buf中的字节数，更本不可能大于4096，所以从0写到read正好
					os.write(buf, 0, len);
				}
				os.flush();
				// The full file is in memory before any header is set, so a read failure returns
				// false without writing anything to the response.
				byte[] bytes = os.toByteArray();
				response.setCharacterEncoding("utf-8");
				response.setContentType("application/octet-stream;charset=utf-8");
				log.info("download file:{}",fileName);
				// URLEncoder uses form encoding, so spaces become '+': "a b.txt" is sent as
				// "a+b.txt".
				response.addHeader("Content-Disposition", "attachment;fileName=" + URLEncoder.encode(fileName,"UTF-8"));
				ServletOutputStream stream = response.getOutputStream();
				stream.write(bytes);
				//强制刷新
				stream.flush();
				return true;
			}
		} catch (Exception e) {
			log.error("Download SFTP File failed !|{}",e);
		}
		return false;
	}

	/**
	 * 读取文件
	 *
	 * @param filePath 文件路径
	 * @return InputStream 输入流
	 * @throws Exception e
	 */
	@Override
	public InputStream readFile(String filePath) throws Exception {
		// The caller owns the returned stream and must close it.
		return sftpChannel.get(filePath);
	}

	@Override
	public boolean writerFile(InputStream inputStream, String filePath) throws Exception {
		// ChannelSftp.put with no mode overwrites an existing remote file; the caller's stream is
		// then closed here, but only if put succeeded.
		sftpChannel.put(inputStream,filePath);
		inputStream.close();
		return true;
	}

	/**
	 * 采集非压缩文件列表信息
	 *
	 * @param fileRootDir  文件根目录
	 * @param fileRuler    文件规则
	 * @return List<FileProperties> 文本属性列表
	 * @throws Exception e
	 */
	@Override
	public List<FileProperties> listFilesProperties(String fileRootDir, String fileRuler) throws Exception {
		List<FileProperties> list = new ArrayList<>();
		//根路径
		iterateFile(fileRootDir, fileRootDir, fileRuler, list);
		return list;

	}

	/**
	 * 列举文件属性详情
	 *
	 * @param filePath         文件路径
	 * @param fileRelativePath 文件相对路径
	 * @return FileProperties
	 * @throws Exception e
	 */
	@Override
	public FileProperties listFileProperties(String filePath, String fileRelativePath) throws Exception {
		FileProperties fileProperties;
		// Throws for a directory; createTime reuses the modification time, which JSch reports in
		// seconds since the epoch.
		SftpATTRS attrs = sftpChannel.stat(filePath);
		if(attrs.isDir()){
			//文件夹
			throw new IOException("路径："+filePath+"为文件夹，而非文件！");
		}
		fileProperties=new FileProperties();
		fileProperties.setFileSize(attrs.getSize())
				.setFileName(FilePathUtil.getFileName(filePath))
				.setLastModifyTime(attrs.getMTime())
				.setFileRelativePath(FilePathUtil.getRelativePath(filePath, fileRelativePath))
				.setFileFullPath(filePath)
				.setCreateTime(attrs.getMTime());
		return fileProperties;

	}

	/**
	 * 遍历文件
	 * @param fileRootDir      根目录
	 * @param currentDir       当前目录
	 * @param fileRuler        文件规则(支持*通配符)
	 * @param list             结果列表
	 * @throws Exception       e
	 */
	private void iterateFile(String fileRootDir, String currentDir, String fileRuler, List<FileProperties> list) throws Exception {
		// The listing includes "." and "..", which are skipped below so the recursion does not
		// loop back on itself.
		Vector<ChannelSftp.LsEntry> entries = sftpChannel.ls(currentDir);
		FileProperties fileProperties;
		for (ChannelSftp.LsEntry entry : entries) {
			// Avoids a double slash: "/data/" and "/data" both give "/data/a.csv" for entry
			// "a.csv".
			String filePath = currentDir.endsWith("/") ?
					currentDir + entry.getFilename() : currentDir + "/" + entry.getFilename();
			if (entry.getAttrs().isDir()) {
				//文件夹过滤
				if(!entry.getFilename().equals(".") && !entry.getFilename().equals("..")){
					iterateFile(fileRootDir, filePath, fileRuler, list);
				}
			}else {
				SftpATTRS attrs = entry.getAttrs();
				// 文件名称过滤
				if ((null != fileRuler && !"".equals(fileRuler) && !"*".equals(fileRuler)
						&& !Matcher.isMatch(entry.getFilename(), fileRuler)) || entry.getFilename().startsWith(".")) {
					continue;
				}
				fileProperties = new FileProperties();
				//文件大小
				fileProperties.setFileSize(attrs.getSize())
						//文件名称
						.setFileName(FilePathUtil.getFileName(filePath))
						//最后修改时间
						.setLastModifyTime(attrs.getMTime())
						//相对路径
						.setFileRelativePath(FilePathUtil.getRelativePath(filePath, fileRootDir))
						//绝对路径
						.setFileFullPath(filePath).setCreateTime(attrs.getMTime())
						;
				// The one list is shared across the recursion, so results follow the listing
				// order, depth-first.
				list.add(fileProperties);
			}
		}
	}



}
