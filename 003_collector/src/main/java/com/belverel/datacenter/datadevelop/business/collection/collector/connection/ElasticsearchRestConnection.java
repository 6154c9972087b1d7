/*
 * Wraps an Elasticsearch cluster reached through the low-level REST client. createConnection
 * builds the client from a comma-separated host list and basic username/password credentials, and
 * keeps it in a field. queryTableInfoList sends a GET to a caller-given path and converts a JSON
 * array response into a list of maps. closeConnection releases the client. createConnection must
 * succeed before queryTableInfoList, which uses the client field directly.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.connection;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.IExecuteTypeEnum;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.datasourcemanager.dto.TableDto;
import com.belverel.entity.metadata.collection.TableRowsCountDto;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticsearchRestConnection extends AbstractConnection {
    private static final Logger log = LoggerFactory.getLogger(ElasticsearchRestConnection.class);

    /**
     * 数据库连接
     */
    private RestClient restClient;

    /**
     * Holds the comma-separated URL list and the credentials used to build the client.
     */
    private final DatasourceDto connectionConfig;

    public ElasticsearchRestConnection(DatasourceDto connectionConfig) {
        this.connectionConfig = connectionConfig;
    }

    @Override
    public Boolean createConnection() {
        try {
            // Exceptions while parsing hosts or building the client are caught below and reported
            // as false.
            this.restClient = getRestClient(connectionConfig);
            boolean present = Optional.ofNullable(restClient).isPresent();
            if (!present) {
                log.error("ElasticRest create connection failed!");
            }
            return present;
        } catch (Exception e) {
            log.error("ElasticRest create connection error!{}", e);
            return false;
        }
    }

    /**
     * 获取RestClient
     */
    private RestClient getRestClient(DatasourceDto datasourceDto) {
        HttpHost[] httpHosts = splitElasticUrl(datasourceDto.getDatasourceUrl());

        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY sends the same username and password to every host in the list.
        credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(datasourceDto.getDatasourceUsername(), datasourceDto.getDatasourcePassword()));
        // The callback adds the credentials to each underlying HTTP client builder and must return
        // that builder for the settings to take effect.
        RestClientBuilder builder = RestClient.builder(httpHosts).setHttpClientConfigCallback(
                httpClientBuilder -> {
                    httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                    return httpClientBuilder;
                });
        return builder.build();
    }


    private HttpHost[] splitElasticUrl(String url) {
        String[] urls = url.split(",");
        HttpHost[] httpHosts = new HttpHost[urls.length];
        int index = 0;
        for (String currentUrl : urls) {
            boolean isScheme = currentUrl.contains("http") || currentUrl.contains("https");
            if (!isScheme) {
                return null;
            }
            // HttpHost.create parses scheme, host name and port from each entry in turn, keeping
            // the order of the list.
            httpHosts[index++] = HttpHost.create(currentUrl);
        }
        return httpHosts;
    }

    @Override
    public List<Map<String, Object>> queryList(String sql) {
        return null;
    }

    @Override
    public Boolean closeConnection() {
        try {
            if (Optional.ofNullable(restClient).isPresent()) {
                // A client that was never built counts as closed; an IOException while closing
                // gives false.
                this.restClient.close();
            }
            return true;
        } catch (IOException e) {
            log.error("close elasticsearch error!");
            return false;
        }
    }

    @Override
    public boolean execute(String sql) {
        return false;
    }

    @Override
    public boolean execute(String sql, IExecuteTypeEnum executeTypeEnum) {
        return false;
    }

    @Override
    public String getCatalog() {
        return null;
    }

    /**
     * Only args[0] is used, as the request path; any further arguments are ignored. The response
     * body must be a JSON array of objects. Each object's top-level keys and values are copied
     * into its own map.
     */
    public List<Map<String, Object>> queryTableInfoList(String... args) {
        String tableNamePattern = args[0];
        Request request = new Request(
                "GET",
                tableNamePattern);
        Response response = null;
        try {
            // The low-level client raises ResponseException, an IOException, for error status
            // codes, so a failed request also ends up here and returns null.
            response = this.restClient.performRequest(request);
        } catch (IOException e) {
            log.error("Get elasticsearch tableInfo error!,{}", e);
            return null;
        }
        if (!Optional.ofNullable(response).isPresent()) {
            log.error("Get elasticsearch tableInfo error!");
            return null;
        }
        String string = null;
        try {
            string = EntityUtils.toString(response.getEntity());
        } catch (IOException e) {
            log.error("Get elasticsearch tableInfo error!,{}", e);
            return null;
        }
        JSONArray jsonArray = JSON.parseArray(string);
        List<Map<String, Object>> tableList = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            Map<String, Object> curMap = new HashMap<>();
            Iterator<String> iterator = jsonObject.keySet().iterator();
            while (iterator.hasNext()) {
                String next = iterator.next();
                curMap.put(next, jsonObject.get(next));
            }
            tableList.add(curMap);
        }
        // An empty array returns null rather than an empty list, so callers see null both for an
        // empty result and for a failure.
        return tableList.size() > 0 ? tableList : null;
    }

    @Override
    public JSONObject getTableList(TableDto tableDto) {
        return null;
    }

    @Override
    public JSONObject getTableDetail(String tableName) {
        return null;
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        return null;
    }

    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        return false;
    }

    @Override
    public Connection getConnection() {
        return null;
    }

    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        return null;
    }

}
