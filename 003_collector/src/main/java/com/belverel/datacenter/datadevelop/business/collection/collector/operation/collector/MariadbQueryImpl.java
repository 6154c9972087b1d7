/*
 * Collects metadata from a MariaDB schema and runs ad-hoc SQL against it, all through one
 * MariadbConnection built at construction. Each metadata method reads the current schema's
 * information_schema views, drops rows whose TABLE_NAME the CommonICollectFilter rejects, and maps
 * the rest into a collect DTO stamped with the datasource id. queryTableInfo needs two more steps
 * per run: queryDdl issues one SHOW CREATE TABLE for each kept table, then queryTechAttr runs a
 * single batched query to fill key columns, engine, partition flag and column count. Every query
 * depends on the connection having been opened first.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionFactory;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionType;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.MariadbConnection;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.IExecuteTypeEnum;
import com.belverel.datacenter.datadevelop.business.collection.collector.filter.CommonICollectFilter;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.datacenter.datadevelop.business.util.utils.IntegerUtils;
import com.belverel.datacenter.datadevelop.business.util.utils.ResultVOUtil;
import com.belverel.datacenter.datadevelop.business.util.utils.StringUtils;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.datasourcemanager.dto.TableDto;
import com.belverel.entity.datasourcemanager.enums.DatasourceUrlEnum;
import com.belverel.entity.metadata.collection.SampleDataCollectionVO;
import com.belverel.entity.metadata.collection.TableRowsCountDto;
import com.belverel.entity.metadata.job.dto.CollectConfigDto;
import com.belverel.entity.metadata.job.dto.TableCollectDto;
import com.belverel.entity.metadata.job.dto.TableColumnsCollectDto;
import com.belverel.entity.metadata.job.dto.TableForeignKeyCollectDto;
import com.belverel.entity.metadata.job.dto.TableIndexCollectDto;
import com.belverel.entity.metadata.job.dto.TablePrimaryKeyCollectDto;
import com.belverel.entity.metadata.job.dto.TableViewCollectDto;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Every SQL string here targets the current schema through DATABASE() or SCHEMA(), so the schema
 * chosen in the connection URL decides what is collected.
 */
public class MariadbQueryImpl extends AbstractCollector {
    private static final Logger log = LoggerFactory.getLogger(MariadbQueryImpl.class);

    /**
     * 连接类
     */
    private MariadbConnection connection;

    /**
     * 当前采集的数据源对象
     */
    private DatasourceDto datasourceDto;

    /**
     * This is the working constructor: the metadata, sample, DDL and execute methods all need the
     * connection and datasourceDto it sets.
     */
    public MariadbQueryImpl(DatasourceDto datasourceDto) {
        // The factory call returns a general connection type; the cast relies on MARIA_DB mapping
        // to MariadbConnection.
        connection = (MariadbConnection) ConnectionFactory.build(ConnectionType.MARIA_DB, datasourceDto);
        this.datasourceDto = datasourceDto;
    }

    /**
     * Leaves connection and datasourceDto null. This suits callers that only use methods reading
     * their arguments, such as datasourceAddParamCheck or buildConnectionParams; closeConnection
     * returns true when there is no connection.
     */
    public MariadbQueryImpl() {

    }

    /**
     * Returns null when the schema has no tables, otherwise one DTO per table that passes the
     * filter.
     */
    @Override
    public List<TableCollectDto> queryTableInfo(List<CollectConfigDto> configList) {

        // The filter is built from configList on each call, so every query method filters against
        // the config it is given and nothing is cached.
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);

        String sql="select TABLE_SCHEMA, TABLE_NAME,TABLE_COMMENT from `information_schema`.tables where TABLE_SCHEMA = (select DATABASE())";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        // Null and empty results both return null, not an empty list, so callers must check for
        // null.
        if (!Optional.ofNullable(rowList).isPresent() || rowList.size() == 0) {
            return null;
        }

        List<TableCollectDto> resultList = new ArrayList<>();
        //根据表名过滤
        Iterator<Map<String, Object>> iterator = rowList.iterator();
        // Rejected rows are taken out of rowList itself through the iterator, and only kept rows
        // reach resultList.
        while (iterator.hasNext()) {
            Map<String, Object> curMap = iterator.next();
            // 匹配表名
            String tableName = StringUtils.getNotNullValue(curMap.get("TABLE_NAME"));
            Boolean isFiltered = commonCollectFilter.tableNameFilter(tableName);
            // tableNameFilter returns true for a table to keep, so only a false result skips the
            // row.
            if (!isFiltered) {
                // 从 list 中移除
                iterator.remove();
                continue;
            }

            // 获得 ddl 语句
            String ddl = this.queryDdl(tableName);

            // The ddl set below came from a separate round trip made just above, so n kept tables
            // cost n SHOW CREATE TABLE queries before the one batched query in queryTechAttr.
            TableCollectDto curItem = new TableCollectDto();
            curItem.setDatasourceId(datasourceDto.getDatasourceId())
                    .setTableName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                    .setDatabaseName(StringUtils.getNotNullValue(curMap.get("TABLE_SCHEMA")))
                    .setTableCname(StringUtils.getNotNullValue(curMap.get("TABLE_COMMENT")))
                    .setDdl(ddl);
            resultList.add(curItem);
        }


        // 设置采集表的主键、引擎、分区和字段个数信息
        queryTechAttr(resultList);

        // Returns an empty list, not null, when tables exist but the filter rejects all of them,
        // because queryTechAttr returns early on an empty list.
        return resultList;
    }


    /**
     * 设置表的主键信息以及字段个数 和是否分区
     * @param resultList 表采集结果元数据集合
     */
    private void queryTechAttr(List<TableCollectDto> resultList) {

        // An empty list would give an empty IN () clause, which is not valid SQL, so the query is
        // skipped.
        if (CollectionUtils.isEmpty(resultList)) {
            return;
        }

        // 批量查询所有表的技术属性，表名作为字符串字面量拼入 IN 条件
        List<String> tableNames = resultList.stream().map(TableCollectDto::getTableName).collect(Collectors.toList());
        // Each name becomes a quoted SQL literal: backslashes are doubled first, then single
        // quotes. For example O'Brien gives 'O''Brien' and a\b gives 'a\\b'.
        String tables = tableNames.stream()
                .map(name -> "'" + String.valueOf(name).replace("\\", "\\\\").replace("'", "''") + "'")
                .collect(Collectors.joining(","));

        StringBuilder techAttrQuerySql = new StringBuilder();
        techAttrQuerySql.append("select col.column_num as COLUMN_NUM,t.");
        // PRI_KEY joins primary key column names in ordinal order. DISTINCT is needed because the
        // PARTITIONS join repeats each key column once per partition row. IS_PARTITION is 1 only
        // when more than one non-null partition name is counted, since count skips nulls; a table
        // with 3 named partitions gives 1.
        techAttrQuerySql.append("table_name as TABLE_NAME,t.ENGINE as ENGINE, " +
                "GROUP_CONCAT(DISTINCT c.column_name ORDER BY c.ORDINAL_POSITION SEPARATOR ',')" +
                " AS PRI_KEY," +
                "(case when count(p.partition_name) > 1 and p.partition_name is not null then 1 else 0 end) as IS_PARTITION");
        techAttrQuerySql.append(" from information_schema.tables t");
        // The join keeps only primary key columns, so a table without one still appears through
        // the left join, with a null PRI_KEY.
        techAttrQuerySql.append("\n\tleft join information_schema.COLUMNS c on t.table_name = c.table_name and t.table_schema = c.table_schema " +
                " and c.column_key = 'PRI'");
        // Joining on both name and schema prevents a same-named table in another schema from
        // adding rows.
        techAttrQuerySql.append("\n\tleft join information_schema.`PARTITIONS` p on t.table_name = p.table_name and t.table_schema = p.table_schema");
        // The column count comes from its own grouped subquery. Counting c directly would only
        // count primary key columns, repeated by the partition join.
        techAttrQuerySql.append("\n\tleft join (select count(1) as column_num,table_name,table_schema from information_schema.COLUMNS where table_schema = SCHEMA() GROUP BY table_name,table_schema) col on t.table_name = col.table_name and t.table_schema = col.table_schema");
        techAttrQuerySql.append("\n\twhere t.table_schema = SCHEMA() ");
        techAttrQuerySql.append(" and t.TABLE_NAME IN ");
        techAttrQuerySql.append("(");
        techAttrQuerySql.append(tables);
        techAttrQuerySql.append(")");
        // The grouping gives one row per table, and its TABLE_NAME is the key used to match rows
        // back to the DTOs.
        techAttrQuerySql.append(" GROUP BY t.TABLE_NAME;");

        // The result rows are assumed to have the keys TABLE_NAME, ENGINE, PRI_KEY, IS_PARTITION
        // and COLUMN_NUM, exactly as aliased above.
        List<Map<String, Object>> rowList = connection.queryList(techAttrQuerySql.toString());
        if (CollectionUtils.isEmpty(rowList)) {
            return;
        }
        // map key 为表名，value 为该表的查询结果行
        Map<String, Map<String, Object>> tableNameMap =
                rowList.stream()
                .collect(Collectors.toMap(curMap ->
                        StringUtils.getNotNullValue(curMap.get("TABLE_NAME")), v -> v, (k1, k2) -> k1));

        // 设置主键、引擎、是否分区和字段个数
        for (TableCollectDto tableCollectDto : resultList) {
            // tableNameMap holds the first row for each name if a name repeats. A DTO with no
            // matching row keeps its earlier values.
            String tableName = tableCollectDto.getTableName();
            Map<String, Object> mapValue = tableNameMap.get(tableName);
            if (null == mapValue) {
                continue;
            }
            // getNotNullValue turns a null PRI_KEY, meaning no primary key, into a string before
            // it is stored.
            tableCollectDto.setKeyColumns(StringUtils.getNotNullValue(mapValue.get("PRI_KEY")));
            tableCollectDto.setEngine(StringUtils.getNotNullValue(mapValue.get("ENGINE")));
            // IS_PARTITION and COLUMN_NUM come back as values that are turned to strings and then
            // parsed to Integer through IntegerUtils.
            tableCollectDto.setIsPartition(IntegerUtils.valueOfString(StringUtils.getNotNullValue(mapValue.get("IS_PARTITION"))));
            tableCollectDto.setColumnNum(IntegerUtils.valueOfString(StringUtils.getNotNullValue(mapValue.get("COLUMN_NUM"))));
        }
    }



    /**
     * Returns one DTO per column of every filtered table, or null when the schema has no columns.
     */
    @Override
    public List<TableColumnsCollectDto> queryColumnInfo(List<CollectConfigDto> configList) {

        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);

        // Subquery a turns COLUMN_KEY and IS_NULLABLE into the 1/0 results of comparisons.
        // Subquery b is grouped per column so that a column in several foreign keys still joins
        // once, and IFNULL makes IS_FOREIGN_KEY 0 for a column in none. For example, a NOT NULL
        // primary key id gives COLUMN_KEY 1, IS_NULLABLE 1, IS_FOREIGN_KEY 0.
        String sql = "select a.*,IFNULL(b.IS_FOREIGN_KEY, 0) IS_FOREIGN_KEY from " +
                "( " +
                "select TABLE_SCHEMA,TABLE_NAME,ORDINAL_POSITION,COLUMN_NAME,(COLUMN_KEY = 'PRI') COLUMN_KEY," +
                "COLUMN_DEFAULT,(IS_NULLABLE = 'NO') IS_NULLABLE, " +
                " CHARACTER_OCTET_LENGTH,NUMERIC_SCALE,DATA_TYPE,COLUMN_COMMENT from `information_schema`.columns " +
                "where TABLE_SCHEMA = (select DATABASE())" +
                ") a " +
                " left join " +
                "( " +
                "  select TABLE_SCHEMA,TABLE_NAME,COLUMN_NAME,true IS_FOREIGN_KEY from `information_schema`." +
                "key_column_usage " +
                " where TABLE_SCHEMA = (select DATABASE()) AND REFERENCED_COLUMN_NAME is not null GROUP BY " +
                "TABLE_SCHEMA,TABLE_NAME,COLUMN_NAME" +
                ") b on a.TABLE_SCHEMA = b.TABLE_SCHEMA " +
                " AND a.TABLE_NAME = b.TABLE_NAME " +
                " AND a.COLUMN_NAME = b.COLUMN_NAME;";

        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (!Optional.ofNullable(rowList).isPresent() || rowList.size() == 0) {
            return null;
        }

        List<TableColumnsCollectDto> resultList = new ArrayList<>();
        //根据表名过滤
        Iterator<Map<String, Object>> iterator = rowList.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> curMap = iterator.next();
            // 匹配表名
            Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));
            // Rejected rows are removed from rowList, the same as in queryTableInfo.
            if (!isFiltered) {
                // 从 list 中移除
                iterator.remove();
                continue;
            }
            TableColumnsCollectDto curItem = new TableColumnsCollectDto();
            // setIsNecessary receives IS_NULLABLE, which the SQL has already flipped into a NOT
            // NULL flag, so 1 means the column is required.
            curItem.setDatasourceId(datasourceDto.getDatasourceId())
                    .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                    .setColumnOrdinalPosition(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("ORDINAL_POSITION")))) //字段序号
                    .setName(StringUtils.getNotNullValue(curMap.get("COLUMN_NAME"))) //名称
                    .setIsPk(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("COLUMN_KEY")))) // 是否主键
                    .setInitialValue(StringUtils.getNotNullValue(curMap.get("COLUMN_DEFAULT"))) //初始值
                    .setIsNecessary(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("IS_NULLABLE")))) //是否非空
                    .setColumnLength(StringUtils.getNotNullValue(curMap.get("CHARACTER_OCTET_LENGTH"))) //列长度
                    .setDecimalDigits(StringUtils.getNotNullValue(curMap.get("NUMERIC_SCALE"))) //小数数
                    .setDataType(StringUtils.getNotNullValue(curMap.get("DATA_TYPE"))) //数据类型
                    .setCname(StringUtils.getNotNullValue(curMap.get("COLUMN_COMMENT"))) // 中文名  列描述
                    .setIsFk(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("IS_FOREIGN_KEY")))); // 是否外键
            resultList.add(curItem);
        }
        return resultList;
    }


    /**
     * Returns one DTO per table with a primary key, or null when no table in the schema has one.
     */
    @Override
    public List<TablePrimaryKeyCollectDto> queryPrimaryKey(List<CollectConfigDto> configList) {

        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);

        // Only constraints named PRIMARY are read from key_column_usage. The left join to columns
        // adds comments. Grouping per table joins the names and comments with ';' in ordinal
        // order, so a key on (a,b) gives "a;b".
        String sql = "select a.TABLE_SCHEMA,  a.TABLE_NAME,  " +
                "GROUP_CONCAT( a.COLUMN_NAME ORDER BY ORDINAL_POSITION SEPARATOR ';' ) COLUMN_NAME,  " +
                "GROUP_CONCAT( b.COLUMN_COMMENT ORDER BY ORDINAL_POSITION SEPARATOR ';' ) COLUMN_COMMENT from " +
                " (select TABLE_SCHEMA,TABLE_NAME,COLUMN_NAME,CONSTRAINT_NAME,ORDINAL_POSITION from " +
                "`information_schema`.key_column_usage  where TABLE_SCHEMA = (select DATABASE()) AND " +
                "CONSTRAINT_NAME = 'PRIMARY') a " +
                "left join " +
                " (select TABLE_SCHEMA,TABLE_NAME,COLUMN_NAME,COLUMN_COMMENT from `information_schema`.columns  " +
                "where TABLE_SCHEMA = (select DATABASE()) AND COLUMN_KEY = 'PRI' ) b " +
                "on a.TABLE_SCHEMA = b.TABLE_SCHEMA " +
                " AND a.TABLE_NAME = b.TABLE_NAME " +
                " AND a.COLUMN_NAME = b.COLUMN_NAME " +
                "GROUP BY  a.TABLE_SCHEMA,  a.TABLE_NAME ;";

        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (!Optional.ofNullable(rowList).isPresent() || rowList.size() == 0) {
            return null;
        }

        List<TablePrimaryKeyCollectDto> resultList = new ArrayList<>();
        //根据表名过滤
        Iterator<Map<String, Object>> iterator = rowList.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> curMap = iterator.next();
            // 匹配表名
            Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));
            if (!isFiltered) {
                // 从 list 中移除
                iterator.remove();
                continue;
            }
            // One DTO is built for each table, not for each key column. The column list is the
            // ';'-joined string.
            TablePrimaryKeyCollectDto curItem = new TablePrimaryKeyCollectDto();
            curItem.setDatasourceId(datasourceDto.getDatasourceId())
                    .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                    .setPrimarykeynumber(StringUtils.getNotNullValue(curMap.get("ORDINAL_POSITION"))) //主键编号
                    .setPkColumnName(StringUtils.getNotNullValue(curMap.get("COLUMN_NAME"))) //主键列名
                    .setComment(StringUtils.getNotNullValue(curMap.get("COLUMN_COMMENT"))); // 备注
            resultList.add(curItem);
        }
        return resultList;

    }


    /**
     * Returns one DTO per foreign key column, or null when the schema has no foreign keys.
     */
    @Override
    public List<TableForeignKeyCollectDto> queryForeignInfo(List<CollectConfigDto> configList) {

        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);

        // Only rows with a referenced table and column are foreign key parts. A composite key
        // yields one row per column, all with the same CONSTRAINT_NAME.
        String sql = "select TABLE_NAME,COLUMN_NAME,REFERENCED_TABLE_NAME,REFERENCED_COLUMN_NAME,CONSTRAINT_NAME " +
                " from `information_schema`.key_column_usage " +
                " where TABLE_SCHEMA = (select DATABASE()) AND REFERENCED_TABLE_NAME is not NULL AND " +
                "REFERENCED_COLUMN_NAME is not null;";

        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (!Optional.ofNullable(rowList).isPresent() || rowList.size() == 0) {
            return null;
        }

        List<TableForeignKeyCollectDto> resultList = new ArrayList<>();
        //根据表名过滤
        Iterator<Map<String, Object>> iterator = rowList.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> curMap = iterator.next();

            // 匹配表名
            Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));
            if (!isFiltered) {
                // 从 list 中移除
                iterator.remove();
                continue;
            }

            // The filter tests the referencing table, so a kept table's foreign key can point at a
            // table the filter rejects.
            TableForeignKeyCollectDto curItem = new TableForeignKeyCollectDto();
            curItem.setDatasourceId(datasourceDto.getDatasourceId())
                    .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME"))) // 表名
                    .setDbForeignKeyName(StringUtils.getNotNullValue(curMap.get("CONSTRAINT_NAME"))) //数据库外键名
                    .setReferenceTableName(StringUtils.getNotNullValue(curMap.get("REFERENCED_TABLE_NAME"))) //引用表名
                    .setReferenceColumnName(StringUtils.getNotNullValue(curMap.get("REFERENCED_COLUMN_NAME"))) //被依赖的列名
                    .setFkColumnName((StringUtils.getNotNullValue(curMap.get("COLUMN_NAME"))));
            resultList.add(curItem);
        }
        return resultList;
    }


    /**
     * Returns one DTO per index of every filtered table, or null when the schema has no indexes.
     */
    @Override
    public List<TableIndexCollectDto> queryIndex(List<CollectConfigDto> configList) {

        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);

        // statistics has one row per indexed column. Grouping by table and index joins the column
        // names in SEQ_IN_INDEX order with ';', so an index on (a,b) gives "a;b", and its distinct
        // types are joined with commas.
        String sql = "select TABLE_NAME,INDEX_NAME," +
                "GROUP_CONCAT(COLUMN_NAME ORDER BY SEQ_IN_INDEX SEPARATOR ';') COLUMN_NAME," +
                "GROUP_CONCAT( distinct INDEX_TYPE ) INDEX_TYPE " +
                " from information_schema.statistics where TABLE_SCHEMA = (select DATABASE()) " +
                " GROUP BY TABLE_NAME,INDEX_NAME;";

        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (!Optional.ofNullable(rowList).isPresent() || rowList.size() == 0) {
            return null;
        }

        List<TableIndexCollectDto> resultList = new ArrayList<>();
        //根据表名过滤
        Iterator<Map<String, Object>> iterator = rowList.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> curMap = iterator.next();

            // 匹配表名
            Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));
            if (!isFiltered) {
                // 从 list 中移除
                iterator.remove();
                continue;
            }

            TableIndexCollectDto curItem = new TableIndexCollectDto();
            curItem.setDatasourceId(datasourceDto.getDatasourceId())
                    .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME"))) //表名
                    .setName(StringUtils.getNotNullValue(curMap.get("INDEX_NAME"))) //  名称
                    .setIndextype(StringUtils.getNotNullValue(curMap.get("INDEX_TYPE"))) //索引类型
                    .setIndexColumnName(StringUtils.getNotNullValue(curMap.get("COLUMN_NAME"))); //索引列名
            resultList.add(curItem);
        }
        return resultList;
    }


    /**
     * Returns one DTO per view in the current schema that passes the filter, or null when the
     * schema has none.
     */
    @Override
    public List<TableViewCollectDto> queryView(List<CollectConfigDto> configList) {

        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);

        String sql = "select TABLE_NAME,VIEW_DEFINITION  from `information_schema`.VIEWS where TABLE_SCHEMA = (select DATABASE());";

        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (!Optional.ofNullable(rowList).isPresent() || rowList.size() == 0) {
            return null;
        }

        List<TableViewCollectDto> resultList = new ArrayList<>();
        //根据表名过滤
        Iterator<Map<String, Object>> iterator = rowList.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> curMap = iterator.next();
            // 匹配表名
            Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));
            if (!isFiltered) {
                // 从 list 中移除
                iterator.remove();
                continue;
            }
            TableViewCollectDto curItem = new TableViewCollectDto();
            // The view name is used as both the metadata table name and the view name, because
            // VIEWS only has TABLE_NAME to identify the view.
            curItem.setDatasourceId(datasourceDto.getDatasourceId())
                    .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))  //表名
                    .setName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME"))) //视图名
                    .setDdl(StringUtils.getNotNullValue(curMap.get("VIEW_DEFINITION"))); //视图语句
            resultList.add(curItem);
        }
        return resultList;

    }


    /**
     * Returns the CREATE statement wrapped in double quotes, or null when the query returns no
     * rows.
     */
    @Override
    public String queryDdl(String tableName) {

        // The table name is backtick-quoted, not passed as a bound parameter, because identifiers
        // cannot be bound.
        String queryDdl = "show create table " + quoteIdentifier(tableName) + ";";

        List<Map<String, Object>> rowList = connection.queryList(queryDdl);

        // The loop body returns on its first pass, so only the first row is read.
        for (Iterator<Map<String, Object>> iterator = rowList.iterator(); iterator.hasNext(); ) {
            Map<String, Object> curMap = iterator.next();
            // Create table 的key名字是写死的
            return "\"" + curMap.get("Create Table") + "\"";

        }

        return null;
    }


    /**
     * This must succeed before any query method is called, since they all go through the same
     * connection.
     */
    @Override
    public boolean createConnection() {
        return connection.createConnection();
    }


    /**
     * Returns true when there is no connection, as happens after the no-arg constructor, so close
     * can be called without a check.
     */
    @Override
    public boolean closeConnection() {
        if (Optional.ofNullable(connection).isPresent()) {
            return connection.closeConnection();
        }
        return true;
    }


    /**
     * Returns the raw rows, or an empty list when nothing is returned.
     */
    @Override
    public List<Map<String, Object>> querySampleData(SampleDataCollectionVO sampleDataCollectionVO) {

        // In MariaDB, LIMIT a,b skips a rows and returns at most b rows, so startRow is the offset
        // and the endRow value is used as the row count. With 10 and 20, rows 11 to 30 come back.
        // Both values pass through toRowBound, so only whole numbers reach the SQL.
        String sql = "select * from " + quoteIdentifier(sampleDataCollectionVO.getTableName()) + " limit " + toRowBound(sampleDataCollectionVO.getStartRow()) +
                "," + toRowBound(sampleDataCollectionVO.getEndRow()) + ";";
        List<Map<String, Object>> rowList = connection.queryList(sql);

        if (!Optional.ofNullable(rowList).isPresent() || rowList.size() == 0) {
            return new ArrayList<>();
        }
        return rowList;

    }

    /**
     * Returns the row holding totalRows, or an empty list only when the connection returns null.
     */
    @Override
    public List<Map<String, Object>> querySampleCount(SampleDataCollectionVO sampleDataCollectionVO) {

        String sql = "select count(1) totalRows from " + quoteIdentifier(sampleDataCollectionVO.getTableName()) + ";";
        List<Map<String, Object>> rowList = connection.queryList(sql);

        if (!Optional.ofNullable(rowList).isPresent()) {
            return new ArrayList<>();
        }
        return rowList;
    }


    /**
     * Passes raw SQL to the connection unchanged, so callers must build and check it themselves.
     */
    @Override
    public boolean execute(String sql) {
        return connection.execute(sql);
    }


    @Override
    public boolean executeSqlOfType(String sql, IExecuteTypeEnum executeTypeEnum) {

        return false;
    }


    /**
     * Returns whatever the connection returns, which may be null or empty, with no filtering.
     */
    @Override
    public List<Map<String, Object>> executeQuery(String sql) {

        return connection.queryList(sql);
    }

    @Override
    public List<Map<String, Object>> collectPartitionInfo() {

        return null;
    }

    /**
     * 修改表注释
     *
     * @param tableName
     * @param newTableComment
     * @return true 执行成功 false 执行失败
     */
    @Override
    public boolean updateTableCName(String tableName, String newTableComment) {

        StringBuffer sqlBuffer = new StringBuffer();
        // 注释内容中的反斜杠和单引号需转义
        sqlBuffer.append("alter table ").append(quoteIdentifier(tableName)).append(" comment '")
                .append(newTableComment == null ? "" : newTableComment.replace("\\", "\\\\").replace("'", "''"))
                .append("'");

        String sql = new String(sqlBuffer);

        return connection.execute(sql);
    }


    /**
     * Both table list and table detail lookups are passed straight to the connection.
     */
    @Override
    public JSONObject getTableList(TableDto tableDto) {

        return connection.getTableList(tableDto);
    }


    @Override
    public JSONObject getTableDetail(String tableName) {

        return connection.getTableDetail(tableName);
    }

    /**
     * Only the database name is checked, since the URL built by buildConnectionParams ends in it.
     */
    @Override
    public ResultVO datasourceAddParamCheck(DatasourceDto datasourceDto) {
        if (StringUtils.isBlank(datasourceDto.getDatabase())) {
            return ResultVOUtil.error("数据库名不能为空");
        }

        return ResultVOUtil.success();
    }

    /**
     * Sets the URL on the given DTO and returns the same object. Host db1, port 3306, database
     * sales and params useSSL=false give the prefix followed by db1:3306/sales?useSSL=false.
     */
    @Override
    public DatasourceDto buildConnectionParams(DatasourceDto datasourceDto) {

        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer
                .append(DatasourceUrlEnum.MARIA_DB.getUrlPrefix())
                .append(datasourceDto.getHost())
                .append(":")
                .append(datasourceDto.getPort())
                .append("/")
                .append(datasourceDto.getDatabase());
        // A '?' is added only when connection params exist, so an empty value leaves the URL
        // without a query part.
        if (!org.apache.commons.lang3.StringUtils.isEmpty(datasourceDto.getConnectionParams())) {
            urlBuffer.append("?").append(datasourceDto.getConnectionParams());
        }

        datasourceDto.setDatasourceUrl(new String(urlBuffer));

        return datasourceDto;
    }

    /**
     * The row count is worked out entirely by the connection.
     */
    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        return connection.tableTotalRowsCount(tableRowsCountDto);
    }

    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        return false;
    }

    /**
     * Result set metadata for the given SQL comes straight from the connection.
     */
    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        return connection.getResultSetMetaData(sql);
    }

    /**
     * Wraps a name in backticks and doubles any backtick inside it, so my`tab becomes `my``tab`. A
     * null name becomes `null`.
     */
    private static String quoteIdentifier(String name) {
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    /**
     * Trims the value and parses it as a long, so " 20 " gives 20. A null or non-numeric value
     * throws NumberFormatException before any SQL runs.
     */
    private static long toRowBound(Object value) {
        return Long.parseLong(String.valueOf(value).trim());
    }
}
