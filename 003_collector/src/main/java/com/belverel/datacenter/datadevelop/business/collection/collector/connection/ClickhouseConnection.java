/*
 * Opens a JDBC connection to ClickHouse from the URL and credentials in a DatasourceDto, then uses
 * it to run SQL and read catalog data from `system`.tables and `system`.columns. The connection
 * field is set by createConnection and read by every query method, so createConnection must
 * succeed first and closeConnection releases it. queryList returns rows as column-name maps, while
 * getTableList and getTableDetail return fastjson objects for paged table lists and column
 * structures. tableTotalRowsCount counts a table's rows, using quoteTableName to build the table
 * identifier, since a table name cannot be a bind parameter.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.connection;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.IExecuteTypeEnum;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.datasourcemanager.dto.TableDto;
import com.belverel.entity.metadata.collection.TableRowsCountDto;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 连接处理
 */
public class ClickhouseConnection extends AbstractConnection {
    private static final Logger log = LoggerFactory.getLogger(ClickhouseConnection.class);
    /**
     * Loaded by name in createConnection so that DriverManager can find a driver for the
     * clickhouse JDBC URL.
     */
    private static final String DRIVER_NAME = "ru.yandex.clickhouse.ClickHouseDriver";
    /**
     * Query timeout applied only in queryList and to the two getTableList statements; the other
     * statements run without one.
     */
    private static final Integer TIMEOUT_SECONDS = 60;

    private final DatasourceDto datasourceDetail;
    /**
     * Null until createConnection succeeds; each query method dereferences it directly.
     */
    private Connection connection;

    public ClickhouseConnection(DatasourceDto connectionConfig) {
        this.datasourceDetail = connectionConfig;
    }

    /**
     * 创建连接
     *
     * @return
     */
    @Override
    public Boolean createConnection() {
        Boolean present = false;
        try {
            // Loads the driver class so it registers itself with DriverManager before
            // getConnection is called.
            Class.forName(DRIVER_NAME);
            // setLoginTimeout is a static DriverManager setting, so this 5-second login limit
            // applies to every DriverManager connection in the JVM, not just this one.
            DriverManager.setLoginTimeout(5);
            connection = DriverManager.getConnection(datasourceDetail.getDatasourceUrl(), datasourceDetail.getDatasourceUsername(), datasourceDetail.getDatasourcePassword());
            present = Optional.ofNullable(connection).isPresent();
            if (!present) {
                log.error("Clickhouse create connection failed!");
            }
        } catch (Exception e) {
            log.error("Clickhouse create connection error!,datasourceDetail|{},e|{}", datasourceDetail, e);
            return false;
        }
        return present;
    }

    /**
     * 执行sql
     *
     * @param sql
     * @return
     */
    @Override
    public List<Map<String, Object>> queryList(String sql) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<Map<String, Object>> rowList = new ArrayList<>();
        try {
            // The SQL runs as given with no bound parameters, so callers must pass complete
            // statement text.
            pstmt = connection.prepareStatement(sql);
            pstmt.setQueryTimeout(TIMEOUT_SECONDS);
            rs = pstmt.executeQuery();

            if (rs == null) {
                // An empty result gives an empty list, not null; null comes back only from this
                // branch.
                return null;
            }

            ResultSetMetaData rsmd = rs.getMetaData();

            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                // JDBC column indexes start at 1, hence x + 1; keys are column names, so if two
                // columns share a name the later value replaces the earlier one in the HashMap.
                for (int x = 0; x < rsmd.getColumnCount(); x++) {
                    row.put(rsmd.getColumnName(x + 1), rs.getObject(x + 1
                    ));
                }
                rowList.add(row);
            }

        } catch (Exception e) {
            log.error("execute clickhouse sql({}) error!,{}", sql, e.getMessage());
            // Failures reach the caller as an unchecked exception carrying the original as cause,
            // instead of an empty or partial list.
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            try {
                // The result set closes before its statement; a close failure is only logged, so
                // it never hides the result or the exception thrown above.
                if (rs != null) {
                    rs.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                log.error("close clickhouse jdbc connection error:{}", e);
            }
        }
        return rowList;
    }
    /**
     * 执行sql
     *
     * @param sql
     * @return
     */
    @Override
    public boolean execute(String sql) {
        PreparedStatement pstmt = null;
        try {
            pstmt = connection.prepareStatement(sql);
            // Any statement type may run here; the method returns true once execute completes, and
            // errors surface as RuntimeException.
            pstmt.execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                log.error("close mysql jdbc connection error:{}", e);
            }
        }


        return Boolean.TRUE;
    }

    @Override
    public boolean execute(String sql, IExecuteTypeEnum executeTypeEnum) {
        return false;
    }


    /**
     * 关闭连接
     *
     * @return
     */
    @Override
    public Boolean closeConnection() {
        try {
            // With no connection ever opened there is nothing to close, which still counts as
            // success.
            if (Optional.ofNullable(connection).isPresent()) {
                connection.close();
            }
            return true;
        } catch (SQLException e) {
            log.error("Close clickhouse conenction error! ;{}", e);
            return false;
        }

    }

    /**
     * 获取数据库名
     *
     * @return
     */
    @Override
    public String getCatalog() {
        String[] split = this.datasourceDetail.getDatasourceUrl().split("://|/|\\u003F");
        return split.length > 2 ? split[2] : "";
    }

    /**
     * 获取表列表
     *
     * @param tableDto
     * @return
     */
    @Override
    public JSONObject getTableList(TableDto tableDto) {
        JSONObject jsonObject = new JSONObject();
        JSONArray tableJsonArray = new JSONArray();
        // These defaults are what a failing call returns: the requested page and pageSize,
        // totalRows 0 (or the count if it was read before the error) and an empty tableList.
        jsonObject.put("page", tableDto.getPage());
        jsonObject.put("pageSize", tableDto.getPageSize());
        jsonObject.put("totalRows", 0);
        jsonObject.put("tableList", tableJsonArray);
        try {
            // Same split as getCatalog; the database filter is added only when the URL has a
            // database segment, otherwise tables of all databases are listed.
            String[] split = this.datasourceDetail.getDatasourceUrl().split("://|/|\\u003F");
            String countTableSql = "select count(*)"+ " totalRows from `system`.tables ";
            String tableQuerySql = "select name from `system`.tables ";
            // 关键字作为参数绑定，两条sql共用
            String keywordPattern = null;
            if (split.length>=3){
                countTableSql = countTableSql.concat(" where database = '"+split[2]+"'");
                tableQuerySql = tableQuerySql.concat(" where database = '"+split[2]+"'");
                // With no keywords no placeholder is added and keywordPattern stays null, so no
                // parameter is bound later.
                if(StringUtils.isEmpty(tableDto.getKeywords())){
                    countTableSql = countTableSql + ";";
                } else{
                    countTableSql = countTableSql + " and name like ?;";
                    tableQuerySql = tableQuerySql + " and name like ?";
                    // Surrounding % turns the keyword into a substring match, e.g. "ord" matches
                    // "orders" and "old_order".
                    keywordPattern = "%" + tableDto.getKeywords() + "%";
                }
            } else {
                if(StringUtils.isEmpty(tableDto.getKeywords())){
                    countTableSql = countTableSql + ";";
                } else{
                    countTableSql = countTableSql + " where name like ?;";
                    tableQuerySql = tableQuerySql + " where name like ?";
                    keywordPattern = "%" + tableDto.getKeywords() + "%";
                }
            }
            // Pages start at 1: page 3 with pageSize 20 gives "limit 40,20", skipping the first 40
            // rows; page 1 gives offset 0.
            tableQuerySql = tableQuerySql + " limit "+((tableDto.getPage() - 1) * tableDto.getPageSize())+","+tableDto.getPageSize()+";";
            //获取表列表数据数量
            PreparedStatement countTableStatement = connection.prepareStatement(countTableSql);
            countTableStatement.setQueryTimeout(TIMEOUT_SECONDS);
            // Both statements contain at most one placeholder, at index 1, and it exists exactly
            // when keywordPattern is set.
            if (keywordPattern != null) {
                countTableStatement.setString(1, keywordPattern);
            }
            ResultSet countTableResultSet = countTableStatement.executeQuery();
            while (countTableResultSet.next()) {
                // The count query returns one row, so this runs once and replaces the default 0.
                jsonObject.put("totalRows", countTableResultSet.getInt("totalRows"));
            }
            //获取表列表数据
            PreparedStatement tableStatement = connection.prepareStatement(tableQuerySql);
            tableStatement.setQueryTimeout(TIMEOUT_SECONDS);
            if (keywordPattern != null) {
                tableStatement.setString(1, keywordPattern);
            }
            ResultSet resultSet = tableStatement.executeQuery();
            while (resultSet.next()) {
                JSONObject curJSONObject = new JSONObject();
                // Every row repeats the datasource fields so each list entry stands alone;
                // tableCname and tableCreateTime are always empty strings here.
                curJSONObject.put("datasourceId", this.datasourceDetail.getDatasourceId());
                curJSONObject.put("datasourceName", this.datasourceDetail.getDatasourceName());
                curJSONObject.put("datasourceCname", this.datasourceDetail.getDatasourceCname());
                curJSONObject.put("dataType", this.datasourceDetail.getDataType());
                curJSONObject.put("datasourceOrigin", this.datasourceDetail.getDatasourceOrigin());
                curJSONObject.put("tableName", resultSet.getString("name"));
                curJSONObject.put("tableCname", "");
                curJSONObject.put("tableCreateTime", "");
                tableJsonArray.add(curJSONObject);
            }
            jsonObject.put("tableList", tableJsonArray);
            return jsonObject;
        } catch (Exception e) {
            // The exception is logged and the partly filled object returned, so callers never
            // receive an exception from this method.
            log.error("clickhouse getTableList error!{}", e);
            return jsonObject;
        }
    }

    /**
     * 获取表详情
     *
     * @param tableName
     * @return
     */
    @Override
    public JSONObject getTableDetail(String tableName) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Filters on currentDatabase(), the database of this session, not on the URL parsing
            // used by getTableList; the table name is bound as a parameter.
            String getTableInfoSql = "select name tableName, comment tableComment, metadata_modification_time createTime from `system`.tables where database = currentDatabase() and name = ?;";
            PreparedStatement tableInfoStatement = connection.prepareStatement(getTableInfoSql);
            tableInfoStatement.setString(1, tableName);
            ResultSet tableInfoResultSet = tableInfoStatement.executeQuery();
            // If no table matches, the datasource and table fields are never set and the result
            // holds only columnList.
            while(tableInfoResultSet.next()){
                jsonObject.put("datasourceId", this.datasourceDetail.getDatasourceId());
                jsonObject.put("datasourceName", this.datasourceDetail.getDatasourceName());
                jsonObject.put("datasourceCname", this.datasourceDetail.getDatasourceCname());
                jsonObject.put("tableName", tableInfoResultSet.getString("tableName"));
                jsonObject.put("tableCname", tableInfoResultSet.getString("tableComment"));
            }
            // numericScale joins precision and scale with a comma, so 10 and 2 give "10,2";
            // isNullable is computed from whether the type string matches 'Nullable'.
            String columnStructureSql = "select name columnName,comment columnComment,type columnType,character_octet_length columnLength,concat(toString(numeric_precision),',',toString(numeric_scale)) numericScale,is_in_primary_key isPrimary,if(match(type, 'Nullable') = 1,0,1) isNullable from `system`.columns where database = currentDatabase() and table = ?;";
            PreparedStatement columnStructureStatement = connection.prepareStatement(columnStructureSql);
            columnStructureStatement.setString(1, tableName);
            ResultSet columnStructureSqlResultSet = columnStructureStatement.executeQuery();
            JSONArray tableJsonArray = new JSONArray();
            while (columnStructureSqlResultSet.next()) {
                JSONObject curJSONObject = new JSONObject();
                curJSONObject.put("columnName", columnStructureSqlResultSet.getString("columnName"));
                curJSONObject.put("columnComment", columnStructureSqlResultSet.getString("columnComment"));
                curJSONObject.put("columnType", columnStructureSqlResultSet.getString("columnType"));
                curJSONObject.put("columnLength", columnStructureSqlResultSet.getString("columnLength"));
                curJSONObject.put("numericScale", columnStructureSqlResultSet.getString("numericScale"));
                curJSONObject.put("isPrimary", columnStructureSqlResultSet.getString("isPrimary"));
                curJSONObject.put("isNullable", columnStructureSqlResultSet.getString("isNullable"));
                // partitionKey is always an empty string for ClickHouse columns here.
                curJSONObject.put("partitionKey", "");
                tableJsonArray.add(curJSONObject);
            }
            jsonObject.put("columnList", tableJsonArray);
            return jsonObject;
        } catch (Exception e) {
            log.error("clickhouse getTableDetail error!{}", e);
            return jsonObject;
        }
    }

    /**
     * 获取表总行数
     *
     * @param tableRowsCountDto 传入数据
     * @return
     */
    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        int count = 0;
        // A null DTO or an empty table name returns 0 without touching the connection.
        if (!Optional.ofNullable(tableRowsCountDto).isPresent() || StringUtils.isEmpty(tableRowsCountDto.getTableName())) {
            return count;
        }
        String tableName = tableRowsCountDto.getTableName();
        try {
            // The table name is spliced into the SQL through quoteTableName, because identifiers
            // cannot be bound as parameters.
            String getTableInfoSql = new StringBuffer().append("select count(1) num from ").append(quoteTableName(tableName)).append(";").toString();
            PreparedStatement tableInfoStatement = connection.prepareStatement(getTableInfoSql);
            ResultSet tableInfoResultSet = tableInfoStatement.executeQuery();
            while(tableInfoResultSet.next()){
                count = tableInfoResultSet.getInt("num");
            }
            // Returns 0 when the query yields no row; failures below also return the count held so
            // far, which is 0 unless the row was already read.
            return count;
        } catch (Exception e) {
            log.error("clickhouse countTableRows error!;{}", e);
            return count;
        }
    }

    /**
     * 将表名（可带库名前缀）按标识符引用
     *
     * @param tableName 表名
     * @return 引用后的表名
     */
    public static String quoteTableName(String tableName) {
        // The -1 limit keeps empty parts, so "a..b" becomes `a`.``.`b`; every dot is treated as a
        // database/table separator.
        String[] parts = tableName.split("\\.", -1);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                builder.append('.');
            }
            // Backslashes are escaped before backticks so the backslash added for a backtick is
            // not doubled again: "db.my`t" becomes `db`.`my\`t`.
            builder.append('`')
                    .append(parts[i].replace("\\", "\\\\").replace("`", "\\`"))
                    .append('`');
        }
        return builder.toString();
    }

    /**
     * 下载文件
     *
     * @param bucketName 桶名称
     * @param filePath   文件路径
     * @param fileName   文件名称
     * @param response   输出流
     * @param protocol   协议外网或内网
     */
    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        return false;
    }


    @Override
    public Connection getConnection() {
        // Returns null until createConnection has succeeded.
        return this.connection;
    }

    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        PreparedStatement pstmt = null;
        try {
            pstmt = connection.prepareStatement(sql);
            ResultSet rs = pstmt.executeQuery();
            // The statement is closed in the finally block before the caller uses the returned
            // metadata; on any error the method logs and returns null.
            return rs.getMetaData();
        } catch (Exception e) {
            log.error("execute clickhouse sql({}) error!,{}", sql, e.getMessage());
        } finally {
            try {

                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                log.error("close clickhouse jdbc connection error:{}", e);
            }
        }
        return null;
    }
}
