/*
 * Shared base for the SQL executor tests, run inside a Spring context that holds only
 * ExecutorFactory, with the RSA private key supplied as a dynamic property. Subclasses supply
 * datasource() and rebuild their own database in @BeforeAll through recreateMariaDb or
 * recreatePostgres. executor(dto) turns a plain-password DTO into a connected executor. The static
 * assertion helpers check paging, keyword search and counts on a keyword-named table.
 * openConnections and assertConnectionsClosed count server sessions on the subclass's database to
 * show that executors release their connections.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.executor.IWithConnectionExecutor;
import com.belverel.datacenter.datadevelop.business.collection.collector.executor.TestRsaKey;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.datasourcemanager.dto.TableDto;
import com.belverel.entity.metadata.collection.TableRowsCountDto;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * SQL 数据源执行器测试的公共部分：各测试类在本机 MariaDB / PostgreSQL 上重建自己的库，
 * 经 ExecutorFactory 以 RSA 公钥加密的密码建执行器（工厂以私钥解密）
 */
@SpringBootTest(classes = ExecutorFactory.class)
abstract class SqlExecutorTestSupport {

    /**
     * MySQL 协议数据源的表：表与字段注释、联合主键、外键、索引、视图、分区表
     */
    static final String[] MYSQL_TABLES = {
            "create table dept(id int primary key comment '编号', name varchar(20) comment '名称') comment '部门'",
            "create table emp(id int, no int, dept_id int, salary decimal(10,2), primary key (id, no),"
                    + " constraint fk_emp_dept foreign key (dept_id) references dept(id)) comment '员工'",
            "create index idx_emp_dept on emp(dept_id, no)",
            "create view v_emp as select id, no from emp",
            "create table sales(id int, yr int, primary key (id, yr)) comment '销售' partition by range (yr)"
                    + " (partition p2023 values less than (2024), partition p2024 values less than (2025))",
            "insert into dept values (1, 'a'), (2, 'b'), (3, 'c')"};

    /**
     * PostgreSQL 协议数据源的表：同上，分区表 sales 有一个分区 sales_2023
     */
    static final String[] PG_TABLES = {
            "create table dept(id int primary key, name varchar(20))",
            "comment on table dept is '部门'", "comment on column dept.id is '编号'", "comment on column dept.name is '名称'",
            "create table emp(id int, no int, dept_id int, salary numeric(10,2), primary key (id, no),"
                    + " constraint fk_emp_dept foreign key (dept_id) references dept(id))",
            "comment on table emp is '员工'",
            "create index emp_dept_index on emp(dept_id, no)",
            "create view v_emp as select id, no from emp",
            "create table sales(id int, yr int, primary key (id, yr)) partition by range (yr)",
            "create table sales_2023 partition of sales for values from (2023) to (2024)",
            "insert into dept values (1, 'a'), (2, 'b'), (3, 'c')"};

    @Autowired
    private ExecutorFactory executorFactory;

    /**
     * Registered before the context starts, so the factory can read rsa.datasource.private_key
     * when it is created.
     */
    @DynamicPropertySource
    static void rsaKey(DynamicPropertyRegistry registry) {
        registry.add("rsa.datasource.private_key", TestRsaKey::privateKey);
    }

    /**
     * 本测试类的数据源，密码为明文
     */
    abstract DatasourceDto datasource();

    /**
     * Calls datasource() anew each time, so the password is encrypted exactly once per DTO.
     */
    IWithConnectionExecutor executor() {
        return executor(datasource());
    }

    /**
     * 加密密码后按数据源类型建连接地址与执行器
     */
    IWithConnectionExecutor executor(DatasourceDto dto) {
        // Replaces the plain password with ciphertext in place. Passing the same DTO to this
        // method twice would encrypt an already encrypted value.
        dto.setDatasourcePassword(TestRsaKey.encrypt(dto.getDatasourcePassword()));
        // The connectionless executor is built only to run buildConnectionParams on the DTO, and
        // its return value is not kept. The connected executor is then built from the same DTO.
        executorFactory.buildWithoutConnection(dto).buildConnectionParams(dto);
        return executorFactory.buildWithConnection(dto);
    }

    static DatasourceDto mariaDb(String type, String database) {
        return new DatasourceDto().setDataType(type).setHost("127.0.0.1").setPort("3306").setDatabase(database)
                                  .setDatasourceUsername("root").setDatasourcePassword("");
    }

    static DatasourceDto postgres(String type, String database) {
        return new DatasourceDto().setDataType(type).setHost("127.0.0.1").setPort("5432").setDatabase(database)
                                  .setDatasourceUsername("postgres").setDatasourcePassword("");
    }

    /**
     * The URL names no database, so the drop and create run at server level. USE then points the
     * remaining unqualified statements at the new database, one statement per array element.
     */
    static void recreateMariaDb(String database, String... statements) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
             Statement statement = connection.createStatement()) {
            statement.execute("drop database if exists " + database);
            statement.execute("create database " + database);
            statement.execute("use " + database);
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * PostgreSQL has no USE and will not drop the database a session is connected to. So the first
     * connection goes to the postgres database, with force ending other sessions on the target,
     * and a second connection runs the statements inside the new database.
     */
    static void recreatePostgres(String database, String... statements) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
             Statement statement = connection.createStatement()) {
            statement.execute("drop database if exists " + database + " with (force)");
            statement.execute("create database " + database);
        }
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + database, "postgres", "");
             Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * 分页取表：前一页少一张表、后一页取到余下一张，两页合起来是全部表
     */
    static void assertPagedTables(IWithConnectionExecutor executor, String... allTables) {
        // A page size of n-1 splits n tables into n-1 and 1; for example, 5 tables give pages of 4
        // and 1. This needs at least two names, or the page size would be 0.
        JSONObject first = executor.getTableList(new TableDto().setPage(1).setPageSize(allTables.length - 1));
        JSONObject second = executor.getTableList(new TableDto().setPage(2).setPageSize(allTables.length - 1));
        assertThat(first.getInteger("totalRows")).isEqualTo(allTables.length);
        assertThat(tableNames(first)).hasSize(allTables.length - 1);
        List<String> names = new ArrayList<>(tableNames(first));
        names.addAll(tableNames(second));
        assertThat(names).containsExactlyInAnyOrder(allTables);
    }

    /**
     * 表名是关键字（order，quotedOrder 为建表、删表用的带引号写法）时也能数出行数
     */
    static void assertCountsKeywordTable(IWithConnectionExecutor executor, String quotedOrder) {
        // create table ... as select copies dept's three ids, which is where the expected count of
        // 3 comes from.
        assertThat(executor.executeSql("create table " + quotedOrder + " as select id from dept").getSuccess()).isTrue();
        try {
            assertThat(executor.tableTotalRowsCount(new TableRowsCountDto().setTableName("order"))).isEqualTo(3);
        } finally {
            // Dropped even if the count fails, so later listings do not see the extra table.
            executor.executeSql("drop table " + quotedOrder);
        }
    }

    /**
     * 按关键字取第一页的表名
     */
    static List<String> search(IWithConnectionExecutor executor, String keywords) {
        // A page of 10 is meant to hold every match. Checking totalRows against the returned names
        // shows that no second page was left out.
        JSONObject tables = executor.getTableList(new TableDto().setPage(1).setPageSize(10).setKeywords(keywords));
        List<String> names = tableNames(tables);
        assertThat(tables.getInteger("totalRows")).isEqualTo(names.size());
        return names;
    }

    /**
     * 服务端上本测试类的库的客户端连接数
     */
    long openConnections() throws SQLException {
        // Port 3306 selects the MariaDB query; any other port is treated as PostgreSQL.
        boolean mariaDb = "3306".equals(datasource().getPort());
        // This counting connection targets the server level or the postgres database, never the
        // test database, so it does not count itself.
        try (Connection connection = mariaDb ? DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "")
                                             : DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
             PreparedStatement statement = connection.prepareStatement(mariaDb ? "select count(*) from information_schema.processlist where db = ?"
                     : "select count(*) from pg_stat_activity where datname = ? and backend_type = 'client backend'")) {
            statement.setString(1, datasource().getDatabase());
            try (ResultSet resultSet = statement.executeQuery()) {
                // count(*) always yields one row, so next() is not checked.
                resultSet.next();
                return resultSet.getLong(1);
            }
        }
    }

    /**
     * 执行器用过的连接都已关闭：连接数回到 before（关闭的连接在服务端稍后才退出，最多等 2 秒）
     */
    void assertConnectionsClosed(long before) throws Exception {
        // The loop ends as soon as the count drops to the baseline or below. A count under the
        // baseline also passes.
        long now = openConnections();
        for (int i = 0; i < 20 && now > before; i++) {
            Thread.sleep(100);
            now = openConnections();
        }
        assertThat(now).isLessThanOrEqualTo(before);
    }

    static List<String> tableNames(JSONObject tables) {
        // Pulls tableName from each entry of the tableList array in a getTableList result.
        return tables.getList("tableList", JSONObject.class).stream().map(table -> table.getString("tableName")).collect(Collectors.toList());
    }
}
