/*
 * Wraps one JDBC connection to a MySQL-protocol database described by a DatasourceDto, and serves
 * SQL execution, paged table listing, table detail and row counting over it. createConnection must
 * run first, because every query method uses the shared connection field. That field stays null
 * until then, and closeConnection releases it. The DTO's database name acts as the catalog, and
 * the listing and detail queries read information_schema filtered by that schema. queryList and
 * execute rethrow errors as RuntimeException, while the metadata methods log errors and return
 * partly filled or default results.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdsMysqlConnection extends AbstractConnection {

    private static final Logger log = LoggerFactory.getLogger(AdsMysqlConnection.class);

    /**
     * Loading this class by name registers the MySQL JDBC driver with DriverManager before
     * getConnection is called.
     */
    private static final String DRIVER_NAME = "com.mysql.jdbc.Driver";

    /**
     * Per-statement query timeout in seconds. Only queryList and getTableList apply it.
     */
    private static final Integer TIMEOUT_SECONDS = 60;

    /**
     * Null until createConnection succeeds, and shared by every query method afterwards.
     */
    private Connection connection;

    private final DatasourceDto datasourceDto;

    public AdsMysqlConnection(DatasourceDto connectionConfig) {
        this.datasourceDto = connectionConfig;
    }

    /**
     * Runs the query and turns each row into a HashMap keyed by the name getColumnName reports.
     * JDBC columns are 1-based, hence x + 1. Duplicate names collapse into one entry: for "select
     * a.id, b.id" each map holds a single "id" key with the second column's value.
     */
    @Override
    public List<Map<String, Object>> queryList(String sql) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<Map<String, Object>> rowList = new ArrayList<>();
        try {
            pstmt = connection.prepareStatement(sql);
            pstmt.setQueryTimeout(TIMEOUT_SECONDS);
            rs = pstmt.executeQuery();
            // This branch yields null rather than an empty list, so callers can see two different
            // empty shapes.
            if (rs == null) {
                return null;
            }
            ResultSetMetaData rsmd = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int x = 0; x < rsmd.getColumnCount(); x++) {
                    row.put(rsmd.getColumnName(x + 1), rs.getObject(x + 1));
                }
                rowList.add(row);
            }
        } catch (Exception e) {
            // The failure is logged with its SQL and rethrown unchecked, so the caller gets an
            // exception, not an empty list. The finally block still runs and closes the result set
            // and statement.
            log.error("execute adsformysql sql({}) error!,{}", sql, e.getMessage());
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            // The result set is closed before its statement. Close errors are only logged, so they
            // never replace the query's outcome.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                log.error("close adsformysql jdbc connection error:{}", e);
            }
        }

        return rowList;
    }

    /**
     * Loads the driver, sets a 5-second login timeout and opens the connection from the DTO's URL,
     * username and password. DriverManager.setLoginTimeout is static, so it applies to every
     * driver in the JVM. Any exception, including a missing driver class, is logged and turned
     * into false.
     */
    @Override
    public Boolean createConnection() {
        try {
            Class.forName(DRIVER_NAME);
            DriverManager.setLoginTimeout(5);
            connection = DriverManager.getConnection(datasourceDto.getDatasourceUrl(),
                                                     datasourceDto.getDatasourceUsername(),
                                                     datasourceDto.getDatasourcePassword());
            boolean present = Optional.ofNullable(connection).isPresent();
            if (!present) {
                log.error("AdsForMysql create connection failed!");
            }
            return present;
        } catch (Exception e) {
            log.error("AdsForMysql create connection error!{}", e);
            return false;
        }
    }

    /**
     * Closing a connection that was never opened counts as success. The field keeps its reference
     * after closing.
     */
    @Override
    public Boolean closeConnection() {
        try {
            if (Optional.ofNullable(connection).isPresent()) {
                connection.close();
            }
            return true;
        } catch (SQLException e) {
            log.error("Close AdsForMysql conenction error! ;{}", e);
            return false;
        }
    }

    /**
     * Runs the statement with no query timeout. It returns true whenever no exception occurs, and
     * ignores the boolean from pstmt.execute, so queries and updates both report true. Failures
     * come back as RuntimeException after the statement is closed.
     */
    @Override
    public boolean execute(String sql) {

        PreparedStatement pstmt = null;
        try {
            pstmt = connection.prepareStatement(sql);
            pstmt.execute();
            return Boolean.TRUE;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                log.error("close AdsForMysql jdbc connection error:{}", e);
            }
        }
    }

    /**
     * The typed variant is not supported here. It runs nothing and returns false.
     */
    @Override
    public boolean execute(String sql, IExecuteTypeEnum executeTypeEnum) {
        return false;
    }

    /**
     * The DTO's database name is the schema that the information_schema queries filter on.
     */
    @Override
    public String getCatalog() {
        return datasourceDto.getDatabase();
    }

    /**
     * Builds one page of tables through two queries on the same filter: a count, then a limited
     * select. The response holds page, pageSize, totalRows (default 0) and tableList (an empty
     * array) before anything runs, so a failure still returns that shape.
     */
    @Override
    public JSONObject getTableList(TableDto tableDto) {
        JSONObject jsonObject = new JSONObject();
        JSONArray tableJsonArray = new JSONArray();
        jsonObject.put("page", tableDto.getPage());
        jsonObject.put("pageSize", tableDto.getPageSize());
        jsonObject.put("totalRows", 0);
        jsonObject.put("tableList", tableJsonArray);
        try {
            String catalog = this.getCatalog();
            StringBuffer countSqlBuffer = new StringBuffer();
            countSqlBuffer.append("select count(*) totalRows from `information_schema`.tables where table_schema = ")
                          .append("'")
                          .append(catalog)
                          .append("'");
            String countSql = new String(countSqlBuffer);
            StringBuffer querySqlBuffer = new StringBuffer();
            querySqlBuffer.append("select table_name tableName, table_name tableComment, CREATE_TIME createTime ")
                          .append(" from `information_schema`.tables ")
                          .append(" where table_schema = ")
                          .append("'")
                          .append(catalog)
                          .append("'");
            String querySql = new String(querySqlBuffer);
            // When keywords are present, both queries get two LIKE placeholders, each bound to "%"
            // + keywords + "%". The count SQL ends with a semicolon either way.
            boolean hasKeywords = !StringUtils.isEmpty(tableDto.getKeywords());
            if (!hasKeywords) {
                countSql += ";";
            } else {
                countSql += " and ( table_name like ?  or  comments like ?);";
                querySql += " and ( table_name like ? or  comments like ?)";
            }

            // The offset is (page - 1) * pageSize, so page is treated as 1-based. For example,
            // page 3 with pageSize 20 gives "limit 40,20", which is rows 41 to 60.
            querySql += (" limit " + (tableDto.getPage() - 1) * tableDto.getPageSize() + "," + tableDto.getPageSize() + ";");

            PreparedStatement countStatement = connection.prepareStatement(countSql);
            countStatement.setQueryTimeout(TIMEOUT_SECONDS);
            if (hasKeywords) {
                countStatement.setString(1, "%" + tableDto.getKeywords() + "%");
                countStatement.setString(2, "%" + tableDto.getKeywords() + "%");
            }
            ResultSet countResult = countStatement.executeQuery();
            // The count query yields a single row, so totalRows takes its value.
            while (countResult.next()) {
                jsonObject.put("totalRows", countResult.getInt("totalRows"));
            }
            countStatement.close();

            PreparedStatement queryStatement = connection.prepareStatement(querySql);
            queryStatement.setQueryTimeout(TIMEOUT_SECONDS);
            if (hasKeywords) {
                queryStatement.setString(1, "%" + tableDto.getKeywords() + "%");
                queryStatement.setString(2, "%" + tableDto.getKeywords() + "%");
            }
            ResultSet resultSet = queryStatement.executeQuery();
            // The formatter is created per call and never shared across threads. A null
            // CREATE_TIME is stored as an explicit null under tableCreateTime.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            while (resultSet.next()) {
                JSONObject curJSONObject = new JSONObject();
                // Each row repeats the datasource identity from the DTO next to its table fields.
                curJSONObject.put("datasourceId", datasourceDto.getDatasourceId());
                curJSONObject.put("datasourceName", datasourceDto.getDatasourceName());
                curJSONObject.put("datasourceCname", datasourceDto.getDatasourceCname());
                curJSONObject.put("dataType", datasourceDto.getDataType());
                curJSONObject.put("datasourceOrigin", datasourceDto.getDatasourceOrigin());
                curJSONObject.put("tableName", resultSet.getString("tableName"));
                // tableCname comes from the tableComment alias, which this query fills from
                // table_name, so it holds the table name.
                curJSONObject.put("tableCname", resultSet.getString("tableComment"));
                if (!Optional.ofNullable(resultSet.getTimestamp("createTime")).isPresent()) {
                    curJSONObject.put("tableCreateTime", null);
                } else {
                    curJSONObject.put("tableCreateTime", simpleDateFormat.format(resultSet.getTimestamp("createTime")));
                }

                tableJsonArray.add(curJSONObject);
            }
            queryStatement.close();
            jsonObject.put("tableList", tableJsonArray);
        } catch (Exception e) {
            log.error("AdsForMysql getTableList error!;{}", e);
        }
        return jsonObject;
    }

    /**
     * Looks up one table by name in the catalog, then lists its columns. The datasource and table
     * fields are set only if the first query finds a row, so a missing table yields just
     * columnList, possibly empty. If an exception occurs, the returned object may lack columnList
     * entirely.
     */
    @Override
    public JSONObject getTableDetail(String tableName) {
        JSONObject jsonObject = new JSONObject();
        try {
            String catalog = this.getCatalog();
            StringBuffer querySqlBuffer = new StringBuffer();
            querySqlBuffer.append("select table_name tableName, comments tableComment, CREATE_TIME createTime ")
                          .append(" from `information_schema`.tables ")
                          .append(" where table_schema = ")
                          .append("'")
                          .append(catalog)
                          .append("'")
                          .append(" and table_name = ?");
            String tableInfoSql = new String(querySqlBuffer);

            PreparedStatement tableInfoStatement = connection.prepareStatement(tableInfoSql);
            tableInfoStatement.setString(1, tableName);
            ResultSet tableInfoResultSet = tableInfoStatement.executeQuery();
            while (tableInfoResultSet.next()) {
                jsonObject.put("datasourceId", datasourceDto.getDatasourceId());
                jsonObject.put("datasourceName", datasourceDto.getDatasourceName());
                jsonObject.put("datasourceCname", datasourceDto.getDatasourceCname());
                jsonObject.put("tableName", tableInfoResultSet.getString("tableName"));
                jsonObject.put("tableCname", tableInfoResultSet.getString("tableComment"));
            }
            tableInfoStatement.close();


            StringBuffer tableStructureBuffer = new StringBuffer();
            // The expression is_nullable = 'NO' evaluates to 1 for columns declared NOT NULL and 0
            // otherwise. That value is read back as a string into isNullable.
            tableStructureBuffer.append("select column_name columnName, ")
                                .append("column_comment columnComment,")
                                .append("data_type columnType,")
                                .append("is_primarykey isPrimary,")
                                .append("is_nullable = 'NO' isNullable ")
                                .append(" from `information_schema`.columns where TABLE_SCHEMA = ")
                                .append("'")
                                .append(catalog)
                                .append("'")
                                .append(" and TABLE_NAME = ?");

            String tableStructureSql = new String(tableStructureBuffer);

            PreparedStatement tableStructureStatement = connection.prepareStatement(tableStructureSql);
            tableStructureStatement.setString(1, tableName);
            ResultSet tableStructureResultSet = tableStructureStatement.executeQuery();
            JSONArray tableJsonArray = new JSONArray();
            while (tableStructureResultSet.next()) {
                JSONObject curJSONObject = new JSONObject();
                curJSONObject.put("columnName", tableStructureResultSet.getString("columnName"));
                curJSONObject.put("columnComment", tableStructureResultSet.getString("columnComment"));
                curJSONObject.put("columnType", tableStructureResultSet.getString("columnType"));
                curJSONObject.put("isPrimary", tableStructureResultSet.getString("isPrimary"));
                curJSONObject.put("isNullable", tableStructureResultSet.getString("isNullable"));
                // This source reports no partition key, so the field is always an empty string.
                curJSONObject.put("partitionKey", "");
                tableJsonArray.add(curJSONObject);
            }
            tableStructureStatement.close();
            jsonObject.put("columnList", tableJsonArray);
        } catch (Exception e) {
            log.error("AdsForMysql getTableDetail error!;{}", e);
        }
        return jsonObject;
    }

    /**
     * Counts rows with "select count(1)" on the backtick-quoted table in the connection's current
     * database. Backticks inside the name are doubled, so "a`b" becomes `a``b` and stays one
     * identifier. A null DTO or an empty name returns 0 without querying, and any query error is
     * logged and also returns 0.
     */
    @Override

    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        int count = 0;
        if (!Optional.ofNullable(tableRowsCountDto)
                     .isPresent() || StringUtils.isEmpty(tableRowsCountDto.getTableName())) {
            return count;
        }
        String tableName = tableRowsCountDto.getTableName();
        try {
            String tableInfoSql = new StringBuffer().append("select count(1) num from `").append(tableName.replace("`", "``")).append("`;").toString();

            PreparedStatement tableInfoStatement = connection.prepareStatement(tableInfoSql);
            ResultSet tableInfoResultSet = tableInfoStatement.executeQuery();

            while (tableInfoResultSet.next()) {
                count = tableInfoResultSet.getInt("num");
            }
            tableInfoStatement.close();
        } catch (Exception e) {
            log.error("AdsMysql countTableRows error!;{}", e);
        }
        return count;
    }

    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        return false;
    }

    /**
     * Hands out the raw connection field, which is null before createConnection.
     */
    @Override
    public Connection getConnection() {
        return connection;
    }

    /**
     * Runs the query without a timeout and returns its result-set metadata. On any error it logs
     * the SQL and returns null.
     */
    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            pstmt = connection.prepareStatement(sql);
            rs = pstmt.executeQuery();
            return rs.getMetaData();
        } catch (Exception e) {
            log.error("execute AdsForMysql sql({}) error!,{}", sql, e.getMessage());
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                log.error("close AdsForMysql jdbc connection error:{}", e);
            }
        }

        return null;
    }

}
