/*
 * Checks the MySQL executor end to end against a local MariaDB database, i8_mysql, rebuilt once
 * per class from MYSQL_TABLES. It covers connection checks, full metadata collection, sampling and
 * counting with connection release, SQL execution with error results and result metadata, and
 * table listing, search, details and renaming. MariadbExecutorTest reuses all of these tests by
 * overriding datasource() and its own static setup, so every assertion here must hold for that
 * subclass as well.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.UpdateTableCNameResultEnum;
import com.belverel.datacenter.datadevelop.business.collection.collector.executor.IWithConnectionExecutor;
import com.belverel.datacenter.datadevelop.business.collection.collector.vo.ExecuteResultVo;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.metadata.collection.SampleDataCollectionVO;
import com.belverel.entity.metadata.collection.TableRowsCountDto;
import com.belverel.entity.metadata.job.dto.TableCollectDto;
import com.belverel.entity.metadata.job.dto.TableColumnsCollectDto;
import com.belverel.entity.metadata.job.dto.TableForeignKeyCollectDto;
import com.belverel.entity.metadata.job.dto.TableIndexCollectDto;
import com.belverel.entity.metadata.job.dto.TablePrimaryKeyCollectDto;
import com.belverel.entity.metadata.job.dto.TableViewCollectDto;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

/**
 * MySQL 执行器：本机 MariaDB 以 MySQL 协议应答（MySQL Connector/J 驱动）
 */
class MysqlExecutorTest extends SqlExecutorTestSupport {

    /**
     * Static and run once, so rows inserted by one test persist into the tests that run after it
     * in the class.
     */
    @BeforeAll
    static void createTables() throws SQLException {
        recreateMariaDb("i8_mysql", MYSQL_TABLES);
    }

    @Override
    DatasourceDto datasource() {
        return mariaDb("Mysql", "i8_mysql");
    }

    @Test
    void connectsOnlyWithTheRightPassword() {
        assertThat(executor().testConnection()).isTrue();
        assertThat(executor(datasource().setDatasourcePassword("wrong")).testConnection()).isFalse();
    }

    @Test
    void collectsTablesColumnsKeysIndexesAndViews() {
        // An empty config list collects every table without a name filter.
        JSONObject meta = executor().metaExecutor(Collections.emptyList());

        List<TableCollectDto> tables = meta.getList("table", TableCollectDto.class);
        // keyColumns joins primary key columns with commas, and isPartition is 1 only for sales.
        // contains lets other entries appear as well.
        assertThat(tables).extracting("tableName", "keyColumns", "isPartition", "columnNum", "engine")
                .contains(tuple("dept", "id", 0, 2, "InnoDB"), tuple("emp", "id,no", 0, 4, "InnoDB"), tuple("sales", "id,yr", 1, 2, "InnoDB"));
        assertThat(tables).extracting("tableName", "tableCname").contains(tuple("dept", "部门"), tuple("emp", "员工"));
        // Only the start of the ddl text is checked: the CREATE TABLE header with the backquoted
        // name.
        assertThat(tables).filteredOn("tableName", "dept").extracting("ddl").first().asString().contains("CREATE TABLE `dept`");
        // isNecessary：非空（主键列）为 1，可空为 0
        assertThat(meta.getList("columns", TableColumnsCollectDto.class))
                .extracting("metadataTableName", "name", "cname", "dataType", "isPk", "isFk", "columnOrdinalPosition", "isNecessary")
                .contains(tuple("dept", "name", "名称", "varchar", 0, 0, 2, 0), tuple("emp", "no", "", "int", 1, 0, 2, 1),
                          tuple("emp", "dept_id", "", "int", 0, 1, 3, 0), tuple("emp", "salary", "", "decimal", 0, 0, 4, 0));
        // Here each table has one primary key row with its columns joined by semicolons, so emp
        // gives id;no, unlike the comma-joined keyColumns above.
        assertThat(meta.getList("primaryKey", TablePrimaryKeyCollectDto.class)).extracting("metadataTableName", "pkColumnName")
                .containsExactlyInAnyOrder(tuple("dept", "id"), tuple("emp", "id;no"), tuple("sales", "id;yr"));
        assertThat(meta.getList("foreignKey", TableForeignKeyCollectDto.class))
                .extracting("metadataTableName", "dbForeignKeyName", "fkColumnName", "referenceTableName", "referenceColumnName")
                .containsExactly(tuple("emp", "fk_emp_dept", "dept_id", "dept", "id"));
        // Primary key indexes are named PRIMARY and types come back upper case. idx_emp_dept on
        // (dept_id, no) gives dept_id;no in index column order.
        assertThat(meta.getList("index", TableIndexCollectDto.class)).extracting("metadataTableName", "name", "indexColumnName", "indextype")
                .containsExactlyInAnyOrder(tuple("dept", "PRIMARY", "id", "BTREE"), tuple("emp", "PRIMARY", "id;no", "BTREE"),
                                           tuple("emp", "idx_emp_dept", "dept_id;no", "BTREE"), tuple("sales", "PRIMARY", "id;yr", "BTREE"));
        assertThat(meta.getList("view", TableViewCollectDto.class)).extracting("name").containsExactly("v_emp");
    }

    @Test
    void samplesAndCountsRows() throws Exception {
        IWithConnectionExecutor executor = executor();
        // The baseline count lets the test check that each call below closes the connection it
        // opened.
        long connections = openConnections();
        // limit 起始行, 行数
        assertThat(executor.sampleExecutor(new SampleDataCollectionVO().setTableName("dept").setStartRow(1).setEndRow(2)))
                .extracting(row -> row.get("id")).containsExactly(2, 3);
        // The count query returns one row whose totalRows is a Long, hence 3L for the three dept
        // rows.
        assertThat(executor.sampleCountExecutor(new SampleDataCollectionVO().setTableName("dept")))
                .extracting(row -> row.get("totalRows")).containsExactly(3L);
        assertThat(executor.tableTotalRowsCount(new TableRowsCountDto().setTableName("dept"))).isEqualTo(3);
        assertConnectionsClosed(connections);
        // 查不存在的表报出错误，连接照样关闭
        assertThatThrownBy(() -> executor.sampleExecutor(new SampleDataCollectionVO().setTableName("nosuch").setStartRow(0).setEndRow(1)))
                .hasMessageContaining("nosuch");
        // The failed sample is compared against the same baseline as the successful calls.
        assertConnectionsClosed(connections);
    }

    @Test
    void executesStatementsAndQueries() throws SQLException {
        IWithConnectionExecutor executor = executor();
        assertThat(executor.executeSql("insert into emp values (1, 1, 2, 10.5)").getSuccess()).isTrue();
        // salary comes back as 10.50 from the inserted 10.5, and tuple equality uses
        // BigDecimal.equals, which also compares scale, so the expected value must carry two
        // decimal places.
        assertThat(executor.executeQuery("select dept_id d, salary from emp").getQueryResultList())
                .extracting(row -> row.get("d"), row -> row.get("salary")).containsExactly(tuple(2, new BigDecimal("10.50")));
        // Errors return success false and a message naming the missing table rather than throwing.
        ExecuteResultVo invalid = executor.executeSql("insert into nosuch values (1)");
        assertThat(invalid.getSuccess()).isFalse();
        assertThat(invalid.getErrorMsg()).contains("nosuch");
        ExecuteResultVo invalidQuery = executor.executeQuery("select * from nosuch");
        assertThat(invalidQuery.getSuccess()).isFalse();
        assertThat(invalidQuery.getErrorMsg()).contains("nosuch");

        // Metadata indexes are 1-based: column 2 is name, typed VARCHAR, and closeResource runs
        // only after these reads.
        ResultSetMetaData metaData = executor.getResultSetMetaData("select id, name from dept");
        assertThat(metaData.getColumnCount()).isEqualTo(2);
        assertThat(metaData.getColumnName(2)).isEqualTo("name");
        assertThat(metaData.getColumnType(2)).isEqualTo(Types.VARCHAR);
        executor.closeResource();
    }

    @Test
    void listsDescribesAndRenamesTables() {
        IWithConnectionExecutor executor = executor();
        assertPagedTables(executor, "dept", "emp", "sales", "v_emp");
        // Search ignores order here, and a keyword may match a name anywhere, so emp also finds
        // v_emp.
        assertThat(search(executor, "emp")).containsExactlyInAnyOrder("emp", "v_emp");
        // 关键字也匹配表注释
        assertThat(search(executor, "部门")).containsExactly("dept");

        // The details list all four emp columns, with isPrimary as the string 1 for both key
        // columns, id and no.
        JSONObject detail = executor.getTableDetail("emp");
        assertThat(detail.getString("tableCname")).isEqualTo("员工");
        assertThat(detail.getList("columnList", JSONObject.class))
                .extracting(column -> column.get("columnName"), column -> column.get("columnType"), column -> column.get("isPrimary"))
                .containsExactlyInAnyOrder(tuple("id", "int", "1"), tuple("no", "int", "1"), tuple("dept_id", "int", "0"), tuple("salary", "decimal", "0"));

        // The single quote checks that the rename escapes the comment. It is read back through
        // getTableDetail, which must return the exact text, quote included.
        assertThat(executor.updateTableCName("sales", "销售'表")).isEqualTo(UpdateTableCNameResultEnum.SUCCESS);
        assertThat(executor.getTableDetail("sales").getString("tableCname")).isEqualTo("销售'表");
    }
}
