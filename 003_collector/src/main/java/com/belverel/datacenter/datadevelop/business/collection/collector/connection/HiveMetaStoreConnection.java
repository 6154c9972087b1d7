/*
 * Reads table and column metadata for one database from a Hive metastore over Thrift rather than
 * through JDBC. createConnection must run first, because it builds the HiveMetaStoreClient that
 * every query method dereferences; closeConnection drops it again. listTables fetches every table
 * object in the database, and its results are flattened either into plain row maps for collection
 * (queryTableInfoList, queryColumnInfoList) or into paged JSON for browsing (getTableList).
 * getTableDetail fetches a single table directly. Table comments come from the table parameter map
 * under "comment", and column lists combine storage columns with partition keys.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.connection;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.datasourcemanager.dto.TableDto;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.metastore.conf.MetastoreConf;
import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hive metastore 连接：通过 thrift 地址（datasourceDto 的 thriftUrl）读取库中表与字段的元数据
 */
public class HiveMetaStoreConnection extends AbstractConnection {

    private static final Logger log = LoggerFactory.getLogger(HiveMetaStoreConnection.class);

    /**
     * Key of the table comment in the metastore parameters, also reused as the output key in the
     * row maps.
     */
    private static final String COMMENT = "comment";

    private final DatasourceDto datasourceDto;

    /**
     * Null until createConnection succeeds, and null again after closeConnection.
     */
    private HiveMetaStoreClient client;

    public HiveMetaStoreConnection(DatasourceDto connectionConfig) {
        this.datasourceDto = connectionConfig;
    }

    @Override
    public Boolean createConnection() {
        try {
            // Starts from the default metastore settings and overrides only the Thrift URIs, so
            // every other option keeps its default.
            Configuration conf = MetastoreConf.newMetastoreConf();
            MetastoreConf.setVar(conf, MetastoreConf.ConfVars.THRIFT_URIS, datasourceDto.getThriftUrl());
            client = new HiveMetaStoreClient(conf);
            return true;
        } catch (Exception e) {
            log.error("HiveMetaStore create connection error!", e);
            return false;
        }
    }

    @Override
    public Boolean closeConnection() {
        // A second call finds client null and just returns true.
        if (Optional.ofNullable(client).isPresent()) {
            client.close();
            client = null;
        }
        return true;
    }

    @Override
    public String getCatalog() {
        // The catalog here is the Hive database name from the data source, used as the dbName in
        // both listTables and getTableDetail.
        return datasourceDto.getDatabase();
    }

    /**
     * 库中全部表的信息
     *
     * @return 每表一行：tableName、catalog、owner、tableType、comment、totalSize、numRows、retention、视图语句、
     * 存储格式、分桶数、是否压缩、存储位置、lastAccessTime（毫秒，未访问过时无此项）
     */
    public List<Map<String, Object>> queryTableInfoList() {
        List<Map<String, Object>> rowList = new ArrayList<>();
        for (Table table : this.listTables()) {
            Map<String, Object> row = new HashMap<>();
            // Missing parameters become an empty map, so comment, totalSize and numRows come out
            // null instead of throwing.
            Map<String, String> parameters = Optional.ofNullable(table.getParameters()).orElseGet(HashMap::new);
            row.put("tableName", table.getTableName());
            row.put("catalog", table.getDbName());
            row.put("owner", table.getOwner());
            row.put("tableType", table.getTableType());
            row.put(COMMENT, parameters.get(COMMENT));
            // totalSize and numRows are stored as the raw parameter strings, not parsed into
            // numbers.
            row.put("totalSize", parameters.get("totalSize"));
            row.put("numRows", parameters.get("numRows"));
            row.put("retention", table.getRetention());
            row.put("viewExpandedText", table.getViewExpandedText());
            row.put("viewOriginalText", table.getViewOriginalText());
            StorageDescriptor sd = table.getSd();
            // Storage keys are added only when a storage descriptor exists, so rows for such
            // tables may lack them.
            if (Optional.ofNullable(sd).isPresent()) {
                row.put("numBuckets", sd.getNumBuckets());
                row.put("inputFormat", sd.getInputFormat());
                row.put("outputFormat", sd.getOutputFormat());
                row.put("compressed", sd.isCompressed());
                row.put("location", sd.getLocation());
            }
            // Metastore times are epoch seconds; the L makes the product a long so the int does
            // not overflow, e.g. 1700000000 becomes 1700000000000, and 0 leaves the key out.
            if (table.getLastAccessTime() > 0) {
                row.put("lastAccessTime", table.getLastAccessTime() * 1000L);
            }
            rowList.add(row);
        }
        return rowList;
    }

    /**
     * 库中全部表的字段（含分区字段）
     *
     * @return 每字段一行：tableName、name、type、comment
     */
    public List<Map<String, Object>> queryColumnInfoList() {
        List<Map<String, Object>> rowList = new ArrayList<>();
        // One row per column of every table, partition keys included, so the row count is the
        // total number of columns across all tables.
        for (Table table : this.listTables()) {
            for (FieldSchema field : this.allColumns(table)) {
                Map<String, Object> row = new HashMap<>();
                row.put("tableName", table.getTableName());
                row.put("name", field.getName());
                row.put("type", field.getType());
                row.put(COMMENT, field.getComment());
                rowList.add(row);
            }
        }
        return rowList;
    }

    @Override
    public JSONObject getTableList(TableDto tableDto) {
        JSONObject jsonObject = new JSONObject();
        JSONArray tableJsonArray = new JSONArray();
        // The defaults are set before the try, so on failure the caller still gets all four keys,
        // with whatever had been filled before the error.
        jsonObject.put("page", tableDto.getPage());
        jsonObject.put("pageSize", tableDto.getPageSize());
        jsonObject.put("totalRows", 0);
        jsonObject.put("tableList", tableJsonArray);
        try {
            List<Table> tables = this.listTables();
            // The keyword test is a case-sensitive substring match on the name or comment;
            // commons-lang3 contains gives false for null, so a table without a comment can match
            // only by its name.
            if (!StringUtils.isEmpty(tableDto.getKeywords())) {
                tables = tables.stream()
                               .filter(table -> StringUtils.contains(table.getTableName(), tableDto.getKeywords())
                                       || StringUtils.contains(this.tableComment(table), tableDto.getKeywords()))
                               .collect(Collectors.toList());
            }
            // Counts the filtered tables before paging, so it reflects all matches, not just the
            // current page.
            jsonObject.put("totalRows", tables.size());
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Pages are 1-based: page 3 with pageSize 20 skips (3-1)*20 = 40 tables and takes up
            // to 20, and the long cast keeps the product from overflowing int.
            tables.stream()
                  .skip((long) (tableDto.getPage() - 1) * tableDto.getPageSize())
                  .limit(tableDto.getPageSize())
                  .forEach(table -> {
                      JSONObject curJSONObject = new JSONObject();
                      curJSONObject.put("datasourceId", datasourceDto.getDatasourceId());
                      curJSONObject.put("datasourceName", datasourceDto.getDatasourceName());
                      curJSONObject.put("datasourceCname", datasourceDto.getDatasourceCname());
                      curJSONObject.put("dataType", datasourceDto.getDataType());
                      curJSONObject.put("datasourceOrigin", datasourceDto.getDatasourceOrigin());
                      curJSONObject.put("tableName", table.getTableName());
                      curJSONObject.put("tableCname", this.tableComment(table));
                      // createTime is in epoch seconds; it is scaled to milliseconds and formatted
                      // in the JVM's default time zone.
                      curJSONObject.put("tableCreateTime", simpleDateFormat.format(new Date(table.getCreateTime() * 1000L)));
                      tableJsonArray.add(curJSONObject);
                  });
        } catch (Exception e) {
            log.error("HiveMetaStore getTableList error!", e);
        }
        return jsonObject;
    }

    @Override
    public JSONObject getTableDetail(String tableName) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Fetches only the named table; on any error the partly built object is returned and
            // the error is only logged.
            Table table = client.getTable(this.getCatalog(), tableName);
            jsonObject.put("datasourceId", datasourceDto.getDatasourceId());
            jsonObject.put("datasourceName", datasourceDto.getDatasourceName());
            jsonObject.put("datasourceCname", datasourceDto.getDatasourceCname());
            jsonObject.put("tableName", table.getTableName());
            jsonObject.put("tableCname", this.tableComment(table));
            // Partition keys are fetched separately so that each merged column can be flagged:
            // partitionKey holds the column name for a partition column and "" otherwise.
            List<FieldSchema> partitionKeys = Optional.ofNullable(table.getPartitionKeys()).orElseGet(ArrayList::new);
            JSONArray columnJsonArray = new JSONArray();
            for (FieldSchema field : this.allColumns(table)) {
                JSONObject curJSONObject = new JSONObject();
                curJSONObject.put("columnName", field.getName());
                curJSONObject.put("columnComment", field.getComment());
                curJSONObject.put("columnType", field.getType());
                // Set to empty strings so these keys are present but carry no value.
                curJSONObject.put("isPrimary", "");
                curJSONObject.put("isNullable", "");
                curJSONObject.put("partitionKey", partitionKeys.contains(field) ? field.getName() : "");
                columnJsonArray.add(curJSONObject);
            }
            jsonObject.put("columnList", columnJsonArray);
        } catch (Exception e) {
            log.error("HiveMetaStore getTableDetail error!", e);
        }
        return jsonObject;
    }

    /**
     * 库中全部表
     */
    private List<Table> listTables() {
        try {
            String database = this.getCatalog();
            // Two round trips, first all table names and then the full Table objects for them; the
            // checked TException is wrapped as a RuntimeException, which getTableList catches but
            // both query list methods pass on to their caller.
            return client.getTableObjectsByName(database, client.getAllTables(database));
        } catch (TException e) {
            throw new RuntimeException("HiveMetaStore list tables error", e);
        }
    }

    /**
     * 表的普通字段与分区字段
     */
    private List<FieldSchema> allColumns(Table table) {
        // Storage columns come first and partition keys after; a null descriptor, column list or
        // key list just adds nothing, so the result can be empty but is never null.
        List<FieldSchema> fields = new ArrayList<>();
        if (Optional.ofNullable(table.getSd()).isPresent() && Optional.ofNullable(table.getSd().getCols()).isPresent()) {
            fields.addAll(table.getSd().getCols());
        }
        if (Optional.ofNullable(table.getPartitionKeys()).isPresent()) {
            fields.addAll(table.getPartitionKeys());
        }
        return fields;
    }

    private String tableComment(Table table) {
        // Null when the table has no parameters or no comment entry.
        return Optional.ofNullable(table.getParameters()).map(parameters -> parameters.get(COMMENT)).orElse(null);
    }
}
