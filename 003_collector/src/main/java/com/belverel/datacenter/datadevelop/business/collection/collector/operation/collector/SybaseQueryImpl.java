/*
 * Collects Sybase metadata (user tables, columns, primary keys and foreign keys) from the
 * sysobjects, syscolumns, systypes and syscomments catalogs and from the sp_pkeys and sp_fkeys
 * procedures, using one SybaseConnection built from the DatasourceDto. Each collection method
 * follows the same steps. It fetches rows as maps, drops rows whose table name the
 * CommonICollectFilter built from the config list rejects, and copies the remaining fields into
 * DTOs stamped with the data source id. Sample data and row counts run against a table only after
 * checking that it is a user table. Execution, table list, detail, row totals and result metadata
 * are passed straight to the connection.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionFactory;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionType;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.SybaseConnection;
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
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class SybaseQueryImpl extends AbstractCollector {
    private static final Logger log = LoggerFactory.getLogger(SybaseQueryImpl.class);
    /**
     * Built once in the parameterized constructor and shared by every query method; it stays null
     * when the no-argument constructor is used.
     */
    private SybaseConnection connection;
    /**
     * Supplies the data source id and database name that are copied into each collected DTO.
     */
    private DatasourceDto datasourceDto;

    /**
     * 构造方法
     * <p>
     * 根据传入的数据源创建连接
     *
     * @param datasourceDto 数据源信息类
     */
    public SybaseQueryImpl(DatasourceDto datasourceDto) {
        // The cast relies on the factory returning a SybaseConnection for ConnectionType.Sybase;
        // any other type would throw ClassCastException here.
        connection = (SybaseConnection) ConnectionFactory.build(ConnectionType.Sybase, datasourceDto);
        this.datasourceDto = datasourceDto;
    }

    /**
     * 默认构造方法
     */
    public SybaseQueryImpl() {
    }

    @Override
    public boolean createConnection() {
        //建立数据库连接
        return connection.createConnection();
    }

    @Override
    public boolean closeConnection() {
        return connection.closeConnection();
    }

    @Override
    public List<TableCollectDto> queryTableInfo(List<CollectConfigDto> configList) {
        //定义过滤器
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        //配置获取表名的sql
        String sql = "select name tableName,name tableComment from sysobjects where type='U'";
        //执行sql获取结果
        List<Map<String, Object>> rowList = this.connection.queryList(sql);
        // A null or empty result means no user tables were found, and the caller gets null rather
        // than an empty list.
        if (!Optional.ofNullable(rowList).isPresent() || rowList.size() == 0) {
            return null;
        }

        List<TableCollectDto> resultList = new ArrayList<>();

        Iterator<Map<String, Object>> iterator = rowList.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> curMap = iterator.next();
            String tableName = StringUtils.getNotNullValue(curMap.get("tableName"));
            //进行黑名单过滤
            Boolean isFiltered = commonCollectFilter.tableNameFilter(tableName);
            // A false result from tableNameFilter means the configured rules exclude this table,
            // so the row is removed and no DTO is built for it.
            if (!isFiltered) {
                iterator.remove();
                continue;
            }
            TableCollectDto curItem = new TableCollectDto();
            // The query aliases the same name column as both tableName and tableComment, so
            // tableCname always equals the table name.
            curItem.setDatasourceId(this.datasourceDto.getDatasourceId())
                    .setTableName(StringUtils.getNotNullValue(curMap.get("tableName")))
                    .setDatabaseName(this.datasourceDto.getDatabase())
                    .setTableCname(StringUtils.getNotNullValue(curMap.get("tableComment")));
            resultList.add(curItem);
        }
        // Column counts and key columns are added to the DTOs in place, after filtering, so
        // excluded tables are never looked up.
        queryTechAttr(resultList);
        return resultList;
    }

    /**
     * Enriches each collected table with its column count and primary key columns; a DTO whose
     * table has no row in the count query is left untouched.
     */
    private void queryTechAttr(List<TableCollectDto> resultList) {

        if (CollectionUtils.isEmpty(resultList)){
            return;
        }
        List<String> tableNameList = resultList.stream().map(TableCollectDto::getTableName).collect(Collectors.toList());
        List<String> tableNames = new ArrayList<>();
        tableNameList.forEach(s -> {
            // Each name is quoted with embedded quotes doubled so it can sit in the SQL IN list;
            // O'Hara becomes 'O''Hara'.
            s = "'" + s.replace("'", "''") + "'";
            tableNames.add(s);
        });
        // Joined with commas, so tables a and b give 'a','b'.
        String tables = org.apache.commons.lang3.StringUtils.join(tableNames,",");

        // Counts syscolumns rows per table; *= is the Transact-SQL left outer join form, so
        // columns with no matching systypes or sysxtypes row are still counted.
        StringBuilder techAttrQuerySql = new StringBuilder(
                "select name TABLE_NAME,count(columnName) COLUMN_NUM from (\n" +
                 "select o.name,\n" +
                 "isnull(c.name, 'NULL') columnName\n" +
                 "from syscolumns c, systypes t, sysxtypes x,sysobjects o\n" +
                 "where o.name in (");
        techAttrQuerySql.append(tables);
        techAttrQuerySql.append(")\n" + "and c.id = o.id\n" + "and c.usertype *= t.usertype and c.xtype *= x.xtid\n" + ") a\n" + "group by name");

        List<Map<String, Object>> rowList = this.connection.queryList(techAttrQuerySql.toString());
        if (CollectionUtils.isEmpty(rowList)) {
            return;
        }

        // Rows are keyed by table name; if a name appears twice, the merge function keeps the
        // first row.
        Map<String,Map<String,Object>> tableNameMap =  rowList.stream().collect(
                Collectors.toMap(curMap -> StringUtils.getNotNullValue(curMap.get("TABLE_NAME")),v->v,(k1, k2) -> k1));
        for (TableCollectDto tableCollectDto: resultList){
            String tableName = tableCollectDto.getTableName();
            Map<String,Object> mapValue = tableNameMap.get(tableName);
            if(null == mapValue){
                continue;
            }
            // One sp_pkeys call per matched table; its column_name values are joined with commas,
            // so keys id and seq give "id,seq".
            String getKeys = "sp_pkeys '" + tableName.replace("'", "''") + "'";
            List<Map<String, Object>> keys = this.connection.queryList(getKeys);
            List<String> keysList = keys.stream().map(map -> map.get("column_name").toString())
                    .collect(Collectors.toList());
            tableCollectDto.setKeyColumns(org.apache.commons.lang3.StringUtils.join(keysList,","));
            // Partitions and DDL are not read: every table is recorded as non-partitioned with a
            // DDL of a single space.
            tableCollectDto.setIsPartition(0);
            tableCollectDto.setColumnNum(IntegerUtils.valueOfString(StringUtils.getNotNullValue(mapValue.get("COLUMN_NUM"))));
            tableCollectDto.setDdl(" ");

        }
    }

    /**
     * One query reads every column of every user table except dtproperties, joining systypes for
     * the type name and syscomments for default text. The column comment is the column name,
     * numeric scale is empty, and the key flags start at 0. Primary-key status is then decided row
     * by row.
     */
    @Override
    public List<TableColumnsCollectDto> queryColumnInfo(List<CollectConfigDto> configList) {
        //定义过滤器
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        //配置获取字段信息的sql
        String sql = "select d.name TABLE_NAME,\n" +
                "c.colid ORDINAL_POSITION,\n" +
                "isnull(c.name, 'NULL') COLUMN_NAME,\n" +
                "isnull(c.name, 'NULL') COLUMN_COMMENT, \n" +
                "isnull(e.text, '')  as COLUMN_DEFAULT,\n" +
                "t.name DATA_TYPE,\n" +
                "c.length CHARACTER_OCTET_LENGTH,\n" +
                "'' NUMERIC_SCALE,\n" +
                "0 COLUMN_KEY,\n" +
                "case when convert(bit,(c.status & 8)) = 0 then 1 else 0 end IS_NULLABLE,\n" +
                "0 IS_FOREIGN_KEY\n" +
                "from syscolumns c\n" +
                "left   join systypes t on c.usertype=t.usertype\n" +
                "inner   join   sysobjects   d      \n" +
                "  on   c.id=d.id     and     d.type='U'   and     d.name<>'dtproperties' \n" +
                "left   join   syscomments   e    \n" +
                "  on   c.cdefault=e.id";
        //执行sql获取结果
        List<Map<String, Object>> rowList = this.connection.queryList(sql);

        // No column rows at all gives null rather than an empty list.
        if (!Optional.ofNullable(rowList).isPresent() || rowList.size() == 0) {
            return null;
        }

        List<TableColumnsCollectDto> resultList = new ArrayList<>();

        Iterator<Map<String, Object>> iterator = rowList.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> curMap = iterator.next();
            //进行黑名单过滤
            Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));
            if (!isFiltered) {
                iterator.remove();
                continue;
            }
            // sp_pkeys runs once per column row, so a table with 20 columns is asked for the same
            // key list 20 times.
            String getKeys = "sp_pkeys '" + StringUtils.getNotNullValue(curMap.get("TABLE_NAME")).replace("'", "''") + "'";
            List<Map<String, Object>> keys = this.connection.queryList(getKeys);
            List<String> keysList = keys.stream().map(map -> map.get("column_name").toString())
                    .collect(Collectors.toList());
            TableColumnsCollectDto curItem = new TableColumnsCollectDto();
            // IS_NULLABLE is 1 when bit value 8 of the column status is clear and 0 when it is
            // set, and that value becomes isNecessary.
            curItem.setDatasourceId(this.datasourceDto.getDatasourceId())
                    .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                    .setColumnOrdinalPosition(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("ORDINAL_POSITION"))))
                    .setName(StringUtils.getNotNullValue(curMap.get("COLUMN_NAME")))
                    .setInitialValue(StringUtils.getNotNullValue(curMap.get("COLUMN_DEFAULT")))
                    .setIsNecessary(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("IS_NULLABLE"))))
                    .setColumnLength(StringUtils.getNotNullValue(curMap.get("CHARACTER_OCTET_LENGTH")))
                    .setDecimalDigits(StringUtils.getNotNullValue(curMap.get("NUMERIC_SCALE")))
                    .setDataType(StringUtils.getNotNullValue(curMap.get("DATA_TYPE")))
                    .setCname(StringUtils.getNotNullValue(curMap.get("COLUMN_COMMENT")))
                    .setIsFk(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("IS_FOREIGN_KEY"))));
            // A column is flagged as primary key when its name appears among the sp_pkeys
            // column_name values for its table.
            if (keysList.contains(curMap.get("COLUMN_NAME"))) {
                curItem.setIsPk(1);
            } else {
                curItem.setIsPk(0);
            }

            resultList.add(curItem);
        }
        return resultList;
    }

    @Override
    public List<TablePrimaryKeyCollectDto> queryPrimaryKey(List<CollectConfigDto> configList) {
        //定义过滤器
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // Lists all user tables, then calls sp_pkeys for each one and gathers every key row. The
        // table filter is applied afterwards, to the table_name column of each key row.
        String getTableNames = "select name from sysobjects where type='U'";
        List<Map<String, Object>> tableList = this.connection.queryList(getTableNames);
        List<String> tableNames = tableList.stream().map(map -> map.get("name").toString()).collect(Collectors.toList());
        List<Map<String, Object>> primaryKeys = new ArrayList<>();
        for (String tableName : tableNames) {
            //配置获取主键信息的sql
            String sql = "sp_pkeys '" + tableName.replace("'", "''") + "'";
            //执行sql获取结果
            List<Map<String, Object>> keyList = this.connection.queryList(sql);
            primaryKeys.addAll(keyList);
        }
        // primaryKeys is never null at this point, so this returns null exactly when no user table
        // has a primary key.
        if (!Optional.ofNullable(primaryKeys).isPresent() || primaryKeys.size() == 0) {
            return null;
        }
        List<TablePrimaryKeyCollectDto> resultList = new ArrayList<>();
        Iterator<Map<String, Object>> iterator = primaryKeys.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> curMap = iterator.next();
            //进行黑名单过滤
            Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("table_name")));
            if (!isFiltered) {
                iterator.remove();
                continue;
            }
            TablePrimaryKeyCollectDto curItem = new TablePrimaryKeyCollectDto();
            // key_seq has its spaces stripped before it is stored as the key number, and the
            // comment field repeats the column name.
            curItem.setDatasourceId(this.datasourceDto.getDatasourceId())
                    .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("table_name")))
                    .setPrimarykeynumber(StringUtils.getNotNullValue(curMap.get("key_seq").toString().replace(" ","")))
                    .setPkColumnName(StringUtils.getNotNullValue(curMap.get("column_name")))
                    .setComment(StringUtils.getNotNullValue(curMap.get("column_name")));
            resultList.add(curItem);
        }
        return resultList;
    }

    @Override
    public List<TableForeignKeyCollectDto> queryForeignInfo(List<CollectConfigDto> configList) {
        //定义过滤器
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // Calls sp_fkeys for every user table and gathers all rows; rows are later filtered and
        // grouped by fktable_name, the referencing table.
        String getTableNames = "select name from sysobjects where type='U'";
        List<Map<String, Object>> tableList = this.connection.queryList(getTableNames);
        List<String> tableNames = tableList.stream().map(map -> map.get("name").toString()).collect(Collectors.toList());
        List<Map<String, Object>> foreignKeys = new ArrayList<>();
        for (String tableName : tableNames) {
            //配置获取外键信息的sql
            String sql = "sp_fkeys '" + tableName.replace("'", "''") + "'";
            //执行sql获取结果
            List<Map<String, Object>> keyList = this.connection.queryList(sql);
            foreignKeys.addAll(keyList);
        }
        // Returns null when no user table has a foreign key.
        if (!Optional.ofNullable(foreignKeys).isPresent() || foreignKeys.size() == 0) {
            return null;
        }
        List<TableForeignKeyCollectDto> resultList = new ArrayList<>();
        Iterator<Map<String, Object>> iterator = foreignKeys.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> curMap = iterator.next();
            //进行黑名单过滤
            Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("fktable_name")));
            if (!isFiltered) {
                iterator.remove();
                continue;
            }
            TableForeignKeyCollectDto curItem = new TableForeignKeyCollectDto();
            // The key name is built from four parts joined by underscores: fktable orders,
            // fkcolumn cust_id, pktable customer and pkcolumn id give orders_cust_id_customer_id.
            curItem.setDatasourceId(this.datasourceDto.getDatasourceId())
                    .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("fktable_name")))
                    .setDbForeignKeyName(StringUtils.getNotNullValue(curMap.get("fktable_name").toString() + "_" +
                            curMap.get("fkcolumn_name").toString() + "_" + curMap.get("pktable_name").toString() + "_" + curMap.get("pkcolumn_name").toString()))
                    .setReferenceTableName(StringUtils.getNotNullValue(curMap.get("pktable_name")))
                    .setReferenceColumnName(StringUtils.getNotNullValue(curMap.get("pkcolumn_name")))
                    .setFkColumnName(StringUtils.getNotNullValue(curMap.get("fkcolumn_name")));
            resultList.add(curItem);
        }

        return resultList;
    }

    @Override
    public List<TableIndexCollectDto> queryIndex(List<CollectConfigDto> configList) {
        //暂不实现
        return null;
    }

    @Override
    public List<TableViewCollectDto> queryView(List<CollectConfigDto> configList) {
        //暂不实现
        return null;
    }

    @Override
    public String queryDdl(String tableName) {
        //暂不实现
        return null;
    }

    @Override
    public List<Map<String, Object>> querySampleData(SampleDataCollectionVO sampleDataCollectionVO) {
        String tableName = sampleDataCollectionVO.getTableName();
        // Bounds are normalized to plain long text, so " 10 " becomes "10", while null or "ten"
        // becomes null and leads to an empty list.
        String startRow = toRowBound(sampleDataCollectionVO.getStartRow());
        String endRow = toRowBound(sampleDataCollectionVO.getEndRow());
        // The table name is concatenated into the SQL, so it must exactly match a user table name
        // in sysobjects; otherwise no query runs and an empty list is returned.
        if (startRow == null || endRow == null || !isUserTable(tableName)) {
            return new ArrayList<>();
        }
        //借助临时表的自增列sybid按行号范围获取样例数据
        String sql = "select *,sybid=identity(12) into #temp \n" +
                " from " + tableName +
                "\n select * from #temp where sybid > " + startRow +
                " and sybid <= " + endRow;
        // The batch copies the table into #temp with an identity column sybid that numbers rows,
        // then selects rows where start < sybid <= end; start 0 and end 10 give rows numbered 1 to
        // 10.
        List<Map<String, Object>> rowList = this.connection.queryList(sql);
        if (!Optional.ofNullable(rowList).isPresent() || rowList.size() == 0) {
            return new ArrayList<>();
        }
        // The sybid key is removed from each row map so callers see only the table's own columns.
        for (Map<String, Object> map : rowList){
            Set<String> set = map.keySet();
            Iterator<String> it = set.iterator();
            while (it.hasNext()) {
                String key = it.next();
                if ("sybid".equals(key)) {
                    it.remove();
                }
            }
        }

        return rowList;

    }

    @Override
    public List<Map<String, Object>> querySampleCount(SampleDataCollectionVO sampleDataCollectionVO) {
        String tableName = sampleDataCollectionVO.getTableName();
        // The name is checked against the user tables before it is placed in the count SQL.
        if (!isUserTable(tableName)) {
            return new ArrayList<>();
        }
        //获取数据总条数
        String sql = "select count(1) totalRows from " + tableName;
        // Returns the single totalRows row; only a null result becomes an empty list.
        List<Map<String, Object>> rowList = this.connection.queryList(sql);
        if (!Optional.ofNullable(rowList).isPresent()) {
            return new ArrayList<>();
        }
        return rowList;
    }

    /**
     * Makes an exact, case-sensitive comparison against all user table names, using one catalog
     * query per call. It returns false for a null name or when the catalog returns no tables.
     */
    private boolean isUserTable(String tableName) {
        if (tableName == null) {
            return false;
        }
        List<Map<String, Object>> tableList = this.connection.queryList("select name from sysobjects where type='U'");
        if (CollectionUtils.isEmpty(tableList)) {
            return false;
        }
        return tableList.stream().anyMatch(map -> tableName.equals(StringUtils.getNotNullValue(map.get("name"))));
    }

    /**
     * Parses the value as a long and prints it back, so only an optional sign and digits reach the
     * SQL. Null or non-integer input yields null.
     */
    private static String toRowBound(Object value) {
        if (value == null) {
            return null;
        }
        try {
            return String.valueOf(Long.parseLong(String.valueOf(value).trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public boolean execute(String sql) {
        return this.connection.execute(sql);
    }

    @Override
    public List<Map<String, Object>> executeQuery(String sql) {
        return this.connection.queryList(sql);
    }

    @Override
    public boolean executeSqlOfType(String sql, IExecuteTypeEnum executeTypeEnum) {
        //暂不实现
        return false;
    }

    @Override
    public boolean updateTableCName(String tableName, String newTableComment) {
        //暂不实现
        return false;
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
        // The database name is required because buildConnectionParams puts it in the URL path.
        if (StringUtils.isBlank(datasourceDto.getDatabase())) {
            return ResultVOUtil.error("数据库名不能为空");
        }
        return ResultVOUtil.success();
    }

    @Override
    public DatasourceDto buildConnectionParams(DatasourceDto datasourceDto) {
        StringBuffer urlBuffer = new StringBuffer();
        // The URL is the Sybase prefix followed by host:port/database; host db1, port 5000 and
        // database sales give the prefix plus "db1:5000/sales".
        urlBuffer.append(DatasourceUrlEnum.SYBASE.getUrlPrefix())
                .append(datasourceDto.getHost()).append(":")
                .append(datasourceDto.getPort()).append("/")
                .append(datasourceDto.getDatabase());
        // Non-empty connection parameters are appended after "?" exactly as given, for example
        // "?charset=utf8".
        if (!org.apache.commons.lang3.StringUtils.isEmpty(datasourceDto.getConnectionParams())) {
            urlBuffer.append("?").append(datasourceDto.getConnectionParams());
        }
        // The given DTO is modified and returned, not a copy.
        datasourceDto.setDatasourceUrl(new String(urlBuffer));
        return datasourceDto;
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        return this.connection.tableTotalRowsCount(tableRowsCountDto);
    }

    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        //暂不实现
        return false;
    }

    @Override
    public List<Map<String, Object>> collectPartitionInfo() {
        //暂不实现
        return null;
    }

    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        return this.connection.getResultSetMetaData(sql);
    }
}
