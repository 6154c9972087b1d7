package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.UpdateTableCNameResultEnum;
import com.belverel.datacenter.datadevelop.business.collection.collector.executor.IWithConnectionExecutor;
import com.belverel.datacenter.datadevelop.business.collection.collector.vo.ExecuteResultVo;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.metadata.collection.SampleDataCollectionVO;
import com.belverel.entity.metadata.collection.TableRowsCountDto;
import com.belverel.entity.metadata.job.dto.TableForeignKeyCollectDto;
import com.belverel.entity.metadata.job.dto.TableViewCollectDto;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/**
 * PostgreSQL 执行器：本机 PostgreSQL 15 应答
 */
class PostgresSqlExecutorTest extends SqlExecutorTestSupport {

    @BeforeAll
    static void createTables() throws SQLException {
        recreatePostgres("i8_postgres", PG_TABLES);
    }

    @Override
    DatasourceDto datasource() {
        return postgres("PostgresSql", "i8_postgres");
    }

    @Test
    void connectsOnlyAsAKnownUser() {
        // 本机 PostgreSQL 对 127.0.0.1 信任登录、不验密码，以不存在的用户验证连不上时为 false
        assertThat(executor().testConnection()).isTrue();
        assertThat(executor(datasource().setDatasourceUsername("i8_nobody")).testConnection()).isFalse();
    }

    @Test
    void collectsMetadata() {
        // 表、字段、主键、索引与分区的查询读 Greenplum 的 pg_partitions、pg_partition_columns、pg_stat_operations，PostgreSQL 上不能执行
        JSONObject meta = executor().metaExecutor(Collections.emptyList());

        assertThat(meta.getList("foreignKey", TableForeignKeyCollectDto.class))
                .extracting("metadataTableName", "dbForeignKeyName", "fkColumnName", "referenceTableName", "referenceColumnName")
                .containsExactly(tuple("emp", "fk_emp_dept", "dept_id", "dept", "id"));
        assertThat(meta.getList("view", TableViewCollectDto.class)).extracting("name").containsExactly("v_emp");
    }

    @Test
    void samplesAndCountsRows() {
        IWithConnectionExecutor executor = executor();
        assertThat(executor.sampleExecutor(new SampleDataCollectionVO().setTableName("dept").setPageNo(2).setPageSize(2)))
                .extracting(row -> row.get("id")).containsExactly(3);
        assertThat(executor.sampleCountExecutor(new SampleDataCollectionVO().setTableName("dept")))
                .extracting(row -> row.get("totalrows")).containsExactly(3L);
        assertThat(executor.tableTotalRowsCount(new TableRowsCountDto().setTableName("dept"))).isEqualTo(3);
    }

    @Test
    void executesStatementsAndQueries() throws SQLException {
        IWithConnectionExecutor executor = executor();
        assertThat(executor.executeSql("insert into emp values (1, 1, 2, 10.5)").getSuccess()).isTrue();
        assertThat(executor.executeQuery("select dept_id d, salary from emp").getQueryResultList())
                .extracting(row -> row.get("d"), row -> row.get("salary")).containsExactly(tuple(2, new BigDecimal("10.50")));
        ExecuteResultVo invalid = executor.executeSql("insert into nosuch values (1)");
        assertThat(invalid.getSuccess()).isFalse();
        assertThat(invalid.getErrorMsg()).contains("nosuch");

        ResultSetMetaData metaData = executor.getResultSetMetaData("select id, name from dept");
        assertThat(metaData.getColumnCount()).isEqualTo(2);
        assertThat(metaData.getColumnName(2)).isEqualTo("name");
        assertThat(metaData.getColumnType(2)).isEqualTo(Types.VARCHAR);
        executor.closeResource();
    }

    @Test
    void listsDescribesAndRenamesTables() {
        IWithConnectionExecutor executor = executor();
        assertPagedTables(executor, "dept", "emp", "sales", "sales_2023", "v_emp");
        assertThat(search(executor, "emp")).containsExactlyInAnyOrder("emp", "v_emp");

        JSONObject detail = executor.getTableDetail("dept");
        assertThat(detail.getString("tableCname")).isEqualTo("部门");
        assertThat(detail.getList("columnList", JSONObject.class))
                .extracting(column -> column.get("columnName"), column -> column.get("columnComment"),
                            column -> column.get("columnType"), column -> column.get("isPrimary"))
                .containsExactly(tuple("id", "编号", "integer", "1"), tuple("name", "名称", "character varying", "0"));

        assertThat(executor.updateTableCName("sales", "销售'表")).isEqualTo(UpdateTableCNameResultEnum.SUCCESS);
        assertThat(executor.getTableDetail("sales").getString("tableCname")).isEqualTo("销售'表");
    }
}
