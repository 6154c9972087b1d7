/*
 * Runs executor checks for the ADS datasource type against a local MariaDB database, i8_ads, which
 * is rebuilt once before the class runs. Every test gets its executor from the inherited
 * executor() for datasource(), so the type and database chosen there reach each check. Only
 * connection tests, sampling and counting, SQL execution, paging and renaming are asserted here.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.belverel.datacenter.datadevelop.business.collection.collector.enums.UpdateTableCNameResultEnum;
import com.belverel.datacenter.datadevelop.business.collection.collector.executor.IWithConnectionExecutor;
import com.belverel.datacenter.datadevelop.business.collection.collector.vo.ExecuteResultVo;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.metadata.collection.SampleDataCollectionVO;
import com.belverel.entity.metadata.collection.TableRowsCountDto;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * ADS（AnalyticDB for MySQL）执行器：本机 MariaDB 以 MySQL 协议应答；元数据、表详情与按关键字查表读 ADS 专有的
 * information_schema 列（comments、is_primarykey），在 MariaDB 上不能执行，只验证能执行的部分
 */
class AdsMysqlExecutorTest extends SqlExecutorTestSupport {

    /**
     * Static and run once per class, so the emp row inserted by one test stays visible to the
     * tests that run after it.
     */
    @BeforeAll
    static void createTables() throws SQLException {
        recreateMariaDb("i8_ads", MYSQL_TABLES);
    }

    @Override
    DatasourceDto datasource() {
        return mariaDb("ADS", "i8_ads");
    }

    @Test
    void connectsOnlyWithTheRightPassword() {
        assertThat(executor().testConnection()).isTrue();
        // Only the password differs from the working datasource, and a rejected login must come
        // back as false rather than an exception.
        assertThat(executor(datasource().setDatasourcePassword("wrong")).testConnection()).isFalse();
    }

    @Test
    void samplesAndCountsRows() throws Exception {
        IWithConnectionExecutor executor = executor();
        // The open-connection count taken here is the baseline for assertConnectionsClosed, so the
        // sampling and counting calls must release each connection they open.
        long connections = openConnections();
        // Start row 1 and end row 2 act as limit offset and row count: skip one row and take two,
        // which gives ids 2 and 3 of the three dept rows.
        assertThat(executor.sampleExecutor(new SampleDataCollectionVO().setTableName("dept").setStartRow(1).setEndRow(2)))
                .extracting(row -> row.get("id")).containsExactly(2, 3);
        assertThat(executor.sampleCountExecutor(new SampleDataCollectionVO().setTableName("dept")))
                .extracting(row -> row.get("totalRows")).containsExactly(3L);
        assertThat(executor.tableTotalRowsCount(new TableRowsCountDto().setTableName("dept"))).isEqualTo(3);
        assertConnectionsClosed(connections);
        // The name arrives already quoted with backticks, the MySQL identifier quote that the
        // reserved word order needs.
        assertCountsKeywordTable(executor, "`order`");
    }

    @Test
    void executesStatementsAndQueries() throws SQLException {
        IWithConnectionExecutor executor = executor();
        assertThat(executor.executeSql("insert into emp values (1, 1, 2, 10.5)").getSuccess()).isTrue();
        assertThat(executor.executeQuery("select dept_id from emp").getQueryResultList())
                .extracting(row -> row.get("dept_id")).containsExactly(2);
        // Failed statements return a result with success false and the server message that names
        // the table, not a thrown exception.
        ExecuteResultVo invalid = executor.executeSql("insert into nosuch values (1)");
        assertThat(invalid.getSuccess()).isFalse();
        assertThat(invalid.getErrorMsg()).contains("nosuch");
        ExecuteResultVo invalidQuery = executor.executeQuery("select * from nosuch");
        assertThat(invalidQuery.getSuccess()).isFalse();
        assertThat(invalidQuery.getErrorMsg()).contains("nosuch");

        // Column indexes are 1-based, so 2 is name, and closeResource runs only after the metadata
        // has been read.
        ResultSetMetaData metaData = executor.getResultSetMetaData("select id, name from dept");
        assertThat(metaData.getColumnName(2)).isEqualTo("name");
        executor.closeResource();
    }

    @Test
    void listsAndRenamesTables() {
        IWithConnectionExecutor executor = executor();
        assertPagedTables(executor, "dept", "emp", "sales", "v_emp");

        // The single quote in the comment checks that the rename escapes it. The value is read
        // back from information_schema.tables, whose column label comes back as TABLE_COMMENT.
        assertThat(executor.updateTableCName("sales", "销售'表")).isEqualTo(UpdateTableCNameResultEnum.SUCCESS);
        assertThat(executor.executeQuery("select table_comment from information_schema.tables"
                + " where table_schema = database() and table_name = 'sales'").getQueryResultList())
                .containsExactly(Collections.singletonMap("TABLE_COMMENT", "销售'表"));
    }
}
