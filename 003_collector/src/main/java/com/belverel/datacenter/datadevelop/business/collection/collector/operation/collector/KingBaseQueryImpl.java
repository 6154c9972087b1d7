/*
 * Collects table, column, key, index and view metadata from the current schema of a KingbaseES
 * database. It runs SQL over information_schema and the pg_catalog tables through a
 * KingBaseConnection and turns each row into a DTO stamped with the datasource id. Each metadata
 * query passes its rows through filterRows, which drops tables the collect configs reject and
 * turns a null or empty result into null. The object must be built with a datasource, and
 * createConnection must run before any query; closeConnection ends the session. It also pages
 * sample rows, counts rows, rewrites table comments and assembles the JDBC URL.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionFactory;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionType;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.KingBaseConnection;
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
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * 人大金仓 KingbaseES 采集：兼容 PostgreSQL，元数据取自 information_schema 与 pg_catalog 的当前模式
 */
public class KingBaseQueryImpl extends AbstractCollector {

    /**
     * 表的主键、外键字段
     */
    private static final String KEY_COLUMN_SQL = "select kcu.table_name, kcu.column_name, kcu.ordinal_position, tc.constraint_type"
            + " from information_schema.table_constraints tc join information_schema.key_column_usage kcu"
            + " on tc.constraint_schema = kcu.constraint_schema and tc.constraint_name = kcu.constraint_name"
            + " where tc.table_schema = current_schema() and tc.constraint_type in ('PRIMARY KEY', 'FOREIGN KEY')";

    /**
     * 字段注释
     */
    private static final String COLUMN_COMMENT = "col_description((quote_ident(c.table_schema) || '.' || quote_ident(c.table_name))::regclass, c.ordinal_position)";

    /**
     * Null when the no-argument constructor is used; createConnection and each query method then
     * fail with NullPointerException, while closeConnection tolerates it.
     */
    private KingBaseConnection connection;

    /**
     * Source of the datasource id stamped on every collected DTO.
     */
    private DatasourceDto datasourceDto;

    public KingBaseQueryImpl(DatasourceDto datasourceDto) {
        // The factory result is cast to KingBaseConnection, so a factory that returns another type
        // for KING_BASE fails here with ClassCastException.
        this.connection = (KingBaseConnection) ConnectionFactory.build(ConnectionType.KING_BASE, datasourceDto);
        this.datasourceDto = datasourceDto;
    }

    /**
     * Leaves both fields null. Such an instance supports only datasourceAddParamCheck,
     * buildConnectionParams and closeConnection: the first two use only their argument, and the
     * third checks for null.
     */
    public KingBaseQueryImpl() {
    }

    @Override
    public List<TableCollectDto> queryTableInfo(List<CollectConfigDto> configList) {
        // Returns one row per base table in current_schema(). column_num is a correlated count
        // over information_schema.columns. pri_key joins the primary-key columns with commas in
        // key order, so a key on (tenant_id, id) gives "tenant_id,id". is_partition is 1 only when
        // pg_class has relkind 'p'. The left join matches pg_class by name inside the current
        // schema's namespace, so a missing pg_class row leaves the comment null and is_partition
        // at 0.
        String sql = "select t.table_schema, t.table_name, obj_description(pc.oid, 'pg_class') as table_comment,"
                + " (select count(1) from information_schema.columns c where c.table_schema = t.table_schema and c.table_name = t.table_name) as column_num,"
                + " (select string_agg(k.column_name, ',' order by k.ordinal_position) from (" + KEY_COLUMN_SQL + ") k"
                + " where k.table_name = t.table_name and k.constraint_type = 'PRIMARY KEY') as pri_key,"
                + " (case when pc.relkind = 'p' then 1 else 0 end) as is_partition"
                + " from information_schema.tables t"
                + " left join pg_class pc on pc.relname = t.table_name and pc.relnamespace = (select oid from pg_namespace where nspname = current_schema())"
                + " where t.table_schema = current_schema() and t.table_type = 'BASE TABLE'";
        // A null return here means the query produced no rows at all, while an empty list means
        // rows existed but the filter removed them all.
        List<Map<String, Object>> rowList = filterRows(configList, connection.queryList(sql));
        if (rowList == null) {
            return null;
        }
        List<TableCollectDto> resultList = new ArrayList<>();
        for (Map<String, Object> curMap : rowList) {
            TableCollectDto curItem = new TableCollectDto();
            curItem.setDatasourceId(datasourceDto.getDatasourceId())
                    .setTableName(StringUtils.getNotNullValue(curMap.get("table_name")))
                    .setDatabaseName(StringUtils.getNotNullValue(curMap.get("table_schema")))
                    .setTableCname(StringUtils.getNotNullValue(curMap.get("table_comment")))
                    .setKeyColumns(StringUtils.getNotNullValue(curMap.get("pri_key")))
                    .setColumnNum(IntegerUtils.valueOfString(curMap.get("column_num")))
                    .setIsPartition(IntegerUtils.valueOfString(curMap.get("is_partition")));
            resultList.add(curItem);
        }
        return resultList;
    }

    @Override
    public List<TableColumnsCollectDto> queryColumnInfo(List<CollectConfigDto> configList) {
        // Flags each column of the current schema. is_nullable is inverted so that 1 means NOT
        // NULL, which is the value setIsNecessary receives. Key flags come from grouping
        // key-column rows by table and column with max, so a column in both a primary and a
        // foreign key gives one row with is_pk 1 and is_fk 1, not two rows. Columns in no key get
        // 0 through coalesce. The key-column subquery joins on both schema and constraint name, so
        // same-named constraints from other schemas do not mix in.
        String sql = "select c.table_name, c.column_name, c.ordinal_position, c.column_default, c.character_octet_length, c.numeric_scale, c.data_type,"
                + " (case when c.is_nullable = 'YES' then 0 else 1 end) as is_nullable, " + COLUMN_COMMENT + " as column_comment,"
                + " coalesce(k.is_pk, 0) as is_pk, coalesce(k.is_fk, 0) as is_fk"
                + " from information_schema.columns c left join (select table_name, column_name,"
                + " max(case when constraint_type = 'PRIMARY KEY' then 1 else 0 end) as is_pk,"
                + " max(case when constraint_type = 'FOREIGN KEY' then 1 else 0 end) as is_fk"
                + " from (" + KEY_COLUMN_SQL + ") kc group by table_name, column_name) k"
                + " on k.table_name = c.table_name and k.column_name = c.column_name"
                + " where c.table_schema = current_schema() order by c.table_name, c.ordinal_position";
        List<Map<String, Object>> rowList = filterRows(configList, connection.queryList(sql));
        if (rowList == null) {
            return null;
        }
        List<TableColumnsCollectDto> resultList = new ArrayList<>();
        for (Map<String, Object> curMap : rowList) {
            TableColumnsCollectDto curItem = new TableColumnsCollectDto();
            // character_octet_length becomes the column length and numeric_scale the decimal
            // digits; the catalog leaves each null for types that lack it.
            curItem.setDatasourceId(datasourceDto.getDatasourceId())
                    .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("table_name")))
                    .setColumnOrdinalPosition(IntegerUtils.valueOfString(curMap.get("ordinal_position")))
                    .setName(StringUtils.getNotNullValue(curMap.get("column_name")))
                    .setIsPk(IntegerUtils.valueOfString(curMap.get("is_pk")))
                    .setInitialValue(StringUtils.getNotNullValue(curMap.get("column_default")))
                    .setIsNecessary(IntegerUtils.valueOfString(curMap.get("is_nullable")))
                    .setColumnLength(StringUtils.getNotNullValue(curMap.get("character_octet_length")))
                    .setDecimalDigits(StringUtils.getNotNullValue(curMap.get("numeric_scale")))
                    .setDataType(StringUtils.getNotNullValue(curMap.get("data_type")))
                    .setCname(StringUtils.getNotNullValue(curMap.get("column_comment")))
                    .setIsFk(IntegerUtils.valueOfString(curMap.get("is_fk")));
            resultList.add(curItem);
        }
        return resultList;
    }

    @Override
    public List<TablePrimaryKeyCollectDto> queryPrimaryKey(List<CollectConfigDto> configList) {
        // Returns one row per primary-key column, ordered by table and by position within the key,
        // so a key on (tenant_id, id) yields primarykeynumber 1 and then 2. The join to
        // information_schema.columns supplies the comment expression. That expression quotes
        // schema and table with quote_ident, casts the result to regclass and passes
        // ordinal_position to col_description as the column number.
        String sql = "select k.table_name, k.column_name, k.ordinal_position, " + COLUMN_COMMENT + " as column_comment"
                + " from (" + KEY_COLUMN_SQL + ") k join information_schema.columns c"
                + " on c.table_schema = current_schema() and c.table_name = k.table_name and c.column_name = k.column_name"
                + " where k.constraint_type = 'PRIMARY KEY' order by k.table_name, k.ordinal_position";
        List<Map<String, Object>> rowList = filterRows(configList, connection.queryList(sql));
        if (rowList == null) {
            return null;
        }
        List<TablePrimaryKeyCollectDto> resultList = new ArrayList<>();
        for (Map<String, Object> curMap : rowList) {
            TablePrimaryKeyCollectDto curItem = new TablePrimaryKeyCollectDto();
            curItem.setDatasourceId(datasourceDto.getDatasourceId())
                    .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("table_name")))
                    .setPrimarykeynumber(StringUtils.getNotNullValue(curMap.get("ordinal_position")))
                    .setPkColumnName(StringUtils.getNotNullValue(curMap.get("column_name")))
                    .setComment(StringUtils.getNotNullValue(curMap.get("column_comment")));
            resultList.add(curItem);
        }
        return resultList;
    }

    @Override
    public List<TableForeignKeyCollectDto> queryForeignInfo(List<CollectConfigDto> configList) {
        // Pairs each foreign-key column with the column it references. referential_constraints
        // names the unique constraint being referenced, and the second key_column_usage join picks
        // the column whose ordinal_position equals the referencing column's
        // position_in_unique_constraint. For a key (a, b) referencing (x, y), a has position 1 and
        // meets x, and b has position 2 and meets y. A composite key therefore gives two correctly
        // paired rows instead of four.
        String sql = "select tc.constraint_name, tc.table_name, kcu.column_name, ccu.table_name as foreign_table_name, ccu.column_name as foreign_column_name"
                + " from information_schema.table_constraints tc"
                + " join information_schema.key_column_usage kcu on tc.constraint_schema = kcu.constraint_schema and tc.constraint_name = kcu.constraint_name"
                + " join information_schema.referential_constraints rc on rc.constraint_schema = tc.constraint_schema and rc.constraint_name = tc.constraint_name"
                + " join information_schema.key_column_usage ccu on ccu.constraint_schema = rc.unique_constraint_schema and ccu.constraint_name = rc.unique_constraint_name"
                + " and ccu.ordinal_position = kcu.position_in_unique_constraint"
                + " where tc.constraint_type = 'FOREIGN KEY' and tc.table_schema = current_schema()";
        List<Map<String, Object>> rowList = filterRows(configList, connection.queryList(sql));
        if (rowList == null) {
            return null;
        }
        List<TableForeignKeyCollectDto> resultList = new ArrayList<>();
        for (Map<String, Object> curMap : rowList) {
            TableForeignKeyCollectDto curItem = new TableForeignKeyCollectDto();
            curItem.setDatasourceId(datasourceDto.getDatasourceId())
                    .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("table_name")))
                    .setDbForeignKeyName(StringUtils.getNotNullValue(curMap.get("constraint_name")))
                    .setReferenceTableName(StringUtils.getNotNullValue(curMap.get("foreign_table_name")))
                    .setReferenceColumnName(StringUtils.getNotNullValue(curMap.get("foreign_column_name")))
                    .setFkColumnName(StringUtils.getNotNullValue(curMap.get("column_name")));
            resultList.add(curItem);
        }
        return resultList;
    }

    @Override
    public List<TableIndexCollectDto> queryIndex(List<CollectConfigDto> configList) {
        // Returns one row per index on a current-schema table, including indexes that back primary
        // keys and unique constraints. The columns are joined with ';' in key order, because
        // array_position finds each attribute's place in indkey cast to int2[]. An index on (b, a)
        // therefore gives "b;a" even when a has the lower attribute number. index_type is the
        // access method name from pg_am.
        String sql = "select t.relname as table_name, i.relname as index_name, am.amname as index_type,"
                + " string_agg(a.attname, ';' order by array_position(ix.indkey::int2[], a.attnum)) as column_name"
                + " from pg_index ix join pg_class t on t.oid = ix.indrelid join pg_class i on i.oid = ix.indexrelid"
                + " join pg_am am on am.oid = i.relam join pg_namespace n on n.oid = t.relnamespace"
                + " join pg_attribute a on a.attrelid = t.oid and a.attnum = any(ix.indkey)"
                + " where n.nspname = current_schema() group by t.relname, i.relname, am.amname";
        List<Map<String, Object>> rowList = filterRows(configList, connection.queryList(sql));
        if (rowList == null) {
            return null;
        }
        List<TableIndexCollectDto> resultList = new ArrayList<>();
        for (Map<String, Object> curMap : rowList) {
            TableIndexCollectDto curItem = new TableIndexCollectDto();
            curItem.setDatasourceId(datasourceDto.getDatasourceId())
                    .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("table_name")))
                    .setName(StringUtils.getNotNullValue(curMap.get("index_name")))
                    .setIndextype(StringUtils.getNotNullValue(curMap.get("index_type")))
                    .setIndexColumnName(StringUtils.getNotNullValue(curMap.get("column_name")));
            resultList.add(curItem);
        }
        return resultList;
    }

    @Override
    public List<TableViewCollectDto> queryView(List<CollectConfigDto> configList) {
        // The filter matches views through their table_name. That same name fills both the
        // metadata table name and the view name, and view_definition supplies the DDL.
        String sql = "select table_name, view_definition from information_schema.views where table_schema = current_schema()";
        List<Map<String, Object>> rowList = filterRows(configList, connection.queryList(sql));
        if (rowList == null) {
            return null;
        }
        List<TableViewCollectDto> resultList = new ArrayList<>();
        for (Map<String, Object> curMap : rowList) {
            TableViewCollectDto curItem = new TableViewCollectDto();
            curItem.setDatasourceId(datasourceDto.getDatasourceId())
                    .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("table_name")))
                    .setName(StringUtils.getNotNullValue(curMap.get("table_name")))
                    .setDdl(StringUtils.getNotNullValue(curMap.get("view_definition")));
            resultList.add(curItem);
        }
        return resultList;
    }

    /**
     * 按表名过滤配置筛选查询结果
     *
     * @param configList 采集配置
     * @param rowList    查询结果，含 table_name 列
     * @return 命中过滤条件的行，无结果时返回 null
     */
    private List<Map<String, Object>> filterRows(List<CollectConfigDto> configList, List<Map<String, Object>> rowList) {
        // Null or empty input returns null, so each metadata query above returns null for an empty
        // schema instead of an empty list.
        if (!Optional.ofNullable(rowList).isPresent() || rowList.isEmpty()) {
            return null;
        }
        // Built on each call from the config list; its tableNameFilter decides row by row whether
        // a table is kept.
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // removeIf edits the list that queryList returned in place, so that list must be
        // modifiable. For example, if the filter rejects t2, rows for t1 and t2 leave only the t1
        // rows.
        rowList.removeIf(curMap -> !commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("table_name"))));
        return rowList;
    }

    /**
     * Has no null check, so it requires the connection built by the datasource constructor.
     */
    @Override
    public boolean createConnection() {
        return connection.createConnection();
    }

    /**
     * Returns true without doing anything when no connection was ever built.
     */
    @Override
    public boolean closeConnection() {
        if (Optional.ofNullable(connection).isPresent()) {
            return connection.closeConnection();
        }
        return true;
    }

    @Override
    public List<Map<String, Object>> querySampleData(SampleDataCollectionVO sampleDataCollectionVO) {
        // Page numbers start at 1, since offset is (pageNo - 1) * pageSize; pageNo 3 with pageSize
        // 20 skips 40 rows and reads rows 41 to 60. The table name goes through quoteIdentifier,
        // so its case must match the stored name exactly.
        String sql = "select * from " + quoteIdentifier(sampleDataCollectionVO.getTableName())
                + " limit " + sampleDataCollectionVO.getPageSize()
                + " offset " + (sampleDataCollectionVO.getPageNo() - 1) * sampleDataCollectionVO.getPageSize();
        List<Map<String, Object>> rowList = connection.queryList(sql);
        // A null result from the connection becomes an empty list.
        return Optional.ofNullable(rowList).orElseGet(ArrayList::new);
    }

    @Override
    public List<Map<String, Object>> querySampleCount(SampleDataCollectionVO sampleDataCollectionVO) {
        // Returns the single count row inside a list, or an empty list when the connection yields
        // null.
        String sql = "select count(1) totalRows from " + quoteIdentifier(sampleDataCollectionVO.getTableName());
        List<Map<String, Object>> rowList = connection.queryList(sql);
        return Optional.ofNullable(rowList).orElseGet(ArrayList::new);
    }

    @Override
    public boolean execute(String sql) {
        return connection.execute(sql);
    }

    /**
     * A raw pass-through: unlike the metadata queries, no filtering or null-to-empty conversion
     * happens.
     */
    @Override
    public List<Map<String, Object>> executeQuery(String sql) {
        return connection.queryList(sql);
    }

    /**
     * 修改表注释
     */
    @Override
    public boolean updateTableCName(String tableName, String newTableComment) {
        // Doubles each single quote so the comment stays one SQL string literal; O'Brien becomes
        // 'O''Brien'. A null comment becomes the bare keyword null, which removes the table's
        // comment.
        String escapedComment = newTableComment == null ? "null" : "'" + newTableComment.replace("'", "''") + "'";
        return connection.execute("comment on table " + quoteIdentifier(tableName) + " is " + escapedComment);
    }

    @Override
    public JSONObject getTableList(TableDto tableDto) {
        return connection.getTableList(tableDto);
    }

    @Override
    public JSONObject getTableDetail(String tableName) {
        return connection.getTableDetail(tableName);
    }

    /**
     * Only the database name is required; host, port and other fields are not checked here.
     */
    @Override
    public ResultVO datasourceAddParamCheck(DatasourceDto datasourceDto) {
        if (StringUtils.isBlank(datasourceDto.getDatabase())) {
            return ResultVOUtil.error("数据库名不能为空");
        }
        return ResultVOUtil.success();
    }

    @Override
    public DatasourceDto buildConnectionParams(DatasourceDto datasourceDto) {
        // Builds prefix + host:port/database and appends ?connectionParams only when they are
        // non-empty. For host db1, port 54321, database sales and params ssl=false, the URL ends
        // in db1:54321/sales?ssl=false. The DTO passed in is updated and returned rather than
        // copied.
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(DatasourceUrlEnum.KING_BASE.getUrlPrefix())
                .append(datasourceDto.getHost()).append(":")
                .append(datasourceDto.getPort()).append("/")
                .append(datasourceDto.getDatabase());
        if (!StringUtils.isEmpty(datasourceDto.getConnectionParams())) {
            urlBuffer.append("?").append(datasourceDto.getConnectionParams());
        }
        datasourceDto.setDatasourceUrl(new String(urlBuffer));
        return datasourceDto;
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        return connection.tableTotalRowsCount(tableRowsCountDto);
    }

    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        return connection.getResultSetMetaData(sql);
    }

    /**
     * 以双引号包裹表名（支持 模式名.表名 形式）
     */
    private static String quoteIdentifier(String name) {
        // Splits on every dot with limit -1 so empty segments are kept, then wraps each segment in
        // double quotes and doubles any quote inside it; public.my"t becomes "public"."my""t". A
        // dot always splits, so a single name containing a dot becomes two parts, and a null name
        // throws NullPointerException from split.
        String[] parts = name.split("\\.", -1);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                builder.append('.');
            }
            builder.append('"').append(parts[i].replace("\"", "\"\"")).append('"');
        }
        return builder.toString();
    }
}
