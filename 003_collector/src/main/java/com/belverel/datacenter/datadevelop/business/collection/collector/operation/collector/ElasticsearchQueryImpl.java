/*
 * Collects Elasticsearch metadata for the collection framework using two connections built from
 * one datasource: a REST connection answers the _cat/indices listing, and a high-level connection
 * serves column rows, DDL, sample rows, counts and statement execution. queryTableInfo filters
 * indices by the collect configuration and attaches Chinese names fetched once from the meta
 * service through getAllIndexConfig. It also parses creation dates, then fetches the DDL of every
 * kept index in one batch call. queryColumnInfo applies the same table-name filter to per-column
 * rows and turns boolean mapping flags into 0/1. closeConnection tolerates the null fields left by
 * the no-arg constructor.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector;

import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.client.MetaClient;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionFactory;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionType;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ElasticsearchHighLevelConnection;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ElasticsearchRestConnection;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.IExecuteTypeEnum;
import com.belverel.datacenter.datadevelop.business.collection.collector.filter.CommonICollectFilter;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.datacenter.datadevelop.business.util.utils.BeanFactoryUtils;
import com.belverel.datacenter.datadevelop.business.util.utils.ResultVOUtil;
import com.belverel.datacenter.datadevelop.business.util.utils.StringUtils;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.datasourcemanager.dto.TableDto;
import com.belverel.entity.datasourcemanager.enums.DatasourceUrlEnum;
import com.belverel.entity.metadata.IndexConfig;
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
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

/**
 * ElasticsearchQueryImpl
 * 采集 es 元数据
 */
public class ElasticsearchQueryImpl extends AbstractCollector {

    /**
     * Used for column rows, DDL, sample data, row counts and statement execution; the REST
     * connection below serves only the index listing and the connection lifecycle.
     */
    private ElasticsearchHighLevelConnection highLevelConnection;
    private ElasticsearchRestConnection restConnection;
    private DatasourceDto datasourceDto;
    /**
     * Obtained from the bean factory in the constructor, so building an instance needs a running
     * application context; only getAllIndexConfig reads it.
     */
    private MetaClient metaClient;

    public ElasticsearchQueryImpl(DatasourceDto datasourceDto) {
        // Both connections are built from the same DatasourceDto.
        this.highLevelConnection = (ElasticsearchHighLevelConnection) ConnectionFactory.build(ConnectionType.ElasticsearchHighClient, datasourceDto);
        this.restConnection = (ElasticsearchRestConnection) ConnectionFactory.build(ConnectionType.ElasticsearchRestClient, datasourceDto);
        this.datasourceDto = datasourceDto;
        this.metaClient = BeanFactoryUtils.getBean(MetaClient.class);
    }

    /**
     * Leaves every field null, so such an instance suits only methods that do not touch the
     * fields, such as buildConnectionParams, or closeConnection, which null-checks them.
     */
    public ElasticsearchQueryImpl() {
    }

    @Override
    public List<TableCollectDto> queryTableInfo(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // The _cat/indices columns by short name are h health, s status, i index name, id index
        // UUID, p primary shards, r replicas, dc document count, cds creation date string and ss
        // store size; format=json returns one map per index keyed by these short names.
        String sql = "/_cat/indices?h=h,s,i,id,p,r,dc,cds,ss&format=json";
        List<Map<String, Object>> rowList = this.restConnection.queryTableInfoList(sql);
        // No response or no indices yields null, whereas indices that all fail the filter yield an
        // empty list.
        if (!Optional.ofNullable(rowList).isPresent() || rowList.size() == 0) {
            return null;
        }
        List<TableCollectDto> resultList = new ArrayList<>();
        Iterator<Map<String, Object>> iterator = rowList.iterator();

        // Loaded once before the loop, so the meta service is queried a single time per call
        // rather than once per index.
        Map<String, IndexConfig> allIndexConfig = getAllIndexConfig();
        while (iterator.hasNext()) {
            Map<String, Object> curMap = iterator.next();
            // tableNameFilter returns true for indices to keep; rejected rows are also removed
            // from rowList in place, so the connection's list ends up holding only kept rows.
            Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("i")));
            if (!isFiltered) {
                iterator.remove();
                continue;
            }
            TableCollectDto curItem = new TableCollectDto();
            curItem.setDatasourceId(this.datasourceDto.getDatasourceId())
                    .setHealth(StringUtils.getNotNullValue(curMap.get("h")))
                    .setStatus(StringUtils.getNotNullValue(curMap.get("s")))
                    .setTableName(StringUtils.getNotNullValue(curMap.get("i")))
                    .setIndexId(StringUtils.getNotNullValue(curMap.get("id")))
                    .setPri(StringUtils.getNotNullValue(curMap.get("p")))
                    .setRep(StringUtils.getNotNullValue(curMap.get("r")))
                    .setDocsCount(StringUtils.getNotNullValue(curMap.get("dc")))
                    .setStoreSize(StringUtils.getNotNullValue(curMap.get("ss")));

            IndexConfig indexConfig = allIndexConfig.get(curItem.getTableName());
            // For example, index orders with a configured Chinese name gets that name; with no
            // config or a blank name, it falls back to orders.
            String tableCname = null != indexConfig && !(StringUtils.isBlank(indexConfig.getIndexNameCn())) ? indexConfig.getIndexNameCn() : curItem.getTableName();
            curItem.setTableCname(tableCname);
            String cds = StringUtils.getNotNullValue(curMap.get("cds"));
            if (!Optional.ofNullable(cds).isPresent()) {
                curItem.setCreationDate(null);
            } else {
                // The pattern treats the trailing Z as literal text, so the parsed LocalDateTime
                // carries no zone; a string in any other shape makes parse throw a
                // DateTimeParseException and ends the whole call.
                DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                LocalDateTime createTime = LocalDateTime.parse(cds, timeFormatter);
                curItem.setCreationDate(createTime);
            }

            resultList.add(curItem);
        }
        // Makes one batched DDL request for all kept index names instead of one per index; the
        // returned map is looked up by index name.
        if (resultList.size() > 0) {
            String[] tableNames = resultList.stream().map(item -> item.getTableName()).collect(Collectors.toList()).toArray(new String[resultList.size()]);
            Map<String, String> ddlMap = highLevelConnection.queryDdl(tableNames);
            resultList.forEach(item -> {
                // The DDL text is wrapped in double quotes before it is stored.
                item.setDdl("\"" + ddlMap.get(item.getTableName()) + "\"");
            });
        }
        return resultList;
    }

    /**
     * 查询es索引配置
     */
    private Map<String, IndexConfig> getAllIndexConfig() {
        Map<String, IndexConfig> map = new HashMap<>();
        ResultVO<List<IndexConfig>> indexConfigRes = metaClient.queryAllEsIndexConfig();
        // A failed call or missing data yields an empty map, so every index falls back to its own
        // name for the Chinese name.
        if (indexConfigRes.isSuccess() && null != indexConfigRes.getData()) {
            List<IndexConfig> data = indexConfigRes.getData();
            // Keyed by index name; when two configs share a name, the merge function keeps the
            // later one.
            return data.stream().collect(Collectors.toMap(IndexConfig::getIndexName, v -> v, (k1, k2) -> k2));
        }
        return map;
    }

    @Override
    public List<TableColumnsCollectDto> queryColumnInfo(List<CollectConfigDto> configList) {
        CommonICollectFilter commonCollectFilter = new CommonICollectFilter(configList);
        // The string * is the only argument given to the column query; table filtering happens
        // afterwards in the loop below.
        String sql = "*";
        List<Map<String, Object>> rowList = this.highLevelConnection.queryColumnInfoList(sql);
        // Only a null result returns null; an empty list gives an empty result.
        if (!Optional.ofNullable(rowList).isPresent()) {
            return null;
        }
        List<TableColumnsCollectDto> resultList = new ArrayList<>();
        Iterator<Map<String, Object>> iterator = rowList.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> curMap = iterator.next();
            // Each row describes one column and carries its own tableName, so the filter runs per
            // column row; rejected rows are removed from rowList in place.
            Boolean isFiltered = commonCollectFilter.tableNameFilter(StringUtils.getNotNullValue(curMap.get("tableName")));
            if (!isFiltered) {
                iterator.remove();
                continue;
            }
            TableColumnsCollectDto curItem = new TableColumnsCollectDto();
            // The flags index, fielddata, eager_global_ordinals, ignore_malformed and store go
            // through Boolean.valueOf, which is true only for a case-insensitive "true": "TRUE"
            // becomes 1, while "false", "yes" or an empty value become 0. All other attributes
            // stay strings.
            curItem.setDatasourceId(datasourceDto.getDatasourceId())
                    .setMetadataTableName(StringUtils.getNotNullValue(curMap.get("tableName")))
                    .setName(StringUtils.getNotNullValue(curMap.get("columnName")))
                    .setCname(StringUtils.getNotNullValue(curMap.get("columnCname"))) //配置的列中文名
                    .setDataType(StringUtils.getNotNullValue(curMap.get("type")))
                    .setFields(StringUtils.getNotNullValue(curMap.get("fields")))
                    .setAnalyzer(StringUtils.getNotNullValue(curMap.get("analyzer")))
                    .setBoost(StringUtils.getNotNullValue(curMap.get("boost")))
                    .setDynamic(StringUtils.getNotNullValue(curMap.get("dynamic")))
                    //es._source-properties字段属性
                    .setCopyTo(StringUtils.getNotNullValue(curMap.get("copy_to")))
                    .setIndex(Boolean.valueOf(StringUtils.getNotNullValue(curMap.get("index"))) ? 1 : 0)//0-否，1-是
                    .setFieldData(Boolean.valueOf(StringUtils.getNotNullValue(curMap.get("fielddata"))) ? 1 : 0)
                    .setEagerGlobalOrdinals(Boolean.valueOf(StringUtils.getNotNullValue(curMap.get("eager_global_ordinals"))) ? 1 : 0)
                    .setFormat(StringUtils.getNotNullValue(curMap.get("format")))
                    .setProperties(StringUtils.getNotNullValue(curMap.get("properties")))
                    .setNormalizer(StringUtils.getNotNullValue(curMap.get("normalizer")))
                    .setIgnoreAbove(StringUtils.getNotNullValue(curMap.get("ignore_above")))
                    .setNullValue(StringUtils.getNotNullValue(curMap.get("null_value")))
                    .setIgnoreMalformed(Boolean.valueOf(StringUtils.getNotNullValue(curMap.get("ignore_malformed"))) ? 1 : 0)
                    .setPositionIncrementGap(StringUtils.getNotNullValue(curMap.get("position_increment_gap")))
                    .setSearchAnalyzer(StringUtils.getNotNullValue(curMap.get("search_analyzer")))
                    .setStore(Boolean.valueOf(StringUtils.getNotNullValue(curMap.get("store"))) ? 1 : 0)
                    .setTermVector(StringUtils.getNotNullValue(curMap.get("term_vector")));
            resultList.add(curItem);
        }
        return resultList;
    }

    @Override
    public List<TablePrimaryKeyCollectDto> queryPrimaryKey(List<CollectConfigDto> configList) {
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
        // Single-index DDL goes straight to the high-level connection, without the quoting applied
        // in queryTableInfo.
        return this.highLevelConnection.queryDdl(tableName);
    }

    @Override
    public List<Map<String, Object>> querySampleData(SampleDataCollectionVO sampleDataCollectionVO) {
        // Start and end rows are turned into strings before they reach the high-level connection.
        List<Map<String, Object>> rowList = this.highLevelConnection.querySampleData(sampleDataCollectionVO.getTableName(),
                StringUtils.getNotNullValue(sampleDataCollectionVO.getStartRow()),
                StringUtils.getNotNullValue(sampleDataCollectionVO.getEndRow()));
        // A null or empty result becomes a new empty list, so callers never receive null.
        if (Optional.ofNullable(rowList).isPresent() && rowList.size() != 0) {
            return rowList;
        }
        return new ArrayList<>();
    }

    @Override
    public boolean createConnection() {
        // The && short-circuits: if the high-level connection fails to open, the REST connection
        // is never attempted and false is returned.
        return this.highLevelConnection.createConnection() && this.restConnection.createConnection();
    }

    @Override
    public boolean closeConnection() {
        boolean highLevelConnectionClosed = true;
        boolean restConnectionClosed = true;
        // These null checks let this method run on an instance made by the no-arg constructor.
        if (Optional.ofNullable(this.highLevelConnection).isPresent()) {
            this.highLevelConnection.closeConnection();
        }
        if (Optional.ofNullable(this.restConnection).isPresent()) {
            this.restConnection.closeConnection();
        }
        return highLevelConnectionClosed && restConnectionClosed;
    }

    @Override
    public List<Map<String, Object>> querySampleCount(SampleDataCollectionVO sampleDataCollectionVO) {
        List<Map<String, Object>> rowList = this.highLevelConnection.querySampleCount(sampleDataCollectionVO.getTableName());
        // Only null is replaced with an empty list; any other result, empty or not, is returned as
        // is.
        if (!Optional.ofNullable(rowList).isPresent()) {
            return new ArrayList<>();
        }
        return rowList;
    }

    @Override
    public boolean execute(String sql) {
        return false;
    }

    @Override
    public boolean executeSqlOfType(String sql, IExecuteTypeEnum executeTypeEnum) {
        // The execute type is handed to the high-level connection together with the statement.
        return this.highLevelConnection.execute(sql, executeTypeEnum);
    }

    @Override
    public List<Map<String, Object>> executeQuery(String sql) {
        // Returns the connection's rows unchanged; unlike querySampleData, it does not turn null
        // into an empty list.
        return this.highLevelConnection.queryList(sql);
    }

    /**
     * 修改表或schema中文名或备注
     *
     * @param newTableComment 指定表或schema中文名
     */
    @Override
    public boolean updateTableCName(String tableName, String newTableComment) {
        return false;
    }

    @Override
    public JSONObject getTableList(TableDto tableDto) {
        return highLevelConnection.getTableList(tableDto);
    }

    @Override
    public JSONObject getTableDetail(String tableName) {
        return highLevelConnection.getTableDetail(tableName);
    }

    @Override
    public ResultVO datasourceAddParamCheck(DatasourceDto datasourceDto) {
        // Applies no Elasticsearch-specific checks, so every datasource passes.
        return ResultVOUtil.success();
    }

    @Override
    public DatasourceDto buildConnectionParams(DatasourceDto datasourceDto) {
        // For example, host es01 and port 9200 give the ELASTICSEARCH URL prefix followed by
        // es01:9200; the DTO passed in is updated and returned, not copied.
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(DatasourceUrlEnum.ELASTICSEARCH.getUrlPrefix())
                .append(datasourceDto.getHost()).append(":")
                .append(datasourceDto.getPort());
        datasourceDto.setDatasourceUrl(new String(urlBuffer));
        return datasourceDto;
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        // The count comes from the high-level connection, which receives the whole
        // TableRowsCountDto.
        return this.highLevelConnection.tableTotalRowsCount(tableRowsCountDto);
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
        return null;
    }
}
