package com.belverel.datacenter.datadevelop.business.collection.collector.executor;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.adobe.testing.s3mock.S3MockApplication;
import com.belverel.datacenter.datadevelop.business.collection.collector.client.MetaClient;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionFactory;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionType;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.IConnection;
import com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector.ExecutorFactory;
import com.belverel.datacenter.datadevelop.business.collection.collector.vo.FileProperties;
import com.belverel.datacenter.datadevelop.business.util.utils.BeanFactoryUtils;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.metadata.collection.TableRowsCountDto;
import com.belverel.entity.metadata.job.dto.FileCollectDto;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/**
 * 文件与对象存储数据源：经 ExecutorFactory 连本机起的 FTP、SFTP、HDFS、S3 服务
 */
@SpringBootTest(classes = {ExecutorFactory.class, BeanFactoryUtils.class})
class FileSourceExecutorTest {

    // Contains two Chinese characters, so its UTF-8 length is 17 bytes against 13 chars; fileSize
    // is compared with this byte count.
    private static final byte[] CSV = "id,name\n1,张三\n".getBytes(StandardCharsets.UTF_8);
    private static final byte[] TXT = "hello".getBytes(StandardCharsets.UTF_8);

    // Mocked so the context starts without the metadata service; nothing here stubs it.
    @MockBean
    private MetaClient metaClient;

    @Autowired
    private ExecutorFactory executorFactory;

    // A fresh directory per test, holding the FTP home, SFTP root, SSH host key, HDFS base dir and
    // S3Mock root.
    @TempDir
    Path tempDir;

    @DynamicPropertySource
    static void rsaKey(DynamicPropertyRegistry registry) {
        registry.add("rsa.datasource.private_key", TestRsaKey::privateKey);
    }

    @Test
    void ftp() throws Exception {
        // The user's home is this directory, so the server path /data maps to home/data.
        Path home = Files.createDirectories(tempDir.resolve("ftp"));
        writeFiles(home.resolve("data"));
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        // Port 0 lets the listener take any free port, which is read back after start.
        listenerFactory.setPort(0);
        serverFactory.addListener("default", listenerFactory.createListener());
        BaseUser user = new BaseUser();
        user.setName("ftpuser");
        user.setPassword("ftp-pw");
        user.setHomeDirectory(home.toString());
        // save goes to the manager set here, so the user must be added after setUserManager.
        serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        serverFactory.getUserManager().save(user);
        FtpServer server = serverFactory.createServer();
        server.start();
        try {
            int port = serverFactory.getListener("default").getPort();
            // For FTP the listing root, the expected full-path prefix and the download path all
            // start with /data, unlike the key-style paths of the object store.
            checkFileSource(datasource("FTP", port, null, "ftpuser", "ftp-pw"), ConnectionType.FtpClient, "/data", "/data", "/data/a.csv");
            // A wrong password must make the connection test fail, the listing come back empty and
            // the download return false.
            checkRefused(datasource("FTP", port, null, "ftpuser", "wrong"), "/data/sub/b.txt");
        } finally {
            server.stop();
        }
    }

    @Test
    void sftp() throws Exception {
        Path root = Files.createDirectories(tempDir.resolve("sftp"));
        writeFiles(root.resolve("data"));
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        // The host key is generated into the temp dir on first use, so no key file has to exist
        // beforehand.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tempDir.resolve("host.key")));
        sshd.setPasswordAuthenticator((name, password, session) -> "sftpuser".equals(name) && "sftp-pw".equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Every session is rooted at root, so the client's /data is root/data on disk.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root));
        sshd.start();
        try {
            checkFileSource(datasource("SFTP", sshd.getPort(), null, "sftpuser", "sftp-pw"), ConnectionType.SFTP_CLIENT, "/data", "/data", "/data/a.csv");
            checkRefused(datasource("SFTP", sshd.getPort(), null, "sftpuser", "wrong"), "/data/sub/b.txt");
        } finally {
            // true stops at once instead of waiting for open sessions to end.
            sshd.stop(true);
        }
    }

    @Test
    void hdfs() throws Exception {
        Configuration conf = new HdfsConfiguration();
        // Keeps the cluster's name and data directories inside the test's temp dir.
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, tempDir.resolve("hdfs").toString());
        MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build();
        try {
            FileSystem fs = cluster.getFileSystem();
            write(fs, "/data/a.csv", CSV);
            write(fs, "/data/sub/b.txt", TXT);
            // The NameNode's RPC port is the datasource port; the user is hdfsuser with an empty
            // password.
            checkFileSource(datasource("HDFS", cluster.getNameNodePort(), null, "hdfsuser", ""), ConnectionType.HDFS, "/data", "/data", "/data/a.csv");
        } finally {
            cluster.shutdown();
        }
    }

    @Test
    void objectStores() throws Exception {
        Map<String, Object> properties = new HashMap<>();
        // Both ports are random; getHttpPort gives the HTTP one used below.
        properties.put(S3MockApplication.PROP_HTTP_PORT, S3MockApplication.RANDOM_PORT);
        properties.put(S3MockApplication.PROP_HTTPS_PORT, S3MockApplication.RANDOM_PORT);
        properties.put(S3MockApplication.PROP_ROOT_DIRECTORY, tempDir.resolve("s3").toString());
        properties.put(S3MockApplication.PROP_SILENT, true);
        // Adds LocalhostOnly to S3Mock's own Spring application so its Jetty binds only 127.0.0.1.
        properties.put("spring.main.sources", LocalhostOnly.class.getName());
        // 测试类路径上有平台替身带来的 JDBC，S3Mock 不需要数据源
        properties.put("spring.autoconfigure.exclude", "org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration");
        S3MockApplication s3 = S3MockApplication.start(properties);
        try {
            int port = s3.getHttpPort();
            // Path-style access puts the bucket in the URL path, since the endpoint is a bare IP
            // that cannot carry a bucket host name.
            AmazonS3 client = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
                    .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration("http://127.0.0.1:" + port, "us-east-1"))
                    .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("ak", "sk"))).build();
            client.createBucket("bucket003");
            client.putObject("bucket003", "data/a.csv", new ByteArrayInputStream(CSV), null);
            client.putObject("bucket003", "data/sub/b.txt", new ByteArrayInputStream(TXT), null);
            // For minio the database field holds the bucket, the root is the key prefix data/ and
            // the download path is a key without a leading slash. The full paths are still
            // expected as /data/a.csv and /data/sub/b.txt.
            checkFileSource(datasource("minio", port, "bucket003", "ak", "sk"), ConnectionType.MINIO, "data/", "/data", "data/a.csv");
            // S3Mock 不校验签名，错的密钥也能连上；minio 连接时查桶是否存在
            checkRefused(datasource("minio", port, "nobucket", "ak", "sk"), "data/a.csv");
            // The other three object-store codes go to the same S3Mock and bucket; only connection
            // test, row count and download are checked for them.
            for (String code : new String[]{"小飞天", "北明S3", "AliyunOSS"}) {
                IWithConnectionExecutor executor = executor(datasource(code, port, "bucket003", "ak", "sk"));
                assertThat(executor.testConnection()).as(code).isTrue();
                assertThat(executor.tableTotalRowsCount(new TableRowsCountDto())).as(code).isZero();
                MockHttpServletResponse response = new MockHttpServletResponse();
                assertThat(executor.downloadFile("bucket003", "data/a.csv", "a.csv", response, null)).as(code).isTrue();
                assertThat(response.getContentAsByteArray()).as(code).isEqualTo(CSV);
                // A missing key gives false rather than an exception.
                assertThat(executor.downloadFile("bucket003", "data/none.csv", "none.csv", new MockHttpServletResponse(), null)).as(code).isFalse();
            }
            // 北明 S3 的连接各用各的地址，另一连接建在连不上的地址也不影响；关连接即关客户端（阿里云 OSS 同）
            IConnection other = ConnectionFactory.build(ConnectionType.BM_S3, datasource("北明S3", 1, "bucket003", "ak", "sk"));
            // Both connection types are built from a 北明S3 dto, so the ConnectionType argument, not
            // the dto's type code, picks the class.
            for (ConnectionType type : new ConnectionType[]{ConnectionType.BM_S3, ConnectionType.AliyunOSS}) {
                IConnection connection = ConnectionFactory.build(type, datasource("北明S3", port, "bucket003", "ak", "sk"));
                // && evaluates other.createConnection only when the first call succeeded, and the
                // assertion needs both to be true.
                assertThat(connection.createConnection() && other.createConnection()).as(type.name()).isTrue();
                assertThat(connection.downloadFile("bucket003", "data/a.csv", "a.csv", new MockHttpServletResponse(), null)).as(type.name()).isTrue();
                assertThat(connection.closeConnection()).as(type.name()).isTrue();
                // After closeConnection the same object must refuse to download, answering false.
                assertThat(connection.downloadFile("bucket003", "data/a.csv", "a.csv", new MockHttpServletResponse(), null)).as(type.name()).isFalse();
                // other is reopened on each pass and closed here, so neither pass leaves it open.
                other.closeConnection();
            }
        } finally {
            s3.stop();
        }
    }

    /**
     * S3Mock 的 Jetty 各连接器只监听本机
     */
    static class LocalhostOnly {
        /**
         * The customizer runs against the Jetty server before it starts, casting each connector to
         * ServerConnector to set its host.
         */
        @Bean
        WebServerFactoryCustomizer<JettyServletWebServerFactory> localhostConnectors() {
            return factory -> factory.addServerCustomizers(server -> {
                for (Connector connector : server.getConnectors()) {
                    ((ServerConnector) connector).setHost("127.0.0.1");
                }
            });
        }
    }

    /**
     * 连接、采集目录下文件（含子目录）、按文件规则过滤、下载；执行器在每步后自行关连接，可再用
     */
    private void checkFileSource(DatasourceDto plain, ConnectionType type, String rootDir, String fullRoot, String downloadPath) throws Exception {
        // Seconds, as the listed timestamps must be: a millisecond value is about 1000 times
        // larger and falls far outside the window start ± 86400 used below.
        long start = System.currentTimeMillis() / 1000;
        IWithConnectionExecutor executor = executor(plain);
        assertThat(executor.testConnection()).isTrue();
        // Listing recurses into sub, and each entry's relative path is taken from rootDir, as in
        // sub/b.txt.
        List<FileCollectDto> files = executor.fileMetaExecutor(rootDir);
        assertThat(files).extracting("fileName", "fileSize", "fileRelativePath", "fileFullPath").containsExactlyInAnyOrder(
                tuple("a.csv", (long) CSV.length, "a.csv", fullRoot + "/a.csv"),
                tuple("b.txt", (long) TXT.length, "sub/b.txt", fullRoot + "/sub/b.txt"));
        // 各采集器的修改时间同为秒
        assertThat(files).allSatisfy(file -> assertThat(file.getLastModifyTime()).isBetween(start - 86400, start + 86400));
        // File sources report zero for the table row count.
        assertThat(executor.tableTotalRowsCount(new TableRowsCountDto())).isZero();

        MockHttpServletResponse response = new MockHttpServletResponse();
        // The database field is null for FTP, SFTP and HDFS and holds the bucket name for minio.
        assertThat(executor.downloadFile(plain.getDatabase(), downloadPath, "数据 a.csv", response, null)).isTrue();
        assertThat(response.getContentAsByteArray()).isEqualTo(CSV);
        // The file name is form-URL-encoded as UTF-8: the space becomes + and each of the two
        // Chinese characters becomes three %XX bytes.
        assertThat(response.getHeader("Content-Disposition")).isEqualTo("attachment;fileName=%E6%95%B0%E6%8D%AE+a.csv");
        executor.closeResource();

        // 文件规则按文件名匹配（? 单个字符）
        IConnection connection = ConnectionFactory.build(type, plain);
        assertThat(connection.createConnection()).isTrue();
        try {
            // 同一连接可接连下载，之后的命令照常
            for (int i = 0; i < 2; i++) {
                MockHttpServletResponse again = new MockHttpServletResponse();
                assertThat(connection.downloadFile(plain.getDatabase(), downloadPath, "a.csv", again, null)).isTrue();
                assertThat(again.getContentAsByteArray()).isEqualTo(CSV);
            }
            // ? matches one character of the file name, so ?.txt keeps b.txt and drops a.csv, and
            // the result still reports the path relative to rootDir.
            assertThat(connection.listFilesProperties(rootDir, "?.txt")).extracting("fileRelativePath").containsExactly("sub/b.txt");
            // 单个文件的属性与列表一致：秒、相对路径、创建时间
            FileProperties single = connection.listFileProperties(downloadPath, rootDir);
            assertThat(single.getFileRelativePath()).isEqualTo("a.csv");
            // Both assertions apply to createTime: it must equal lastModifyTime and lie, in
            // seconds, within a day of start.
            assertThat(single.getCreateTime()).isEqualTo(single.getLastModifyTime()).isBetween(start - 86400, start + 86400);
        } finally {
            // Closed in finally so a failed assertion still ends the session before the server is
            // shut down.
            connection.closeConnection();
        }
    }

    // Every refusal must surface as values, not exceptions: false from the test, an empty listing
    // and false from download.
    private void checkRefused(DatasourceDto plain, String filePath) {
        IWithConnectionExecutor executor = executor(plain);
        assertThat(executor.testConnection()).isFalse();
        assertThat(executor.fileMetaExecutor("/data")).isEmpty();
        assertThat(executor.downloadFile(plain.getDatabase(), filePath, "b.txt", new MockHttpServletResponse(), null)).isFalse();
    }

    /**
     * 经 ExecutorFactory 构建执行器，密码如数据源管理所存，以 RSA 公钥加密
     */
    private IWithConnectionExecutor executor(DatasourceDto plain) {
        // Copies into a new dto so the caller's plain keeps its unencrypted password for the later
        // ConnectionFactory call.
        DatasourceDto dto = new DatasourceDto();
        BeanUtils.copyProperties(plain, dto);
        return executorFactory.buildWithConnection(dto.setDatasourcePassword(TestRsaKey.encrypt(plain.getDatasourcePassword())));
    }

    private static void writeFiles(Path dir) throws Exception {
        // Creating sub also creates dir, so both files can then be written.
        Files.createDirectories(dir.resolve("sub"));
        Files.write(dir.resolve("a.csv"), CSV);
        Files.write(dir.resolve("sub/b.txt"), TXT);
    }

    private static void write(FileSystem fs, String path, byte[] bytes) throws Exception {
        // Closing the stream completes the HDFS file, so its full length is visible to the
        // listing.
        try (FSDataOutputStream out = fs.create(new org.apache.hadoop.fs.Path(path))) {
            out.write(bytes);
        }
    }

    // The password stays plain here; database is null for FTP, SFTP and HDFS and holds the bucket
    // for object stores.
    private static DatasourceDto datasource(String code, int port, String database, String user, String password) {
        return new DatasourceDto().setDataType(code).setHost("127.0.0.1").setPort(String.valueOf(port)).setDatabase(database)
                                  .setDatasourceUsername(user).setDatasourcePassword(password);
    }
}
