/*
 * Collects ClickHouse metadata by building SQL against system.tables and system.columns for the
 * connection's current catalog, then mapping each result row into collect DTOs stamped with the
 * datasource id. Table, column and primary-key collection each run one query and drop rows whose
 * table name the CommonICollectFilter rejects, removing them from the list the connection
 * returned. They build one DTO per remaining row. Table collection then runs a second query
 * through queryTechAttr to add engine, keys, sizes and column counts. Table names in DDL, sample
 * and comment statements go through ClickhouseConnection.quoteTableName, while the table-name list
 * and the new comment escape backslashes before single quotes.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ClickhouseConnection;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionFactory;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionType;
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

import org.springframework.util.CollectionUtils;

/**
 * clickhouse查询实现
 */
public class ClickhouseQueryImpl extends AbstractCollector {

    /**
     * Built once per instance by ConnectionFactory and shared by every query method; it also
     * supplies the catalog that scopes the metadata queries.
     */
    private ClickhouseConnection connection;
    /**
     * Read for its datasource id, which is copied onto every table, column and primary-key DTO
     * this class produces.
     */
    private DatasourceDto datasourceDto;

    public ClickhouseQueryImpl(DatasourceDto datasourceDto) {
        this.connection = (ClickhouseConnection) ConnectionFactory.build(ConnectionType.Clickhouse, datasourceDto);
        this.datasourceDto = datasourceDto;
    }

    /**
     * Leaves connection and datasourceDto null; only closeConnection checks for that, so the
     * collecting methods need the other constructor.
     */
    public ClickhouseQueryImpl() {
    }


    @Override
    public List<TableCollectDto> queryTableInfo(List<CollectConfigDto> configList) {
        // The filter is built from the collect configuration; tableNameFilter returning true means
        // the table is kept.
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // The connection's current catalog is the ClickHouse database, so only tables of the
        // configured database are listed.
        String databaseName = connection.getCatalog();
        String sql = "select database, name,create_table_query from `system`.tables where database = '" + databaseName + "';";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        // A null or empty result ends the method with null, not an empty list, and queryTechAttr
        // is then never reached.
        if (!Optional.ofNullable(rowList).isPresent()
                || rowList.size() == 0) {
            return null;
        }
        List<TableCollectDto> resultList = new ArrayList<>();
        Iterator<Map<String, Object>> iterator = rowList.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> curMap = iterator.next();
            String tableName = StringUtils.getNotNullValue(curMap.get("name"));
            Boolean isFiltered = commonCollectFilter.tableNameFilter(tableName);
            if (!isFiltered) {
                // Removing through the iterator avoids a ConcurrentModificationException and
                // shrinks the row list the connection returned.
                iterator.remove();
                continue;
            }
            TableCollectDto curItem = new TableCollectDto();
            curItem.setDatasourceId(this.datasourceDto.getDatasourceId());
            curItem.setTableName(tableName);
            // The DDL is stored wrapped in double quotes, the same form queryDdl returns.
            curItem.setDdl("\"" + curMap.get("create_table_query") + "\"");
            curItem.setDatabaseName(StringUtils.getNotNullValue(curMap.get("database")));
            resultList.add(curItem);
        }
        // Runs only after filtering, so the second query asks only about tables that survive the
        // filter.
        queryTechAttr(resultList, databaseName);
        return resultList;
    }

    /**
     * 补充表技术属性
     *
     * @param resultList
     * @param databaseName
     */
    private void queryTechAttr(List<TableCollectDto> resultList, String databaseName) {
        // An empty list would produce an empty IN list, so the second query is skipped entirely.
        if (CollectionUtils.isEmpty(resultList)) {
            return;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again; a table named O'Brien becomes O\'Brien.
        List<String> tableNames = resultList.stream().map(TableCollectDto::getTableName).map(name -> name.replace("\\", "\\\\").replace("'", "\\'")).collect(Collectors.toList());
        // Joins the escaped names into a quoted literal list: tables a and b give 'a','b'.
        String tables = "'" + org.apache.commons.lang3.StringUtils.join(tableNames, "','") + "'";
        // Row counts, byte totals, engine and key expressions come from system.tables, and the
        // column count comes from the joined subquery.
        StringBuilder techAttrQuerySql = new StringBuilder("select col.column_num as COLUMN_NUM ,t.name as TABLE_NAME,t.partition_key as PARTITION_KEY" +
                ",t.sorting_key as SORTING_KEY,t.primary_key as PRIMARY_KEY,t.engine as ENGINE,t.storage_policy as STORAGE_POLICY,t.total_rows as TOTAL_ROWS" +
                ",t.total_bytes as TOTAL_BYTES from `system`.tables t");
        // A left join keeps a table even when the column subquery yields no row for it, leaving
        // its COLUMN_NUM empty.
        techAttrQuerySql.append(" left join (");
        techAttrQuerySql.append(" select count() as column_num,table as table_name from `system`.columns where database = ");
        techAttrQuerySql.append("'").append(databaseName).append("'");
        techAttrQuerySql.append(" and table IN ").append("(").append(tables).append(")");
        techAttrQuerySql.append(" group by table");
        techAttrQuerySql.append(" ) col on col.table_name = t.name");
        techAttrQuerySql.append(" where ").append("database =").append(" '").append(databaseName).append("'");
        // TABLE_NAME here is the select alias for t.name, so this filters the outer tables to the
        // same list as the subquery.
        techAttrQuerySql.append(" and TABLE_NAME IN ").append("(").append(tables).append(")");
        List<Map<String, Object>> rowList = connection.queryList(techAttrQuerySql.toString());
        if (CollectionUtils.isEmpty(rowList)) {
            return;
        }
        // Indexes rows by table name; if two rows share a name, the merge function keeps the
        // first.
        Map<String, Map<String, Object>> tableNameMap = rowList.stream().collect(Collectors.toMap(curMap -> StringUtils.getNotNullValue(curMap.get("TABLE_NAME")), v -> v, (k1, k2) -> k1));
        for (TableCollectDto tableCollectDto : resultList) {
            String tableName = tableCollectDto.getTableName();
            Map<String, Object> mapValue = tableNameMap.get(tableName);
            // Tables missing from the second query keep their name and DDL, and their technical
            // attributes stay unset.
            if (null == mapValue) {
                continue;
            }
            tableCollectDto.setKeyColumns(StringUtils.getNotNullValue(mapValue.get("PRIMARY_KEY")));
            tableCollectDto.setEngine(StringUtils.getNotNullValue(mapValue.get("ENGINE")));
            tableCollectDto.setPartitionKey(StringUtils.getNotNullValue(mapValue.get("PARTITION_KEY")));
            // A table counts as partitioned (1) exactly when it has a non-blank partition key,
            // otherwise 0.
            tableCollectDto.setIsPartition(StringUtils.isBlank(tableCollectDto.getPartitionKey()) ? 0 : 1);
            tableCollectDto.setColumnNum(IntegerUtils.valueOfString(StringUtils.getNotNullValue(mapValue.get("COLUMN_NUM"))));
            tableCollectDto.setSortKey(StringUtils.getNotNullValue(mapValue.get("SORTING_KEY")));
            tableCollectDto.setStoragePolicy(StringUtils.getNotNullValue(mapValue.get("STORAGE_POLICY")));
            tableCollectDto.setTotalRows(StringUtils.getNotNullValue(mapValue.get("TOTAL_ROWS")));
            tableCollectDto.setTotalBytes(StringUtils.getNotNullValue(mapValue.get("TOTAL_BYTES")));
        }
    }

    @Override
    public List<TableColumnsCollectDto> queryColumnInfo(List<CollectConfigDto> configList) {

        // The same filter rule as table collection applies, keyed on each column's table name.
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        String databaseName = connection.getCatalog();
        // is_necessary is 0 when the type text matches Nullable and 1 otherwise. For a Decimal
        // type the scale is cut out between the comma and the closing parenthesis. With
        // Decimal(10, 2), the comma is at 11 and the parenthesis at 14, so the substring starts at
        // 13 with length 14-11-2=1, giving 2. The +2 expects one space after the comma, and
        // non-Decimal types get an empty scale.
        String sql = new StringBuilder().append("select table,name,position,is_in_primary_key,default_expression,if(match(type, 'Nullable') = 1,0,1) is_necessary,")
                .append("marks_bytes,if(match(type,'Decimal'),substring(type,locate(type,',')+2,locate(type,')')-locate(type,',')-2),'') numeric_scale,")
                .append("type,comment from `system`.columns where database = '").append(databaseName).append("' ;").toString();
        List<Map<String, Object>> rowList = connection.queryList(sql);
        // As with tables, no columns yields null rather than an empty list.
        if (!Optional.ofNullable(rowList).isPresent()
                || rowList.size() == 0) {
            return null;
        }
        List<TableColumnsCollectDto> resultList = new ArrayList<>();

        for (Iterator<Map<String, Object>> iterator = rowList.iterator(); iterator.hasNext();) {
            Map<String, Object> curMap = iterator.next();
            Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("table")));
            if (!isFiltered) {
                iterator.remove();
                continue;
            }

            TableColumnsCollectDto curItem = new TableColumnsCollectDto();
            curItem.setDatasourceId(this.datasourceDto.getDatasourceId())
                    .setColumnOrdinalPosition(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("position"))))
                    .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("table")))
                    .setName(StringUtils.getNotNullValue(curMap.get("name")))
                    .setCname(StringUtils.getNotNullValue(curMap.get("comment")))
                    .setIsPk(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("is_in_primary_key"))))
                    .setInitialValue(StringUtils.getNotNullValue(curMap.get("default_expression")))
                    .setIsNecessary(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("is_necessary"))))
                    .setColumnLength(StringUtils.getNotNullValue(curMap.get("marks_bytes")))
                    .setDecimalDigits(StringUtils.getNotNullValue(curMap.get("numeric_scale")))
                    .setDataType(StringUtils.getNotNullValue(curMap.get("type")));
            resultList.add(curItem);
        }


        return resultList;
    }

    @Override
    public List<TablePrimaryKeyCollectDto> queryPrimaryKey(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        String databaseName = connection.getCatalog();
        // arrayJoin turns one table row into one row per comma-separated key part, trimmed: a
        // primary_key of "id, ts" yields rows "id" and "ts". Tables with an empty primary_key are
        // excluded before the split.
        String sql = " select database,name,trim(arrayJoin(splitByChar(',',primary_key))) primary_key from `system`.tables where database = '" + databaseName + "' and primary_key != ''";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (!Optional.ofNullable(rowList).isPresent()
                || rowList.size() == 0) {
            return null;
        }

        List<TablePrimaryKeyCollectDto> resultList = new ArrayList<>();
        for (Iterator<Map<String, Object>> iterator = rowList.iterator(); iterator.hasNext();) {
            Map<String, Object> curMap = iterator.next();
            // Each key part is filtered on its own table name, so every key column of a rejected
            // table is dropped.
            Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("name")));
            if (!isFiltered) {
                iterator.remove();
                continue;
            }

            TablePrimaryKeyCollectDto curItem = new TablePrimaryKeyCollectDto();
            curItem.setDatasourceId(this.datasourceDto.getDatasourceId())
                    .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("name")))
                    .setPkColumnName(StringUtils.getNotNullValue(curMap.get("primary_key")));
            resultList.add(curItem);
        }

        return resultList;
    }

    @Override
    public List<TableForeignKeyCollectDto> queryForeignInfo(List<CollectConfigDto> configList) {
        return null;
    }

    @Override
    public List<TableIndexCollectDto> queryIndex(List<CollectConfigDto> configList) {
        return null;
    }

    @Override
    public List<TableViewCollectDto> queryView(List<CollectConfigDto> configList) {
        return null;
    }

    @Override
    public String queryDdl(String tableName) {
        // The table name is quoted by the connection helper before being placed into the
        // statement.
        String queryDdl = "show create table " + ClickhouseConnection.quoteTableName(tableName) + ";";
        List<Map<String, Object>> rowList = connection.queryList(queryDdl);
        // Only the first row matters: its statement column is returned wrapped in double quotes,
        // and with no rows the method falls through to null.
        for (Iterator<Map<String, Object>> iterator= rowList.iterator(); iterator.hasNext();) {
            Map<String, Object> curMap = iterator.next();
            return "\"" + curMap.get("statement") + "\"";
        }
        return null;
    }

    @Override
    public List<Map<String, Object>> querySampleData(SampleDataCollectionVO sampleDataCollectionVO) {
        // The start and end row values are placed directly into ClickHouse's LIMIT a,b form.
        String sql = "select * from " + ClickhouseConnection.quoteTableName(sampleDataCollectionVO.getTableName()) + " limit " + sampleDataCollectionVO.getStartRow() + "," + sampleDataCollectionVO.getEndRow() + ";";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        // Unlike the metadata queries, an empty result here becomes an empty list, not null.
        if (!Optional.ofNullable(rowList).isPresent()
                || rowList.size() == 0) {
            return new ArrayList<>();
        }
        return rowList;
    }

    @Override
    public boolean createConnection() {
        return this.connection.createConnection();
    }

    @Override
    public boolean closeConnection() {
        // With no connection, as after the no-argument constructor, closing is treated as already
        // done and reports success.
        if (Optional.ofNullable(this.connection).isPresent()) {
            return this.connection.closeConnection();
        }
        return true;
    }

    @Override
    public List<Map<String, Object>> querySampleCount(SampleDataCollectionVO sampleDataCollectionVO) {
        String sql = "select count(1) totalRows from " + ClickhouseConnection.quoteTableName(sampleDataCollectionVO.getTableName()) + ";";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        // Only a null result is replaced by an empty list; an empty result is returned as it is.
        if (!Optional.ofNullable(rowList).isPresent()) {
            return new ArrayList<>();
        }
        return rowList;
    }

    @Override
    public boolean execute(String sql) {
        return this.connection.execute(sql);
    }

    @Override
    public boolean executeSqlOfType(String sql, IExecuteTypeEnum executeTypeEnum) {
        // SQL of a given execute type is never run here; the call always reports false.
        return false;
    }

    @Override
    public List<Map<String, Object>> executeQuery(String sql) {
        return this.connection.queryList(sql);
    }

    @Override
    public boolean updateTableCName(String tableName, String newTableComment) {
        StringBuffer sqlBuffer = new StringBuffer();
        // String.valueOf turns a null comment into the text "null". Escaping doubles backslashes
        // first and then escapes single quotes, so it's becomes it\'s inside the quoted literal.
        sqlBuffer.append("alter table ").append(ClickhouseConnection.quoteTableName(tableName)).append(" MODIFY COMMENT '").append(String.valueOf(newTableComment).replace("\\", "\\\\").replace("'", "\\'")).append("'");
        String sql = new String(sqlBuffer);
        return this.connection.execute(sql);
    }

    @Override
    public JSONObject getTableList(TableDto tableDto) {
        return this.connection.getTableList(tableDto);
    }

    @Override
    public JSONObject getTableDetail(String tableName) {
        return this.connection.getTableDetail(tableName);
    }




    @Override
    public ResultVO datasourceAddParamCheck(DatasourceDto datasourceDto) {
        // A ClickHouse datasource must name a database, because the URL built below ends with it.
        if (org.apache.commons.lang3.StringUtils.isEmpty(datasourceDto.getDatabase())) {
            return ResultVOUtil.error("数据库名不能为空");
        }
        return ResultVOUtil.success();
    }

    @Override
    public DatasourceDto buildConnectionParams(DatasourceDto datasourceDto) {
        StringBuffer urlBuffer = new StringBuffer();
        // The URL is the CLICKHOUSE prefix followed by host:port/database.
        urlBuffer.append(DatasourceUrlEnum.CLICKHOUSE.getUrlPrefix()).append(datasourceDto.getHost()).append(":").append(datasourceDto.getPort()).append("/").append(datasourceDto.getDatabase());
        // Connection parameters, when present, are appended after a single question mark exactly
        // as supplied.
        if (!org.apache.commons.lang3.StringUtils.isEmpty(datasourceDto.getConnectionParams())) {
            urlBuffer.append("?").append(datasourceDto.getConnectionParams());
        }
        // The URL is written back into the passed DTO, so the caller's object is changed as well
        // as returned.
        datasourceDto.setDatasourceUrl(new String(urlBuffer));
        return datasourceDto;
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        return this.connection.tableTotalRowsCount(tableRowsCountDto);
    }

    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        // File download is not offered for ClickHouse and always reports false.
        return false;
    }

    @Override
    public List<Map<String, Object>> collectPartitionInfo() {
        return null;
    }


    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        return this.connection.getResultSetMetaData(sql);
    }


}
