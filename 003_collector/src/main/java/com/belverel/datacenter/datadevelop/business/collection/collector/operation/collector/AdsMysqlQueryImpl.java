/*
 * Collects metadata and sample rows from an ADS for MySQL datasource by building SQL text and
 * running it through one AdsMysqlConnection built by ConnectionFactory. Table and column
 * collection read information_schema for the connection's current catalog and drop rows whose
 * table name fails the CommonICollectFilter built from the collect configs. They map the remaining
 * rows to DTOs stamped with the datasource id. Table collection also fetches each kept table's DDL
 * through queryDdl. Table names pass through quoteIdentifier before they are joined into SQL, and
 * createConnection and closeConnection open and release the connection that every query method
 * uses.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.AdsMysqlConnection;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionFactory;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionType;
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

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdsMysqlQueryImpl extends AbstractCollector {
    private static final Logger log = LoggerFactory.getLogger(AdsMysqlQueryImpl.class);
    /**
     * Stays null after the no-argument constructor. In that case closeConnection reports the
     * connection as already closed, and datasourceAddParamCheck and buildConnectionParams do not
     * use this field.
     */
    private AdsMysqlConnection connection;
    /**
     * Supplies the datasourceId that is copied onto every collected table and column DTO.
     */
    private DatasourceDto datasourceDto;

    public AdsMysqlQueryImpl(DatasourceDto datasourceDto) {
        // The factory result is cast, so it must be an AdsMysqlConnection for the AdsForMysql type
        // or construction throws ClassCastException.
        this.connection = (AdsMysqlConnection) ConnectionFactory.build(ConnectionType.AdsForMysql, datasourceDto);
        this.datasourceDto = datasourceDto;
    }

    public AdsMysqlQueryImpl() {
    }

    @Override
    public boolean createConnection() {
        return this.connection.createConnection();
    }

    @Override
    public boolean closeConnection() {
        // With no connection there is nothing to release, so this reports success.
        if (Optional.ofNullable(connection).isPresent()) {
            return connection.closeConnection();
        } else {
            return true;
        }
    }

    @Override
    public List<TableCollectDto> queryTableInfo(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // The current catalog limits the query to the single database this datasource points at.
        String databaseName = connection.getCatalog();
        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append("select table_schema, table_name, comments from `information_schema`.tables where table_schema = '")
                .append(databaseName)
                .append("';");
        String sql = new String(sqlBuffer);
        List<Map<String, Object>> rowList = connection.queryList(sql);
        // A null or empty result gives null, not an empty list; a non-empty result whose rows are
        // all filtered out gives an empty list.
        if (Optional.ofNullable(rowList).isPresent() && (rowList.size() != 0)) {
            List<TableCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> curMap = iterator.next();
                // Row values are read under upper-case keys, both here and in the DTO mapping
                // below.
                String tableName = StringUtils.getNotNullValue(curMap.get("TABLE_NAME"));
                // 按表名过滤
                Boolean isFiltered = commonCollectFilter.tableNameFilter(tableName);
                // A false filter result excludes the table, and its row is also removed from the
                // list returned by the connection.
                if (!isFiltered) {
                    iterator.remove();
                    continue;
                }
                // 获取ddl
                String ddl = queryDdl(tableName);

                // 表基础信息
                TableCollectDto curItem = new TableCollectDto();
                curItem.setDatasourceId(datasourceDto.getDatasourceId())
                        .setTableName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                        .setDatabaseName(StringUtils.getNotNullValue(curMap.get("TABLE_SCHEMA")))
                        .setTableCname(StringUtils.getNotNullValue(curMap.get("COMMENTS")))
                        .setDdl(ddl);
                resultList.add(curItem);
            }
            return resultList;
        } else {
            return null;
        }
    }

    @Override
    public List<TableColumnsCollectDto> queryColumnInfo(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        StringBuffer sqlBuffer = new StringBuffer();
        String databaseName = connection.getCatalog();
        // The expression is_nullable = 'NO' turns the nullable flag into a comparison, so a NOT
        // NULL column compares true and is stored as isNecessary below.
        sqlBuffer.append("select table_schema, table_name, is_primarykey COLUMN_KEY, column_name, column_default, (is_nullable = 'NO') IS_NULLABLE, data_type, ordinal_position, column_comment")
                .append(" from  `information_schema`.columns ")
                .append(" where table_schema = ")
                .append("'").append(databaseName).append("'")
                .append(";");
        String sql = new String(sqlBuffer);
        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (Optional.ofNullable(rowList).isPresent() && (rowList.size() != 0)) {
            List<TableColumnsCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> curMap = iterator.next();
                // 按表名过滤
                Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));
                // Columns are filtered by their table name, so a column is kept exactly when its
                // table would be kept by queryTableInfo.
                if (!isFiltered) {
                    iterator.remove();
                    continue;
                }

                // 字段基础信息
                TableColumnsCollectDto curItem = new TableColumnsCollectDto();
                curItem.setDatasourceId(datasourceDto.getDatasourceId())
                        .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                        .setColumnOrdinalPosition(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("ORDINAL_POSITION"))))
                        .setName(StringUtils.getNotNullValue(curMap.get("COLUMN_NAME")))
                        .setIsPk(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("COLUMN_KEY"))))
                        .setInitialValue(StringUtils.getNotNullValue(curMap.get("COLUMN_DEFAULT")))
                        .setIsNecessary(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("IS_NULLABLE"))))
                        .setDataType(StringUtils.getNotNullValue(curMap.get("DATA_TYPE")))
                        .setCname(StringUtils.getNotNullValue(curMap.get("COLUMN_COMMENT")));
                resultList.add(curItem);
            }
            return resultList;
        } else {
            return null;
        }
    }

    @Override
    public String queryDdl(String tableName) {
        // For a table named a`b this builds: show create table `a``b`;
        String queryDdl = "show create table " + quoteIdentifier(tableName) + ";";
        List<Map<String, Object>> rowList = connection.queryList(queryDdl);
        // Only the first row is read and returned at once; an empty result falls through to null.
        for (Iterator<Map<String, Object>> iterator = rowList.iterator(); iterator.hasNext(); ) {
            Map<String, Object> curMap = iterator.next();
            // Wraps the DDL in double quotes. If the row has no "Create Table" value, the string
            // concatenation gives the text null inside the quotes.
            String createTable = "\"" + curMap.get("Create Table") + "\"";
            log.info("adsformysql show create table|{}", createTable);
            return createTable;
        }
        return null;
    }

    @Override
    public List<Map<String, Object>> querySampleData(SampleDataCollectionVO sampleDataCollectionVO) {
        // Uses the LIMIT offset,count form, so startRow 10 and endRow 20 give "limit 10,20", which
        // skips 10 rows and returns up to 20.
        String sql = "select * from " + quoteIdentifier(sampleDataCollectionVO.getTableName()) + " limit "
                + toRowNumber(sampleDataCollectionVO.getStartRow()) + "," + toRowNumber(sampleDataCollectionVO.getEndRow()) + ";";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (Optional.ofNullable(rowList).isPresent() && (rowList.size() != 0)) {
            return rowList;
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public List<Map<String, Object>> querySampleCount(SampleDataCollectionVO sampleDataCollectionVO) {
        String sql = "select count(1) totalRows from " + quoteIdentifier(sampleDataCollectionVO.getTableName()) + ";";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        // Only a null result becomes an empty list; an empty one is returned as is.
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
    public List<Map<String, Object>> executeQuery(String sql) {
        return connection.queryList(sql);
    }

    @Override
    public boolean updateTableCName(String tableName, String newTableComment) {
        // 转义注释中的反斜杠和单引号
        String escapedComment = newTableComment == null ? ""
                : newTableComment.replace("\\", "\\\\").replace("'", "''");
        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append("alter table ").append(quoteIdentifier(tableName)).append(" comment '").append(escapedComment).append("'");
        String sql = new String(sqlBuffer);
        return connection.execute(sql);
    }

    @Override
    public JSONObject getTableList(TableDto tableDto) {
        return connection.getTableList(tableDto);
    }

    @Override
    public JSONObject getTableDetail(String originalTableName) {
        return connection.getTableDetail(originalTableName);
    }

    @Override
    public ResultVO datasourceAddParamCheck(DatasourceDto datasourceDto) {
        // The database name becomes the path of the JDBC URL built in buildConnectionParams, so a
        // blank one is rejected here.
        if (StringUtils.isBlank(datasourceDto.getDatabase())) {
            return ResultVOUtil.error("数据库名不能为空");
        }
        return ResultVOUtil.success();
    }

    @Override
    public DatasourceDto buildConnectionParams(DatasourceDto datasourceDto) {
        StringBuffer urlBuffer = new StringBuffer();
        // With host db, port 3306, database sales and params useSSL=false, the URL is the enum
        // prefix followed by db:3306/sales?useSSL=false.
        urlBuffer.append(DatasourceUrlEnum.AdsForMysql.getUrlPrefix())
                .append(datasourceDto.getHost()).append(":")
                .append(datasourceDto.getPort()).append("/")
                .append(datasourceDto.getDatabase());
        // Connection params are appended only when non-empty, so no bare '?' ends the URL.
        if (!org.apache.commons.lang3.StringUtils.isEmpty(datasourceDto.getConnectionParams())) {
            urlBuffer.append("?").append(datasourceDto.getConnectionParams());
        }
        // Sets the URL on the object that was passed in and returns that same object.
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

    private static String quoteIdentifier(String identifier) {
        // Back-quotes the name and doubles any back-quote inside it: orders gives `orders` and a`b
        // gives `a``b`. A null name gives `null`.
        return "`" + String.valueOf(identifier).replace("`", "``") + "`";
    }

    private static long toRowNumber(Object value) {
        // Surrounding spaces are trimmed, so " 20 " gives 20. Null or non-integer input throws
        // NumberFormatException before any SQL runs.
        return Long.parseLong(String.valueOf(value).trim());
    }
}
