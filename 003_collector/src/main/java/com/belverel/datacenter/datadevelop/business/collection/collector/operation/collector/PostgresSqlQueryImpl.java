/*
 * Collects schema metadata from a PostgreSQL-style database through a PostgresSqlConnection and
 * maps it into the collector DTOs. Each query method runs one catalog SQL statement limited to the
 * session's current schema. It then drops rows whose table fails the CommonICollectFilter built
 * from the config list, and stamps every kept DTO with the datasource id. The one-argument
 * constructor supplies the connection and datasource, so createConnection must run before the
 * query methods and closeConnection ends the session. The remaining methods delegate to the
 * connection, build the JDBC URL, run paged sample reads or issue comment DDL, with names quoted
 * by quoteIdentifier.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionFactory;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionType;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.PostgresSqlConnection;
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

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class PostgresSqlQueryImpl extends AbstractCollector {

    private static final Logger log = LoggerFactory.getLogger(PostgresSqlQueryImpl.class);

    /**
     * Built by ConnectionFactory and cast, so the factory must return a PostgresSqlConnection for
     * the PostgresSql type; it stays null when the no-argument constructor is used.
     */
    private PostgresSqlConnection connection;
    /**
     * Source of the datasource id written into every collected DTO; queryTableInfo and the other
     * collectors read it, so it must be set before they run.
     */
    private DatasourceDto datasourceDto;

    public PostgresSqlQueryImpl(DatasourceDto datasourceDto){
        this.connection = (PostgresSqlConnection)ConnectionFactory.build(ConnectionType.PostgresSql,datasourceDto);
        this.datasourceDto = datasourceDto;
    }

    /**
     * Leaves both fields null, which suits only calls that touch neither of them, such as
     * datasourceAddParamCheck, buildConnectionParams and the methods that return false.
     */
    public PostgresSqlQueryImpl(){}

    @Override
    public List<TableCollectDto> queryTableInfo(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // PostgreSQL folds the unquoted upper-case aliases to lower case, which is why the row
        // maps below are read with keys like "table_name" and "pri_key". Primary-key columns are
        // joined into one comma-separated string per table by string_agg, and the DDL update time
        // falls back to the create time when no alter entry exists.
        String sql =
                "select col.column_num as COLUMN_NUM,t.table_name as TABLE_NAME, pc.comment,t.table_schema as TABLE_SCHEMA,string_agg(kcu.COLUMN_NAME, ',') AS PRI_KEY,\n" +
                "	case when pc.relhassubclass = 'f' then 0 else 1 end AS IS_PARTITION,\n" +
                "	max(pc_pso_c.createTime) table_create_time,\n" +
                "	COALESCE(max(pc_pso_u.updateTime), max(pc_pso_c.createTime)) ddl_update_time\n" +
                "	from (select a.* from information_schema.tables a where not exists ( select 1 from pg_partitions p where  a.table_schema = p.partitionschemaname  and a.table_name = partitiontablename) and a.table_schema = ( SELECT CURRENT_SCHEMA ( ) ) )  t\n" +
                "	left join (select c.relname,  c.relhassubclass, obj_description(c.oid) as comment from pg_class c left join pg_catalog.pg_namespace n on c.relnamespace = n.oid\n" +
                "	WHERE  n.nspname = (select CURRENT_SCHEMA())  and c.relkind in ('r', 'v') ) pc on t.table_name = pc.relname \n" +
                "	LEFT JOIN information_schema.key_column_usage kcu on t.table_name = kcu.table_name and t.table_schema = kcu.table_schema and kcu.constraint_name like '%_pkey'\n" +
                "	LEFT JOIN (select count(1) as column_num,table_catalog,table_schema,table_name from information_schema.columns where table_schema = (select CURRENT_SCHEMA()) GROUP BY table_catalog,table_schema,table_name) col on t.table_catalog = col.table_catalog and t.table_schema = col.table_schema and t.table_name = col.table_name\n" +
                "	left join (select objname, TO_CHAR(max(statime), 'YYYY-MM-DD HH24:MI:SS') createTime from pg_catalog.pg_stat_operations where LOWER(actionname) = 'create' and schemaname = (select CURRENT_SCHEMA()) group by objname) pc_pso_c on t.TABLE_NAME = pc_pso_c.objname\n" +
                "	left join (select objname, TO_CHAR(max(statime), 'YYYY-MM-DD HH24:MI:SS') updateTime from pg_catalog.pg_stat_operations where LOWER(actionname) = 'alter' and schemaname = (select CURRENT_SCHEMA()) group by objname) pc_pso_u on t.TABLE_NAME = pc_pso_u.objname\n" +
                "	where t.table_schema = (select CURRENT_SCHEMA()) GROUP BY col.column_num, T.TABLE_NAME, pc.COMMENT, T.table_schema, relhassubclass ";
        List<Map<String,Object>> rowList = connection.queryList(sql);
        // A null or empty result returns null, not an empty list, so callers must handle null.
        if (Optional.ofNullable(rowList).isPresent() && rowList.size() != 0){
            List<TableCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()){
                Map<String,Object> curMap = iterator.next();
                String tableName = StringUtils.getNotNullValue(curMap.get("table_name"));
                // A false result from the filter means the table is excluded; the row is also
                // removed from rowList itself through the iterator.
                Boolean isFiltered = commonCollectFilter.tableNameFilter(tableName);
                if(!isFiltered){
                    iterator.remove();
                    continue;
                }
                // queryDdl is called once per kept table; it currently returns a fixed notice
                // text, so every TableCollectDto carries that text as its DDL.
                String ddl = queryDdl(tableName);
                TableCollectDto curItem = new TableCollectDto();
                curItem.setDatasourceId(datasourceDto.getDatasourceId())
                        .setTableName(StringUtils.getNotNullValue(curMap.get("table_name")))
                        .setDatabaseName(StringUtils.getNotNullValue(curMap.get("table_schema")))
                        .setTableCname(StringUtils.getNotNullValue(curMap.get("comment")))
                        .setKeyColumns(StringUtils.getNotNullValue(curMap.get("pri_key")))
                        .setColumnNum(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("column_num"))))
                        .setIsPartition(0)
                        .setDdl(ddl);
                resultList.add(curItem);
            }
            return resultList;
        }
        return null;
    }

    @Override
    public List<TableColumnsCollectDto> queryColumnInfo(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // Every column of the current schema comes back in one result, ordered by ordinal position
        // across all tables. isNullable is inverted: 'YES' gives 0 and anything else 1, so the
        // value stored as isNecessary is 1 for NOT NULL columns. isPrimary is 1 only for a
        // key_column_usage row whose constraint name ends in _pkey.
        String sql = "select c.table_name as tableName,c.column_name as columnName,c.character_octet_length as columnLength,c.column_default as columnDefault,(case when (c.is_nullable = 'YES') then 0 else 1 end) as isNullable,c.data_type as columnType,c.numeric_scale as numericScale,des.description as columnComment,(case when kcu.constraint_name like '%_pkey' then 1 else 0 end) as isPrimary,c.ordinal_position as ORDINAL_POSITION\n" +
                "	,(case when pc_ppc.columnname is not null then 1 else 0 end) as is_partition\n" +
                "from information_schema.COLUMNS c\n" +
                "LEFT JOIN pg_description des ON c.table_name :: regclass = des.objoid AND c.ordinal_position = des.objsubid\n" +
                "LEFT JOIN information_schema.key_column_usage kcu on c.table_name = kcu.table_name and c.table_schema = kcu.table_schema and c.column_name = kcu.column_name\n" +
                "left join pg_catalog.pg_partition_columns pc_ppc on c.table_schema = pc_ppc.schemaname and c.table_name = pc_ppc.tablename and c.column_name = pc_ppc.columnname\n" +
                "WHERE c.table_schema = (select CURRENT_SCHEMA()) and not exists (select 1 from pg_partitions p where  c.table_schema = p.partitionschemaname  and c.table_name = partitiontablename )\n" +
                "ORDER BY c.ordinal_position";
        List<Map<String,Object>> rowList = connection.queryList(sql);
        if (Optional.ofNullable(rowList).isPresent() && rowList.size() != 0){
            List<TableColumnsCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()){
                Map<String,Object> curMap = iterator.next();
                // The alias tableName is folded to "tablename", so this key must stay lower case
                // to match.
                Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("tablename")));
                if(!isFiltered){
                    iterator.remove();
                    continue;
                }
                TableColumnsCollectDto curItem = new TableColumnsCollectDto();
                curItem.setDatasourceId(datasourceDto.getDatasourceId())
                        .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("tablename")))
                        .setColumnOrdinalPosition(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("ordinal_position"))))
                        .setName(StringUtils.getNotNullValue(curMap.get("columnname")))
                        .setIsPk(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("isprimary"))))
                        .setInitialValue(StringUtils.getNotNullValue(curMap.get("columndefault")))
                        .setIsNecessary(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("isnullable"))))
                        .setColumnLength( StringUtils.getNotNullValue(curMap.get("columnlength")))
                        .setDecimalDigits(StringUtils.getNotNullValue(curMap.get("numericscale")))
                        .setDataType(StringUtils.getNotNullValue(curMap.get("columntype")))
                        .setCname(StringUtils.getNotNullValue(curMap.get("columncomment")))
                        .setIsPartition(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("is_partition"))));
                resultList.add(curItem);
            }
            return resultList;
        }
        return null;
    }


    @Override
    public List<TablePrimaryKeyCollectDto> queryPrimaryKey(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // The LIKE on the constraint name keeps only primary-key constraint columns, so a table
        // with a composite key yields one row per key column, each carrying that column's ordinal
        // position in the table.
        String sql = "select c.table_name as TABLE_NAME,c.table_schema as TABLE_SCHEMA,kcu.column_name as PRI_KEY,c.ordinal_position as ORDINAL_POSITION from information_schema.columns c \n" +
                "  LEFT JOIN information_schema.key_column_usage kcu on c.table_name = kcu.table_name and c.table_schema = kcu.table_schema and c.column_name = kcu.column_name\n" +
                "  where c.table_schema = (select CURRENT_SCHEMA()) and kcu.constraint_name like '%_pkey' and not exists (\n" +
                "select 1 from pg_partitions p where  c.table_schema = p.partitionschemaname  and c.table_name = partitiontablename ) ;";
        List<Map<String,Object>> rowList = connection.queryList(sql);
        if (Optional.ofNullable(rowList).isPresent() && rowList.size() != 0){
            List<TablePrimaryKeyCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()){
                Map<String,Object> curMap = iterator.next();
                Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("table_name")));
                if(!isFiltered){
                    iterator.remove();
                    continue;
                }
                TablePrimaryKeyCollectDto curItem = new TablePrimaryKeyCollectDto();
                curItem.setDatasourceId(datasourceDto.getDatasourceId())
                        .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("table_name")))
                        .setPrimarykeynumber(StringUtils.getNotNullValue(curMap.get("ordinal_position")))
                        .setPkColumnName(StringUtils.getNotNullValue(curMap.get("pri_key")))
                        .setComment(StringUtils.getNotNullValue(curMap.get("pri_key")));
                resultList.add(curItem);
            }
            return resultList;
        }
        return null;
    }

    @Override
    public List<TableForeignKeyCollectDto> queryForeignInfo(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // Joining key_column_usage twice through referential_constraints, matched on
        // position_in_unique_constraint, pairs each referencing column with the referenced column
        // at the same key position. A two-column foreign key therefore produces two rows. The
        // not-null conditions drop pairs the joins could not complete.
        String sql = "SELECT tc.constraint_name, tc.table_name, kcu.column_name,  ccu.table_name AS foreign_table_name,ccu.column_name AS foreign_column_name,tc.is_deferrable,tc.initially_deferred\n" +
                " FROM \n" +
                "   information_schema.table_constraints AS tc \n" +
                "   JOIN information_schema.key_column_usage AS kcu ON tc.constraint_schema = kcu.constraint_schema and tc.constraint_name = kcu.constraint_name\n" +
                "   JOIN information_schema.referential_constraints AS rc ON rc.constraint_schema = tc.constraint_schema and rc.constraint_name = tc.constraint_name\n" +
                "   JOIN information_schema.key_column_usage AS ccu ON ccu.constraint_schema = rc.unique_constraint_schema and ccu.constraint_name = rc.unique_constraint_name and ccu.ordinal_position = kcu.position_in_unique_constraint\n" +
                " WHERE constraint_type = 'FOREIGN KEY' and tc.constraint_schema = (select CURRENT_SCHEMA()) and tc.constraint_name is not null and kcu.column_name is not null and ccu.table_name is not null and ccu.column_name is not null;";
        List<Map<String,Object>> rowList = connection.queryList(sql);
        if (Optional.ofNullable(rowList).isPresent() && rowList.size() != 0){
            List<TableForeignKeyCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()){
                Map<String,Object> curMap = iterator.next();
                Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("table_name")));
                if(!isFiltered){
                    iterator.remove();
                    continue;
                }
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
        return null;
    }

    @Override
    public List<TableIndexCollectDto> queryIndex(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // The column_name expression strips the table name and then "_index" from the index name.
        // For example, index orders_user_id_index on table orders becomes "_user_id" here. Rows
        // whose index is tied to a constraint through pg_depend, such as primary-key or
        // unique-constraint indexes, are excluded by conname IS NULL.
        String sql = "SELECT i.indrelid AS oid,ci.relname AS index_name,ct.relname AS table_name,am.amname as index_type,i.indexrelid,i.indisunique,i.indisclustered,i.indisprimary,i.indkey,i.indclass,obj_description (indexrelid),i.indnatts,pg_get_expr (indpred, indrelid, true) AS indconstraint,pa.rolname AS owner,ts.spcname,ci.reloptions,i.indpred,replace((REPLACE(ci.relname, ct.relname, '')),'_index','') as column_name\n" +
                "FROM pg_index i\n" +
                "LEFT JOIN pg_class ct ON ct.oid = i.indrelid\n" +
                "LEFT JOIN pg_class ci ON ci.oid = i.indexrelid\n" +
                "LEFT JOIN pg_namespace tns ON tns.oid = ct.relnamespace\n" +
                "LEFT JOIN pg_namespace ins ON ins.oid = ci.relnamespace\n" +
                "LEFT JOIN pg_tablespace ts ON ci.reltablespace = ts.oid\n" +
                "LEFT JOIN pg_am am ON ci.relam = am.oid\n" +
                "LEFT JOIN pg_depend dep ON dep.classid = ci.tableoid AND dep.objid = ci.oid AND dep.refobjsubid = '0'\n" +
                "LEFT JOIN pg_constraint con ON con.tableoid = dep.refclassid AND con.oid = dep.refobjid\n" +
                "LEFT JOIN pg_roles pa ON pa.oid = ci.relowner\n" +
                "WHERE tns.nspname = (select CURRENT_SCHEMA()) AND conname IS NULL\n" +
                "and not exists (select 1 from pg_partitions p where p.partitionschemaname = (select CURRENT_SCHEMA()) and ct.relname = partitiontablename) \n" +
                "ORDER BY ct.relname,ins.nspname,ci.relname;";
        List<Map<String,Object>> rowList = connection.queryList(sql);
        if (Optional.ofNullable(rowList).isPresent() && rowList.size() != 0){
            List<TableIndexCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()){
                Map<String,Object> curMap = iterator.next();
                Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("table_name")));
                if(!isFiltered){
                    iterator.remove();
                    continue;
                }
                // The column name comes only from the index-name expression in the SQL, not from
                // the index's key columns.
                String columnName = StringUtils.getNotNullValue(curMap.get("column_name"));
                // A blank derived column name skips the row without adding a DTO; unlike a
                // filtered row, it is left in rowList.
                if(StringUtils.isBlank(columnName)){
                    continue;
                }
                TableIndexCollectDto curItem = new TableIndexCollectDto();
                // Removes the leading underscore left after the table name was stripped, so
                // "_user_id" becomes "user_id". A name with no underscore has its first underscore
                // removed wherever it falls.
                columnName = columnName.replaceFirst("_", "");
                curItem.setDatasourceId(datasourceDto.getDatasourceId())
                        .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("table_name")))
                        .setName(StringUtils.getNotNullValue(curMap.get("index_name")))
                        .setIndextype(StringUtils.getNotNullValue(curMap.get("index_type")))
                        .setIndexColumnName(columnName);
                resultList.add(curItem);
            }
            return resultList;
        }
        return null;
    }

    @Override
    public List<TableViewCollectDto> queryView(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // The view's SQL text comes from information_schema.views.view_definition, and its view
        // name is used both as the table name and as the view name.
        String sql = "select table_schema as TABLE_SCHEMA,table_name as TABLE_NAME,view_definition as VIEW_DEFINITION from information_schema.views where table_schema = (select CURRENT_SCHEMA());";
        List<Map<String,Object>> rowList = connection.queryList(sql);
        if (Optional.ofNullable(rowList).isPresent() && rowList.size() != 0){
            List<TableViewCollectDto> resultList = new ArrayList<>();

            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()){
                Map<String,Object> curMap = iterator.next();
                Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("table_name")));
                if(!isFiltered){
                    iterator.remove();
                    continue;
                }
                TableViewCollectDto curItem = new TableViewCollectDto();
                curItem.setDatasourceId(datasourceDto.getDatasourceId())
                        .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("table_name")))
                        .setName(StringUtils.getNotNullValue(curMap.get("table_name")))
                        .setDdl(StringUtils.getNotNullValue(curMap.get("view_definition")));

                resultList.add(curItem);
            }
            return resultList;
        }
        return null;
    }

    @Override
    public String queryDdl(String tableName) {
        // Returns a fixed message string rather than a DDL statement, whatever the table name.
        return "PostgreSQL暂不支持此功能";
    }

    @Override
    public boolean createConnection() {
        // Needs the connection built by the one-argument constructor; with the no-argument
        // constructor this dereferences null.
        return connection.createConnection();
    }

    @Override
    public boolean closeConnection() {
        // With no connection, because the no-argument constructor was used, there is nothing to
        // close, so the call reports success.
        if(Optional.ofNullable(connection).isPresent()){
            return connection.closeConnection();
        }
        return true;
    }

    @Override
    public List<Map<String, Object>> querySampleData(SampleDataCollectionVO sampleDataCollectionVO) {
        // Page numbers start at 1: pageNo 3 with pageSize 20 gives "limit 20 offset 40". A null
        // table name is quoted to null and concatenated as the text "null".
        String sql = "select * from " + quoteIdentifier(sampleDataCollectionVO.getTableName()) +
                " limit " + sampleDataCollectionVO.getPageSize() + " offset "  +
                (sampleDataCollectionVO.getPageNo() - 1)*sampleDataCollectionVO.getPageSize() + ";";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        // Both a null and an empty result become a new empty list.
        if (Optional.ofNullable(rowList).isPresent() && rowList.size() != 0){
            return rowList;
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public List<Map<String, Object>> querySampleCount(SampleDataCollectionVO sampleDataCollectionVO) {
        // The count comes back as one row keyed "totalrows", since the alias is unquoted and
        // folded to lower case.
        String sql = "select count(1) totalRows from " + quoteIdentifier(sampleDataCollectionVO.getTableName()) + ";";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        // Only a null result is replaced by an empty list; an empty list from the connection is
        // returned as it is.
        if (!Optional.ofNullable(rowList).isPresent()){
            return new ArrayList<>();
        } else {
            return rowList;
        }
    }


    @Override
    public boolean execute(String sql) {
        return connection.execute(sql);
    }

    @Override
    public boolean executeSqlOfType(String sql, IExecuteTypeEnum executeTypeEnum) {
        // Always returns false without running the statement.
        return false;
    }

    @Override
    public List<Map<String, Object>> executeQuery(String sql) {
        // Passes the SQL through unchanged and returns whatever the connection gives, including
        // null.
        return connection.queryList(sql);
    }

    /**
     * 修改表注释
     */
    @Override
    public boolean updateTableCName(String tableName, String newTableComment) {
        // 注释中的单引号转义，注释为 null 时清除注释
        String escapedComment = newTableComment == null ? "null" : "'" + newTableComment.replace("'", "''") + "'";
        // Single quotes are doubled before the comment is placed in a string literal, so a comment
        // of Bob's becomes 'Bob''s'. The table name goes through quoteIdentifier, so
        // "public.orders" becomes "public"."orders".
        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append("comment on table ").append(quoteIdentifier(tableName)).append(" is ").append(escapedComment);

        return connection.execute(sqlBuffer.toString());
    }

    @Override
    public JSONObject getTableList(TableDto tableDto) {
        return connection.getTableList(tableDto);
    }

    @Override
    public JSONObject getTableDetail(String tableName) {
        return connection.getTableDetail(tableName);
    }

    @Override
    public ResultVO datasourceAddParamCheck(DatasourceDto datasourceDto) {
        // Only the database name is checked; a blank one returns an error result with a message
        // saying it must not be empty, and every other field passes.
        if(StringUtils.isBlank(datasourceDto.getDatabase())){
            return ResultVOUtil.error("数据库名不能为空");
        }
        return ResultVOUtil.success();
    }

    @Override
    public DatasourceDto buildConnectionParams(DatasourceDto datasourceDto) {
        StringBuffer urlBuffer = new StringBuffer();
        // Builds the URL as prefix, then host, colon, port, slash and database. For example, host
        // db1, port 5432, database sales and params ssl=true give the prefix followed by
        // db1:5432/sales?ssl=true.
        urlBuffer.append(DatasourceUrlEnum.POSTGRESQL.getUrlPrefix())
                .append(datasourceDto.getHost()).append(":")
                .append(datasourceDto.getPort()).append("/")
                .append(datasourceDto.getDatabase());
        // A null or empty connectionParams adds no "?" and no query part.
        if(!org.apache.commons.lang3.StringUtils.isEmpty(datasourceDto.getConnectionParams())){
            urlBuffer.append("?").append(datasourceDto.getConnectionParams());
        }

        // The same DatasourceDto passed in is changed in place and returned.
        datasourceDto.setDatasourceUrl(new String(urlBuffer));
        return datasourceDto;
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        return connection.tableTotalRowsCount(tableRowsCountDto);
    }

    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        // Always returns false; no file is written to the response.
        return false;
    }

    @Override
    public List<Map<String, Object>> collectPartitionInfo() {
        // Each row maps a partition's parent table (aliased table_name) to the partition table
        // itself (partition_table_name). The list is returned as it is, so it may be null.
        String sql = "select partitiontablename table_name, tablename partition_table_name from pg_partitions where schemaname = (select CURRENT_SCHEMA())";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        // The logged size is 0 when the result is null or empty.
        int size = CollectionUtils.isEmpty(rowList) ? 0 : rowList.size();
        log.info("PostgresSql执行分区查询|{}, rowsize|{}", sql, size);
        return rowList;
    }

    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        return connection.getResultSetMetaData(sql);
    }

    /**
     * Wraps each dot-separated part in double quotes and doubles any quote inside it. For example,
     * a.b"c becomes "a"."b""c". A null name returns null.
     */
    private static String quoteIdentifier(String name) {
        if (name == null) {
            return null;
        }
        // The -1 limit keeps trailing empty parts, so "a." becomes "a"."" instead of dropping the
        // last part.
        String[] parts = name.split("\\.", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('.');
            }
            sb.append('"').append(parts[i].replace("\"", "\"\"")).append('"');
        }
        return sb.toString();
    }
}
