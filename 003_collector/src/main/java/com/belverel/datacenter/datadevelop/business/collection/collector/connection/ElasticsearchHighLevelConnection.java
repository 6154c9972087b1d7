/*
 * Wraps an Elasticsearch REST high-level client in the shared connection abstraction, so the
 * collector can list, describe, sample and count indices as if they were tables, run JSON search
 * bodies and create indices. createConnection must run first: it builds the client from the
 * datasource URL list and credentials, stores it in a field and pings the cluster. The query
 * methods then call that client directly. On failure queryList and createIndex throw, while the
 * others log and return null, an empty result or a partly filled object. Index and column display
 * names come from metadata configs fetched through a MetaClient bean, keyed by index name or
 * "index_column", and fall back to the raw name when missing or blank. The JDBC-style members
 * (single-argument execute, catalog, row count, file download, Connection and ResultSetMetaData)
 * return fixed false or null values.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.connection;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.client.MetaClient;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.ElasticsearchExecuteTypeEnum;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.IExecuteTypeEnum;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.datacenter.datadevelop.business.util.utils.BeanFactoryUtils;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.datasourcemanager.dto.TableDto;
import com.belverel.entity.metadata.IndexColConfig;
import com.belverel.entity.metadata.IndexConfig;
import com.belverel.entity.metadata.collection.TableRowsCountDto;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.action.admin.indices.alias.get.GetAliasesRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.GetAliasesResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.CountRequest;
import org.elasticsearch.client.core.CountResponse;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.CreateIndexResponse;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.client.indices.GetIndexResponse;
import org.elasticsearch.client.indices.GetMappingsRequest;
import org.elasticsearch.client.indices.GetMappingsResponse;
import org.elasticsearch.cluster.metadata.AliasMetaData;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.DeprecationHandler;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.SearchModule;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * elastic high level rest client
 */
public class ElasticsearchHighLevelConnection extends AbstractConnection {

    private static final Logger log = LoggerFactory.getLogger(ElasticsearchHighLevelConnection.class);
    /**
     * Null until createConnection assigns it; testConnection, closeConnection and getTableDetail
     * check for null before use.
     */
    private RestHighLevelClient highLevelClient;

    /**
     * Supplies the URL list and credentials for the client, and the id, name and type fields
     * copied into every table listing and detail object.
     */
    private final DatasourceDto datasourceDto;
    /**
     * Fetched from the application bean factory in the constructor; it is the only source of the
     * index and column display-name configs.
     */
    private final MetaClient metaClient;

    /**
     * Only stores the config and looks up the MetaClient bean; no network call happens until
     * createConnection.
     */
    public ElasticsearchHighLevelConnection(DatasourceDto connectionConfig) {
        this.datasourceDto = connectionConfig;
        this.metaClient = BeanFactoryUtils.getBean(MetaClient.class);
    }

    /**
     * create connection
     */
    @Override
    public Boolean createConnection() {
        // The try also covers client construction, so a URL list that splitElasticUrl rejects,
        // which getHighLevelClient turns into a RuntimeException, ends here as false.
        try {
            this.highLevelClient = getHighLevelClient(datasourceDto);
            // The ping decides the result, but the client stays in the field even when the ping
            // fails, so closeConnection still releases it.
            boolean testResult = testConnection();
            if (!testResult) {
                log.error("HighLevelClient create connection error!");
            }
            return testResult;
        } catch (Exception e) {
            log.error("HighLevelClient create connection error!");
            return false;
        }
    }

    /**
     * get elastic high level rest client
     *
     * @param datasourceDto datasource config
     * @return elastic high level rest client
     */
    private RestHighLevelClient getHighLevelClient(DatasourceDto datasourceDto) {
        // A null array means at least one comma-separated entry failed validation; the whole
        // datasource is then rejected.
        HttpHost[] httpHosts = splitElasticUrl(datasourceDto.getDatasourceUrl());
        if (null == httpHosts) {
            throw new RuntimeException();
        }
        // One username and password pair is applied to every host and realm through AuthScope.ANY.
        final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(datasourceDto.getDatasourceUsername(),
                        datasourceDto.getDatasourcePassword()));
        // Each of the three timeouts is overwritten with -1, replacing the values the builder
        // would otherwise apply to connecting, reading and leasing a pooled connection.
        RestClientBuilder builder = RestClient.builder(httpHosts)
                .setRequestConfigCallback(requestConfigBuilder -> {
                    //连接超时时间
                    requestConfigBuilder.setConnectTimeout(-1);
                    //读取超时时间
                    requestConfigBuilder.setSocketTimeout(-1);
                    //请求连接池超时时间
                    requestConfigBuilder.setConnectionRequestTimeout(-1);
                    return requestConfigBuilder;
                })
                .setHttpClientConfigCallback(httpClientBuilder -> {
                    // With auth caching disabled, the client keeps no auth scheme between requests
                    // and answers each server challenge from the credentials provider.
                    httpClientBuilder.disableAuthCaching();
                    return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                });
        return new RestHighLevelClient(builder);
    }

    /**
     * split elastic url for HttpHost
     *
     * @param url elastic url
     * @return HttpHost array
     */
    private HttpHost[] splitElasticUrl(String url) {
        String[] urls = url.split(",");
        HttpHost[] httpHosts = new HttpHost[urls.length];
        int index = 0;
        for (String currentUrl : urls) {
            // The check only looks for the substring "http" anywhere in the entry; one entry
            // without it makes the whole list return null.
            boolean isScheme = currentUrl.contains("http") || currentUrl.contains("https");
            if (!isScheme) {
                return null;
            }
            String[] urlSchemas = currentUrl.split("://|:|/");
            boolean isNumeric = StringUtils.isNumeric(urlSchemas[2]);
            if (!isNumeric) {
                return null;
            }
            boolean isHost = StringUtils.isEmpty(urlSchemas[1]);
            if (isHost) {
                return null;
            }
            String hostname = urlSchemas[1];
            // isNumeric has already rejected empty strings, signs and non-digits, so valueOf can
            // fail here only when the digits exceed the int range.
            int port = Integer.valueOf(urlSchemas[2]);
            String scheme = urlSchemas[0];
            httpHosts[index++] = new HttpHost(hostname, port, scheme);
        }
        return httpHosts;
    }

    /**
     * Returns true only when a client exists and the cluster answers the ping; an IOException
     * counts as unreachable.
     */
    public boolean testConnection() {
        if (!Optional.ofNullable(highLevelClient).isPresent()) {
            return false;
        }
        try {
            return highLevelClient.ping(RequestOptions.DEFAULT);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * query elasticsearch sql (only support _search)
     *
     * @param sql query sql
     * @return search result
     */
    @Override
    public List<Map<String, Object>> queryList(String sql) {
        // Expects a search body with one extra "indexName" key, for example
        // {"indexName":"logs-*","query":{"match_all":{}},"size":5}; a blank body or missing index
        // name returns null.
        if (com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.isBlank(sql)) {
            log.error("query body is empty");
            return null;
        }
        // Malformed JSON throws from this parse, which sits outside the try below and so is not
        // logged or wrapped.
        JSONObject sqlBuild = JSON.parseObject(sql);
        String indexName = sqlBuild.getString("indexName");
        if (com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.isBlank(indexName)) {
            log.error("query es error, index is empty,sql|{}", sql);
            return null;
        }
        // The key is removed because SearchSourceBuilder.parseXContent rejects unknown top-level
        // keys; the rest must be a plain search source body.
        sqlBuild.remove("indexName");
        String query = JSON.toJSONString(sqlBuild);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // The registry built from a SearchModule lets the parser recognise named query and
        // aggregation types such as match, term or bool; parsing them needs these entries.
        SearchModule searchModule = new SearchModule(Settings.EMPTY, false, Collections.emptyList());
        NamedXContentRegistry namedXContentRegistry = new NamedXContentRegistry(searchModule.getNamedXContents());
        try (XContentParser parser = XContentFactory.xContent(XContentType.JSON).createParser(namedXContentRegistry,
                DeprecationHandler.THROW_UNSUPPORTED_OPERATION, query)) {
            searchSourceBuilder.parseXContent(parser);
            SearchRequest searchRequest = new SearchRequest();
            searchRequest.indices(indexName);
            // Lenient options ignore missing indices and expand wildcards to open indices, so a
            // pattern matching nothing gives an empty list instead of an error.
            searchRequest.indicesOptions(IndicesOptions.lenientExpandOpen());
            searchRequest.source(searchSourceBuilder);
            SearchResponse search = highLevelClient.search(searchRequest, RequestOptions.DEFAULT);
            SearchHits hits = search.getHits();
            List<Map<String, Object>> resultList = new ArrayList<>();
            // Only each hit's _source map is kept; ids, scores and aggregations are dropped, and
            // without a "size" key in the body Elasticsearch returns at most its default of 10
            // hits.
            for (SearchHit curHit : hits) {
                Map<String, Object> sourceAsMap = curHit.getSourceAsMap();
                resultList.add(sourceAsMap);
            }
            return resultList;
        } catch (Exception e) {
            log.error("execute ES query error!,query|{},e|{}", sql, e);
            // Every parse or search failure is rethrown as a RuntimeException with the original
            // cause.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * close client connection
     */
    @Override
    public Boolean closeConnection() {
        // Returns true when no client was ever created as well as after a successful close.
        try {
            if (Optional.ofNullable(highLevelClient).isPresent()) {
                highLevelClient.close();
            }
            return true;
        } catch (IOException e) {
            log.error("close elasticsearch error!");
            return false;
        }
    }

    /**
     * This overload has no request type to dispatch on and always returns false; work is done only
     * by the typed overload below.
     */
    @Override
    public boolean execute(String sql) {
        return false;
    }

    /**
     * execute elasticsearch api
     *
     * @param sql             api
     * @param executeTypeEnum put|post|delete
     * @return success|failed
     */
    @Override
    public boolean execute(String sql, IExecuteTypeEnum executeTypeEnum) {
        // Only ElasticsearchExecuteTypeEnum values are handled, and only PUT does anything: it
        // creates an index from the JSON body, so POST, DELETE, other types and null all give
        // false.
        if (Optional.ofNullable(executeTypeEnum).isPresent()
                && executeTypeEnum instanceof ElasticsearchExecuteTypeEnum) {
            ElasticsearchExecuteTypeEnum elasticsearchExecuteTypeEnum = (ElasticsearchExecuteTypeEnum) executeTypeEnum;
            switch (elasticsearchExecuteTypeEnum) {
                case PUT:
                    return createIndex(sql);
                case POST:
                    return Boolean.FALSE;
                case DELETE:
                    return Boolean.FALSE;
                default:
                    return Boolean.FALSE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * get the catalog of datasource
     *
     * @return table catalog
     */
    @Override
    public String getCatalog() {
        return null;
    }

    /**
     * get all index col config from metaClient
     *
     * @return index col config Map
     */
    private Map<String, IndexColConfig> getAllIndexColConfig() {
        // Keys join index and column with an underscore: index "orders", column "id" gives
        // "orders_id"; when two configs share a key the later one wins.
        Map<String, IndexColConfig> map = new HashMap<>();
        ResultVO<List<IndexColConfig>> indexColConfigRes = metaClient.queryAllEsIndexColConfig();
        // A failed call or null data yields an empty map, so every caller falls back to raw column
        // names.
        if (indexColConfigRes.isSuccess() && null != indexColConfigRes.getData()) {
            List<IndexColConfig> data = indexColConfigRes.getData();
            return data.stream().collect(Collectors.toMap(col -> col.getIndexName() + "_" + col.getColumnName(), v -> v, (k1, k2) -> k2));
        }
        return map;
    }

    /**
     * get all index config from metaClient
     *
     * @return index config Map
     */
    private Map<String, IndexConfig> getAllIndexConfig() {
        // Keyed by plain index name; a duplicate name keeps the later config, and a failed call
        // gives an empty map.
        Map<String, IndexConfig> map = new HashMap<>();
        ResultVO<List<IndexConfig>> indexConfigRes = metaClient.queryAllEsIndexConfig();
        if (indexConfigRes.isSuccess() && null != indexConfigRes.getData()) {
            List<IndexConfig> data = indexConfigRes.getData();
            return data.stream().collect(Collectors.toMap(IndexConfig::getIndexName, v -> v, (k1, k2) -> k2));
        }
        return map;
    }

    /**
     * get index column info
     *
     * @param args indexName
     * @return index column info
     */
    public List<Map<String, Object>> queryColumnInfoList(String... args) {
        // Only the first argument is used and it may be a wildcard pattern; the result has one row
        // per top-level mapping property of every matched index.
        String indexNamePattern = args[0];
        final GetMappingsRequest getMappingsRequest = new GetMappingsRequest();
        getMappingsRequest.indices(indexNamePattern);
        getMappingsRequest.indicesOptions(IndicesOptions.lenientExpandOpen());
        try {
            final GetMappingsResponse getMappingResponse = highLevelClient.indices().getMapping(getMappingsRequest, RequestOptions.DEFAULT);
            Map<String, MappingMetaData> allMappings = getMappingResponse.mappings();
            // No matching index or no mapping gives null rather than an empty list.
            if (!Optional.ofNullable(allMappings).isPresent() || allMappings.size() <= 0) {
                return null;
            }
            Map<String, IndexColConfig> allIndexColConfig = getAllIndexColConfig();
            List<Map<String, Object>> rowList = new ArrayList<>();
            allMappings.forEach((indexName, curMappingMetaData) -> {
                MappingMetaData indexMapping = allMappings.get(indexName);
                if (Optional.ofNullable(indexMapping).isPresent()) {
                    // Only top-level "properties" become rows; a nested object field stays one
                    // row, with its sub-properties kept inside its attributes.
                    Map<String, Object> properties = (Map<String, Object>) indexMapping.sourceAsMap().get("properties");
                    if (Optional.ofNullable(properties).isPresent()) {
                        properties.forEach((key, value) -> {
                            final Map<String, Object> curColumnMap = new HashMap<>();
                            curColumnMap.put("tableName", indexName);
                            String indexColKey = indexName + "_" + key;
                            curColumnMap.put("columnName", key);
                            IndexColConfig indexColConfig = allIndexColConfig.get(indexColKey);
                            // Uses the configured display name when present and non-blank,
                            // otherwise the field name, so "orders_id" without config shows as
                            // "id".
                            String columnCname = null != indexColConfig
                                    && !com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.isBlank(indexColConfig.getColumnNameCn()) ?
                                    indexColConfig.getColumnNameCn() : key;
                            curColumnMap.put("columnCname", columnCname);
                            if (Optional.ofNullable(value).isPresent()) {
                                // The property definition is converted through JSON into a plain
                                // map and each attribute is copied into the row:
                                // {"type":"keyword"} adds "type" = "keyword", and an attribute
                                // named like an earlier key overwrites it.
                                Map<String, Object> curPropertyMap
                                        = JSONObject.parseObject(JSON.toJSONString(value), new HashMap<String, Object>().getClass());
                                curPropertyMap.forEach((propertyKey, propertyValue) -> {
                                    curColumnMap.put(propertyKey, propertyValue);
                                });
                            }
                            rowList.add(curColumnMap);
                        });
                    }
                }
            });
            // Indices whose mappings have no properties produce no rows, and an all-empty result
            // returns null.
            return rowList.size() > 0 ? rowList : null;
        } catch (IOException | NullPointerException e) {
            log.debug("Get elasticsearch column error!");
            return null;
        }
    }

    /**
     * get index Sample Data
     *
     * @param args indexName pageNum pageSize
     * @return index Sample Data
     */
    public List<Map<String, Object>> querySampleData(String... args) {
        // Arguments are index name, document offset and hit count; fewer than three arguments
        // throws before any request is built.
        String indexName = args[0];
        String pageNum = args[1];
        String pageSize = args[2];
        if (StringUtils.isEmpty(indexName)) {
            return null;
        }
        SearchRequest searchRequest = new SearchRequest(indexName);
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        // The second argument goes straight into from as a document offset: ("logs","20","10")
        // skips 20 hits and returns the next 10; non-numeric values throw NumberFormatException
        // outside the try.
        searchSourceBuilder.from(Integer.valueOf(pageNum));
        searchSourceBuilder.size(Integer.valueOf(pageSize));
        searchSourceBuilder.query(QueryBuilders.matchAllQuery());
        searchRequest.source(searchSourceBuilder);
        // No lenient indices options are set here, so a missing index fails the search and the
        // catch returns null.
        SearchResponse search = null;
        try {
            search = highLevelClient.search(searchRequest, RequestOptions.DEFAULT);
            SearchHits hits = search.getHits();
            List<Map<String, Object>> resultList = new ArrayList<>();
            for (SearchHit curHit : hits) {
                Map<String, Object> sourceAsMap = curHit.getSourceAsMap();
                resultList.add(sourceAsMap);
            }
            return resultList;
        } catch (Exception e) {
            log.error("get elasticsearch sample data error!,{}", e);
            return null;
        }
    }

    /**
     * get document's count
     *
     * @param args index's name
     * @return document's count
     */
    public List<Map<String, Object>> querySampleCount(String... args) {
        // Returns a one-row list {"totalRows": n} with n as a long; an I/O failure returns an
        // empty list instead of null.
        String indexName = args[0];
        List<Map<String, Object>> resultMapList = new ArrayList<>();
        try {
            CountRequest countRequest = new CountRequest(indexName);
            // Lenient options mean a missing index does not raise an error.
            countRequest.indicesOptions(IndicesOptions.lenientExpandOpen());
            CountResponse countResponse = highLevelClient.count(countRequest, RequestOptions.DEFAULT);
            long count = countResponse.getCount();
            Map<String, Object> countMap = new HashMap<>();
            countMap.put("totalRows", count);
            resultMapList.add(countMap);
            return resultMapList;
        } catch (IOException e) {
            log.error("elasticsearch getSampleCount error!,{}", e);
            return resultMapList;
        }
    }

    /**
     * query index's aliases|settings|mapping
     *
     * @param tableName table name
     * @return index's aliases|settings|mapping | null
     */
    public String queryDdl(String tableName) {
        // Builds one JSON string with keys "mappings", "settings:" (colon included) and "aliases"
        // for a single index. A single String argument binds to this method, not to the varargs
        // overload below.
        Map<String, Object> ddlMap = new HashMap<>();
        GetMappingsRequest getMappingsRequest = new GetMappingsRequest();
        getMappingsRequest.indices(tableName);
        getMappingsRequest.indicesOptions(IndicesOptions.lenientExpandOpen());
        GetSettingsRequest getSettingsRequest = new GetSettingsRequest();
        getMappingsRequest.indices(tableName);
        getMappingsRequest.indicesOptions(IndicesOptions.lenientExpandOpen());
        GetAliasesRequest getAliasesRequest = new GetAliasesRequest();
        getAliasesRequest.indices(tableName);
        getAliasesRequest.indicesOptions(IndicesOptions.lenientExpandOpen());
        try {
            final GetMappingsResponse getMappingResponse = highLevelClient.indices().getMapping(getMappingsRequest, RequestOptions.DEFAULT);
            Map<String, MappingMetaData> allMappings = getMappingResponse.mappings();
            // The lookup needs the exact index name as a response key; a pattern or alias name
            // finds nothing, and the null pointer that follows makes the method return null.
            MappingMetaData mappingMetaData = allMappings.get(tableName);
            Map<String, Object> mappings = mappingMetaData.getSourceAsMap();
            ddlMap.put("mappings", mappings);
            GetSettingsResponse getSettingsResponse = highLevelClient.indices().getSettings(getSettingsRequest, RequestOptions.DEFAULT);
            Settings settings = getSettingsResponse.getIndexToSettings().get(tableName);
            // The settings' string form is parsed back into JSON, so the value is a structure
            // rather than a quoted string.
            ddlMap.put("settings:", JSON.parse(settings.toString()));
            GetAliasesResponse getAliasesResponse = highLevelClient.indices().getAlias(getAliasesRequest, RequestOptions.DEFAULT);
            Map<String, Set<AliasMetaData>> aliases = getAliasesResponse.getAliases();
            Set<AliasMetaData> aliasMetaData = aliases.get(tableName);
            JSONObject aliasesJsonObject = new JSONObject();
            // Each alias's string form is parsed as a JSON object and its top-level keys are
            // merged into one object, so a key repeated across aliases keeps the last value.
            for (AliasMetaData curMetadata : aliasMetaData) {
                JSONObject jsonObject = JSON.parseObject(curMetadata.toString());
                jsonObject.keySet().forEach(item -> {
                    aliasesJsonObject.put(item, jsonObject.get(item));
                });
            }
            ddlMap.put("aliases", aliasesJsonObject);
            return JSON.toJSONString(ddlMap);
        } catch (IOException | NullPointerException e) {
            log.info("elasticsearch get ddl error|{}", e);
            return null;
        }
    }

    /**
     * query index's aliases|settings|mapping
     *
     * @param tableNameList table name list
     * @return index's aliases|settings|mapping | null
     */
    public Map<String, String> queryDdl(String... tableNameList) {
        // Returns one entry per requested name, with null for any index whose mapping, settings or
        // aliases could not be read; one failure does not stop the others.
        HashMap<String, String> ddlMap = new HashMap<>();
        GetMappingsRequest getMappingsRequest = new GetMappingsRequest();
        getMappingsRequest.indices(tableNameList);
        getMappingsRequest.indicesOptions(IndicesOptions.lenientExpandOpen());
        GetSettingsRequest getSettingsRequest = new GetSettingsRequest();
        getMappingsRequest.indices(tableNameList);
        getMappingsRequest.indicesOptions(IndicesOptions.lenientExpandOpen());
        GetAliasesRequest getAliasesRequest = new GetAliasesRequest();
        getAliasesRequest.indices(tableNameList);
        getAliasesRequest.indicesOptions(IndicesOptions.lenientExpandOpen());
        // The same three requests cover the whole list and are resent on every pass, so n names
        // cost 3n cluster calls; each pass picks its own index out of the responses.
        for (String curTableName : tableNameList) {
            Map<String, Object> curDdlMap = new HashMap<>();
            try {
                final GetMappingsResponse getMappingResponse = highLevelClient.indices().getMapping(getMappingsRequest, RequestOptions.DEFAULT);
                Map<String, MappingMetaData> allMappings = getMappingResponse.mappings();
                MappingMetaData mappingMetaData = allMappings.get(curTableName);
                Map<String, Object> mappings = mappingMetaData.getSourceAsMap();
                curDdlMap.put("mappings", mappings);
                GetSettingsResponse getSettingsResponse = highLevelClient.indices().getSettings(getSettingsRequest, RequestOptions.DEFAULT);
                Settings settings = getSettingsResponse.getIndexToSettings().get(curTableName);
                // This overload parses settings with parseObject, so the stored value is always a
                // JSON object.
                curDdlMap.put("settings:", JSON.parseObject(settings.toString()));
                GetAliasesResponse getAliasesResponse = highLevelClient.indices().getAlias(getAliasesRequest, RequestOptions.DEFAULT);
                Map<String, Set<AliasMetaData>> aliases = getAliasesResponse.getAliases();
                Set<AliasMetaData> aliasMetaData = aliases.get(curTableName);
                JSONObject aliasesJsonObject = new JSONObject();
                for (AliasMetaData curMetadata : aliasMetaData) {
                    JSONObject jsonObject = JSON.parseObject(curMetadata.toString());
                    jsonObject.keySet().forEach(item -> {
                        aliasesJsonObject.put(item, jsonObject.get(item));
                    });
                }
                curDdlMap.put("aliases", aliasesJsonObject);
                ddlMap.put(curTableName, JSON.toJSONString(curDdlMap));
            } catch (IOException | NullPointerException e) {
                ddlMap.put(curTableName, null);
            }
        }
        return ddlMap;
    }

    /**
     * 创建索引
     *
     * @param sql index body (settings|mappings|aliases) in JSON, with the index name in indexName
     * @return whether the creation was acknowledged by the cluster and shards
     */
    private boolean createIndex(String sql) {
        // The body is an index definition plus "indexName"; the name is removed so the remaining
        // settings, mappings and aliases form the create-index source.
        try {
            JSONObject body = JSON.parseObject(sql);
            CreateIndexRequest createIndexRequest = new CreateIndexRequest((String) body.remove("indexName"));
            createIndexRequest.source(JSON.toJSONString(body), XContentType.JSON);
            // The cluster has five seconds to acknowledge; if it does not, acknowledged is false
            // and this method returns false even if the index is created later.
            createIndexRequest.setTimeout(TimeValue.timeValueSeconds(5));
            CreateIndexResponse createIndexResponse = highLevelClient.indices().create(createIndexRequest, RequestOptions.DEFAULT);
            boolean acknowledged = createIndexResponse.isAcknowledged();
            boolean shardsAcknowledged = createIndexResponse.isShardsAcknowledged();
            // Both the master acknowledgement and the shard-copy acknowledgement must hold for
            // true.
            return acknowledged && shardsAcknowledged;
        } catch (Exception e) {
            // Every failure, including an index that already exists or unparsable JSON, is
            // rethrown wrapped in a RuntimeException, and execute passes it on.
            throw new RuntimeException(e);
        }
    }

    /**
     * get index lists
     *
     * @param tableDto page pageSize keywords
     * @return index lists
     */
    @Override
    public JSONObject getTableList(TableDto tableDto) {
        // The result is prefilled with page, pageSize, totalRows 0 and an empty list, so an I/O
        // failure still returns a complete empty page.
        JSONObject jsonObject = new JSONObject();
        JSONArray tableJsonArray = new JSONArray();
        jsonObject.put("page", tableDto.getPage());
        jsonObject.put("pageSize", tableDto.getPageSize());
        jsonObject.put("totalRows", 0);
        jsonObject.put("tableList", tableJsonArray);
        GetIndexRequest getIndexRequest = null;
        if (StringUtils.isEmpty(tableDto.getKeywords())) {
            getIndexRequest = new GetIndexRequest("*");
        } else {
            // Keywords are wrapped in wildcards for substring matching: "order" becomes "*order*"
            // and also matches "sales_orders".
            getIndexRequest = new GetIndexRequest("*" + tableDto.getKeywords() + "*");
        }
        // Default settings are left out of the response because only the index names are used.
        getIndexRequest.includeDefaults(false);
        GetIndexResponse getIndexResponse = null;
        try {
            getIndexResponse = highLevelClient.indices().get(getIndexRequest, RequestOptions.DEFAULT);
            String[] indices = getIndexResponse.getIndices();
            // Display-name configs are fetched once per listing, after the index call succeeds.
            Map<String, IndexConfig> allIndexConfig = getAllIndexConfig();
            jsonObject.put("totalRows", indices.length);
            // Pages are 1-based: page 3 with size 10 covers positions 20 to 29, capped at the
            // index count; page 0 gives a negative start and an ArrayIndexOutOfBoundsException,
            // which is not caught.
            for (int i = (tableDto.getPage() - 1) * tableDto.getPageSize();
                 i < tableDto.getPage() * tableDto.getPageSize() && i < indices.length;
                 i++) {
                String indexName = indices[i];
                JSONObject curJSONObject = new JSONObject();
                curJSONObject.put("datasourceId", datasourceDto.getDatasourceId());
                curJSONObject.put("datasourceName", datasourceDto.getDatasourceName());
                curJSONObject.put("datasourceCname", datasourceDto.getDatasourceCname());
                curJSONObject.put("dataType", datasourceDto.getDataType());
                curJSONObject.put("datasourceOrigin", datasourceDto.getDatasourceOrigin());
                curJSONObject.put("tableName", indexName);
                IndexConfig indexConfig = allIndexConfig.get(indexName);
                String tableCname = null != indexConfig
                        && !com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.isBlank(indexConfig.getIndexNameCn()) ?
                        indexConfig.getIndexNameCn() : indexName;
                curJSONObject.put("tableCname", tableCname);
                tableJsonArray.add(curJSONObject);
            }
            jsonObject.put("tableList", tableJsonArray);
            return jsonObject;
        } catch (IOException e) {
            log.info("elasticsearch getTableList error|{}", e);
            return jsonObject;
        }
    }

    /**
     * get index config && config column
     *
     * @param tableName index name
     * @return index config && config column
     */
    @Override
    public JSONObject getTableDetail(String tableName) {
        // Datasource fields and the display name are filled in before the mapping call, so every
        // early return after the client check carries them.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("datasourceId", datasourceDto.getDatasourceId());
        jsonObject.put("datasourceName", datasourceDto.getDatasourceName());
        jsonObject.put("datasourceCname", datasourceDto.getDatasourceCname());
        jsonObject.put("tableName", tableName);
        Map<String, IndexColConfig> allIndexColConfig = getAllIndexColConfig();
        Map<String, IndexConfig> allIndexConfig = getAllIndexConfig();
        IndexConfig indexConfig = allIndexConfig.get(tableName);
        String tableCname = null != indexConfig
                && !com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.isBlank(indexConfig.getIndexNameCn()) ?
                indexConfig.getIndexNameCn() : tableName;
        jsonObject.put("tableCname", tableCname);
        // Without a client the method returns null, not the partly built object.
        if (null == highLevelClient) {
            return null;
        }
        final GetMappingsRequest getMappingsRequest = new GetMappingsRequest();
        getMappingsRequest.indices(tableName);
        getMappingsRequest.indicesOptions(IndicesOptions.lenientExpandOpen());
        try {
            final GetMappingsResponse getMappingResponse = highLevelClient.indices().getMapping(getMappingsRequest, RequestOptions.DEFAULT);
            Map<String, MappingMetaData> allMappings = getMappingResponse.mappings();
            // The exact index name must be a mapping key; an unknown name returns the object
            // without "columnList".
            MappingMetaData indexMapping = allMappings.get(tableName);
            if (null == indexMapping) {
                return jsonObject;
            }
            Map<String, Object> mapping = (Map<String, Object>) indexMapping.sourceAsMap().get("properties");
            if (null == mapping) {
                return jsonObject;
            }
            Iterator<String> iterator = mapping.keySet().iterator();
            JSONArray tableJsonArray = new JSONArray();
            while (iterator.hasNext()) {
                JSONObject curJSONObject = new JSONObject();
                String key = iterator.next();
                curJSONObject.put("columnName", key);
                // The column type comes from each property's "type" entry; object fields, which
                // have "properties" instead, get null.
                curJSONObject.put("columnType", ((Map) mapping.get(key)).get("type"));
                String indexColKey = tableName + "_" + key;
                IndexColConfig indexColConfig = allIndexColConfig.get(indexColKey);
                String columnCname = null != indexColConfig
                        && !com.belverel.datacenter.datadevelop.business.util.utils.StringUtils.isBlank(indexColConfig.getColumnNameCn()) ?
                        indexColConfig.getColumnNameCn() : key;
                curJSONObject.put("columnCname", columnCname);
                // The comment repeats the display name, because the mapping offers no separate
                // column description.
                curJSONObject.put("columnComment", columnCname);
                // Relational column attributes are present only as empty strings, since a mapping
                // does not supply them.
                curJSONObject.put("columnLength", "");
                curJSONObject.put("numericScale", "");
                curJSONObject.put("isPrimary", "");
                curJSONObject.put("isNullable", "");
                curJSONObject.put("partitionKey", "");
                tableJsonArray.add(curJSONObject);
            }
            jsonObject.put("columnList", tableJsonArray);
            return jsonObject;
        } catch (IOException e) {
            log.info("elasticsearch getTableDetail error|{}", e);
            return jsonObject;
        } catch (NullPointerException e) {
            log.info("elasticsearch getTableDetail error|{}", e);
            return jsonObject;
        }
    }

    /**
     * Row counting through this method is not supported here and always returns null;
     * querySampleCount gives the document count.
     */
    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        return null;
    }

    /**
     * File download does not apply to this source and always returns false.
     */
    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        return false;
    }

    /**
     * No JDBC connection exists for this source, so this and getResultSetMetaData return null.
     */
    @Override
    public Connection getConnection() {
        return null;
    }

    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        return null;
    }

}
