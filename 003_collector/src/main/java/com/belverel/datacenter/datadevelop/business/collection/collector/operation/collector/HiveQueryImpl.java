/*
 * Collects metadata from Hive and runs SQL against it over two connections: a metastore connection
 * supplies table lists, column lists and table details, and a JDBC connection runs DDL lookups,
 * sample queries, comment updates and arbitrary statements. The DatasourceDto constructor builds
 * both connections without opening them, so createConnection has to succeed before any query
 * method is used. queryTableInfo calls queryDdl for each table it keeps, which costs one JDBC
 * query per table. Table names are backtick-quoted and limit values are parsed as longs before
 * being put into SQL text. Primary keys, foreign keys, indexes, views and partitions are not
 * collected and return null.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionFactory;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionType;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.HiveJdbcConnection;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.HiveMetaStoreConnection;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.IExecuteTypeEnum;
import com.belverel.datacenter.datadevelop.business.collection.collector.filter.CommonICollectFilter;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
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
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

/**
 * hive数据库采集
 */
public class HiveQueryImpl extends AbstractCollector {

  /**
   * Both connections come from the same DatasourceDto. They stay null under the no-arg
   * constructor; closeConnection checks for that, but the query methods do not.
   */
  private HiveJdbcConnection hiveJdbcConnection;
  private HiveMetaStoreConnection hiveMetaStoreConnection;
  /**
   * 数据源信息
   */
  private DatasourceDto datasourceDto;


  /**
   * The casts depend on ConnectionFactory returning the class that matches each ConnectionType.
   * Nothing is opened here; createConnection does that.
   */
  public HiveQueryImpl(DatasourceDto datasourceDto) {
    this.hiveJdbcConnection = (HiveJdbcConnection) ConnectionFactory
        .build(ConnectionType.HiveJDBC, datasourceDto);
    this.hiveMetaStoreConnection = (HiveMetaStoreConnection) ConnectionFactory
        .build(ConnectionType.HiveMetaStore, datasourceDto);
    this.datasourceDto = datasourceDto;
  }

  /**
   * Leaves every field null. datasourceAddParamCheck and buildConnectionParams still work, because
   * they use only their argument.
   */
  public HiveQueryImpl() {

  }

  @Override
  public List<TableCollectDto> queryTableInfo(List<CollectConfigDto> configList) {
    // tableNameFilter returns true for tables that the collect configuration keeps; a false result
    // drops the row.
    CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
    List<Map<String, Object>> rowList = hiveMetaStoreConnection.queryTableInfoList();
    // A null or empty metastore result returns null rather than an empty list, so callers must
    // handle null.
    if (!Optional.ofNullable(rowList).isPresent() || rowList.size() == 0) {
      return null;
    }
    List<TableCollectDto> resultList = new ArrayList<>();
    for (Iterator<Map<String, Object>> iterator = rowList.iterator(); iterator.hasNext(); ) {
      Map<String, Object> curMap = iterator.next();
      String tableName = StringUtils.getNotNullValue(curMap.get("tableName"));
      Boolean isFiltered = commonCollectFilter.tableNameFilter(tableName);
      if (!isFiltered) {
        // Removes the row from the list the metastore connection returned, so that list is changed
        // in place.
        iterator.remove();
        continue;
      }
      TableCollectDto curItem = new TableCollectDto();
      // Each kept table costs one "show create table" query. ddl is null when that query returns
      // no rows.
      String ddl = queryDdl(tableName);
      curItem.setDatasourceId(this.datasourceDto.getDatasourceId())
          .setTotalSize(StringUtils.getNotNullValue(curMap.get("totalSize")))
          .setNumRows(StringUtils.getNotNullValue(curMap.get("numRows")))
          .setTableCname(StringUtils.getNotNullValue(curMap.get("comment")))
          .setTableType(StringUtils.getNotNullValue(curMap.get("tableType")))
          .setTableName(StringUtils.getNotNullValue(curMap.get("tableName")))
          .setTableOwner(StringUtils.getNotNullValue(curMap.get("owner")))
          .setRetention(StringUtils.getNotNullValue(curMap.get("retention")))
          .setViewExpandedText(StringUtils.getNotNullValue(curMap.get("viewExpandedText")))
          .setViewOriginalText(StringUtils.getNotNullValue(curMap.get("viewOriginalText")))
          .setBucketsNum(StringUtils.getNotNullValue(curMap.get("numBuckets")))
          .setInputFormat(StringUtils.getNotNullValue(curMap.get("inputFormat")))
          .setIsCompressed(StringUtils.getNotNullValue(curMap.get("compressed")))
          .setHdfsLocation(StringUtils.getNotNullValue(curMap.get("location")))
          .setOutputFormat(StringUtils.getNotNullValue(curMap.get("outputFormat")))
          .setDdl(ddl)
          .setDatabaseName(StringUtils.getNotNullValue(curMap.get("catalog")));
      // lastAccessTime is read as epoch milliseconds: 1000 becomes one second after the epoch,
      // shown in the server's default zone. A value that is not numeric throws
      // NumberFormatException and ends the whole collection.
      if (Optional.ofNullable(curMap.get("lastAccessTime")).isPresent()) {
        Instant instant = Instant
            .ofEpochMilli(Long.valueOf(StringUtils.getNotNullValue(curMap.get("lastAccessTime"))));
        ZoneId zone = ZoneId.systemDefault();
        curItem.setTableAccesstime(LocalDateTime.ofInstant(instant, zone));
      }
      resultList.add(curItem);
    }
    return resultList;
  }

  @Override
  public List<TableColumnsCollectDto> queryColumnInfo(List<CollectConfigDto> configList) {
    CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
    List<TableColumnsCollectDto> resultList = new ArrayList<>();
    // The list is used without a null check. Inside the lambda, return skips the current column
    // the way continue would in a loop.
    List<Map<String, Object>> columnInfoList = hiveMetaStoreConnection.queryColumnInfoList();
    columnInfoList.forEach((item) -> {
      // Columns are filtered by their owning table's name, with the same rule that queryTableInfo
      // applies to tables.
      if (!commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(item.get("tableName")))) {
        return;
      }
      TableColumnsCollectDto curItem = new TableColumnsCollectDto();
      curItem.setDatasourceId(this.datasourceDto.getDatasourceId());
      curItem.setMetadataTableName(StringUtils.getNotNullValue(item.get("tableName")));
      curItem.setName(StringUtils.getNotNullValue(item.get("name")));
      curItem.setDataType(StringUtils.getNotNullValue(item.get("type")));
      curItem.setCname(StringUtils.getNotNullValue(item.get("comment")));
      resultList.add(curItem);
    });
    return resultList;
  }


  @Override
  public List<TablePrimaryKeyCollectDto> queryPrimaryKey(List<CollectConfigDto> configList) {
    // Not collected for Hive; callers receive null.
    return null;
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
    StringBuffer ddlBuffer = new StringBuffer();
    // Quoting turns "db.t" into `db`.`t`, so a database-qualified name is accepted.
    String sql = "show create table " + quoteIdentifier(tableName);
    List<Map<String, Object>> rowList = hiveJdbcConnection.queryList(sql);
    if (!Optional.ofNullable(rowList).isPresent() || rowList.size() == 0) {
      return null;
    }
    for (Iterator<Map<String, Object>> iterator = rowList.iterator(); iterator.hasNext(); ) {
      Map<String, Object> curMap = iterator.next();
      // Each result row holds one line of the statement in column createtab_stmt. The lines are
      // joined with newlines, with no separator before the first line.
      ddlBuffer.append(ddlBuffer.length() == 0 ? "" : "\n").append(curMap.get("createtab_stmt"));
    }
    // The joined text is wrapped in double quotes. Rows "CREATE TABLE `t`(" and ")" give a quoted
    // two-line string.
    return "\"" + ddlBuffer + "\"";
  }

  @Override
  public List<Map<String, Object>> querySampleData(SampleDataCollectionVO sampleDataCollectionVO) {
    // Hive's "limit offset,count" form uses startRow as the offset and endRow as the row count.
    // With startRow 10 and endRow 20, up to 20 rows are returned, starting from the 11th row.
    String sql = "select * from " + quoteIdentifier(sampleDataCollectionVO.getTableName())
        + " limit " + toLimitValue(sampleDataCollectionVO.getStartRow()) + ","
        + toLimitValue(sampleDataCollectionVO.getEndRow());
    List<Map<String, Object>> rowList = hiveJdbcConnection.queryList(sql);
    //hive的采集需要解析一下column name
    return resolveColumnName(rowList,
        sampleDataCollectionVO.getTableName());
  }

  @Override
  public boolean createConnection() {
    // The && short-circuits: when the JDBC connection fails, the metastore connection is never
    // opened.
    return hiveJdbcConnection.createConnection() && hiveMetaStoreConnection.createConnection();
  }

  @Override
  public boolean closeConnection() {
    // A connection that was never built counts as closed. Both closes are attempted, even if the
    // first one fails.
    boolean hiveMetaStoreConnectionClosed = true;
    boolean hiveJdbcConnectionClosed = true;
    if (Optional.ofNullable(hiveMetaStoreConnection).isPresent()) {
      hiveMetaStoreConnectionClosed = hiveMetaStoreConnection.closeConnection();
    }
    if (Optional.ofNullable(hiveJdbcConnection).isPresent()) {
      hiveJdbcConnectionClosed = hiveJdbcConnection.closeConnection();
    }
    return hiveMetaStoreConnectionClosed && hiveJdbcConnectionClosed;
  }

  /**
   * 解析hive表字段名称
   *
   * @param oldList 查询结果
   * @param tableName 表名，从字段名中去掉的前缀
   * @return 字段名去掉表名前缀后的结果
   */
  private List<Map<String, Object>> resolveColumnName(List<Map<String, Object>> oldList,
      String tableName) {
    // Hive JDBC can return keys such as "orders.id". With tableName "orders" this becomes "id".
    // replace removes every occurrence of the prefix, not only a leading one. Empty keys are
    // dropped, and if two keys strip to the same name, the later one overwrites the earlier one in
    // the HashMap.
    List<Map<String, Object>> newList = new ArrayList<>();
    oldList.forEach((curMap) -> {
      Map<String, Object> resultMap = new HashMap<>();
      curMap.forEach((columnKey, columnValue) -> {
        if (org.springframework.util.StringUtils.isEmpty(columnKey)) {
          return;
        }
        resultMap.put(columnKey.replace(tableName + ".", ""), columnValue);
      });
      newList.add(resultMap);
    });
    return newList;
  }

  /**
   * 以反引号包裹表名（支持 库名.表名 形式）
   */
  private static String quoteIdentifier(String name) {
    if (name == null) {
      return null;
    }
    // The -1 limit keeps empty trailing parts, so "a." becomes `a`.`` instead of losing the dot.
    // Embedded backticks are doubled: a`b becomes `a``b`.
    String[] parts = name.split("\\.", -1);
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < parts.length; i++) {
      if (i > 0) {
        builder.append('.');
      }
      builder.append('`').append(parts[i].replace("`", "``")).append('`');
    }
    return builder.toString();
  }

  /**
   * 将limit参数转换为整数文本
   */
  private static String toLimitValue(Object value) {
    // The value is trimmed and parsed, so " 20 " becomes "20". Null becomes the text "null" and
    // throws NumberFormatException, as does any non-integer, before any SQL is built.
    return String.valueOf(Long.parseLong(String.valueOf(value).trim()));
  }

  @Override
  public List<Map<String, Object>> querySampleCount(SampleDataCollectionVO sampleDataCollectionVO) {
    // Rows are counted on the client by fetching up to totalLimit rows. The count is therefore
    // capped: with a 500-row table and totalLimit 100, totalRows is 100.
    String sql = "select * from " + quoteIdentifier(sampleDataCollectionVO.getTableName())
        + " limit 0," + toLimitValue(sampleDataCollectionVO.getTotalLimit());
    List<Map<String, Object>> rowList = hiveJdbcConnection.queryList(sql);
    // A null result gives an empty list, while an empty result gives a single map with totalRows
    // 0.
    if (!Optional.ofNullable(rowList).isPresent()) {
      return new ArrayList<>();
    }
    List<Map<String, Object>> mapList = new ArrayList<>();
    Map<String, Object> countMap = new HashMap<>();
    countMap.put("totalRows", rowList.size());
    mapList.add(countMap);
    return mapList;
  }

  @Override
  public boolean execute(String sql) {
    return hiveJdbcConnection.execute(sql);
  }

  @Override
  public boolean executeSqlOfType(String sql, IExecuteTypeEnum executeTypeEnum) {
    // Always returns false without running the statement.
    return false;
  }

  @Override
  public List<Map<String, Object>> executeQuery(String sql) {
    return hiveJdbcConnection.queryList(sql);
  }

  @Override
  public boolean updateTableCName(String tableName, String newTableComment) {
    // 转义注释中的反斜杠和单引号，避免破坏SQL字符串
    String escapedComment = newTableComment == null ? null
        : newTableComment.replace("\\", "\\\\").replace("'", "\\'");
    StringBuffer sqlBuffer = new StringBuffer();
    // The table name is backtick-quoted and the escaped comment sits inside single quotes. A null
    // comment is appended as the text null, so the table comment becomes that word.
    sqlBuffer.append("alter table ")
        .append(quoteIdentifier(tableName))
        .append(" SET TBLPROPERTIES('comment' = '")
        .append(escapedComment)
        .append("')");
    String sql = new String(sqlBuffer);
    return hiveJdbcConnection.execute(sql);
  }

  @Override
  public JSONObject getTableList(TableDto tableDto) {
    // Table listing and detail come from the metastore connection, not from JDBC.
    return hiveMetaStoreConnection.getTableList(tableDto);
  }

  @Override
  public JSONObject getTableDetail(String tableName) {
    return hiveMetaStoreConnection.getTableDetail(tableName);
  }

  @Override
  public ResultVO datasourceAddParamCheck(DatasourceDto datasourceDto) {
    // Only database, thrift host and thrift port are checked, in that order, and the first missing
    // one is reported. The JDBC host and port are not checked here.
    if (org.apache.commons.lang3.StringUtils.isEmpty(datasourceDto.getDatabase())) {
      return ResultVOUtil.error("数据库名不能为空");
    }
    if (org.apache.commons.lang3.StringUtils.isEmpty(datasourceDto.getThriftHost())) {
      return ResultVOUtil.error("thrift地址不能为空");
    }
    if (org.apache.commons.lang3.StringUtils.isEmpty(datasourceDto.getThriftPort())) {
      return ResultVOUtil.error("thrift端口不能为空");
    }
    return ResultVOUtil.success();
  }

  @Override
  public DatasourceDto buildConnectionParams(DatasourceDto datasourceDto) {
    StringBuffer urlBuffer = new StringBuffer();
    // Example: host h, port 10000, database d and connection params "a=b" give the HIVE prefix
    // followed by "h:10000/d?a=b". Blank params leave out the "?".
    urlBuffer.append(DatasourceUrlEnum.HIVE.getUrlPrefix())
        .append(datasourceDto.getHost()).append(":")
        .append(datasourceDto.getPort())
        .append("/")
        .append(datasourceDto.getDatabase());
    //判断有没有额外的连接参数
    if (!StringUtils.isBlank(datasourceDto.getConnectionParams())) {
      urlBuffer.append("?").append(datasourceDto.getConnectionParams());
    }
    datasourceDto.setDatasourceUrl(new String(urlBuffer));
    StringBuffer thriftBuffer = new StringBuffer();
    // The thrift URL is the metastore prefix plus thriftHost:thriftPort. The same dto is changed
    // and returned, not a copy.
    thriftBuffer.append(DatasourceUrlEnum.THRIFT_METASTORE.getUrlPrefix())
        .append(datasourceDto.getThriftHost()).append(":")
        .append(datasourceDto.getThriftPort());
    datasourceDto.setThriftUrl(new String(thriftBuffer));
    return datasourceDto;
  }

  @Override
  public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
    // Row counting is delegated to the JDBC connection, unlike querySampleCount, which counts
    // fetched rows here.
    return hiveJdbcConnection.tableTotalRowsCount(tableRowsCountDto);
  }

  @Override
  public boolean downloadFile(String bucketName, String filePath, String fileName,
      HttpServletResponse response, String protocol) {
    //HIVE不实现下载功能。
    return false;
  }

  @Override
  public List<Map<String, Object>> collectPartitionInfo() {
    // Partition information is not collected and returns null.
    return null;
  }

  @Override
  public ResultSetMetaData getResultSetMetaData(String sql) {
    // Delegated to the JDBC connection; the metastore connection is not involved.
    return hiveJdbcConnection.getResultSetMetaData(sql);
  }
}
