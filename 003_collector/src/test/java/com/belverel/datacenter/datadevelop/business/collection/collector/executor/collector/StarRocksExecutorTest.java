/*
 * Tests the StarRocks executor over the MySQL protocol against a local MariaDB database,
 * i8_starrocks, rebuilt once from MYSQL_TABLES. The full metadata collection is expected to return
 * null. Columns, keys, indexes and views are read one by one through StarRocksQueryImpl instead.
 * Other tests cover row-range sampling and counts with a check that connections are closed,
 * multi-statement execution, paged listing and search by name or comment, and the rename call
 * being reported as unsupported. Rows inserted into emp in one test stay in the shared database.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.UpdateTableCNameResultEnum;
import com.belverel.datacenter.datadevelop.business.collection.collector.executor.IWithConnectionExecutor;
import com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector.StarRocksQueryImpl;
import com.belverel.datacenter.datadevelop.business.collection.collector.vo.ExecuteResultVo;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.datasourcemanager.dto.TableDto;
import com.belverel.entity.metadata.collection.SampleDataCollectionVO;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

/**
 * StarRocks 执行器：本机 MariaDB 以 MySQL 协议应答；StarRocks 专有的 SQL（count()、COLUMN_SIZE、_partition_）
 * 在 MariaDB 上不能执行，只验证能执行的部分
 */
class StarRocksExecutorTest extends SqlExecutorTestSupport {

    @BeforeAll
    static void createTables() throws SQLException {
        // MYSQL_TABLES puts comments in the create statements and creates no separate partition
        // table, unlike PG_TABLES.
        recreateMariaDb("i8_starrocks", MYSQL_TABLES);
    }

    /**
     * The data type StarRocks on port 3306 makes the StarRocks executor talk to MariaDB.
     */
    @Override
    DatasourceDto datasource() {
        return mariaDb("StarRocks", "i8_starrocks");
    }

    @Test
    void connectsOnlyWithTheRightPassword() {
        assertThat(executor().testConnection()).isTrue();
        // The password is set on a fresh DTO and then encrypted like any other, so the only
        // difference is a password the server rejects.
        assertThat(executor(datasource().setDatasourcePassword("wrong")).testConnection()).isFalse();
    }

    @Test
    void collectsColumnsKeysIndexesAndViews() {
        // 表信息的查询用 count()，MariaDB 上报错，整个采集为 null；字段、主键、外键、索引与视图以 StarRocksQueryImpl 分别查
        assertThat(executor().metaExecutor(Collections.emptyList())).isNull();
        // Built from the plain-password DTO without ExecutorFactory, and closed in the finally
        // block below.
        StarRocksQueryImpl query = new StarRocksQueryImpl(new StarRocksQueryImpl().buildConnectionParams(datasource()));
        assertThat(query.createConnection()).isTrue();
        try {
            // isNecessary：非空（主键列）为 1，可空为 0
            assertThat(query.queryColumnInfo(Collections.emptyList()))
                    .extracting("metadataTableName", "name", "cname", "dataType", "isPk", "isFk", "columnOrdinalPosition", "isNecessary")
                    .contains(tuple("dept", "name", "名称", "varchar", 0, 0, 2, 0), tuple("emp", "no", "", "int", 1, 0, 2, 1),
                              tuple("emp", "dept_id", "", "int", 0, 1, 3, 0));
            // The view v_emp has no primary key, so only the three tables appear.
            assertThat(query.queryPrimaryKey(Collections.emptyList())).extracting("metadataTableName")
                    .containsExactlyInAnyOrder("dept", "emp", "sales");
            assertThat(query.queryForeignInfo(Collections.emptyList()))
                    .extracting("metadataTableName", "dbForeignKeyName", "fkColumnName", "referenceTableName", "referenceColumnName")
                    .containsExactly(tuple("emp", "fk_emp_dept", "dept_id", "dept", "id"));
            // MariaDB names every primary key index PRIMARY. No extra index is listed for
            // fk_emp_dept because idx_emp_dept starts with dept_id and InnoDB uses it for that
            // key.
            assertThat(query.queryIndex(Collections.emptyList())).extracting("metadataTableName", "name")
                    .containsExactlyInAnyOrder(tuple("dept", "PRIMARY"), tuple("emp", "PRIMARY"), tuple("emp", "idx_emp_dept"), tuple("sales", "PRIMARY"));
            assertThat(query.queryView(Collections.emptyList())).extracting("name").containsExactly("v_emp");
        } finally {
            query.closeConnection();
        }
    }

    @Test
    void samplesAndCountsRows() throws Exception {
        IWithConnectionExecutor executor = executor();
        long connections = openConnections();
        // Rows 1 to 2 skip id 1 and return the next two rows, ids 2 and 3.
        assertThat(executor.sampleExecutor(new SampleDataCollectionVO().setTableName("dept").setStartRow(1).setEndRow(2)))
                .extracting(row -> row.get("id")).containsExactly(2, 3);
        // The count comes back under the key totalRows as a Long, 3L.
        assertThat(executor.sampleCountExecutor(new SampleDataCollectionVO().setTableName("dept")))
                .extracting(row -> row.get("totalRows")).containsExactly(3L);
        // 查不存在的表报出错误，连接照样关闭
        assertThatThrownBy(() -> executor.sampleCountExecutor(new SampleDataCollectionVO().setTableName("nosuch")))
                .hasMessageContaining("nosuch");
        // One check after the successful sample, the count and the failed count shows that all
        // three released their connections.
        assertConnectionsClosed(connections);
    }

    @Test
    void executesStatementsAndQueries() throws SQLException {
        IWithConnectionExecutor executor = executor();
        // 连接地址带上 allowMultiQueries=true，可一次执行多条语句
        assertThat(executor.executeSql("insert into emp values (1, 1, 2, 10.5); insert into emp values (2, 1, 3, 20)").getSuccess()).isTrue();
        // Ordering by id gives the dept_id of rows 1 and 2, which is 2 then 3.
        assertThat(executor.executeQuery("select dept_id from emp order by id").getQueryResultList())
                .extracting(row -> row.get("dept_id")).containsExactly(2, 3);
        ExecuteResultVo invalid = executor.executeSql("insert into nosuch values (1)");
        assertThat(invalid.getSuccess()).isFalse();
        assertThat(invalid.getErrorMsg()).contains("nosuch");
        ExecuteResultVo invalidQuery = executor.executeQuery("select * from nosuch");
        assertThat(invalidQuery.getSuccess()).isFalse();
        assertThat(invalidQuery.getErrorMsg()).contains("nosuch");

        // Only the column name is checked here.
        ResultSetMetaData metaData = executor.getResultSetMetaData("select id, name from dept");
        assertThat(metaData.getColumnName(2)).isEqualTo("name");
        executor.closeResource();
    }

    @Test
    void listsAndDescribesTables() {
        IWithConnectionExecutor executor = executor();
        // 按建表时间排序，同一秒建的表先后不定，只看每页的条数
        JSONObject first = executor.getTableList(new TableDto().setPage(1).setPageSize(3));
        // The four names are dept, emp, sales and v_emp, with no separate partition entry, so page
        // size 3 gives pages of 3 and 1.
        assertThat(first.getInteger("totalRows")).isEqualTo(4);
        assertThat(tableNames(first)).hasSize(3);
        assertThat(tableNames(executor.getTableList(new TableDto().setPage(2).setPageSize(3)))).hasSize(1);
        assertThat(search(executor, "emp")).containsExactlyInAnyOrder("emp", "v_emp");
        // Search also matches table comments: 部门 is dept's comment, not part of any name.
        assertThat(search(executor, "部门")).containsExactly("dept");

        JSONObject detail = executor.getTableDetail("emp");
        assertThat(detail.getString("tableName")).isEqualTo("emp");
        assertThat(detail.getString("tableCname")).isEqualTo("员工");
        // Renaming is reported as NOT_SUPPORT for this data type, with no error thrown.
        assertThat(executor.updateTableCName("emp", "x")).isEqualTo(UpdateTableCNameResultEnum.NOT_SUPPORT);
    }
}
