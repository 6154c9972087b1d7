/*
 * Collects schema metadata (tables, columns, primary keys, indexes, views and table DDL) for the
 * schema named by datasourceDto.getDatabase(), by sending data-dictionary SQL through a
 * DMConnection and mapping each result row into a collect DTO stamped with the datasource id. Each
 * query method builds a CommonICollectFilter from the config list, drops rows whose table name the
 * filter rejects, and returns null when the query gives no rows at all. queryTableInfo makes one
 * queryDdl call per kept table, then one batched queryTechAttr call that fills key columns,
 * partition flag and column count into the same DTOs. The connection and the stored datasourceDto
 * are set only by the one-argument constructor, so the methods that use them need that
 * constructor.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionFactory;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionType;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.DMConnection;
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

import java.sql.Clob;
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

public class DMQueryImpl extends AbstractCollector {
    private static final Logger log = LoggerFactory.getLogger(DMQueryImpl.class);

    /**
     * Shared by every query, execute and delegate method; stays null after the no-argument
     * constructor.
     */
    private DMConnection connection;

    /**
     * Supplies the owner filter used in every dictionary query and the datasourceId copied onto
     * each DTO.
     */
    private DatasourceDto datasourceDto;

    public DMQueryImpl(DatasourceDto datasourceDto) {
        // The cast assumes the factory returns a DMConnection for ConnectionType.DM; any other
        // type fails here with a ClassCastException.
        connection = (DMConnection) ConnectionFactory.build(ConnectionType.DM, datasourceDto);
        this.datasourceDto = datasourceDto;
    }

    /**
     * Leaves both fields null; datasourceAddParamCheck and buildConnectionParams still work
     * because they read only their argument.
     */
    public DMQueryImpl() {

    }



    @Override
    public List<TableCollectDto> queryTableInfo(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // The LEFT JOIN keeps tables that have no comment row, in which case TABLE_COMMENT comes
        // back null. user_tab_comments is matched on table name alone.
        String sql = "select dt.owner TABLE_SCHEMA, dt.TABLE_NAME TABLE_NAME," +
                "utc.COMMENTS TABLE_COMMENT " +
                "FROM all_tables dt " +
                "LEFT JOIN user_tab_comments utc ON dt.TABLE_NAME = utc.TABLE_NAME " +
                "WHERE dt.owner = '"+datasourceDto.getDatabase()+"' ";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        // A null or empty result gives null, not an empty list, so callers must check for null.
        if (!Optional.ofNullable(rowList).isPresent() || (rowList.size() == 0)) {
            return null;
        } else {
            List<TableCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> curMap = iterator.next();
                String tableName = StringUtils.getNotNullValue(curMap.get("TABLE_NAME"));
                //  对表名进行过滤
                Boolean isFiltered = commonCollectFilter.tableNameFilter(tableName);
                // A true result keeps the row. A rejected row is removed from rowList through the
                // iterator, which avoids a ConcurrentModificationException, and produces no DTO.
                if (!isFiltered) {
                    iterator.remove();
                    continue;
                }
                // One extra query per kept table; queryDdl returns null on any failure, so a
                // missing DDL leaves ddl null without stopping the loop.
                String ddl = queryDdl(tableName);
                TableCollectDto curItem = new TableCollectDto();
                curItem.setDatasourceId(datasourceDto.getDatasourceId())
                        .setTableName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                        .setDatabaseName(StringUtils.getNotNullValue(curMap.get("TABLE_SCHEMA")))
                        .setTableCname(StringUtils.getNotNullValue(curMap.get("TABLE_COMMENT")))
                        .setDdl(ddl);
                resultList.add(curItem);
            }
            //  技术属性填充
            queryTechAttr(resultList);
            // The items were changed in place by queryTechAttr, so the returned list already
            // carries key columns, partition flag and column count where the batch query found
            // them.
            return resultList;
        }
    }

    /**
     * Fills technical attributes for all collected tables with one query limited to their names,
     * instead of one query per table, and matches rows back to DTOs by TABLE_NAME.
     */
    private void queryTechAttr(List<TableCollectDto> resultList) {
        // The guard keeps the IN list built below from ever being empty, which would produce the
        // invalid SQL fragment IN ();.
        if (CollectionUtils.isEmpty(resultList)) {
            return;
        }
        // 获取所有需要查询的表名（作为字符串字面量）
        List<String> tableNames = resultList.stream()
                .map(TableCollectDto::getTableName)
                .map(name -> "'" + name.replace("'", "''") + "'")
                .collect(Collectors.toList());
        // Each name is wrapped in single quotes with inner quotes doubled, then joined by commas;
        // names O'X and T1 give 'O''X','T1'.
        String tables = org.apache.commons.lang3.StringUtils.join(tableNames, ",");

        // 批量查询所有表的技术属性
        StringBuilder techAttrQuerySql = new StringBuilder(
                "select col.column_num as COLUMN_NUM,t.TABLE_NAME as TABLE_NAME,null as ENGINE,pri.PRI_KEY AS PRI_KEY," +
                        "(case when t.partitioned = 'NO' then 0 else 1 end) as IS_PARTITION\n" +
                        "\t\tfrom all_tables t\n" +
                        "  \t\tLEFT JOIN ( SELECT  LISTAGG(c.COLUMN_NAME, ',') WITHIN GROUP (ORDER BY c.POSITION) AS PRI_KEY,c.TABLE_NAME,C.OWNER FROM \n" +
                        "      \t(SELECT * FROM ALL_CONS_COLUMNS WHERE " +
                        "(CONSTRAINT_NAME = concat('PK_',TABLE_NAME) OR CONSTRAINT_NAME = concat(TABLE_NAME,'_pk'))) c GROUP BY owner,table_name) pri ON t.table_name = pri.table_name AND t.owner = pri.owner\n" +
                        "        left join (select count(1) as column_num,TABLE_NAME AS table_name,owner AS table_schema from all_tab_columns GROUP BY TABLE_NAME,owner) col on t.table_name = col.table_name and t.owner = col.table_schema\n" +
                        "        where t.owner = '" + datasourceDto.getDatabase()+"'"
        );
        // PRI_KEY is found only for constraints named PK_<table> or <table>_pk, with columns
        // joined by commas in POSITION order; tables whose key constraint has another name get a
        // null PRI_KEY. ENGINE is always selected as null.
        techAttrQuerySql.append(" and t.TABLE_NAME IN ");
        techAttrQuerySql.append("(");
        techAttrQuerySql.append(tables);
        techAttrQuerySql.append(");");

        List<Map<String, Object>> rowList = connection.queryList(techAttrQuerySql.toString());
        // With no rows, every DTO keeps the values set in queryTableInfo and the technical fields
        // stay unset.
        if (CollectionUtils.isEmpty(rowList)) {
            return;
        }

        // 构建映射
        Map<String, Map<String, Object>> tableNameMap = rowList.stream()
                .collect(Collectors.toMap(
                        curMap -> StringUtils.getNotNullValue(curMap.get("TABLE_NAME")),
                        v -> v,
                        (k1, k2) -> k1
                ));

        // 填充结果集
        for (TableCollectDto tableCollectDto : resultList) {
            // tableNameMap is keyed by TABLE_NAME, and the merge function keeps the first row when
            // a name repeats, so duplicate names cannot make toMap throw.
            String tableName = tableCollectDto.getTableName();
            Map<String, Object> mapValue = tableNameMap.get(tableName);
            // A table missing from the batch result is skipped and keeps its technical fields
            // unset.
            if (null == mapValue) {
                continue;
            }
            tableCollectDto.setKeyColumns(StringUtils.getNotNullValue(mapValue.get("PRI_KEY")));
            tableCollectDto.setEngine(StringUtils.getNotNullValue(mapValue.get("ENGINE")));
            // IS_PARTITION is 0 when partitioned is 'NO' and 1 for any other value, then parsed to
            // Integer through IntegerUtils.valueOfString.
            tableCollectDto.setIsPartition(IntegerUtils.valueOfString(StringUtils.getNotNullValue(mapValue.get("IS_PARTITION"))));
            tableCollectDto.setColumnNum(IntegerUtils.valueOfString(StringUtils.getNotNullValue(mapValue.get("COLUMN_NUM"))));
        }
    }

    @Override
    public List<TableColumnsCollectDto> queryColumnInfo(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // IS_NULLABLE is inverted: NULLABLE 'Y' gives 0 and anything else gives 1. COLUMN_KEY is 1
        // only when the column belongs to a PK_<table> or <table>_pk constraint, and
        // IS_FOREIGN_KEY is the constant 0.
        String sql = "SELECT c.OWNER AS TABLE_SCHEMA,c.TABLE_NAME,c.COLUMN_ID AS ORDINAL_POSITION,c.COLUMN_NAME,c.DATA_DEFAULT AS COLUMN_DEFAULT, " +
                "CASE WHEN c.NULLABLE = 'Y' THEN 0 ELSE 1 END AS IS_NULLABLE,c.DATA_LENGTH AS CHARACTER_OCTET_LENGTH,c.DATA_SCALE AS NUMERIC_SCALE,c.DATA_TYPE,ucc.COMMENTS AS COLUMN_COMMENT,0 IS_FOREIGN_KEY," +
                "CASE WHEN cons.COLUMN_NAME IS NULL THEN 0 ELSE 1 END AS COLUMN_KEY\n" +
                "      FROM all_tab_columns c\n" +
                "      LEFT JOIN ALL_CONS_COLUMNS cons ON c.owner = cons.owner AND c.table_name = cons.table_name AND c.column_name = cons.column_name"+
                " AND (cons.CONSTRAINT_NAME = concat('PK_',cons.TABLE_NAME) OR cons.CONSTRAINT_NAME = concat(cons.TABLE_NAME,'_pk'))\n" +
                "      LEFT JOIN USER_COL_COMMENTS ucc ON c.TABLE_NAME = ucc.TABLE_NAME AND c.owner = ucc.owner AND c.COLUMN_NAME = ucc.COLUMN_NAME\n" +
                "      WHERE c.owner = '" + datasourceDto.getDatabase() + "';";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        // Same empty-result rule as the other queries: null instead of an empty list.
        if (!Optional.ofNullable(rowList).isPresent() || (rowList.size() == 0)) {
            return null;
        } else {
            List<TableColumnsCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> curMap = iterator.next();
                //  对表名进行过滤
                Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));
                // Filtering happens per column row, so all columns of a rejected table are dropped
                // one by one.
                if (!isFiltered) {
                    iterator.remove();
                    continue;
                }
                TableColumnsCollectDto curItem = new TableColumnsCollectDto();
                // Because of the inverted IS_NULLABLE, a NOT NULL column (NULLABLE 'N') gets
                // isNecessary 1 and a nullable one gets 0. Length comes from DATA_LENGTH and
                // decimal digits from DATA_SCALE.
                curItem.setDatasourceId(datasourceDto.getDatasourceId())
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
                resultList.add(curItem);
            }
            return resultList;
        }
    }

    @Override
    public List<TablePrimaryKeyCollectDto> queryPrimaryKey(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // Produces one row per table, not per column. Key columns are joined in POSITION order, so
        // a key on ID then CODE becomes ID,CODE. ORDINAL_POSITION and COLUMN_COMMENT are selected
        // as NULL, so primarykeynumber and comment are filled from null values.
        String sql = " SELECT  LISTAGG(c.COLUMN_NAME, ',') WITHIN GROUP (ORDER BY c.POSITION) AS COLUMN_NAME,c.TABLE_NAME,C.OWNER,NULL AS ORDINAL_POSITION,NULL AS COLUMN_COMMENT FROM \n" +
                "      (SELECT * FROM ALL_CONS_COLUMNS WHERE owner = '" + datasourceDto.getDatabase() + "' AND (CONSTRAINT_NAME = concat('PK_',TABLE_NAME) OR CONSTRAINT_NAME = concat(TABLE_NAME,'_pk'))) c GROUP BY owner,table_name;";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (!Optional.ofNullable(rowList).isPresent() || (rowList.size() == 0)) {
            return null;
        } else {
            List<TablePrimaryKeyCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> curMap = iterator.next();
                //  对表名进行过滤
                Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));
                // Rejected tables are dropped before any DTO is built, as in the other query
                // methods.
                if (!isFiltered) {
                    iterator.remove();
                    continue;
                }
                TablePrimaryKeyCollectDto curItem = new TablePrimaryKeyCollectDto();
                curItem.setDatasourceId(datasourceDto.getDatasourceId())
                        .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                        .setPrimarykeynumber(StringUtils.getNotNullValue(curMap.get("ORDINAL_POSITION")))
                        .setPkColumnName(StringUtils.getNotNullValue(curMap.get("COLUMN_NAME")))
                        .setComment(StringUtils.getNotNullValue(curMap.get("COLUMN_COMMENT")));
                resultList.add(curItem);
            }
            return resultList;
        }
    }

    @Override
    public List<TableForeignKeyCollectDto> queryForeignInfo(List<CollectConfigDto> configList) {
        return null;
    }

    @Override
    public List<TableIndexCollectDto> queryIndex(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // Produces one row per index, grouped by owner, table, index name and type, with the index
        // columns joined by commas in COLUMN_POSITION order. The join on INDEX_OWNER and
        // INDEX_NAME attaches INDEX_TYPE from ALL_INDEXES.
        String sql = "SELECT  LISTAGG(c.COLUMN_NAME, ',') WITHIN GROUP (ORDER BY c.COLUMN_POSITION) AS COLUMN_NAME,c.TABLE_NAME,c.TABLE_OWNER AS OWNER,c.INDEX_NAME,i.INDEX_TYPE FROM \n" +
                "      ALL_IND_COLUMNS c JOIN ALL_INDEXES i ON c.INDEX_OWNER = i.OWNER AND c.INDEX_NAME = i.INDEX_NAME WHERE c.TABLE_OWNER = '" + datasourceDto.getDatabase() + "' GROUP BY c.TABLE_OWNER,c.TABLE_NAME,c.INDEX_NAME,i.INDEX_TYPE;";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (!Optional.ofNullable(rowList).isPresent() || (rowList.size() == 0)) {
            return null;
        } else {
            List<TableIndexCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> curMap = iterator.next();
                //  对表名进行过滤
                Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));
                // The filter is applied to the indexed table name, so every index of a rejected
                // table is dropped.
                if (!isFiltered) {
                    iterator.remove();
                    continue;
                }
                TableIndexCollectDto curItem = new TableIndexCollectDto();
                curItem.setDatasourceId(datasourceDto.getDatasourceId())
                        .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                        .setName(StringUtils.getNotNullValue(curMap.get("INDEX_NAME")))
                        .setIndextype(StringUtils.getNotNullValue(curMap.get("INDEX_TYPE")))
                        .setIndexColumnName(StringUtils.getNotNullValue(curMap.get("COLUMN_NAME")));
                resultList.add(curItem);
            }
            return resultList;
        }
    }

    @Override
    public List<TableViewCollectDto> queryView(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // VIEW_NAME is aliased to TABLE_NAME so the shared table-name filter applies to views, and
        // the view TEXT is used as the DTO's DDL.
        String sql = "SELECT VIEW_NAME AS TABLE_NAME,TEXT AS VIEW_DEFINITION FROM all_views WHERE owner = '" + datasourceDto.getDatabase() + "';";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (!Optional.ofNullable(rowList).isPresent() || (rowList.size() == 0)) {
            return null;
        } else {
            List<TableViewCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> curMap = iterator.next();
                //  对表名进行过滤
                Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));
                if (!isFiltered) {
                    iterator.remove();
                    continue;
                }
                TableViewCollectDto curItem = new TableViewCollectDto();
                // The view name fills both metadataTableName and name.
                curItem.setDatasourceId(datasourceDto.getDatasourceId())
                        .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                        .setName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                        .setDdl(StringUtils.getNotNullValue(curMap.get("VIEW_DEFINITION")));
                resultList.add(curItem);
            }
            return resultList;
        }
    }

    @Override
    public String queryDdl(String tableName) {
        // Single quotes in the table name are doubled before it goes into the GET_DDL string
        // literal, whose arguments are object type, name and schema.
        String queryDdl = "SELECT DBMS_METADATA.GET_DDL('TABLE','" + tableName.replace("'", "''") + "','" + datasourceDto.getDatabase() +
                "') AS ddl FROM DUAL;";
        try {
            List<Map<String, Object>> rowList = connection.queryList(queryDdl);
            // The loop returns on the first row, so only one DDL is read; an empty result falls
            // through to the null return.
            for (Iterator<Map<String, Object>> iterator = rowList.iterator(); iterator.hasNext(); ) {
                Map<String, Object> curMap = iterator.next();
                // 列名为大写的 DDL，GET_DDL 返回 CLOB
                Clob ddl = (Clob) curMap.get("DDL");
                // The CLOB is read from position 1 for its full length and wrapped in double
                // quotes, so CREATE TABLE T(...) comes back as "CREATE TABLE T(...)" including the
                // quote characters.
                return "\"" + ddl.getSubString(1, (int) ddl.length()) + "\"";
            }
        } catch (Exception e) {
            // 读不到 DDL（无权限或未建 DBMS_METADATA 包）时只缺这张表的 DDL，不影响其他元数据的采集
            log.error("query DaMeng ddl error,table|{},e|{}", tableName, e.getMessage());
        }
        // Reached when the query gives no rows or any exception was logged above.
        return null;
    }

    @Override
    public boolean createConnection() {
        return connection.createConnection();
    }

    @Override
    public boolean closeConnection() {
        // A null connection, left by the no-argument constructor, counts as already closed and
        // reports true.
        if (!Optional.ofNullable(connection).isPresent())
            return true;
        return connection.closeConnection();
    }

    @Override
    public List<Map<String, Object>> querySampleData(SampleDataCollectionVO sampleDataCollectionVO) {
        // The table name is quoted through quoteIdentifier and the row bounds are appended as is;
        // table T with startRow 0 and endRow 10 gives select * from "T" limit 0,10;.
        String sql = "select * from " + quoteIdentifier(sampleDataCollectionVO.getTableName()) + " limit " + sampleDataCollectionVO.getStartRow() + "," + sampleDataCollectionVO.getEndRow() + ";";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        // An empty list is returned in place of null or an empty result, unlike the metadata
        // queries.
        if (Optional.ofNullable(rowList).isPresent() && (rowList.size() != 0)) {
            return rowList;
        }
        return new ArrayList<Map<String, Object>>();
    }

    @Override
    public List<Map<String, Object>> querySampleCount(SampleDataCollectionVO sampleDataCollectionVO) {
        // The count column is aliased totalRows; rows are passed through unchanged and only a null
        // result becomes an empty list.
        String sql = "select count(1) totalRows from " + quoteIdentifier(sampleDataCollectionVO.getTableName()) + ";";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (!Optional.ofNullable(rowList).isPresent()) {
            return new ArrayList<>();
        }
        return rowList;
    }

    @Override
    public boolean execute(String sql) {
        return connection.execute(sql);
    }

    @Override
    public boolean executeSqlOfType(String sql, IExecuteTypeEnum executeTypeEnum) {
        return false;
    }

    @Override
    public List<Map<String, Object>> executeQuery(String sql) {
        return connection.queryList(sql);
    }

    @Override
    public boolean updateTableCName(String tableName, String newTableComment) {
        StringBuffer sqlBuffer = new StringBuffer();
        // Builds COMMENT ON TABLE "schema"."table" is '...' with single quotes in the comment
        // doubled, so It's becomes 'It''s'; both identifiers go through quoteIdentifier.
        sqlBuffer.append("COMMENT ON TABLE ").append(quoteIdentifier(datasourceDto.getDatabase()))
                .append(".").append(quoteIdentifier(tableName))
                .append(" is '").append(org.apache.commons.lang3.StringUtils.replace(newTableComment, "'", "''")).append("'");
        String sql = new String(sqlBuffer);
        return connection.execute(sql);
    }

    /**
     * 用双引号包裹标识符，并转义其中的双引号
     */
    private static String quoteIdentifier(String name) {
        // Inner double quotes are doubled, so a"b becomes "a""b". String.valueOf turns a null name
        // into the quoted text "null".
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    @Override
    public JSONObject getTableList(TableDto tableDto) {
        // Listing and detail lookups are handed straight to the DMConnection with no filtering
        // here.
        return connection.getTableList(tableDto);
    }

    @Override
    public JSONObject getTableDetail(String tableName) {
        return connection.getTableDetail(tableName);
    }


    @Override
    public ResultVO datasourceAddParamCheck(DatasourceDto datasourceDto) {
        // Only the database name is checked, because it is the owner filter used by every query
        // and the last part of the URL.
        if (StringUtils.isBlank(datasourceDto.getDatabase())) {
            return ResultVOUtil.error("数据库名不能为空");
        }
        return ResultVOUtil.success();
    }

    @Override
    public DatasourceDto buildConnectionParams(DatasourceDto datasourceDto) {
        StringBuffer urlBuffer = new StringBuffer();
        // The URL is the DM prefix followed by host:port/database; for host db1, port 1234,
        // database S1 and params a=1 it is the prefix plus db1:1234/S1?a=1.
        urlBuffer.append(DatasourceUrlEnum.DM.getUrlPrefix()).append(datasourceDto.getHost())
                .append(":").append(datasourceDto.getPort()).append("/").append(datasourceDto.getDatabase());
        // The ? and params are added only when connectionParams is non-empty, so an empty value
        // leaves no trailing ?.
        if (!org.apache.commons.lang3.StringUtils.isEmpty(datasourceDto.getConnectionParams())) {
            urlBuffer.append("?").append(datasourceDto.getConnectionParams());
        }
        // The argument itself is changed and returned, so the caller's DTO gains the URL.
        datasourceDto.setDatasourceUrl(new String(urlBuffer));
        return datasourceDto;
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        // Row counting is done entirely by the connection; this method adds no SQL of its own.
        return connection.tableTotalRowsCount(tableRowsCountDto);
    }

    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        return false;
    }

    @Override
    public List<Map<String, Object>> collectPartitionInfo() {
        return null;
    }

    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        // Metadata for an arbitrary SQL statement comes from the connection; the caller supplies
        // the full statement.
        return connection.getResultSetMetaData(sql);
    }
}
