/*
 * Exercises the AnalyticDB PostgreSQL executor against a local PostgreSQL database, i8_adbpg, with
 * the test tables placed in schema i8s instead of the default one. The datasource passes
 * schema=i8s as config params, so listing, search, details and row counts must all resolve tables
 * through that schema. Tests cover connection checks, SQL execution with error results, result
 * metadata and table details.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.executor.IWithConnectionExecutor;
import com.belverel.datacenter.datadevelop.business.collection.collector.vo.ExecuteResultVo;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.datasourcemanager.dto.TableDto;
import com.belverel.entity.metadata.collection.TableRowsCountDto;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/**
 * AnalyticDB PostgreSQL 执行器：本机 PostgreSQL 15 应答，表建在配置参数 schema 所指的模式 i8s 下。
 * 此执行器只有连接、执行 SQL、表列表与表详情、表数据量与结果元数据
 */
class AnalyticDBPostgreSQLExecutorTest extends SqlExecutorTestSupport {

    @BeforeAll
    static void createTables() throws SQLException {
        // Creating i8s and setting search_path before the shared PG_TABLES statements makes every
        // table land in i8s. Stream.concat prepends the two statements to that array.
        recreatePostgres("i8_adbpg", Stream.concat(Stream.of("create schema i8s", "set search_path to i8s"), Stream.of(PG_TABLES))
                                           .toArray(String[]::new));
    }

    @Override
    DatasourceDto datasource() {
        return postgres("AnalyticDB PostgreSQL", "i8_adbpg").setConfigParams("schema=i8s");
    }

    @Test
    void connectsOnlyAsAKnownUser() {
        // 本机 PostgreSQL 对 127.0.0.1 信任登录、不验密码，以不存在的用户验证连不上时为 false
        assertThat(executor().testConnection()).isTrue();
        assertThat(executor(datasource().setDatasourceUsername("i8_nobody")).testConnection()).isFalse();
    }

    @Test
    void executesStatementsAndQueries() throws SQLException {
        IWithConnectionExecutor executor = executor();
        assertThat(executor.executeSql("insert into emp values (1, 1, 2, 10.5)").getSuccess()).isTrue();
        // The alias d is what the row map is keyed by, so rows use column labels rather than
        // column names.
        assertThat(executor.executeQuery("select dept_id d from emp").getQueryResultList())
                .extracting(row -> row.get("d")).containsExactly(2);
        ExecuteResultVo invalid = executor.executeSql("insert into nosuch values (1)");
        assertThat(invalid.getSuccess()).isFalse();
        assertThat(invalid.getErrorMsg()).contains("nosuch");
        ExecuteResultVo invalidQuery = executor.executeQuery("select * from nosuch");
        assertThat(invalidQuery.getSuccess()).isFalse();
        assertThat(invalidQuery.getErrorMsg()).contains("nosuch");

        ResultSetMetaData metaData = executor.getResultSetMetaData("select id, name from dept");
        assertThat(metaData.getColumnName(2)).isEqualTo("name");
        executor.closeResource();
    }

    @Test
    void listsDescribesAndCountsTables() {
        IWithConnectionExecutor executor = executor();
        // 列表取 pg_class 中的普通表与视图（不含分区表 sales），按表名排序
        assertThat(tableNames(executor.getTableList(new TableDto().setPage(1).setPageSize(2)))).containsExactly("dept", "emp");
        // With four listed names in order (dept, emp, sales_2023, v_emp), page 2 of size 2 skips
        // two and returns sales_2023 and v_emp. The partition sales_2023 is listed as an ordinary
        // table.
        assertThat(tableNames(executor.getTableList(new TableDto().setPage(2).setPageSize(2)))).containsExactly("sales_2023", "v_emp");
        // The keyword matches any name containing emp, and the results come back in name order.
        assertThat(search(executor, "emp")).containsExactly("emp", "v_emp");

        // Column types use PostgreSQL's full names such as character varying, and isPrimary is the
        // string 1 or 0.
        JSONObject detail = executor.getTableDetail("dept");
        assertThat(detail.getString("tableCname")).isEqualTo("部门");
        assertThat(detail.getList("columnList", JSONObject.class))
                .extracting(column -> column.get("columnName"), column -> column.get("columnComment"),
                            column -> column.get("columnType"), column -> column.get("isPrimary"))
                .containsExactly(tuple("id", "编号", "integer", "1"), tuple("name", "名称", "character varying", "0"));
        assertThat(executor.tableTotalRowsCount(new TableRowsCountDto().setTableName("dept"))).isEqualTo(3);
        // Double quotes are the PostgreSQL identifier quote needed for the reserved word order.
        assertCountsKeywordTable(executor, "\"order\"");
    }
}
