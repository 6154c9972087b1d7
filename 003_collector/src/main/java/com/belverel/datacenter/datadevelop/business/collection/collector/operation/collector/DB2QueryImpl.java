/*
 * Collects metadata from a DB2 datasource: tables, columns, primary keys, key-column groups and
 * views. It runs catalog queries through a Db2Connection and maps each result row into collection
 * DTOs. The constructor builds the connection and pulls a schema out of the datasource's
 * semicolon-separated config params. That schema then scopes every catalog query and qualifies the
 * sample-data, row-count and table-comment statements. Each metadata query method runs one SQL
 * statement, drops rows whose table name the CommonICollectFilter built from the collect
 * configuration rejects, and returns null when the query yields no rows. Table collection adds a
 * second, batched query that fills in primary key columns, column count and a partition flag.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionFactory;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionType;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.Db2Connection;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.IExecuteTypeEnum;
import com.belverel.datacenter.datadevelop.business.collection.collector.filter.CommonICollectFilter;
import com.belverel.datacenter.datadevelop.business.springboot.exception.BusinessException;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.datacenter.datadevelop.business.util.utils.IntegerUtils;
import com.belverel.datacenter.datadevelop.business.util.utils.ResultVOUtil;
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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 实现类-DB2查询
 */
public class DB2QueryImpl extends AbstractCollector {
    private  final static Logger log = LoggerFactory.getLogger(DB2QueryImpl.class);
    /**
     * Set by casting what ConnectionFactory.build returns for ConnectionType.DB2; it stays null
     * when the no-argument constructor is used.
     */
    private Db2Connection connection;
    private DatasourceDto datasourceDto;
    /**
     * Parsed once in the constructor and spliced into the WHERE clause of every catalog query; it
     * is also used, quoted, in the sample, count and comment statements.
     */
    private String schema;

    public DB2QueryImpl(DatasourceDto datasourceDto) {
        // The connection is built before configParams is validated, so a bad schema setting still
        // throws after the connection object exists.
        this.connection = (Db2Connection) ConnectionFactory.build(ConnectionType.DB2, datasourceDto);
        this.datasourceDto = datasourceDto;
        //db2的元数据采集，从另外连接参数(ConfigParams值)里获得schema值
        //通过字符串获取schemavalues值
        if (StringUtils.isBlank(datasourceDto.getConfigParams())){
            log.error("config params error,schema=value can't be null");
            throw new BusinessException("配置错误,schema=value 不可为空");
        }
        String configParams = datasourceDto.getConfigParams();
        // Entries are separated by ';', and each entry starting with "schema=" is split on '='
        // with the second piece kept; for example, "user=x;schema=SALES" gives SALES. The loop
        // never breaks, so when several entries match, the last one wins.
        String[] params = configParams.split(";");
        for (String param : params) {
            if (param.startsWith("schema=")){
                String[] keyValue = param.split("=");
                this.schema=keyValue[1];
            }
        }
        // Covers configParams that is not blank but has no schema= entry, so a constructed
        // instance is never left without a schema.
        if (StringUtils.isBlank(schema)){
            log.error("get schema value error,configParams|{}",configParams);
            throw new BusinessException("获取schema信息出错,请检查配置参数格式");
        }
    }

    /**
     * Leaves connection, datasourceDto and schema null; closeConnection tolerates the null
     * connection, but the query and execute methods dereference it.
     */
    public DB2QueryImpl() {
    }

    /**
     * 查询表信息
     *
     * @param configList 采集配置
     * @return 结果
     */
    @Override
    public List<TableCollectDto> queryTableInfo(List<CollectConfigDto> configList) {
        // tableNameFilter returns true for tables to keep; the same filter instance is applied to
        // every row below.
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        //查询全部表信息
        String sql = "select dt.TABLE_SCHEMA TABLE_SCHEMA, dt.TABLE_NAME TABLE_NAME,utc.COMMENTS TABLE_COMMENT FROM all_tables dt LEFT JOIN user_tab_comments utc ON dt.TABLE_NAME = utc.TABLE_NAME WHERE dt.TABLE_SCHEMA = '"+schema+"' ";
        // Table comments are left-joined on table name, so a table without a comment still
        // appears, with TABLE_COMMENT missing.
        List<Map<String, Object>> rowList = this.connection.queryList(sql);
        // A null or empty result makes the method return null, not an empty list. If rows come
        // back but the filter rejects all of them, an empty list is returned instead, and
        // queryTechAttr exits early.
        if (Optional.ofNullable(rowList).isPresent()&&rowList.size()!=0){
            List<TableCollectDto> resultList = new ArrayList<>();
            //根据filter来过滤采集的表名
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()) {

                Map<String, Object> curMap = iterator.next();

                String tableName = com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("TABLE_NAME"));

                Boolean isFiltered = commonCollectFilter.tableNameFilter(tableName);
                if (!isFiltered) {
                    // Removing through the iterator also shrinks the rowList returned by the
                    // connection; a rejected table is skipped before queryDdl is called for it.
                    iterator.remove();
                    continue;
                }
                //查询表建表语句
                String ddl = this.queryDdl(tableName);

                TableCollectDto curItem = new TableCollectDto();
                // Table name, schema and comment come from the same row; the ddl is whatever
                // queryDdl returned for this table.
                curItem.setDatasourceId(datasourceDto.getDatasourceId())
                        .setTableName(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                        .setDatabaseName(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("TABLE_SCHEMA")))
                        .setTableCname(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("TABLE_COMMENT")))
                        .setDdl(ddl);
                resultList.add(curItem);
            }
            // Enriches the DTOs just built, in place, with one extra query limited to the tables
            // that passed the filter, so the filter is not applied a second time.
            queryTechAttr(resultList);
            return resultList;
        }
        return null;
    }

    private void queryTechAttr(List<TableCollectDto> resultList) {
        // Returning early keeps an empty list from producing an IN clause with no real table
        // names.
        if (CollectionUtils.isEmpty(resultList)) {
            return;
        }
        // 收集表名
        List<String> tableNames = resultList.stream()
                .map(TableCollectDto::getTableName)
                .collect(Collectors.toList());
        // 拼接为带引号的IN条件列表
        final String tables = "'" + StringUtils.join(tableNames, "','") + "'";
        // The IN list is made by joining the kept names with "','" and wrapping the result in
        // quotes; for example, ORDERS and ITEMS become 'ORDERS','ITEMS'.
        StringBuilder techAttrQuerySql = new StringBuilder();
        // Primary key columns are taken from SYSCAT.KEYCOLUSE constraints named PK_<table> or
        // <table>_pk and joined by LISTAGG in COLSEQ order into a comma list. COLUMN_NUM counts
        // the rows in all_tab_columns. IS_PARTITION is 0 when partitioned is 'NO' and 1 otherwise.
        // ENGINE is always a NULL literal.
        techAttrQuerySql.append("select col.column_num AS COLUMN_NUM,")
                .append("t.TABLE_NAME as TABLE_NAME,")
                .append("null as ENGINE,")
                .append("pri.PRI_KEY AS PRI_KEY,")
                .append("(case when t.partitioned = 'NO' then 0 else 1 end) as IS_PARTITION\n")
                .append("        from all_tables t\n")
                .append("        LEFT JOIN (SELECT LISTAGG(c.COLNAME, ',') WITHIN GROUP (ORDER BY c.COLSEQ) AS PRI_KEY,c.TABNAME,C.TABSCHEMA FROM\n")
                .append("        (SELECT * FROM SYSCAT.KEYCOLUSE WHERE (CONSTNAME = concat('PK_',TABNAME) OR CONSTNAME = concat(TABNAME,'_pk'))) c GROUP BY TABSCHEMA,TABNAME) pri ON t.table_name = pri.TABNAME AND t.TABLE_SCHEMA = pri.TABSCHEMA\n")
                .append("        left join (select count(1) as column_num,TABLE_NAME AS table_name,TABLE_SCHEMA AS table_schema from all_tab_columns GROUP BY TABLE_NAME,TABLE_SCHEMA) col on t.table_name = col.table_name and t.TABLE_SCHEMA = col.table_schema\n")
                .append("        where t.TABLE_SCHEMA = '").append(schema).append("'");
        // The IN condition limits the query to the filtered tables, so one round trip covers the
        // whole batch.
        techAttrQuerySql.append(" and t.TABLE_NAME IN ");
        techAttrQuerySql.append("(").append(tables).append(")");

        // One row is expected per table; the left joins keep a table even when it has no matching
        // key constraint or column count.
        List<Map<String, Object>> rowList = this.connection.queryList(techAttrQuerySql.toString());
        if (CollectionUtils.isEmpty(rowList)) {
            return;
        }
        // Rows are keyed by TABLE_NAME; the merge function keeps the first row if a name repeats.
        Map<String, Map<String, Object>> tableNameMap = rowList.stream()
                .collect(Collectors.toMap(curMap -> com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("TABLE_NAME")), v -> v, (k1, k2) -> k1));
        for (TableCollectDto tableCollectDto : resultList) {
            String tableName = tableCollectDto.getTableName();
            Map<String, Object> mapValue = tableNameMap.get(tableName);
            // A table missing from the result keeps its key columns, engine, partition flag and
            // column count unset instead of failing.
            if (null == mapValue) {
                continue;
            }
            tableCollectDto.setKeyColumns(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(mapValue.get("PRI_KEY")));
            tableCollectDto.setEngine(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(mapValue.get("ENGINE")));
            // IS_PARTITION and COLUMN_NUM are turned into strings first and then parsed with
            // IntegerUtils.valueOfString.
            tableCollectDto.setIsPartition(IntegerUtils.valueOfString(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(mapValue.get("IS_PARTITION"))));
            tableCollectDto.setColumnNum(IntegerUtils.valueOfString(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(mapValue.get("COLUMN_NUM"))));
        }
    }

    /**
     * 查询列信息
     *
     * @param configList 采集配置
     * @return 结果
     */
    @Override
    public List<TableColumnsCollectDto> queryColumnInfo(List<CollectConfigDto> configList) {
        // Built per call from configList; the rows below are filtered by their table name only.
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // IS_NULLABLE is inverted: NULLABLE 'Y' gives 0 and anything else gives 1. COLUMN_KEY is 1
        // only when the column belongs to a PK_<table> or <table>_pk constraint. IS_FOREIGN_KEY is
        // the constant 0. Column comments join on schema, table and column.
        String sql = "SELECT c.TABLE_SCHEMA AS TABLE_SCHEMA,c.TABLE_NAME,c.COLUMN_ID AS ORDINAL_POSITION,c.COLUMN_NAME,c.DATA_DEFAULT AS COLUMN_DEFAULT, CASE WHEN c.NULLABLE = 'Y' THEN 0 ELSE 1 END AS IS_NULLABLE,c.DATA_LENGTH AS CHARACTER_OCTET_LENGTH,c.DATA_SCALE AS NUMERIC_SCALE,c.DATA_TYPE,ucc.COMMENTS AS COLUMN_COMMENT,0 IS_FOREIGN_KEY,CASE WHEN cons.COLNAME IS NULL THEN 0 ELSE 1 END AS COLUMN_KEY\n" +
                "       FROM all_tab_columns c\n" +
                "       LEFT JOIN SYSCAT.KEYCOLUSE cons ON c.TABLE_SCHEMA = cons.TABSCHEMA AND c.table_name = cons.tabname AND c.column_name = cons.colname AND (cons.CONSTNAME = concat('PK_',cons.TABNAME) OR cons.CONSTNAME = concat(cons.TABNAME,'_pk'))\n" +
                "       LEFT JOIN USER_COL_COMMENTS ucc ON c.TABLE_NAME = ucc.TABLE_NAME AND c.TABLE_SCHEMA = ucc.TABLE_SCHEMA AND c.COLUMN_NAME = ucc.COLUMN_NAME\n" +
                "      WHERE c.TABLE_SCHEMA = '"+ schema +"'";
        List<Map<String, Object>> rowList = this.connection.queryList(sql);
        // Null or empty results give null; once rows exist, the result is a list, possibly empty
        // after filtering.
        if (Optional.ofNullable(rowList).isPresent()&&rowList.size()!=0){

            List<TableColumnsCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> curMap = iterator.next();
                // Each row is one column, so every column of a rejected table is dropped one by
                // one.
                Boolean isFiltered = commonCollectFilter.tableNameFilter(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));

                if (!isFiltered) {
                    iterator.remove();
                    continue;
                }
                TableColumnsCollectDto curItem = new TableColumnsCollectDto();
                // IS_NULLABLE feeds setIsNecessary, so 1 there means the column is not nullable.
                // COLUMN_KEY feeds setIsPk, and the constant IS_FOREIGN_KEY feeds setIsFk. Length
                // and scale stay strings, while position and flags are parsed to integers.
                curItem.setDatasourceId(datasourceDto.getDatasourceId())
                        .setMetadataTableName(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                        .setColumnOrdinalPosition(IntegerUtils.valueOfString(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("ORDINAL_POSITION"))))
                        .setName(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("COLUMN_NAME")))
                        .setIsPk(IntegerUtils.valueOfString(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("COLUMN_KEY"))))
                        .setInitialValue(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("COLUMN_DEFAULT")))
                        .setIsNecessary(IntegerUtils.valueOfString(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("IS_NULLABLE"))))
                        .setColumnLength(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("CHARACTER_OCTET_LENGTH")))
                        .setDecimalDigits(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("NUMERIC_SCALE")))
                        .setDataType(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("DATA_TYPE")))
                        .setCname(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("COLUMN_COMMENT")))
                        .setIsFk(IntegerUtils.valueOfString(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("IS_FOREIGN_KEY"))));
                resultList.add(curItem);
            }
            return resultList;
        }
        return null;
    }

    /**
     * 查询主键信息
     *
     * @param configList 采集配置
     * @return 结果
     */
    @Override
    public List<TablePrimaryKeyCollectDto> queryPrimaryKey(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // Produces one row per table. Its COLUMN_NAME is the comma list of PK constraint columns
        // in COLSEQ order; for example, PK_ORDERS over ORDER_ID (seq 1) and LINE_NO (seq 2) gives
        // "ORDER_ID,LINE_NO".
        String sql  = " SELECT  LISTAGG(c.COLNAME, ',') WITHIN GROUP (ORDER BY c.COLSEQ) AS COLUMN_NAME,c.TABNAME AS TABLE_NAME,C.TABSCHEMA,NULL AS ORDINAL_POSITION,NULL AS COLUMN_COMMENT FROM \n" +
                "         (SELECT * FROM SYSCAT.KEYCOLUSE  WHERE  TABSCHEMA = '"+ schema+"' AND (CONSTNAME = concat('PK_',TABNAME) OR CONSTNAME = concat(TABNAME,'_pk'))) c GROUP BY TABSCHEMA,tabname";
        List<Map<String, Object>> rowList = this.connection.queryList(sql);
        // No PK rows means null; all tables filtered out means an empty list.
        if (Optional.ofNullable(rowList).isPresent()&&rowList.size()!=0){
            List<TablePrimaryKeyCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()) {

                Map<String, Object> curMap = iterator.next();
                Boolean isFiltered = commonCollectFilter.tableNameFilter(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));

                if (!isFiltered) {
                    iterator.remove();
                    continue;
                }

                TablePrimaryKeyCollectDto curItem = new TablePrimaryKeyCollectDto();
                // ORDINAL_POSITION and COLUMN_COMMENT are NULL literals in the query, so the key
                // number and comment receive whatever getNotNullValue yields for null.
                curItem.setDatasourceId(datasourceDto.getDatasourceId())
                        .setMetadataTableName(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                        .setPrimarykeynumber(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("ORDINAL_POSITION")))
                        .setPkColumnName(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("COLUMN_NAME")))
                        .setComment(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("COLUMN_COMMENT")));
                resultList.add(curItem);
            }
            return resultList;

        }
        return null;
    }

    /**
     * 查询外键信息
     *
     * @param configList 采集配置
     * @return 结果
     */
    @Override
    public List<TableForeignKeyCollectDto> queryForeignInfo(List<CollectConfigDto> configList) {
        return null;
    }

    /**
     * 查询索引信息
     *
     * @param configList 采集配置
     * @return 结果
     */
    @Override
    public List<TableIndexCollectDto> queryIndex(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // Takes the complement of the primary key query: key-column usages whose constraint name
        // matches neither PK pattern. They are grouped per schema and table, so the columns of
        // several such constraints on one table merge into a single comma list.
        String sql = "SELECT  LISTAGG(c.COLNAME, ',') WITHIN GROUP (ORDER BY c.COLSEQ) AS COLUMN_NAME,c.TABNAME AS TABLE_NAME,C.TABSCHEMA,NULL AS INDEX_NAME,NULL AS INDEX_TYPE FROM \n" +
                "      (SELECT * FROM SYSCAT.KEYCOLUSE WHERE TABSCHEMA = '" + schema + "' AND (CONSTNAME != concat('PK_',TABNAME) and CONSTNAME != concat(TABNAME,'_pk'))) c GROUP BY TABSCHEMA,tabname";
        List<Map<String, Object>> rowList = this.connection.queryList(sql);
        // Same null versus empty-list rule as the other metadata queries.
        if (Optional.ofNullable(rowList).isPresent()&&rowList.size()!=0){
            List<TableIndexCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> curMap = iterator.next();
                Boolean isFiltered = commonCollectFilter.tableNameFilter(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));

                if (!isFiltered) {
                    iterator.remove();
                    continue;
                }
                TableIndexCollectDto curItem = new TableIndexCollectDto();

                // INDEX_NAME and INDEX_TYPE are NULL literals, so only the table name and the
                // merged column list carry data for each entry.
                curItem.setDatasourceId(datasourceDto.getDatasourceId())
                        .setMetadataTableName(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                        .setName(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("INDEX_NAME")))
                        .setIndextype(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("INDEX_TYPE")))
                        .setIndexColumnName(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("COLUMN_NAME")));
                resultList.add(curItem);
            }
            return resultList;
        }
        return null;
    }

    /**
     * 查询视图信息
     *
     * @param configList 采集配置
     * @return 结果
     */
    @Override
    public List<TableViewCollectDto> queryView(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // The view name is aliased as TABLE_NAME so the shared table-name filter applies to views
        // too.
        String sql ="SELECT VIEW_NAME AS TABLE_NAME,TEXT AS VIEW_DEFINITION FROM all_views WHERE VIEW_SCHEMA = '"+schema+"'";
        List<Map<String, Object>> rowList = this.connection.queryList(sql);
        // No views in the schema gives null; all views filtered out gives an empty list.
        if (Optional.ofNullable(rowList).isPresent()&&rowList.size()!=0){
            List<TableViewCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> curMap = iterator.next();
                Boolean isFiltered = commonCollectFilter.tableNameFilter(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));

                if (!isFiltered) {
                    iterator.remove();
                    continue;
                }
                TableViewCollectDto curItem = new TableViewCollectDto();

                // Both the metadata table name and the view name are set from the view name, and
                // the view's TEXT becomes the ddl.
                curItem.setDatasourceId(datasourceDto.getDatasourceId())
                        .setMetadataTableName(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                        .setName(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                        .setDdl(com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.getNotNullValue(curMap.get("VIEW_DEFINITION")));
                resultList.add(curItem);
            }
            return resultList;
        }

        return null;
    }

    /**
     * 查询表建表语句
     *
     * @param tableName 表名称
     * @return 结果
     */
    @Override
    public String queryDdl(String tableName) {
        return null;
    }

    /**
     * 创建连接
     *
     * @return 连接结果
     */
    @Override
    public boolean createConnection() {
        // Delegates directly to the connection; it needs the instance built with a DatasourceDto.
        return this.connection.createConnection();
    }

    /**
     * 关闭连接
     *
     * @return 关闭结果
     */
    @Override
    public boolean closeConnection() {
        // Returns true when there is no connection to close, which is the case after the
        // no-argument constructor.
        if (Optional.ofNullable(this.connection).isPresent()) {
            return this.connection.closeConnection();
        }
        return true;
    }

    /**
     * 查询示例数据
     *
     * @param sampleDataCollectionVO 查询参数
     * @return 示例数据
     */
    @Override
    public List<Map<String, Object>> querySampleData(SampleDataCollectionVO sampleDataCollectionVO) {
        // Schema and table are double-quoted through quoteIdentifier, and startRow and endRow are
        // appended as the two limit values; for example, startRow 0 and endRow 10 give "limit
        // 0,10".
        String sql = "select * from " + quoteIdentifier(this.schema) + "."
                + quoteIdentifier(sampleDataCollectionVO.getTableName()) + " limit " + sampleDataCollectionVO.getStartRow()
                + "," + sampleDataCollectionVO.getEndRow();
        List<Map<String, Object>> rowList = this.connection.queryList(sql);
        // Never returns null: a null or empty result becomes a new empty list.
        if (Optional.ofNullable(rowList).isPresent()&&rowList.size()!=0){
            return rowList;
        }
        return new ArrayList<>();
    }

    /**
     * 统计总条数
     *
     * @param sampleDataCollectionVO 统计参数
     * @return 统计结果
     */
    @Override
    public List<Map<String, Object>> querySampleCount(SampleDataCollectionVO sampleDataCollectionVO) {
        // The count comes back as a single row under the totalRows alias.
        String sql = "select count(1) totalRows from " + quoteIdentifier(this.schema) + "."
                + quoteIdentifier(sampleDataCollectionVO.getTableName());
        List<Map<String, Object>> rowList =this.connection.queryList(sql);
        // Only a null result is replaced; an empty list from the connection is returned as is.
        if (!Optional.ofNullable(rowList).isPresent()){
            return new ArrayList<>();
        }
        return rowList;
    }

    /**
     * 执行sql语句
     *
     * @param sql 执行语句
     * @return 执行结果
     */
    @Override
    public boolean execute(String sql) {
        // Passes the statement to the connection unchanged and returns its boolean result.
        return this.connection.execute(sql);
    }

    /**
     * 根据当前sql的类型执行sql语句
     * @param sql sql语句
     * @param executeTypeEnum 执行类型，是更新还是创建等
     * @return 执行结果
     */
    @Override
    public boolean executeSqlOfType(String sql, IExecuteTypeEnum executeTypeEnum) {
        return false;
    }

    /**
     * 执行查询语句
     *
     * @param sql 查询语句
     * @return 执行结果
     */
    @Override
    public List<Map<String, Object>> executeQuery(String sql) {
        // Returns the connection's result as is, with no null-to-empty conversion, unlike
        // querySampleData.
        return this.connection.queryList(sql);
    }

    /**
     * 修改表中文名称
     *
     * @param tableName        表名
     * @param newTableComment  新表中文名
     * @return 是否修改成功
     */
    @Override
    public boolean updateTableCName(String tableName, String newTableComment) {
        StringBuffer sqlBuffer = new StringBuffer();
        // Single quotes in the comment are doubled so it stays inside the SQL literal; for
        // example, a new comment of it's on table T1 in schema SALES gives COMMENT ON TABLE
        // "SALES"."T1" is 'it''s'.
        sqlBuffer.append("COMMENT ON TABLE ")
                .append(quoteIdentifier(this.schema)).append(".")
                .append(quoteIdentifier(tableName)).append(" is '")
                .append(StringUtils.replace(newTableComment, "'", "''")).append("'");
        String sql = new String(sqlBuffer);
        return this.connection.execute(sql);
    }

    /**
     * 用双引号包裹标识符，并转义其中的双引号
     */
    private static String quoteIdentifier(String name) {
        // Each double quote inside the name is doubled and the result is wrapped in double quotes;
        // for example, my"tab becomes "my""tab". String.valueOf turns a null name into the text
        // null before quoting.
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    @Override
    public JSONObject getTableList(TableDto tableDto) {
        // Delegates to the connection with the TableDto unchanged.
        return this.connection.getTableList(tableDto);
    }

    @Override
    public JSONObject getTableDetail(String tableName) {
        // Delegates to the connection, which resolves the table by name.
        return this.connection.getTableDetail(tableName);
    }

    @Override
    public ResultVO datasourceAddParamCheck(DatasourceDto datasourceDto) {
        // Only the database name is required here, because buildConnectionParams appends it as the
        // URL path.
        if (com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.isBlank(datasourceDto.getDatabase())) {
            return ResultVOUtil.error("数据库名不能为空");
        }
        return ResultVOUtil.success();
    }

    @Override
    public DatasourceDto buildConnectionParams(DatasourceDto datasourceDto) {
        StringBuffer urlBuffer = new StringBuffer();
        // The URL is the DB2 prefix followed by host:port/database; for example, host h, port
        // 50000 and database SAMPLE give prefix + "h:50000/SAMPLE".
        urlBuffer.append(DatasourceUrlEnum.DB2.getUrlPrefix())
                .append(datasourceDto.getHost())
                .append(":").append(datasourceDto.getPort())
                .append("/").append(datasourceDto.getDatabase());
        // A '?' and the raw connection params are appended only when the params are non-empty; for
        // example, "a=1" gives ...SAMPLE?a=1.
        if (!org.apache.commons.lang3.StringUtils.isEmpty(datasourceDto.getConnectionParams())) {
            urlBuffer.append("?")
                    .append(datasourceDto.getConnectionParams());
        }
        // Mutates the DatasourceDto that was passed in and returns that same object.
        datasourceDto.setDatasourceUrl(new String(urlBuffer));
        return datasourceDto;
    }

    /**
     * 查询表的总数据量（行数）
     *
     * @param tableRowsCountDto 表总数据量参数
     * @return 结果
     */
    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        // Row counting is left entirely to the connection.
        return this.connection.tableTotalRowsCount(tableRowsCountDto);
    }

    /**
     * 下载文件
     *
     * @param bucketName 桶
     * @param filePath   文件路径
     * @param fileName   文件名称
     * @param response   响应连接
     * @param protocol   是否是对象存储协议
     * @return 下载结果
     */
    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        return false;
    }

    /**
     * 采集表的分区信息
     * @return 表的分区信息
     */
    @Override
    public List<Map<String, Object>> collectPartitionInfo() {
        return null;
    }

    /**
     * 获得sql的ResultSetMetaData
     *
     * @param sql 要获取结果集的sql
     * @return 结果集元数据
     */
    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        // Returns the connection's metadata for the SQL without changing it.
        return this.connection.getResultSetMetaData(sql);
    }
}
