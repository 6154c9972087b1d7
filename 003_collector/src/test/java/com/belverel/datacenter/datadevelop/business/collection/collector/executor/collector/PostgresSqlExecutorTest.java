/*
 * Tests the PostgreSQL executor against a local server whose i8_postgres database is rebuilt once
 * from PG_TABLES before any test runs. The tests cover the login check, metadata collection, paged
 * sampling and row counts with a check on server connections, statement and query execution with
 * error results, and table listing, detail and comment renaming. All test methods share that
 * database and nothing resets it between them. Each test that adds a table drops it in a finally
 * block, so the listing test still sees exactly five names. The sales comment changed by the
 * rename test stays changed afterwards.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.UpdateTableCNameResultEnum;
import com.belverel.datacenter.datadevelop.business.collection.collector.executor.IWithConnectionExecutor;
import com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector.PostgresSqlQueryImpl;
import com.belverel.datacenter.datadevelop.business.collection.collector.vo.ExecuteResultVo;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.metadata.collection.SampleDataCollectionVO;
import com.belverel.entity.metadata.collection.TableRowsCountDto;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

/**
 * PostgreSQL 执行器：本机 PostgreSQL 15 应答
 */
class PostgresSqlExecutorTest extends SqlExecutorTestSupport {

    /**
     * Runs once for the class, so every test method starts from the same freshly built tables.
     */
    @BeforeAll
    static void createTables() throws SQLException {
        recreatePostgres("i8_postgres", PG_TABLES);
    }

    /**
     * Returns a new DTO on each call, so a test that changes one (username, password) does not
     * affect later calls.
     */
    @Override
    DatasourceDto datasource() {
        return postgres("PostgresSql", "i8_postgres");
    }

    @Test
    void connectsOnlyAsAKnownUser() {
        // 本机 PostgreSQL 对 127.0.0.1 信任登录、不验密码，以不存在的用户验证连不上时为 false
        assertThat(executor().testConnection()).isTrue();
        // The username is set on a fresh DTO, and the shared datasource() stays valid for the
        // other assertions.
        assertThat(executor(datasource().setDatasourceUsername("i8_nobody")).testConnection()).isFalse();
    }

    @Test
    void collectsMetadata() {
        // 表、字段、主键、索引与分区的查询读 Greenplum 的 pg_partitions、pg_partition_columns、pg_stat_operations，
        // PostgreSQL 15 没有这些系统表，查询报错，整个采集为 null；外键与视图以 PostgresSqlQueryImpl 分别查
        assertThat(executor().metaExecutor(Collections.emptyList())).isNull();
        // Built straight from the plain-password DTO, without ExecutorFactory, so these lookups
        // can be called one by one outside the failing full collection.
        PostgresSqlQueryImpl query = new PostgresSqlQueryImpl(new PostgresSqlQueryImpl().buildConnectionParams(datasource()));
        // The connection has to be open before execute and the queries, and it is closed in the
        // finally block.
        assertThat(query.createConnection()).isTrue();
        // 两列的外键：本列与被引用列按位置一一对应
        query.execute("create table emp_ref(id int, no int, constraint fk_ref_emp foreign key (id, no) references emp(id, no))");
        try {
            // Three rows are expected: fk_emp_dept from PG_TABLES, plus one row per column pair of
            // fk_ref_emp, with id→id and no→no.
            assertThat(query.queryForeignInfo(Collections.emptyList()))
                    .extracting("metadataTableName", "dbForeignKeyName", "fkColumnName", "referenceTableName", "referenceColumnName")
                    .containsExactlyInAnyOrder(tuple("emp", "fk_emp_dept", "dept_id", "dept", "id"),
                                               tuple("emp_ref", "fk_ref_emp", "id", "emp", "id"), tuple("emp_ref", "fk_ref_emp", "no", "emp", "no"));
            assertThat(query.queryView(Collections.emptyList())).extracting("name").containsExactly("v_emp");
        } finally {
            // Dropped before closing so that later listings do not count emp_ref.
            query.execute("drop table emp_ref");
            query.closeConnection();
        }
    }

    @Test
    void samplesAndCountsRows() throws Exception {
        IWithConnectionExecutor executor = executor();
        // The baseline is taken after the executor is built, so later checks count only
        // connections opened by the calls below.
        long connections = openConnections();
        // dept has three rows, so page 2 of size 2 holds only the third row, id 3.
        assertThat(executor.sampleExecutor(new SampleDataCollectionVO().setTableName("dept").setPageNo(2).setPageSize(2)))
                .extracting(row -> row.get("id")).containsExactly(3);
        // The key is lower-case totalrows here, while the StarRocks test reads totalRows. The
        // count comes back as a Long, 3L.
        assertThat(executor.sampleCountExecutor(new SampleDataCollectionVO().setTableName("dept")))
                .extracting(row -> row.get("totalrows")).containsExactly(3L);
        assertThat(executor.tableTotalRowsCount(new TableRowsCountDto().setTableName("dept"))).isEqualTo(3);
        assertConnectionsClosed(connections);
        // 查不存在的表报出错误，连接照样关闭
        assertThatThrownBy(() -> executor.sampleExecutor(new SampleDataCollectionVO().setTableName("nosuch").setPageNo(1).setPageSize(1)))
                .hasMessageContaining("nosuch");
        assertConnectionsClosed(connections);
        // order is a reserved word, so the table is created and dropped under the quoted name
        // while the count is asked for with the bare name.
        assertCountsKeywordTable(executor, "\"order\"");
    }

    @Test
    void executesStatementsAndQueries() throws SQLException {
        IWithConnectionExecutor executor = executor();
        // The row (id 1, no 1, dept_id 2, salary 10.5) satisfies fk_emp_dept because dept 2
        // exists.
        assertThat(executor.executeSql("insert into emp values (1, 1, 2, 10.5)").getSuccess()).isTrue();
        // The result map is keyed by the alias d. numeric(10,2) yields a BigDecimal of scale 2,
        // and BigDecimal equality compares scale, so the expected value must be 10.50.
        assertThat(executor.executeQuery("select dept_id d, salary from emp").getQueryResultList())
                .extracting(row -> row.get("d"), row -> row.get("salary")).containsExactly(tuple(2, new BigDecimal("10.50")));
        // A failing statement comes back as a result with success false and the driver message,
        // not as an exception.
        ExecuteResultVo invalid = executor.executeSql("insert into nosuch values (1)");
        assertThat(invalid.getSuccess()).isFalse();
        assertThat(invalid.getErrorMsg()).contains("nosuch");
        ExecuteResultVo invalidQuery = executor.executeQuery("select * from nosuch");
        assertThat(invalidQuery.getSuccess()).isFalse();
        assertThat(invalidQuery.getErrorMsg()).contains("nosuch");

        ResultSetMetaData metaData = executor.getResultSetMetaData("select id, name from dept");
        assertThat(metaData.getColumnCount()).isEqualTo(2);
        assertThat(metaData.getColumnName(2)).isEqualTo("name");
        // varchar(20) is reported as Types.VARCHAR.
        assertThat(metaData.getColumnType(2)).isEqualTo(Types.VARCHAR);
        // closeResource is called only after the metadata has been read.
        executor.closeResource();
    }

    @Test
    void listsDescribesAndRenamesTables() {
        IWithConnectionExecutor executor = executor();
        // The five names are dept, emp, sales, the partition sales_2023 and the view v_emp, so the
        // pages hold 4 and 1.
        assertPagedTables(executor, "dept", "emp", "sales", "sales_2023", "v_emp");
        // The keyword matches any name containing emp, including the view.
        assertThat(search(executor, "emp")).containsExactlyInAnyOrder("emp", "v_emp");

        JSONObject detail = executor.getTableDetail("dept");
        assertThat(detail.getString("tableCname")).isEqualTo("部门");
        // The expected values come from the comment statements in PG_TABLES. columnType uses
        // PostgreSQL's name character varying, and isPrimary is the string "1" or "0".
        assertThat(detail.getList("columnList", JSONObject.class))
                .extracting(column -> column.get("columnName"), column -> column.get("columnComment"),
                            column -> column.get("columnType"), column -> column.get("isPrimary"))
                .containsExactly(tuple("id", "编号", "integer", "1"), tuple("name", "名称", "character varying", "0"));

        // The new comment contains a single quote, so the SQL that writes it must carry the quote
        // through into the stored value.
        assertThat(executor.updateTableCName("sales", "销售'表")).isEqualTo(UpdateTableCNameResultEnum.SUCCESS);
        assertThat(executor.getTableDetail("sales").getString("tableCname")).isEqualTo("销售'表");
    }
}
