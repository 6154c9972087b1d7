/*
 * Runs every inherited PostgreSQL executor test through the KingBase datasource type on database
 * i8_kingbase by overriding only datasource(), so each check goes through the kingbase8 driver.
 * Metadata collection is the one test redefined here. It checks that a table-name filter also
 * removes the filtered table's columns, and that a two-column foreign key maps each column to its
 * matching referenced column.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.executor.IWithConnectionExecutor;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.metadata.job.dto.CollectConfigDto;
import com.belverel.entity.metadata.job.dto.TableCollectDto;
import com.belverel.entity.metadata.job.dto.TableColumnsCollectDto;
import com.belverel.entity.metadata.job.dto.TableForeignKeyCollectDto;
import com.belverel.entity.metadata.job.dto.TableIndexCollectDto;
import com.belverel.entity.metadata.job.dto.TablePrimaryKeyCollectDto;
import com.belverel.entity.metadata.job.dto.TableViewCollectDto;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

/**
 * 金仓执行器：kingbase8 驱动连本机 PostgreSQL，其余各项同 PostgreSQL。
 * kingbase8 驱动按金仓的类型编号绑定预编译参数，PostgreSQL 不认（cache lookup failed for type），
 * 故连接参数取 preferQueryMode=simple，由驱动把参数写入语句
 */
class KingBaseExecutorTest extends PostgresSqlExecutorTest {

    @BeforeAll
    static void createTables() throws SQLException {
        recreatePostgres("i8_kingbase", PG_TABLES);
    }

    @Override
    DatasourceDto datasource() {
        return postgres("KingBase", "i8_kingbase").setConnectionParams("preferQueryMode=simple");
    }

    @Override
    @Test
    void collectsMetadata() {
        // 按表名过滤：不含 sales_ 的表
        JSONObject meta = executor().metaExecutor(Collections.singletonList(new CollectConfigDto().setFilterType(3).setFilterExpression("sales_")));

        // The filter drops the partition sales_2023 but keeps sales, whose name lacks the suffix,
        // which leaves three tables. keyColumns joins primary key columns with commas, so emp
        // gives id,no.
        List<TableCollectDto> tables = meta.getList("table", TableCollectDto.class);
        assertThat(tables).extracting("tableName", "keyColumns", "columnNum", "isPartition")
                .containsExactlyInAnyOrder(tuple("dept", "id", 2, 0), tuple("emp", "id,no", 4, 0), tuple("sales", "id,yr", 2, 1));
        assertThat(tables).extracting("tableName", "tableCname").contains(tuple("dept", "部门"), tuple("emp", "员工"));
        List<TableColumnsCollectDto> columns = meta.getList("columns", TableColumnsCollectDto.class);
        // isNecessary：非空（主键列）为 1，可空为 0
        assertThat(columns).extracting("metadataTableName", "name", "cname", "dataType", "isPk", "isFk", "columnOrdinalPosition", "isNecessary")
                .contains(tuple("dept", "name", "名称", "character varying", 0, 0, 2, 0), tuple("emp", "no", null, "integer", 1, 0, 2, 1),
                          tuple("emp", "dept_id", null, "integer", 0, 1, 3, 0), tuple("v_emp", "id", null, "integer", 0, 0, 1, 0));
        // The filter reaches the column list as well: no columns of sales_2023 appear.
        assertThat(columns).extracting("metadataTableName").doesNotContain("sales_2023");
        // There is one row per key column, with primarykeynumber as the 1-based position in string
        // form: emp gives id at 1 and no at 2.
        assertThat(meta.getList("primaryKey", TablePrimaryKeyCollectDto.class)).extracting("metadataTableName", "pkColumnName", "primarykeynumber", "comment")
                .containsExactlyInAnyOrder(tuple("dept", "id", "1", "编号"), tuple("emp", "id", "1", null), tuple("emp", "no", "2", null),
                                           tuple("sales", "id", "1", null), tuple("sales", "yr", "2", null));
        assertThat(meta.getList("foreignKey", TableForeignKeyCollectDto.class))
                .extracting("metadataTableName", "dbForeignKeyName", "fkColumnName", "referenceTableName", "referenceColumnName")
                .containsExactly(tuple("emp", "fk_emp_dept", "dept_id", "dept", "id"));
        // indexColumnName joins columns with semicolons in index order, so emp_dept_index on
        // (dept_id, no) gives dept_id;no, and primary key indexes are named table_pkey.
        assertThat(meta.getList("index", TableIndexCollectDto.class)).extracting("metadataTableName", "name", "indexColumnName", "indextype")
                .containsExactlyInAnyOrder(tuple("dept", "dept_pkey", "id", "btree"), tuple("emp", "emp_pkey", "id;no", "btree"),
                                           tuple("emp", "emp_dept_index", "dept_id;no", "btree"), tuple("sales", "sales_pkey", "id;yr", "btree"));
        assertThat(meta.getList("view", TableViewCollectDto.class)).extracting("name").containsExactly("v_emp");

        // 两列的外键：本列与被引用列按位置一一对应
        IWithConnectionExecutor executor = executor();
        // The table is created on the same database so that the unfiltered collection below sees
        // it. The finally block drops it so the other inherited tests find only the shared tables.
        assertThat(executor.executeSql("create table emp_ref(id int, no int, constraint fk_ref_emp foreign key (id, no) references emp(id, no))").getSuccess()).isTrue();
        try {
            // An empty config list applies no filter, and fk_ref_emp must yield id to id and no to
            // no, in the order the columns were declared.
            assertThat(executor.metaExecutor(Collections.emptyList()).getList("foreignKey", TableForeignKeyCollectDto.class))
                    .extracting("metadataTableName", "dbForeignKeyName", "fkColumnName", "referenceTableName", "referenceColumnName")
                    .containsExactlyInAnyOrder(tuple("emp", "fk_emp_dept", "dept_id", "dept", "id"),
                                               tuple("emp_ref", "fk_ref_emp", "id", "emp", "id"), tuple("emp_ref", "fk_ref_emp", "no", "emp", "no"));
        } finally {
            executor.executeSql("drop table emp_ref");
        }
    }
}
