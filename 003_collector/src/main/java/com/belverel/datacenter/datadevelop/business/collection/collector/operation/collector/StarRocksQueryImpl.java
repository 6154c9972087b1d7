/*
 * Collects schema metadata from a StarRocks database over a JDBC connection that the one-argument
 * constructor builds. The methods for tables, columns, primary keys, foreign keys, indexes and
 * views each query information_schema for the connection's current database (SELECT DATABASE()).
 * Each one keeps only the rows whose table name passes a CommonICollectFilter built from the
 * config list, and maps every kept row into a DTO stamped with the datasource id. Table collection
 * then runs SHOW CREATE TABLE and SHOW PARTITIONS once per kept table. The class also serves
 * sample rows, row counts, raw SQL execution and JDBC URL building.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionFactory;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionType;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.StarRocksConnection;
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

public class StarRocksQueryImpl extends AbstractCollector {

    private static final Logger log = LoggerFactory.getLogger(StarRocksQueryImpl.class);
    private StarRocksConnection connection;
    private DatasourceDto datasourceDto;

    /**
     * Builds the connection through the factory and casts it to StarRocksConnection. The stored
     * DTO supplies the datasourceId written onto every collected DTO.
     */
    public StarRocksQueryImpl(DatasourceDto datasourceDto) {
        this.connection = (StarRocksConnection) ConnectionFactory.build(ConnectionType.StartRocksJDBCClient, datasourceDto);
        this.datasourceDto = datasourceDto;
    }

    public StarRocksQueryImpl() {
    }

    @Override
    public List<TableCollectDto> queryTableInfo(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // Returns one row per table in the current database. The left join adds each table's
        // column count and a comma-joined list of the columns whose COLUMN_KEY is non-empty. A
        // table with no matching column rows gets null for both values.
        String sql = "SELECT " +
                "tab.TABLE_NAME TABLE_NAME," +
                "\n\ttab.TABLE_COMMENT TABLE_COMMENT," +
                "\n\ttab.TABLE_SCHEMA TABLE_SCHEMA," +
                "\n\tcol.column_num column_num," +
                "\n\tcol.column_key column_key " +
                "\nFROM" +
                "\n\t( SELECT TABLE_SCHEMA, TABLE_NAME, TABLE_COMMENT FROM `information_schema`.TABLES WHERE TABLE_SCHEMA = ( SELECT DATABASE ()) ) tab" +
                "\n\tLEFT JOIN ( " +
                "\n\tSELECT count() AS column_num, GROUP_CONCAT(if(column_key != \'\',column_name, NULL)) column_key, table_name FROM `information_schema`.COLUMNS WHERE TABLE_SCHEMA = ( SELECT DATABASE ()) GROUP BY table_name " +
                "\n\t) col ON tab.TABLE_NAME = col.table_name ";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        // A null or empty query result makes the method return null. If rows exist but the filter
        // rejects all of them, it returns an empty list instead.
        if (Optional.ofNullable(rowList).isPresent() && rowList.size() != 0) {
            List<TableCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> curMap = iterator.next();
                // 表名过滤及数据处理
                String tableName = StringUtils.getNotNullValue(curMap.get("TABLE_NAME"));
                // A true result means keep the row. Rejected rows are removed through the
                // iterator, which is the only way to drop elements from rowList during iteration
                // without a ConcurrentModificationException.
                Boolean isFiltered = commonCollectFilter.tableNameFilter(tableName);
                if (!isFiltered) {
                    iterator.remove();
                    continue;
                }
                TableCollectDto curItem = new TableCollectDto();
                // Each value passes through getNotNullValue before the setters, so a missing
                // column never reaches them as a raw null. column_num is converted to an Integer
                // by IntegerUtils.
                curItem.setDatasourceId(datasourceDto.getDatasourceId())
                        .setTableName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                        .setTableCname(StringUtils.getNotNullValue(curMap.get("TABLE_COMMENT")))
                        .setDatabaseName(StringUtils.getNotNullValue(curMap.get("TABLE_SCHEMA")))
                        .setColumnNum(IntegerUtils.valueOfString(StringUtils.getNotNullValue(curMap.get("column_num"))))
                        .setKeyColumns(StringUtils.getNotNullValue(curMap.get("column_key")));
                resultList.add(curItem);
            }
            // Enrichment runs after filtering, so only kept tables pay for the two extra queries
            // per table.
            this.queryExtraTableInfo(resultList);
            return resultList;
        }
        return null;
    }

    @Override
    public List<TableColumnsCollectDto> queryColumnInfo(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // Maps COLUMN_KEY to 1 for 'PRI' and 0 otherwise. It inverts IS_NULLABLE so that 'YES'
        // becomes 0 and anything else becomes 1, which feeds isNecessary. The left join marks
        // columns that reference another column as foreign keys, and IFNULL gives 0 when there is
        // no match. For example, a key column with IS_NULLABLE 'NO' and no reference yields isPk
        // 1, isNecessary 1 and isFk 0.
        String sql = "select a.*," +
                "IFNULL(b.IS_FOREIGN_KEY, 0) IS_FOREIGN_KEY " +
                "from ( " +
                "select TABLE_SCHEMA," +
                "TABLE_NAME," +
                "ORDINAL_POSITION," +
                "COLUMN_NAME," +
                "if(COLUMN_KEY = 'PRI', 1, 0) COLUMN_KEY," +
                "COLUMN_DEFAULT," +
                "if(IS_NULLABLE = 'YES', 0, 1) IS_NULLABLE, " +
                " CHARACTER_OCTET_LENGTH," +
                "NUMERIC_SCALE," +
                "DATA_TYPE," +
                "COLUMN_COMMENT " +
                "from `information_schema`.columns " +
                "where TABLE_SCHEMA = (select DATABASE())) a " +
                " left join ( " +
                "  select TABLE_SCHEMA,TABLE_NAME,COLUMN_NAME,true IS_FOREIGN_KEY from `information_schema`.key_column_usage " +
                " where TABLE_SCHEMA = (select DATABASE()) AND REFERENCED_COLUMN_NAME is not null GROUP BY TABLE_SCHEMA,TABLE_NAME,COLUMN_NAME) b " +
                "on a.TABLE_SCHEMA = b.TABLE_SCHEMA " +
                " AND a.TABLE_NAME = b.TABLE_NAME " +
                " AND a.COLUMN_NAME = b.COLUMN_NAME;";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (Optional.ofNullable(rowList).isPresent() && rowList.size() != 0) {
            List<TableColumnsCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> curMap = iterator.next();
                // 表名过滤及数据处理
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
        return null;
    }

    @Override
    public List<TablePrimaryKeyCollectDto> queryPrimaryKey(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // Only PRI columns are selected and then grouped by schema and table. Each table with a
        // primary key therefore yields one row whose key column names and comments are each
        // aggregated into a single string. Tables without PRI columns produce no row.
        String sql = "SELECT " +
                " TABLE_SCHEMA,TABLE_NAME, " +
                " GROUP_CONCAT( COLUMN_NAME, ';' ) COLUMN_NAME, " +
                " GROUP_CONCAT( COLUMN_COMMENT, ';' ) COLUMN_COMMENT " +
                " FROM `information_schema`.COLUMNS " +
                " WHERE " +
                " TABLE_SCHEMA = (SELECT DATABASE()) " +
                " AND COLUMN_KEY = 'PRI' " +
                "  GROUP BY " +
                " TABLE_SCHEMA, " +
                " TABLE_NAME;";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (Optional.ofNullable(rowList).isPresent() && rowList.size() != 0) {
            List<TablePrimaryKeyCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> curMap = iterator.next();
                // 表名过滤及数据处理
                Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));
                if (!isFiltered) {
                    iterator.remove();
                    continue;
                }
                TablePrimaryKeyCollectDto curItem = new TablePrimaryKeyCollectDto();
                curItem.setDatasourceId(datasourceDto.getDatasourceId())
                        .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                        .setPkColumnName(StringUtils.getNotNullValue(curMap.get("COLUMN_NAME")))
                        .setComment(StringUtils.getNotNullValue(curMap.get("COLUMN_COMMENT")));
                resultList.add(curItem);
            }
            return resultList;
        }
        return null;
    }

    @Override
    public List<TableForeignKeyCollectDto> queryForeignInfo(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // Returns one row per referencing column, and only when both the referenced table and the
        // referenced column are non-null.
        String sql = "select TABLE_NAME,COLUMN_NAME,REFERENCED_TABLE_NAME,REFERENCED_COLUMN_NAME,CONSTRAINT_NAME " +
                " from `information_schema`.key_column_usage " +
                " where TABLE_SCHEMA = (select DATABASE()) AND REFERENCED_TABLE_NAME is not NULL AND REFERENCED_COLUMN_NAME is not null;";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (Optional.ofNullable(rowList).isPresent() && rowList.size() != 0) {
            List<TableForeignKeyCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> curMap = iterator.next();
                // 表名过滤及数据处理
                Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")));
                if (!isFiltered) {
                    iterator.remove();
                    continue;
                }
                TableForeignKeyCollectDto curItem = new TableForeignKeyCollectDto();
                curItem.setDatasourceId(datasourceDto.getDatasourceId())
                        .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("TABLE_NAME")))
                        .setDbForeignKeyName(StringUtils.getNotNullValue(curMap.get("CONSTRAINT_NAME")))
                        .setReferenceTableName(StringUtils.getNotNullValue(curMap.get("REFERENCED_TABLE_NAME")))
                        .setReferenceColumnName(StringUtils.getNotNullValue(curMap.get("REFERENCED_COLUMN_NAME")))
                        .setFkColumnName(StringUtils.getNotNullValue(curMap.get("COLUMN_NAME")));
                resultList.add(curItem);
            }
            return resultList;
        }
        return null;
    }

    @Override
    public List<TableIndexCollectDto> queryIndex(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // Grouping by table and index name folds a multi-column index into one row. Its column
        // names and index types are aggregated alike.
        String sql = "select TABLE_NAME,INDEX_NAME,GROUP_CONCAT(COLUMN_NAME, ';') COLUMN_NAME,GROUP_CONCAT(INDEX_TYPE, ';') INDEX_TYPE " +
                " from information_schema.statistics " +
                "where TABLE_SCHEMA = (select DATABASE()) " +
                " GROUP BY TABLE_NAME,INDEX_NAME;";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (Optional.ofNullable(rowList).isPresent() && rowList.size() != 0) {
            List<TableIndexCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> curMap = iterator.next();
                // 表名过滤及数据处理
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
        return null;
    }


    @Override
    public List<TableViewCollectDto> queryView(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // The filter is applied to the view name, which is also stored as both the metadata table
        // name and the view name.
        String sql = "select TABLE_NAME,VIEW_DEFINITION " +
                " from `information_schema`.VIEWS where TABLE_SCHEMA = (select DATABASE());";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (Optional.ofNullable(rowList).isPresent() && rowList.size() != 0) {
            List<TableViewCollectDto> resultList = new ArrayList<>();
            Iterator<Map<String, Object>> iterator = rowList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> curMap = iterator.next();
                // 表名过滤及数据处理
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
        return null;
    }

    @Override
    public String queryDdl(String tableName) {
        // Takes the "Create Table" value from the first result row and wraps it in double quotes.
        // For example, CREATE TABLE t (...) is returned as "CREATE TABLE t (...)" with the quote
        // characters included. An empty result returns null.
        String queryDdl = "show create table " + quoteIdentifier(tableName) + ";";
        List<Map<String, Object>> rowList = connection.queryList(queryDdl);
        for (Map<String, Object> curMap : rowList) {
            return "\"" + curMap.get("Create Table") + "\"";
        }
        return null;
    }

    @Override
    public boolean createConnection() {
        return connection.createConnection();
    }

    @Override
    public boolean closeConnection() {
        if (Optional.ofNullable(connection).isPresent()) {
            return connection.closeConnection();
        } else {
            return true;
        }
    }

    @Override
    public List<Map<String, Object>> querySampleData(SampleDataCollectionVO sampleDataCollectionVO) {
        // This uses the MySQL-style LIMIT offset,count form, so startRow is the number of rows
        // skipped and endRow is the maximum number returned. For example, startRow 10 and endRow
        // 20 give "limit 10,20", which yields up to 20 rows after the first 10. Both bounds go
        // through rowBound, so only parsed integers reach the SQL, and "order by 1" sorts by the
        // first column.
        String sql = "select * from " + quoteIdentifier(sampleDataCollectionVO.getTableName()) +
                " order by 1 limit " + rowBound(sampleDataCollectionVO.getStartRow()) + "," + rowBound(sampleDataCollectionVO.getEndRow()) + ";";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        // This method never returns null; a null or empty result becomes a new empty list.
        if (Optional.ofNullable(rowList).isPresent() && rowList.size() != 0) {
            return rowList;
        }
        return new ArrayList<>();
    }

    @Override
    public List<Map<String, Object>> querySampleCount(SampleDataCollectionVO sampleDataCollectionVO) {
        // Produces a single row whose totalRows key holds the count. Only a null result is
        // replaced by an empty list.
        String sql = "select count(1) totalRows from " + quoteIdentifier(sampleDataCollectionVO.getTableName()) + ";";
        List<Map<String, Object>> rowList = connection.queryList(sql);
        if (Optional.ofNullable(rowList).isPresent()) {
            return rowList;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * For each table, fetches the DDL and then the partition listing. Partition-derived fields are
     * set only when the listing returns rows; otherwise they keep their existing values.
     */
    private void queryExtraTableInfo(List<TableCollectDto> tableInfoList) {
        String queryExtraSql = "show partitions from ";
        for (TableCollectDto curInfo : tableInfoList) {
            // queryDdl returns the quoted DDL or null, and it is stored even when the partition
            // lookup below fails.
            String tableDdl = queryDdl(curInfo.getTableName());
            List<Map<String, Object>> extraTableInfoList;
            try {
                // Quoting the name keeps dots, backticks and reserved words from breaking the
                // statement. A RuntimeException here is treated as having no partition rows.
                extraTableInfoList = connection.queryList(queryExtraSql + quoteIdentifier(curInfo.getTableName()));
            } catch (RuntimeException e) {
                // 视图等非 OLAP 表不能 show partitions，不取分区信息
                extraTableInfoList = null;
            }
            curInfo.setDdl(tableDdl);
            if (Optional.ofNullable(extraTableInfoList).isPresent() && extraTableInfoList.size() > 0) {
                // 只取第一行
                Map<String, Object> firstRow = extraTableInfoList.get(0);
                // Set to 1 only when PartitionKey is present and non-empty. A null or "" value
                // gives 0.
                Integer isPartition = (Optional.ofNullable(firstRow.get("PartitionKey")).isPresent()
                        && StringUtils.getNotNullValue(firstRow.get("PartitionKey")).length() > 0) ? 1 : 0;
                String distributionKey = Optional.ofNullable(firstRow.get("DistributionKey")).isPresent() ?
                        String.valueOf(firstRow.get("DistributionKey")) : null;
                // An absent ReplicationNum gives 0. Text that is not an integer makes
                // Integer.valueOf throw NumberFormatException, which this method does not catch.
                Integer replicationNum = Optional.ofNullable(firstRow.get("ReplicationNum")).isPresent() ?
                        Integer.valueOf(StringUtils.getNotNullValue(firstRow.get("ReplicationNum"))) : 0;
                String bucketsNum = Optional.ofNullable(firstRow.get("Buckets")).isPresent() ?
                        StringUtils.getNotNullValue(firstRow.get("Buckets")) : null;
                curInfo.setIsPartition(isPartition);
                curInfo.setDistributionKey(distributionKey);
                curInfo.setReplicationNum(replicationNum);
                curInfo.setBucketsNum(bucketsNum);
            }
        }
    }

    /**
     * Wraps each dot-separated part in backticks, so db.tbl becomes `db`.`tbl`.
     */
    private static String quoteIdentifier(String name) {
        StringBuilder quoted = new StringBuilder();
        // The -1 limit keeps empty parts, so "a." becomes `a`.``. String.valueOf turns a null name
        // into `null`.
        for (String part : String.valueOf(name).split("\\.", -1)) {
            if (quoted.length() > 0) {
                quoted.append('.');
            }
            // Doubling a backtick escapes it inside a quoted identifier, so my`t becomes `my``t`.
            quoted.append('`').append(part.replace("`", "``")).append('`');
        }
        return quoted.toString();
    }

    /**
     * Trims and then parses the text, so " 25 " gives 25. A null value or non-integer text throws
     * NumberFormatException before any SQL is built.
     */
    private static long rowBound(Object value) {
        return Long.parseLong(String.valueOf(value).trim());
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
        return false;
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
        // The database name is the only required field. A null or empty name returns an error
        // whose message says the database name must not be empty.
        if (org.apache.commons.lang3.StringUtils.isEmpty(datasourceDto.getDatabase())) {
            return ResultVOUtil.error("数据库名不能为空");
        }
        return ResultVOUtil.success();
    }


    @Override
    public DatasourceDto buildConnectionParams(DatasourceDto datasourceDto) {
        // Builds prefix + host:port/database. For example, host h, port 9030 and database sales
        // give the prefix followed by h:9030/sales. The given DTO is modified and returned as the
        // same instance.
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(DatasourceUrlEnum.STARROCKS.getUrlPrefix())
                .append(datasourceDto.getHost()).append(":").append(datasourceDto.getPort())
                .append("/").append(datasourceDto.getDatabase());
        // Connection parameters are appended after "?" only when not blank, so "useSSL=false"
        // yields ...h:9030/sales?useSSL=false.
        if (!StringUtils.isBlank(datasourceDto.getConnectionParams())) {
            urlBuffer.append("?").append(datasourceDto.getConnectionParams());
        }
        datasourceDto.setDatasourceUrl(new String(urlBuffer));
        return datasourceDto;
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        // The row count comes entirely from the connection's own implementation.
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
        // Metadata for the given SQL comes directly from the connection; no filtering or quoting
        // is applied.
        return connection.getResultSetMetaData(sql);
    }
}
