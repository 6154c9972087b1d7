/*
 * Reads metadata about tables, columns, primary keys, indexes, views and DDL from one Oracle
 * schema by querying the ALL_* data dictionary views, and turns each kept row into a collection
 * DTO. The constructor parses the schema name from the datasource's config parameters, and the
 * dictionary queries insert it as a string literal. Each collect method builds a
 * CommonICollectFilter from the config list and drops rows whose table name fails it.
 * queryTableInfo also calls queryDdl once per kept table, then makes one batch call to
 * queryTechAttr. Sample data, row counts, comment updates and raw SQL go straight to the shared
 * Oracle11gConnection.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionFactory;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionType;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.Oracle11gConnection;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.IExecuteTypeEnum;
import com.belverel.datacenter.datadevelop.business.collection.collector.filter.CommonICollectFilter;
import com.belverel.datacenter.datadevelop.business.springboot.exception.BusinessException;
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
import java.util.stream.IntStream;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class Oracle11gQueryImpl extends AbstractCollector {
    private static final Logger log = LoggerFactory.getLogger(Oracle11gQueryImpl.class);

    /**
     * Built by ConnectionFactory for ORACLE_11G and cast to Oracle11gConnection; it stays null
     * when the no-argument constructor is used.
     */
    private Oracle11gConnection connection;
    private DatasourceDto datasourceDto;
    /**
     * Taken from the "schema=" entry in configParams; used as a quoted literal in dictionary WHERE
     * clauses and as a double-quoted identifier in the sample queries.
     */
    private String schema;

    /**
     * Throws BusinessException when configParams is blank or yields no schema. Example:
     * "user=a;schema=HR" splits on ";" into "user=a" and "schema=HR", and the second entry sets
     * schema to "HR". If several entries start with "schema=", the last one wins.
     */
    public Oracle11gQueryImpl(DatasourceDto datasourceDto) {
        this.connection = (Oracle11gConnection) ConnectionFactory.build(ConnectionType.ORACLE_11G, datasourceDto);
        this.datasourceDto = datasourceDto;
        // 取出schema
        if (org.apache.commons.lang3.StringUtils.isBlank(datasourceDto.getConfigParams())) {
            log.error("config params error,schema=value can't be null");
            throw new BusinessException("配置错误,schema=value 不可为空");
        }
        String configParams = datasourceDto.getConfigParams();
        String[] params = configParams.split(";");
        for (String param : params) {
            if (param.startsWith("schema=")) {
                String[] keyValue = param.split("=");
                schema = keyValue[1];
            }
        }
        if (org.apache.commons.lang3.StringUtils.isBlank(schema)) {
            log.error("get schema value error,configParams|{}", configParams);
            throw new BusinessException("获取schema信息出错,请检查配置参数格式");
        }
    }

    /**
     * Leaves connection, datasourceDto and schema null, so only methods that use none of them,
     * such as datasourceAddParamCheck and buildConnectionParams, can run on such an instance.
     */
    public Oracle11gQueryImpl() {
    }

    /**
     * 表信息：库名、表名、DDL
     */
    @Override
    public List<TableCollectDto> queryTableInfo(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // Left join, so tables with no comment row still appear, with a null TABLE_COMMENT.
        String sql = "select dt.owner TABLE_SCHEMA, dt.TABLE_NAME TABLE_NAME,utc.COMMENTS TABLE_COMMENT FROM all_tables dt LEFT JOIN all_tab_comments utc ON dt.owner = utc.owner AND dt.TABLE_NAME = utc.TABLE_NAME WHERE dt.owner = '" + this.schema + "' ";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        // Returns null rather than an empty list when the dictionary gives no rows; callers must
        // handle null.
        if (!Optional.ofNullable(rowList).isPresent() || rowList.size() == 0) {
            return null;
        }

        List<TableCollectDto> resultList = new ArrayList<>();
        for (Iterator<Map<String, Object>> iterator = rowList.iterator(); iterator.hasNext(); ) {
            Map<String, Object> curMap = iterator.next();
            String tableName = StringUtils.getNotNullValue(curMap.get("TABLE_NAME"));
            // 根据配置的过滤对象做过滤
            Boolean isFiltered = commonCollectFilter.tableNameFilter(tableName);
            // A false result from tableNameFilter means the table is excluded; the row is removed
            // from the list returned by the connection, not only skipped.
            if (!isFiltered) {
                iterator.remove();
                continue;
            }
            // One extra DBMS_METADATA query per kept table; ddl is null when it could not be read.
            String ddl = queryDdl(tableName);
            TableCollectDto curItem = new TableCollectDto();
            curItem.setDatasourceId(datasourceDto.getDatasourceId())
                    .setTableName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                    .setDatabaseName(StringUtils.getNotNullValue(curMap.get("TABLE_SCHEMA")))
                    .setTableCname(StringUtils.getNotNullValue(curMap.get("TABLE_COMMENT")))
                    .setDdl(ddl);
            resultList.add(curItem);
        }
        // Runs after every kept table is in resultList, so key columns, partition flag and column
        // count come from one query instead of one per table.
        queryTechAttr(resultList);
        return resultList;
    }

    /**
     * Fills primary key columns, engine, partition flag and column count on the given DTOs in
     * place. Tables the query does not return keep those fields unset.
     */
    private void queryTechAttr(List<TableCollectDto> resultList) {
        if (CollectionUtils.isEmpty(resultList)) {
            return;
        }
        List<String> tableNames = resultList.stream().map(TableCollectDto::getTableName).collect(Collectors.toList());
        // Oracle 的 IN 列表最多 1000 项(ORA-01795)，每 1000 项一组用 OR 连接
        String tables = IntStream.range(0, tableNames.size()).mapToObj(i -> (i == 0 ? "" : i % 1000 == 0 ? ") OR t.TABLE_NAME IN (" : ", ")
                + "'" + tableNames.get(i).replace("'", "''") + "'").collect(Collectors.joining());
        // One row per table in the schema. COLUMN_NUM counts its rows in all_tab_columns. PRI_KEY
        // joins the primary key column names in POSITION order, for example "ID,CODE".
        // IS_PARTITION is 0 when partitioned is 'NO' and 1 otherwise. ENGINE is a literal null.
        StringBuilder techAttrQuerySql = new StringBuilder("select col.column_num as COLUMN_NUM,t.TABLE_NAME as TABLE_NAME,null as ENGINE,pri.PRI_KEY AS PRI_KEY,(case when t.partitioned = 'NO' then 0 else 1 end) as IS_PARTITION\n" +
                "\t\tfrom all_tables t\n" +
                "  \t\tLEFT JOIN (SELECT  LISTAGG(c.COLUMN_NAME, ',') WITHIN GROUP (ORDER BY c.POSITION) AS PRI_KEY,c.TABLE_NAME,C.OWNER FROM\n" +
                "        (SELECT cols.* FROM all_constraints cons, all_cons_columns cols WHERE cons.constraint_type = 'P' AND cons.owner = cols.owner AND cons.constraint_name = cols.constraint_name) c GROUP BY owner,table_name) pri ON t.table_name = pri.table_name AND t.owner = pri.owner\n" +
                "        left join (select count(1) as column_num,TABLE_NAME AS table_name,owner AS table_schema from all_tab_columns GROUP BY TABLE_NAME,owner) col on t.table_name = col.table_name and t.owner = col.table_schema\n" +
                "        where t.owner = '" + this.schema + "'");
        // The outer parentheses wrap the whole OR chain so that it stays bound to the owner
        // condition, giving "... and (t.TABLE_NAME IN ('A', ...) OR t.TABLE_NAME IN (...))".
        techAttrQuerySql.append(" and (t.TABLE_NAME IN ");
        techAttrQuerySql.append("(");
        techAttrQuerySql.append(tables);
        techAttrQuerySql.append("))");

        List<Map<String, Object>> rowList = connection.queryList(techAttrQuerySql.toString());
        if (CollectionUtils.isEmpty(rowList)) {
            return;
        }
        // Keys the rows by table name; if a name appears twice, the merge function keeps the first
        // row.
        Map<String, Map<String, Object>> tableNameMap = rowList.stream().collect(Collectors.toMap(curMap -> StringUtils.getNotNullValue(curMap.get("TABLE_NAME")), v -> v, (k1, k2) -> k1));
        for (TableCollectDto tableCollectDto : resultList) {
            String tableName = tableCollectDto.getTableName();
            Map<String, Object> mapValue = tableNameMap.get(tableName);
            if (null == mapValue) {
                continue;
            }
            tableCollectDto.setKeyColumns(StringUtils.getNotNullValue(mapValue.get("PRI_KEY")));
            tableCollectDto.setEngine(StringUtils.getNotNullValue(mapValue.get("ENGINE")));
            // Numeric columns go through their string form and then IntegerUtils.valueOfString to
            // become Integers.
            tableCollectDto.setIsPartition(IntegerUtils.valueOfString(StringUtils.getNotNullValue(mapValue.get("IS_PARTITION"))));
            tableCollectDto.setColumnNum(IntegerUtils.valueOfString(StringUtils.getNotNullValue(mapValue.get("COLUMN_NUM"))));
        }

    }

    /**
     * 列集合信息
     */
    @Override
    public List<TableColumnsCollectDto> queryColumnInfo(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // Fetches every column of the schema and filters by table in Java afterwards. IS_NECESSARY
        // is 1 for NOT NULL columns. COLUMN_KEY is 1 when the column belongs to a primary key
        // constraint. IS_FOREIGN_KEY is the literal 0 on every row.
        String sql = "SELECT c.OWNER AS TABLE_SCHEMA,c.TABLE_NAME,c.COLUMN_ID AS ORDINAL_POSITION,c.COLUMN_NAME,c.DATA_DEFAULT AS COLUMN_DEFAULT, CASE WHEN c.NULLABLE = 'Y' THEN 0 ELSE 1 END AS IS_NECESSARY,c.DATA_LENGTH AS CHARACTER_OCTET_LENGTH,c.DATA_SCALE AS NUMERIC_SCALE,c.DATA_TYPE,ucc.COMMENTS AS COLUMN_COMMENT,0 IS_FOREIGN_KEY,CASE WHEN ac.CONSTRAINT_TYPE = 'P' THEN 1 ELSE 0 END AS COLUMN_KEY\n" +
                "           FROM all_tab_columns c\n" +
                "           LEFT JOIN (SELECT cols.owner,cols.table_name,cols.column_name,cons.constraint_type FROM ALL_CONS_COLUMNS cols,all_constraints cons WHERE cons.constraint_type = 'P' AND cons.owner = cols.owner AND cons.constraint_name = cols.constraint_name) ac ON ac.owner = c.owner AND c.TABLE_NAME = ac.TABLE_NAME AND c.COLUMN_NAME = ac.COLUMN_NAME\n" +
                "           LEFT JOIN ALL_COL_COMMENTS ucc ON c.TABLE_NAME = ucc.TABLE_NAME AND c.owner = ucc.owner AND c.COLUMN_NAME = ucc.COLUMN_NAME\n" +
                "      WHERE c.owner = '" + this.schema + "'";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        // Returns null, not an empty list, when the schema has no columns.
        if (!Optional.ofNullable(rowList).isPresent() || rowList.size() == 0) {
            return null;
        }
        List<TableColumnsCollectDto> resultList = new ArrayList<>();
        for (Iterator<Map<String, Object>> iterator = rowList.iterator(); iterator.hasNext(); ) {
            Map<String, Object> curMap = iterator.next();
            // 根据配置的过滤对象做过滤
            Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));
            if (!isFiltered) {
                iterator.remove();
                continue;
            }
            TableColumnsCollectDto curItem = new TableColumnsCollectDto();
            curItem.setDatasourceId(datasourceDto.getDatasourceId())
                    .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                    .setColumnOrdinalPosition(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("ORDINAL_POSITION"))))
                    .setName(StringUtils.getNotNullValue(curMap.get("COLUMN_NAME")))
                    .setIsPk(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("COLUMN_KEY"))))
                    .setInitialValue(StringUtils.getNotNullValue(curMap.get("COLUMN_DEFAULT")))
                    .setIsNecessary(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("IS_NECESSARY"))))
                    .setColumnLength(StringUtils.getNotNullValue(curMap.get("CHARACTER_OCTET_LENGTH")))
                    .setDecimalDigits(StringUtils.getNotNullValue(curMap.get("NUMERIC_SCALE")))
                    .setDataType(StringUtils.getNotNullValue(curMap.get("DATA_TYPE")))
                    .setCname(StringUtils.getNotNullValue(curMap.get("COLUMN_COMMENT")))
                    .setIsFk(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("IS_FOREIGN_KEY"))));
            resultList.add(curItem);
        }
        return resultList;
    }

    @Override
    public List<TablePrimaryKeyCollectDto> queryPrimaryKey(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);

        // Gives one row per table that has a primary key. COLUMN_NAME holds all key columns joined
        // by commas in POSITION order, for example "ID,TENANT_ID", so a composite key becomes a
        // single DTO. ORDINAL_POSITION and COLUMN_COMMENT are literal nulls.
        String sql = " SELECT  LISTAGG(c.COLUMN_NAME, ',') WITHIN GROUP (ORDER BY c.POSITION) AS COLUMN_NAME,c.TABLE_NAME,C.OWNER,NULL AS ORDINAL_POSITION,NULL AS COLUMN_COMMENT FROM \n" +
                "      (SELECT cols.* FROM all_constraints cons, all_cons_columns cols WHERE cons.constraint_type = 'P' AND cons.owner = cols.owner AND cons.constraint_name = cols.constraint_name and cols.owner = '"+this.schema+"') c GROUP BY owner,table_name";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (!Optional.ofNullable(rowList).isPresent() || rowList.size() == 0) {
            return null;
        }
        List<TablePrimaryKeyCollectDto> resultList = new ArrayList<>();
        for (Iterator<Map<String, Object>> iterator = rowList.iterator(); iterator.hasNext(); ) {
            Map<String, Object> curMap = iterator.next();
            // 根据配置的过滤对象做过滤
            Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));
            // Tables rejected by the filter are removed here, as in the other collect methods.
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

    @Override
    public List<TableForeignKeyCollectDto> queryForeignInfo(List<CollectConfigDto> configList) {
        return null;
    }

    @Override
    public List<TableIndexCollectDto> queryIndex(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);

        // Gives one row per indexed column, so a three-column index yields three DTOs with the
        // same INDEX_NAME. Rows are limited to the schema through the joined column's owner.
        // INDEX_TYPE is a literal null.
        String sql = "SELECT ind.INDEX_NAME,ind.TABLE_NAME,ind.COLUMN_NAME,NULL AS INDEX_TYPE\n" +
                " FROM all_ind_columns ind LEFT JOIN all_tab_columns cols ON ind.table_owner = cols.owner AND ind.table_name = cols.table_name AND ind.COLUMN_NAME = cols.COLUMN_NAME WHERE cols.owner = '"+this.schema+"'";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (!Optional.ofNullable(rowList).isPresent() || rowList.size() == 0) {
            return null;
        }
        List<TableIndexCollectDto> resultList = new ArrayList<>();
        for (Iterator<Map<String, Object>> iterator = rowList.iterator(); iterator.hasNext(); ) {
            Map<String, Object> curMap = iterator.next();
            // 根据配置的过滤对象做过滤
            Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));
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

    @Override
    public List<TableViewCollectDto> queryView(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // VIEW_NAME is aliased to TABLE_NAME so that the same table-name filter applies to views.
        // TEXT is stored as the view's DDL.
        String sql = "SELECT VIEW_NAME AS TABLE_NAME,TEXT AS VIEW_DEFINITION FROM all_views WHERE owner = '"+this.schema+"'";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (!Optional.ofNullable(rowList).isPresent() || rowList.size() == 0) {
            return null;
        }
        List<TableViewCollectDto> resultList = new ArrayList<>();
        for (Iterator<Map<String, Object>> iterator = rowList.iterator(); iterator.hasNext(); ) {
            Map<String, Object> curMap = iterator.next();
            // 根据配置的过滤对象做过滤
            Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));
            if (!isFiltered) {
                iterator.remove();
                continue;
            }
            TableViewCollectDto curItem = new TableViewCollectDto();
            curItem.setDatasourceId(datasourceDto.getDatasourceId())
                    .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                    .setName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                    .setDdl(StringUtils.getNotNullValue(curMap.get("VIEW_DEFINITION")));
            resultList.add(curItem);
        }
        return resultList;
    }

    /*
     * 获取表的DDL
     * */
    @Override
    public String queryDdl(String tableName) {
        // Doubles single quotes in the table name before putting it in the literal. Example: O'X
        // becomes 'O''X'. The schema is inserted unchanged.
        String queryDdl = "SELECT DBMS_METADATA.GET_DDL('TABLE','" + tableName.replace("'", "''") + "','" + this.schema + "') AS ddl FROM DUAL";
        try {
            List<Map<String, Object>> rowList = connection.queryList(queryDdl);
            // GET_DDL gives at most one row, so the loop returns on its first pass.
            for (Iterator<Map<String, Object>> iterator = rowList.iterator(); iterator.hasNext(); ) {
                Map<String, Object> curMap = iterator.next();
                // 列名为大写的 DDL，GET_DDL 返回 CLOB
                Clob ddl = (Clob) curMap.get("DDL");
                // Clob.getSubString is 1-based, so (1, length) reads the whole text. The DDL is
                // wrapped in one pair of double quotes, for example "CREATE TABLE ..." with
                // surrounding quote characters.
                return "\"" + ddl.getSubString(1, (int) ddl.length()) + "\"";
            }
        } catch (Exception e) {
            // 无权读取 DDL（如 ORA-31603）时只缺这张表的 DDL，不影响其他元数据的采集
            log.error("query ORACLE ddl error,table|{},e|{}", tableName, e.getMessage());
        }

        // Reached when the query gave no rows or threw; queryTableInfo then stores a null DDL.
        return null;
    }

    @Override
    public boolean createConnection() {
        return connection.createConnection();
    }

    @Override
    public boolean closeConnection() {
        // With the no-argument constructor the connection is null, and closing counts as
        // successful.
        if (Optional.ofNullable(connection).isPresent()) {
            return connection.closeConnection();

        }
        return true;
    }

    @Override
    public List<Map<String, Object>> querySampleData(SampleDataCollectionVO sampleDataCollectionVO) {
        // 查询语句 select * from (SELECT page.*,ROWNUM as row_num FROM (select * from "schema"."表名") page where ROWNUM <= 10) where row_num >= 1;
        // 根据开始行, 结束行拼接SQL; 标识符无法绑定参数，用双引号包裹并转义其中的双引号
        String sql = "select * from (" + "SELECT page.*,ROWNUM AS row_num FROM ("
                + "select * from " + quoteIdentifier(schema) + "." + quoteIdentifier(sampleDataCollectionVO.getTableName())
                + ") page " + "WHERE ROWNUM <= " + sampleDataCollectionVO.getEndRow()
                + ") WHERE row_num >= " + sampleDataCollectionVO.getStartRow();
        // Example: startRow 1 and endRow 10 give inner "ROWNUM <= 10" and outer "row_num >= 1",
        // which returns rows 1 through 10 inclusive. ROWNUM is aliased in the subquery because in
        // Oracle a direct "ROWNUM >= n" with n above 1 matches nothing. Each returned map also
        // carries the extra row_num column.
        List<Map<String, Object>> rowList = connection.queryList(sql);
        // Unlike the metadata methods, an empty result comes back as an empty list, not null.
        if (!Optional.ofNullable(rowList).isPresent() || rowList.size() == 0) {
            return new ArrayList<>();
        }

        return rowList;
    }

    @Override
    public List<Map<String, Object>> querySampleCount(SampleDataCollectionVO sampleDataCollectionVO) {
        // 标识符用双引号包裹，内部双引号转义
        String sql = "select count(1) totalRows from " + quoteIdentifier(schema) + "." + quoteIdentifier(sampleDataCollectionVO.getTableName());
        List<Map<String, Object>> rowList = connection.queryList(sql);
        // Only a null result becomes an empty list. Otherwise the single count row, with the
        // unquoted alias that Oracle reports as TOTALROWS, is returned as it is.
        if (!Optional.ofNullable(rowList).isPresent()) {
            return new ArrayList<>();
        }
        return rowList;
    }

    @Override
    public boolean execute(String sql) {
        // Sends the given SQL to the connection unchanged and returns its boolean result.
        return connection.execute(sql);
    }

    @Override
    public boolean executeSqlOfType(String sql, IExecuteTypeEnum executeTypeEnum) {
        return false;
    }

    @Override
    public List<Map<String, Object>> executeQuery(String sql) {
        // Passes the SQL through unchanged and returns whatever rows the connection produces.
        return connection.queryList(sql);
    }

    @Override
    public boolean updateTableCName(String tableName, String newTableComment) {
        // 注释内容中的单引号需转义, 标识符用双引号包裹并转义其中的双引号
        String escapedComment = newTableComment == null ? null : newTableComment.replace("'", "''");
        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append("COMMENT ON TABLE ")
                .append(quoteIdentifier(schema)).append(".").append(quoteIdentifier(tableName))
                .append(" is '").append(escapedComment).append("'");
        // Example result: COMMENT ON TABLE "HR"."EMP" is 'text'.
        String sql = new String(sqlBuffer);
        return connection.execute(sql);
    }

    @Override
    public JSONObject getTableList(TableDto tableDto) {
        // Delegates to the connection, which builds the table list JSON.
        return connection.getTableList(tableDto);
    }

    @Override
    public JSONObject getTableDetail(String tableName) {
        return connection.getTableDetail(tableName);
    }

    @Override
    public ResultVO datasourceAddParamCheck(DatasourceDto datasourceDto) {
        // 数据库名称校验
        if (StringUtils.isBlank(datasourceDto.getDatabase())) {
            return ResultVOUtil.error("数据库名不能为空");
        }
        return ResultVOUtil.success();
    }

    @Override
    public DatasourceDto buildConnectionParams(DatasourceDto datasourceDto) {
        // 拼接 database
        StringBuffer urlBuffer = new StringBuffer();
        // Joins host, port and database with colons after the ORACLE_11G prefix. Example: host
        // db1, port 1521 and database ORCL give prefix + "db1:1521:ORCL".
        urlBuffer.append(DatasourceUrlEnum.ORACLE_11G.getUrlPrefix())
                .append(datasourceDto.getHost()).append(":")
                .append(datasourceDto.getPort()).append(":")
                .append(datasourceDto.getDatabase());
        // Connection parameters are added after "?" only when non-empty. The same DTO is changed
        // in place and returned.
        if (!org.apache.commons.lang3.StringUtils.isEmpty(datasourceDto.getConnectionParams())) {
            urlBuffer.append("?").append(datasourceDto.getConnectionParams());
        }
        datasourceDto.setDatasourceUrl(new String(urlBuffer));
        return datasourceDto;
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        // The count comes wholly from the connection; this class adds no schema or filtering.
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
        // Passes the SQL to the connection and returns its ResultSetMetaData.
        return connection.getResultSetMetaData(sql);
    }

    /**
     * 用双引号包裹标识符，并转义其中的双引号
     */
    private static String quoteIdentifier(String name) {
        // String.valueOf turns a null name into "null", so the result is then "\"null\"". Inner
        // double quotes are doubled. Example: a"b becomes "a""b".
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }
}
