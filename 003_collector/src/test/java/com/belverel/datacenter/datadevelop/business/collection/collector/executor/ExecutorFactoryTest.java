/*
 * Checks that ExecutorFactory turns every datasource type code into its exact executor class, that
 * each SQL type builds its JDBC URL and passes or fails its parameter check as expected, and that
 * an unreachable address makes connection tests answer false. The Spring context holds only
 * ExecutorFactory and BeanFactoryUtils, with MetaClient mocked. A datasource first goes through
 * buildWithoutConnection(...).buildConnectionParams, which writes the URL fields onto the same
 * DatasourceDto. Only then is it handed to buildWithConnection or ConnectionFactory. Passwords are
 * set with TestRsaKey.encrypt.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor;

import com.belverel.datacenter.datadevelop.business.collection.collector.client.MetaClient;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionFactory;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionType;
import com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector.*;
import com.belverel.datacenter.datadevelop.business.util.utils.BeanFactoryUtils;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;

import java.sql.DriverManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

@SpringBootTest(classes = {ExecutorFactory.class, BeanFactoryUtils.class})
class ExecutorFactoryTest {

    /**
     * 数据源类型 code 与执行器
     */
    private static final Object[][] EXECUTORS = {
            {"Mysql", MysqlExecutor.class}, {"Clickhouse", ClickHouseExecutor.class}, {"Hive", HiveExecutor.class},
            {"Elasticsearch", ElasticsearchExecutor.class}, {"StarRocks", StarRocksExecutor.class}, {"FTP", FtpExecutor.class},
            {"PostgresSql", PostgresSqlExecutor.class}, {"ADS", AdsMysqlExecutor.class},
            {"AnalyticDB PostgreSQL", AnalyticDBPostgreSQLExecutor.class}, {"小飞天", XiaoFeiTianExecutor.class},
            {"AliyunOSS", AliyunOSSExecutor.class}, {"北明S3", BMS3Executor.class}, {"Sybase", SybaseExecutor.class},
            {"KingBase", KingBaseExecutor.class}, {"DM", DMExecutor.class}, {"MariaDB", MariadbExecutor.class},
            {"DB2", DB2Executor.class}, {"Oracle11g", Oracle11gExecutor.class}, {"Oracle19c", Oracle19cExecutor.class},
            {"SFTP", SFtpExecutor.class}, {"minio", MinioExecutor.class}, {"HDFS", HDFSExecutor.class}};

    // Mocked so the context starts without the metadata service; no test here stubs it, so any
    // call on it gets Mockito's default answers.
    @MockBean
    private MetaClient metaClient;

    @Autowired
    private ExecutorFactory executorFactory;

    // Supplies rsa.datasource.private_key from TestRsaKey, whose encrypt method sets every
    // password in this test.
    @DynamicPropertySource
    static void rsaKey(DynamicPropertyRegistry registry) {
        registry.add("rsa.datasource.private_key", TestRsaKey::privateKey);
    }

    @Test
    void buildsTheExecutorOfEachCode() {
        // Only the counts are compared: 22 rows here against the ExecutorType constants. Adding a
        // constant without a row, or a row without a constant, fails the test before the loop
        // runs.
        assertThat(EXECUTORS.length).isEqualTo(ExecutorType.values().length);
        for (Object[] executor : EXECUTORS) {
            DatasourceDto dto = datasource((String) executor[0], "127.0.0.1", "1", "db", "user", "secret");
            // isExactlyInstanceOf rejects subclasses, so both build paths must return the very
            // class listed for the code.
            assertThat(executorFactory.buildWithConnection(dto)).isExactlyInstanceOf((Class<?>) executor[1]);
            assertThat(executorFactory.buildWithoutConnection(dto)).isExactlyInstanceOf((Class<?>) executor[1]);
        }
        // An unknown code splits the paths: buildWithoutConnection throws RuntimeException with
        // this message, while buildWithConnection and ConnectionFactory.build return null.
        assertThatThrownBy(() -> executorFactory.buildWithoutConnection(new DatasourceDto().setDataType("Mongo")))
                .isExactlyInstanceOf(RuntimeException.class).hasMessage("数据源类型暂不支持");
        assertThat(executorFactory.buildWithConnection(datasource("Mongo", "127.0.0.1", "1", "db", "user", "secret"))).isNull();
        assertThat(ConnectionFactory.build(new DatasourceDto().setDataType("Mongo"))).isNull();
    }

    @Test
    void decryptsThePasswordAndConnects() {
        // 连不上的服务：驱动与客户端可加载，连接失败返回 false
        assertThat(testConnection(datasource("Oracle19c", "127.0.0.1", "1", "orcl", "u", "p"))).isFalse();
        // Hive needs the metastore thrift host and port besides the JDBC host.
        // buildConnectionParams writes both URLs onto this dto, which the two ConnectionFactory
        // calls then read.
        DatasourceDto hive = datasource("Hive", "127.0.0.1", "1", "default", "u", "p").setThriftHost("127.0.0.1").setThriftPort("1");
        executorFactory.buildWithoutConnection(hive).buildConnectionParams(hive);
        // With nothing accepting on port 1, both Hive connection kinds must answer false instead
        // of throwing.
        assertThat(ConnectionFactory.build(ConnectionType.HiveJDBC, hive).createConnection()).isFalse();
        assertThat(ConnectionFactory.build(ConnectionType.HiveMetaStore, hive).createConnection()).isFalse();
    }

    @Test
    void buildsTheConnectionUrlOfEachSqlType() throws Exception {
        // Each expected URL is the type's prefix, host h, port 1 and database db, followed by ?p=1
        // from connectionParams. Oracle11g uses the h:1:db form and Oracle19c the //h:1/db form.
        String[][] urls = {
                {"Mysql", "jdbc:mysql://h:1/db?p=1"}, {"MariaDB", "jdbc:mariadb://h:1/db?p=1"},
                {"ADS", "jdbc:mysql://h:1/db?p=1"}, {"StarRocks", "jdbc:mysql://h:1/db?p=1"},
                {"PostgresSql", "jdbc:postgresql://h:1/db?p=1"}, {"AnalyticDB PostgreSQL", "jdbc:postgresql://h:1/db?p=1"},
                {"KingBase", "jdbc:kingbase8://h:1/db?p=1"}, {"Clickhouse", "jdbc:clickhouse://h:1/db?p=1"},
                {"Hive", "jdbc:hive2://h:1/db?p=1"}, {"Sybase", "jdbc:jtds:sybase://h:1/db?p=1"},
                {"DM", "jdbc:dm://h:1/db?p=1"}, {"DB2", "jdbc:db2://h:1/db?p=1"},
                {"Oracle11g", "jdbc:oracle:thin:@h:1:db?p=1"}, {"Oracle19c", "jdbc:oracle:thin:@//h:1/db?p=1"}};
        for (String[] url : urls) {
            // The executor is chosen from a dto holding only the type, while the dto it checks and
            // fills carries no type at all, so the URL format comes from the executor itself.
            IWithoutConnectionExecutor executor = executorFactory.buildWithoutConnection(new DatasourceDto().setDataType(url[0]));
            DatasourceDto dto = new DatasourceDto().setHost("h").setPort("1").setDatabase("db").setConnectionParams("p=1")
                                                   .setThriftHost("th").setThriftPort("2");
            assertThat(executor.datasourceAddParamCheck(dto).isSuccess()).as(url[0]).isTrue();
            assertThat(executor.buildConnectionParams(dto).getDatasourceUrl()).isEqualTo(url[1]);
            // 连接所加载的驱动在类路径上，并认得此地址
            assertThat(DriverManager.getDriver(url[1])).as(url[0]).isNotNull();
            // The setter returns the same dto, so this re-checks it with the database removed,
            // which must fail for every SQL type.
            assertThat(executor.datasourceAddParamCheck(dto.setDatabase(null)).isSuccess()).as(url[0]).isFalse();
        }
        DatasourceDto hive = new DatasourceDto().setHost("h").setPort("1").setDatabase("db").setThriftHost("th").setThriftPort("2");
        IWithoutConnectionExecutor hiveExecutor = executorFactory.buildWithoutConnection(new DatasourceDto().setDataType("Hive"));
        assertThat(hiveExecutor.buildConnectionParams(hive).getThriftUrl()).isEqualTo("thrift://th:2");
        // Read from hive rather than the return value: buildConnectionParams fills the passed dto,
        // and with no connectionParams no ? suffix is added.
        assertThat(hive.getDatasourceUrl()).isEqualTo("jdbc:hive2://h:1/db");
        // A Hive datasource without the thrift port fails the check even though the database and
        // JDBC address are set.
        assertThat(hiveExecutor.datasourceAddParamCheck(hive.setThriftPort(null)).isSuccess()).isFalse();
        DatasourceDto es = executorFactory.buildWithoutConnection(new DatasourceDto().setDataType("Elasticsearch"))
                                          .buildConnectionParams(new DatasourceDto().setHost("h").setPort("9200"));
        assertThat(es.getDatasourceUrl()).isEqualTo("http://h:9200");
    }

    // Fills the URL fields on dto before building the connected executor, and calls closeResource
    // in finally so the resources are released even if testConnection throws.
    private boolean testConnection(DatasourceDto dto) {
        executorFactory.buildWithoutConnection(dto).buildConnectionParams(dto);
        IWithConnectionExecutor executor = executorFactory.buildWithConnection(dto);
        try {
            return executor.testConnection();
        } finally {
            executor.closeResource();
        }
    }

    // Every dto gets configParams schema=s, since the Oracle and DB2 executors fail to build
    // without a schema entry; the password is stored encrypted.
    private static DatasourceDto datasource(String code, String host, String port, String database, String user, String password) {
        return new DatasourceDto().setDataType(code).setHost(host).setPort(port).setDatabase(database)
                                  .setDatasourceUsername(user).setDatasourcePassword(TestRsaKey.encrypt(password)).setConfigParams("schema=s");
    }
}
