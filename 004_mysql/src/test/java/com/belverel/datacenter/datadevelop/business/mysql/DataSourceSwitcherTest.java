/*
 * Checks against two local MariaDB databases that @DataSourceSwitcher sends queries to slave only
 * inside annotated methods or classes, and that clear = false keeps slave selected afterwards.
 * Each database holds one row naming itself, so the returned string shows which data source served
 * the query.
 */
package com.belverel.datacenter.datadevelop.business.mysql;

import com.belverel.datacenter.datadevelop.business.mysql.annotation.DataSourceSwitcher;
import com.belverel.datacenter.datadevelop.business.mysql.config.DataSourceContextHolder;
import com.belverel.datacenter.datadevelop.business.mysql.constant.DbType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * 在两个 MariaDB 库（主库 mysql004_master、从库 mysql004_slave）上检查 @DataSourceSwitcher 的切换
 */
@SpringBootTest(classes = DataSourceSwitcherTest.App.class, properties = {
        "spring.datasource.master.url=jdbc:mariadb://127.0.0.1:3306/mysql004_master",
        "spring.datasource.master.username=root",
        "spring.datasource.slave.url=jdbc:mariadb://127.0.0.1:3306/mysql004_slave",
        "spring.datasource.slave.username=root"})
class DataSourceSwitcherTest {

    @Autowired
    private Reader reader;

    @Autowired
    private SlaveReader slaveReader;

    @BeforeAll
    static void createDatabases() throws Exception {
        // Connects without a default database because the two databases may not exist yet; root
        // with an empty password matches the properties above.
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
             Statement statement = connection.createStatement()) {
            for (String db : new String[]{"master", "slave"}) {
                statement.execute("CREATE DATABASE IF NOT EXISTS mysql004_" + db);
                // CREATE OR REPLACE drops rows from earlier runs, so each table ends with exactly
                // one row and queryForObject does not fail on a multi-row result.
                statement.execute("CREATE OR REPLACE TABLE mysql004_" + db + ".t_db (name VARCHAR(16))");
                statement.execute("INSERT INTO mysql004_" + db + ".t_db VALUES ('" + db + "')");
            }
        }
    }

    @AfterEach
    void clear() {
        // clearFalseKeepsSlave leaves the slave type set; resetting it after every test keeps
        // plain reads on master whatever order the tests run in.
        DataSourceContextHolder.clearDbType();
    }

    @Test
    void annotatedMethodAndClassReadSlaveThenMasterAgain() {
        assertEquals("master", reader.read());
        // After readSlave returns, the default clear setting drops the slave type, so the next
        // plain read is back on master.
        assertEquals("slave", reader.readSlave());
        assertEquals("master", reader.read());
        // The class-level annotation on SlaveReader also switches its unannotated method.
        assertEquals("slave", slaveReader.read());
        assertEquals("master", reader.read());
    }

    @Test
    void clearFalseKeepsSlave() {
        assertEquals("slave", reader.readSlaveKeep());
        assertEquals("slave", reader.read());
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @ComponentScan("com.belverel.datacenter.datadevelop.business.mysql.config")
    @Import({Reader.class, SlaveReader.class})
    static class App {
    }

    public static class Reader {

        @Autowired
        private JdbcTemplate jdbcTemplate;

        public String read() {
            return jdbcTemplate.queryForObject("SELECT name FROM t_db", String.class);
        }

        @DataSourceSwitcher(dbType = DbType.MYSQL_SLAVE)
        public String readSlave() {
            // The switch is already in effect while readSlave runs, so this plain read queries
            // slave.
            return read();
        }

        @DataSourceSwitcher(dbType = DbType.MYSQL_SLAVE, clear = false)
        public String readSlaveKeep() {
            return read();
        }
    }

    @DataSourceSwitcher(dbType = DbType.MYSQL_SLAVE)
    public static class SlaveReader {

        @Autowired
        private JdbcTemplate jdbcTemplate;

        public String read() {
            return jdbcTemplate.queryForObject("SELECT name FROM t_db", String.class);
        }
    }
}
