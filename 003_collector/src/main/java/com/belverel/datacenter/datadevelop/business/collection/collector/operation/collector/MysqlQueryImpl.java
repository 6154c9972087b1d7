/*
 * Collects MySQL catalog metadata and runs ad hoc statements for one datasource, sending SQL
 * through a MysqlConnection built from that datasource in the constructor. Each metadata query
 * reads information_schema for the schema returned by DATABASE(). It drops rows whose table name
 * is rejected by a CommonICollectFilter built from the config list, and maps the rest into collect
 * DTOs tagged with the datasource id. Table collection chains three steps: a table listing, one
 * SHOW CREATE TABLE per kept table, then one batched query that fills in technical attributes.
 * Table names and literals placed into SQL go through the backtick-quoting and escaping helpers,
 * and paging values are parsed as numbers first.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionFactory;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionType;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.MysqlConnection;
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
 * @description mysql 查询实现
 */
public class MysqlQueryImpl extends AbstractCollector {
    private final static Logger log = LoggerFactory.getLogger(MysqlQueryImpl.class);

    /**
     * Set only by the datasource constructor; every query, execute and delegate method reads it,
     * and only closeConnection checks it for null.
     */
    private MysqlConnection connection;

    /**
     * 数据源
     */
    private DatasourceDto datasourceDto;

    /**
     * The factory result is cast to MysqlConnection, so ConnectionType.Mysql must yield that class
     * or construction fails with ClassCastException. The datasource is kept because every
     * collected DTO copies its datasource id.
     */
    public MysqlQueryImpl(DatasourceDto datasourceDto) {
        connection = (MysqlConnection) ConnectionFactory.build(ConnectionType.Mysql, datasourceDto);
        this.datasourceDto = datasourceDto;
    }

    /**
     * Leaves connection and datasourceDto null, so only methods that touch neither field can be
     * used on such an instance: datasourceAddParamCheck, buildConnectionParams, closeConnection
     * and the constant-returning methods.
     */
    public MysqlQueryImpl() {
    }

    /**
     * 查询数据表元数据并构造为类
     */
    @Override
    public List<TableCollectDto> queryTableInfo(List<CollectConfigDto> configList) {
        //表名过滤
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        //查询sql
        String sql = "select TABLE_SCHEMA, TABLE_NAME,TABLE_COMMENT from `information_schema`.tables where TABLE_SCHEMA = (select DATABASE())";
        //根据sql查询数据表结构
        List<Map<String, Object>> rowList = connection.queryList(sql);
        //构造为定义的实体类
        if (Optional.ofNullable(rowList).isPresent() && rowList.size() != 0) {
            // Returns null when the listing has no rows, but an empty list when rows exist and the
            // filter rejects them all.
            List<TableCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> curMap = iterator.next();
                //表名
                String tableName = StringUtils.getNotNullValue(curMap.get("TABLE_NAME"));
                //表名不满足过滤条件去掉
                Boolean isFiltered = commonCollectFilter.tableNameFilter(tableName);
                // A false filter result means the table is excluded; the row is removed from the
                // list that queryList returned, and no DDL query is spent on it.
                if (!isFiltered) {
                    iterator.remove();
                    continue;
                }
                // 查询DDL
                String ddl = queryDdl(tableName);
                //构造为定义的类
                TableCollectDto curItem = new TableCollectDto();
                // The table name is read from the row again rather than reused from the local
                // variable, so the DTO holds the value as returned by getNotNullValue.
                curItem.setDatasourceId(this.datasourceDto.getDatasourceId())
                        .setTableName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                        .setDatabaseName(StringUtils.getNotNullValue(curMap.get("TABLE_SCHEMA")))
                        .setTableCname(StringUtils.getNotNullValue(curMap.get("TABLE_COMMENT")))
                        .setDdl(ddl);
                //添加
                resultList.add(curItem);
            }
            // Must run after the loop, because it looks up the finished DTOs by table name and
            // fills in their attributes in place. It uses one extra query for all kept tables
            // instead of one query per table.
            queryTechAttr(resultList);
            return resultList;
        } else {
            return null;
        }
    }

    /**
     * 查询数据表的技术属性
     *
     * @param resultList /
     */
    private void queryTechAttr(List<TableCollectDto> resultList) {
        // Returning here also skips building an empty IN () list, which MySQL would reject as a
        // syntax error.
        if (CollectionUtils.isEmpty(resultList)) {
            return;
        }
        // 表名作为字符串字面量放入 IN 条件
        List<String> tableNames = resultList.stream().map(TableCollectDto::getTableName)
                .map(name -> "'" + escapeSqlLiteral(name) + "'").collect(Collectors.toList());
        // Each name becomes a quoted, escaped literal, so the tables a and o'k produce the
        // fragment 'a','o''k'.
        String tables = org.apache.commons.lang3.StringUtils.join(tableNames, ",");
        StringBuilder techAttrQuerySql = new StringBuilder();
        // PRI_KEY lists the distinct primary-key columns in ordinal order, separated by commas.
        // COLUMN_NUM comes from a per-table column count in a subquery, so it is not inflated by
        // the other joins. IS_PARTITION is 1 only when more than one non-null partition name is
        // counted across the joined rows.
        techAttrQuerySql.append("select col.column_num as COLUMN_NUM,t.table_name as TABLE_NAME,t.ENGINE as ENGINE, ")
                .append("GROUP_CONCAT(DISTINCT c.column_name ORDER BY c.ORDINAL_POSITION SEPARATOR ',') AS PRI_KEY,")
                .append("(case when count(p.partition_name) > 1 and p.partition_name is not null then 1 else 0 end) as IS_PARTITION ")
                .append("from information_schema.tables t\n")
                .append("\tleft join information_schema.COLUMNS c on t.table_name = c.table_name and t.table_schema = c.table_schema  and c.column_key = 'PRI'\n")
                .append("\tleft join information_schema.`PARTITIONS` p on t.table_name = p.table_name and t.table_schema = p.table_schema\n")
                .append("\tleft join (select count(1) as column_num,table_name,table_schema from information_schema.COLUMNS where table_schema = SCHEMA() GROUP BY table_name,table_schema) col on t.table_name = col.table_name and t.table_schema = col.table_schema\n")
                .append("\twhere t.table_schema = SCHEMA() ");
        techAttrQuerySql.append(" and t.TABLE_NAME IN ");
        techAttrQuerySql.append("(").append(tables).append(")");
        techAttrQuerySql.append(" GROUP BY t.TABLE_NAME;");
        // Grouping by TABLE_NAME yields at most one row per table, and every table is limited to
        // the current schema.
        List<Map<String, Object>> rowList = connection.queryList(techAttrQuerySql.toString());
        if (CollectionUtils.isEmpty(rowList)) {
            return;
        }
        // Keys rows by table name. If a name appears twice, the merge function keeps the first row
        // instead of throwing IllegalStateException.
        Map<String, Map<String, Object>> tableNameMap = rowList.stream().collect(Collectors.toMap(curMap -> StringUtils.getNotNullValue(curMap.get("TABLE_NAME")), v -> v, (k1, k2) -> k1));

        for (TableCollectDto tableCollectDto : resultList) {
            String tableName = tableCollectDto.getTableName();
            // A table with no row in the result keeps its key columns, engine, partition flag and
            // column count unset.
            Map<String, Object> mapValue = tableNameMap.get(tableName);
            if (null == mapValue) {
                continue;
            }
            tableCollectDto.setKeyColumns(StringUtils.getNotNullValue(mapValue.get("PRI_KEY")));
            tableCollectDto.setEngine(StringUtils.getNotNullValue(mapValue.get("ENGINE")));
            // IS_PARTITION and COLUMN_NUM arrive as numbers from the driver; they are turned into
            // strings and then parsed back into Integers for the DTO.
            tableCollectDto.setIsPartition(IntegerUtils.valueOfString(StringUtils.getNotNullValue(mapValue.get("IS_PARTITION"))));
            tableCollectDto.setColumnNum(IntegerUtils.valueOfString(StringUtils.getNotNullValue(mapValue.get("COLUMN_NUM"))));
        }
    }

    /**
     * 转义 SQL 字符串字面量中的反斜杠和单引号
     */
    private static String escapeSqlLiteral(String value) {
        // Doubles backslashes, then single quotes, so a\b'c becomes a\\b''c. A null value throws
        // NullPointerException, which is why updateTableCName replaces null first.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 用反引号包裹标识符，并转义其中的反引号
     */
    private static String quoteIdentifier(String name) {
        // Wraps the name in backticks and doubles any backtick inside it, so my`tbl becomes
        // `my``tbl`. A null name becomes `null` through String.valueOf.
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    /**
     * 将分页参数转换为整数
     */
    private static long toLimitValue(Object value) {
        // Only a value that parses as a long is placed into the LIMIT clause. Surrounding spaces
        // are trimmed first, so " 20 " becomes 20, while null or non-numeric input throws
        // NumberFormatException.
        return Long.parseLong(String.valueOf(value).trim());
    }

    /**
     * Returns one DTO per column of each accepted table. The SQL turns COLUMN_KEY = 'PRI' and
     * IS_NULLABLE = 'NO' into 1/0 flags, so isPk is 1 for key columns and isNecessary is 1 for NOT
     * NULL columns. IS_FOREIGN_KEY is 1 when the column references another column, and 0 through
     * IFNULL when the left join finds no match.
     */
    @Override
    public List<TableColumnsCollectDto> queryColumnInfo(List<CollectConfigDto> configList) {
        //表名过滤
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        //查询sql
        String sql = "select a.*,IFNULL(b.IS_FOREIGN_KEY, 0) IS_FOREIGN_KEY from (" +
                " select TABLE_SCHEMA,TABLE_NAME,ORDINAL_POSITION,COLUMN_NAME,(COLUMN_KEY = 'PRI') COLUMN_KEY,COLUMN_DEFAULT,(IS_NULLABLE = 'NO') IS_NULLABLE," +
                "  CHARACTER_OCTET_LENGTH,NUMERIC_SCALE,DATA_TYPE,COLUMN_COMMENT " +
                "from `information_schema`.columns where TABLE_SCHEMA = (select DATABASE())) a " +
                " left join (" +
                "   select TABLE_SCHEMA,TABLE_NAME,COLUMN_NAME,true IS_FOREIGN_KEY from `information_schema`.key_column_usage " +
                " where TABLE_SCHEMA = (select DATABASE()) AND REFERENCED_COLUMN_NAME is not null GROUP BY TABLE_SCHEMA,TABLE_NAME,COLUMN_NAME) b" +
                " on a.TABLE_SCHEMA = b.TABLE_SCHEMA  AND a.TABLE_NAME = b.TABLE_NAME  AND a.COLUMN_NAME = b.COLUMN_NAME;";
        //根据sql查询数据列结构
        List<Map<String, Object>> rowList = connection.queryList(sql);
        //构造为定义的实体类
        if (Optional.ofNullable(rowList).isPresent() && rowList.size() != 0) {
            List<TableColumnsCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> curMap = iterator.next();
                //表名不满足过滤条件去掉
                Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));
                if (!isFiltered) {
                    iterator.remove();
                    continue;
                }
                //构造为定义的类
                TableColumnsCollectDto curItem = new TableColumnsCollectDto();
                // Column length comes from CHARACTER_OCTET_LENGTH, a byte count rather than a
                // character count, and decimal digits come from NUMERIC_SCALE.
                curItem.setDatasourceId(this.datasourceDto.getDatasourceId())
                        .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                        .setColumnOrdinalPosition(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("ORDINAL_POSITION"))))
                        .setName(StringUtils.getNotNullValue(curMap.get("COLUMN_NAME")))
                        .setIsPk(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("COLUMN_KEY"))))
                        .setInitialValue(StringUtils.getNotNullValue(curMap.get("COLUMN_DEFAULT")))
                        .setIsNecessary(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("IS_NULLABLE"))))
                        .setColumnLength(StringUtils.getNotNullValue(curMap.get("CHARACTER_OCTET_LENGTH")))
                        .setDecimalDigits(StringUtils.getNotNullValue(curMap.get("NUMERIC_SCALE")))
                        .setDataType(StringUtils.getNotNullValue(curMap.get("DATA_TYPE")))
                        .setCname(StringUtils.getNotNullValue(curMap.get("COLUMN_COMMENT")))
                        .setIsFk(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("IS_FOREIGN_KEY"))));
                //添加
                resultList.add(curItem);
            }
            return resultList;
        } else {
            // Null here means the query returned nothing; callers must tell this apart from the
            // empty list returned when every table is filtered out.
            return null;
        }
    }

    /**
     * Reads the PRIMARY constraint from key_column_usage and groups it per table, so a table keyed
     * on (id, code) yields one DTO with pkColumnName "id;code" and the matching comments also
     * joined by ';' in ordinal order.
     */
    @Override
    public List<TablePrimaryKeyCollectDto> queryPrimaryKey(List<CollectConfigDto> configList) {
        //表名过滤
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        //查询sql
        String sql = "select a.TABLE_SCHEMA,  a.TABLE_NAME,  GROUP_CONCAT( a.COLUMN_NAME ORDER BY ORDINAL_POSITION SEPARATOR ';' ) COLUMN_NAME," +
                "  GROUP_CONCAT( b.COLUMN_COMMENT ORDER BY ORDINAL_POSITION SEPARATOR ';' ) COLUMN_COMMENT " +
                "from  (select TABLE_SCHEMA,TABLE_NAME,COLUMN_NAME,CONSTRAINT_NAME,ORDINAL_POSITION from `information_schema`.key_column_usage " +
                " where TABLE_SCHEMA = (select DATABASE()) AND CONSTRAINT_NAME = 'PRIMARY') a" +
                " left join " +
                " (select TABLE_SCHEMA,TABLE_NAME,COLUMN_NAME,COLUMN_COMMENT from `information_schema`.columns " +
                " where TABLE_SCHEMA = (select DATABASE()) AND COLUMN_KEY = 'PRI' ) b" +
                " on a.TABLE_SCHEMA = b.TABLE_SCHEMA  AND a.TABLE_NAME = b.TABLE_NAME  AND a.COLUMN_NAME = b.COLUMN_NAME GROUP BY  a.TABLE_SCHEMA,  a.TABLE_NAME ;";
        //根据sql查询数据列结构
        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (Optional.ofNullable(rowList).isPresent() && rowList.size() != 0) {
            List<TablePrimaryKeyCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> curMap = iterator.next();
                //表名不满足过滤条件去掉
                Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));
                if (!isFiltered) {
                    iterator.remove();
                    continue;
                }
                //构造为定义的类
                TablePrimaryKeyCollectDto curItem = new TablePrimaryKeyCollectDto();
                // Each DTO stands for a table's whole primary key rather than a single column,
                // because the rows are already grouped.
                curItem.setDatasourceId(this.datasourceDto.getDatasourceId())
                        .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                        .setPrimarykeynumber(StringUtils.getNotNullValue(curMap.get("ORDINAL_POSITION")))
                        .setPkColumnName(StringUtils.getNotNullValue(curMap.get("COLUMN_NAME")))
                        .setComment(StringUtils.getNotNullValue(curMap.get("COLUMN_COMMENT")));
                //添加
                resultList.add(curItem);
            }
            return resultList;
        } else {
            return null;
        }
    }

    /**
     * Returns one DTO per referencing column, so a two-column foreign key produces two DTOs that
     * share the same constraint name.
     */
    @Override
    public List<TableForeignKeyCollectDto> queryForeignInfo(List<CollectConfigDto> configList) {
        //表名过滤
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        //查询sql
        String sql = "select TABLE_NAME,COLUMN_NAME,REFERENCED_TABLE_NAME,REFERENCED_COLUMN_NAME,CONSTRAINT_NAME " +
                " from `information_schema`.key_column_usage " +
                " where TABLE_SCHEMA = (select DATABASE()) AND REFERENCED_TABLE_NAME is not NULL AND REFERENCED_COLUMN_NAME is not null;";
        //根据sql查询数据列结构
        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (Optional.ofNullable(rowList).isPresent() && rowList.size() != 0) {
            List<TableForeignKeyCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> curMap = iterator.next();
                //表名不满足过滤条件去掉
                Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));
                if (!isFiltered) {
                    iterator.remove();
                    continue;
                }
                //构造为定义的类
                TableForeignKeyCollectDto curItem = new TableForeignKeyCollectDto();
                // The foreign-key column and the referenced table and column come straight from
                // the same key_column_usage row.
                curItem.setDatasourceId(this.datasourceDto.getDatasourceId())
                        .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                        .setDbForeignKeyName(StringUtils.getNotNullValue(curMap.get("CONSTRAINT_NAME")))
                        .setReferenceTableName(StringUtils.getNotNullValue(curMap.get("REFERENCED_TABLE_NAME")))
                        .setReferenceColumnName(StringUtils.getNotNullValue(curMap.get("REFERENCED_COLUMN_NAME")))
                        .setFkColumnName(StringUtils.getNotNullValue(curMap.get("COLUMN_NAME")));
                //添加
                resultList.add(curItem);
            }
            return resultList;
        } else {
            return null;
        }
    }

    /**
     * Groups information_schema.statistics by table and index. An index on (a, b) yields
     * indexColumnName "a;b" ordered by SEQ_IN_INDEX, and its distinct index types are joined with
     * MySQL's default comma separator.
     */
    @Override
    public List<TableIndexCollectDto> queryIndex(List<CollectConfigDto> configList) {
        //表名过滤
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        //查询sql
        String sql = "select TABLE_NAME,INDEX_NAME,GROUP_CONCAT(COLUMN_NAME ORDER BY SEQ_IN_INDEX SEPARATOR ';') COLUMN_NAME,GROUP_CONCAT( distinct INDEX_TYPE ) INDEX_TYPE " +
                " from information_schema.statistics where TABLE_SCHEMA = (select DATABASE())  GROUP BY TABLE_NAME,INDEX_NAME;";
        //根据sql查询数据列结构
        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (Optional.ofNullable(rowList).isPresent() && rowList.size() != 0) {
            List<TableIndexCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> curMap = iterator.next();
                //表名不满足过滤条件去掉
                Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));
                if (!isFiltered) {
                    iterator.remove();
                    continue;
                }
                //构造为定义的类
                TableIndexCollectDto curItem = new TableIndexCollectDto();
                curItem.setDatasourceId(this.datasourceDto.getDatasourceId())
                        .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                        .setName(StringUtils.getNotNullValue(curMap.get("INDEX_NAME")))
                        .setIndextype(StringUtils.getNotNullValue(curMap.get("INDEX_TYPE")))
                        .setIndexColumnName(StringUtils.getNotNullValue((curMap.get("COLUMN_NAME"))));
                //添加
                resultList.add(curItem);
            }
            return resultList;
        } else {
            return null;
        }
    }

    /**
     * Lists the views of the current schema. Each view name is stored as both the metadata table
     * name and the view name, and the stored DDL is the VIEW_DEFINITION text from
     * information_schema.VIEWS.
     */
    @Override
    public List<TableViewCollectDto> queryView(List<CollectConfigDto> configList) {
        //表名过滤
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        //查询sql
        String sql = "select TABLE_NAME,VIEW_DEFINITION " +
                " from `information_schema`.VIEWS" +
                " where TABLE_SCHEMA = (select DATABASE());";
        //根据sql查询数据列结构
        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (Optional.ofNullable(rowList).isPresent() && rowList.size() != 0) {
            List<TableViewCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> curMap = iterator.next();
                //表名不满足过滤条件去掉
                Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));
                if (!isFiltered) {
                    iterator.remove();
                    continue;
                }
                //构造为定义的类
                TableViewCollectDto curItem = new TableViewCollectDto();
                curItem.setDatasourceId(this.datasourceDto.getDatasourceId())
                        .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                        .setName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                        .setDdl(StringUtils.getNotNullValue(curMap.get("VIEW_DEFINITION")));
                //添加
                resultList.add(curItem);
            }
            // Follows the same contract as the other metadata queries: null for no rows, otherwise
            // a possibly empty list of accepted entries.
            return resultList;
        } else {
            return null;
        }
    }

    /**
     * 查询DDL语句
     *
     * @param tableName 表名
     * @return String DDL
     */
    @Override
    public String queryDdl(String tableName) {
        // 查询DDL语句的sql 语句
        String queryDdl = "show create table " + quoteIdentifier(tableName) + ";";
        // 执行查询ddl语句
        List<Map<String, Object>> rowList = connection.queryList(queryDdl);
        // 迭代器，取第一行的DDL
        Iterator<Map<String, Object>> iterator = rowList.iterator();
        // Only the first result row is read. SHOW CREATE TABLE yields a single row for a table,
        // and its "Create Table" column holds the statement.
        while (iterator.hasNext()) {
            Map<String, Object> curMap = iterator.next();
            // The DDL is returned wrapped in literal double quotes, so callers receive "CREATE
            // TABLE ..." with the quote characters included.
            return "\"" + curMap.get("Create Table") + "\"";
        }
        // Reached when SHOW CREATE TABLE returns no rows; queryTableInfo then stores a null DDL
        // for that table.
        return null;
    }

    @Override
    public boolean createConnection() {
        // Delegates to the connection; the result reports whether the connection could be
        // established.
        return connection.createConnection();
    }

    @Override
    public boolean closeConnection() {
        // A missing connection counts as already closed, so an instance built with the no-argument
        // constructor can still be closed without error.
        if (Optional.ofNullable(connection).isPresent()) {
            return connection.closeConnection();
        }
        return true;
    }

    /**
     * 数据采样查询
     *
     * @param sampleDataCollectionVO /
     */
    @Override
    public List<Map<String, Object>> querySampleData(SampleDataCollectionVO sampleDataCollectionVO) {
        //查询sql
        String sql = "select * from "
                + quoteIdentifier(sampleDataCollectionVO.getTableName()) + " limit "
                + toLimitValue(sampleDataCollectionVO.getStartRow()) + ","
                + toLimitValue(sampleDataCollectionVO.getEndRow()) + ";";
        //执行
        List<Map<String, Object>> rowList = connection.queryList(sql);
        // MySQL reads LIMIT x,y as offset x and row count y, so startRow 0 and endRow 10 return at
        // most the first 10 rows, and startRow 20 with endRow 10 returns rows 21 to 30.
        if (Optional.ofNullable(rowList).isPresent() && rowList.size() != 0) {
            return rowList;
        } else {
            // Unlike the metadata queries, an empty result becomes an empty list rather than null.
            return new ArrayList<>();
        }
    }

    /**
     * Returns the single-row result of the count query, whose value is under the key totalRows; a
     * null result becomes an empty list.
     */
    @Override
    public List<Map<String, Object>> querySampleCount(SampleDataCollectionVO sampleDataCollectionVO) {
        //查询sql
        String sql = "select count(1) totalRows from " + quoteIdentifier(sampleDataCollectionVO.getTableName()) + ";";
        //执行
        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (!Optional.ofNullable(rowList).isPresent()) {
            return new ArrayList<>();
        }
        return rowList;
    }

    /**
     * Delegates directly to the connection without quoting or escaping, so the caller's SQL runs
     * exactly as given.
     */
    @Override
    public boolean execute(String sql) {
        return connection.execute(sql);
    }

    @Override
    public boolean executeSqlOfType(String sql, IExecuteTypeEnum executeTypeEnum) {
        // Returns false for every statement and type without sending anything to the database.
        return false;
    }

    /**
     * Passes the caller's SQL straight to the connection and returns its rows without the
     * null-to-empty conversion used by the sample queries.
     */
    @Override
    public List<Map<String, Object>> executeQuery(String sql) {
        return connection.queryList(sql);
    }

    /**
     * mysql更新表注释
     *
     * @param tableName       表名
     * @param newTableComment 新的注释
     */
    @Override
    public boolean updateTableCName(String tableName, String newTableComment) {
        // A null comment becomes an empty string, which sets an empty table comment; a comment
        // such as it's becomes it''s inside the literal.
        String escapedComment = newTableComment == null ? "" : escapeSqlLiteral(newTableComment);
        StringBuffer sqlBuffer = new StringBuffer();
        // Builds ALTER TABLE `t` COMMENT '...', which changes only the table comment; the boolean
        // reports the result of connection.execute.
        sqlBuffer.append("alter table ").append(quoteIdentifier(tableName)).append(" comment '").append(escapedComment).append("'");
        String sql = new String(sqlBuffer);
        return connection.execute(sql);
    }

    /**
     * Both table lookups delegate to the connection and return its JSONObject unchanged.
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
     * 添加数据源信息参数校验
     *
     * @return /
     */
    @Override
    public ResultVO datasourceAddParamCheck(DatasourceDto datasourceDto) {
        // The database name is the only field checked; host, port and credentials pass this check
        // even when blank.
        if (StringUtils.isBlank(datasourceDto.getDatabase())) {
            return ResultVOUtil.error("数据库名不能为空");
        }
        return ResultVOUtil.success();
    }

    /**
     * 获取和数据源的连接参数(URL)
     *
     * @param datasourceDto /
     * @return /
     */
    @Override
    public DatasourceDto buildConnectionParams(DatasourceDto datasourceDto) {
        // Builds the URL as the MySQL prefix, then host:port/database. For host db1, port 3306,
        // database sales and params useSSL=false it appends db1:3306/sales?useSSL=false after the
        // prefix.
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(DatasourceUrlEnum.MYSQL.getUrlPrefix())
                .append(datasourceDto.getHost())
                .append(":")
                .append(datasourceDto.getPort())
                .append("/")
                .append(datasourceDto.getDatabase());
        // MySQL扩展参数
        if (!org.apache.commons.lang3.StringUtils.isEmpty(datasourceDto.getConnectionParams())) {
            // The question mark is added only when extra parameters exist, so a plain datasource
            // gets a URL with no trailing '?'.
            urlBuffer.append("?").append(datasourceDto.getConnectionParams());
        }
        // The same DTO is changed in place and returned, so the caller's object also carries the
        // new URL.
        datasourceDto.setDatasourceUrl(new String(urlBuffer));
        return datasourceDto;
    }

    /**
     * Row counting is left entirely to the connection's own implementation.
     */
    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        return connection.tableTotalRowsCount(tableRowsCountDto);
    }

    /**
     * Downloading files is not done for MySQL; the method returns false for every argument.
     */
    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        return false;
    }

    /**
     * Returns null rather than an empty list, so callers must check for null before iterating.
     */
    @Override
    public List<Map<String, Object>> collectPartitionInfo() {
        return null;
    }

    /**
     * Metadata for an arbitrary query comes from the connection, which receives the SQL unchanged.
     */
    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        return connection.getResultSetMetaData(sql);
    }

}
