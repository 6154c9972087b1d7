/*
 * Inherits every MySQL executor test and changes only the datasource type and the database,
 * i8_mariadb, so each of those checks also runs through the MariaDB path.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.belverel.entity.datasourcemanager.dto.DatasourceDto;

import java.sql.SQLException;

import org.junit.jupiter.api.BeforeAll;

/**
 * MariaDB 执行器：同 MySQL 各项，MariaDB 驱动、MariadbQueryImpl 采集
 */
class MariadbExecutorTest extends MysqlExecutorTest {

    @BeforeAll
    static void createTables() throws SQLException {
        recreateMariaDb("i8_mariadb", MYSQL_TABLES);
    }

    @Override
    DatasourceDto datasource() {
        return mariaDb("MariaDB", "i8_mariadb");
    }
}
