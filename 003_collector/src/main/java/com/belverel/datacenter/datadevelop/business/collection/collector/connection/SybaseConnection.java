/*
 * Wraps one JDBC connection to a Sybase server, opened through the jTDS driver with the URL and
 * credentials of a DatasourceDto, and answers catalog questions by querying system tables such as
 * sysobjects and syscolumns. Every query method reads the shared connection field, so
 * createConnection must succeed first; while the field is null they fail or return their fallback.
 * Generic SQL runs through queryList, execute and getResultSetMetaData, and the table listing,
 * detail and row-count methods build JSON or counts for the collector. The listing and detail
 * methods log a failure and return what they had built so far, while queryList and execute rethrow
 * failures as RuntimeException.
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

public class SybaseConnection extends AbstractConnection {

    private static final Logger log = LoggerFactory.getLogger(SybaseConnection.class);

    /**
     * jTDS driver class, loaded by name in createConnection before DriverManager is asked for a
     * connection.
     */
    private static final String DRIVER_NAME = "net.sourceforge.jtds.jdbc.Driver";

    /**
     * Query timeout in seconds, applied in queryList and to both getTableList statements; the
     * other statements run without one.
     */
    private static final Integer TIMEOUT_SECONDS = 60;

    /**
     * Null until createConnection succeeds; shared by every query method and closed by
     * closeConnection.
     */
    private Connection connection;

    private final DatasourceDto datasourceDto;

    public SybaseConnection(DatasourceDto connectionConfig) {
        this.datasourceDto = connectionConfig;
    }

    /**
     * Each row becomes a map keyed by the column name from the result metadata, read with JDBC's
     * 1-based indexes; if two columns share a name, the later one overwrites the earlier in the
     * row map. Any failure, including a null connection, is logged and rethrown as
     * RuntimeException. The result set and statement are closed afterwards, but the connection
     * stays open.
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
            if(rs==null){
                return  null;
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
            log.error("execute Sybase sql({}) error!,{}", sql, e.getMessage());
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                log.error("close Sybase jdbc connection error:{}", e);
            }
        }
        return rowList;
    }

    /**
     * Loads the driver, sets the DriverManager login timeout to 5 seconds and opens the connection
     * from the datasource URL, username and password. The timeout is a static DriverManager
     * setting, so it applies JVM-wide. A null connection or any exception yields false rather than
     * an exception, so callers must check the result before using the other methods.
     */
    @Override
    public Boolean createConnection() {
        try {
            Class.forName(DRIVER_NAME);
            String jdbcUrl = datasourceDto.getDatasourceUrl();
            DriverManager.setLoginTimeout(5);
            connection = DriverManager.getConnection(jdbcUrl, datasourceDto.getDatasourceUsername(), datasourceDto.getDatasourcePassword());
            boolean present = Optional.ofNullable(connection).isPresent();
            if (!present) {
                log.error("Sybase create connection failed!");
            }
            return present;
        } catch (Exception e) {
            log.error("Sybase create connection error!{}", e);
            return false;
        }
    }

    /**
     * Closing when no connection was ever opened counts as success; only a SQLException from close
     * yields false.
     */
    @Override
    public Boolean closeConnection() {
        try {
            if (Optional.ofNullable(connection).isPresent()) {
                connection.close();
            }
            return true;
        } catch (SQLException e) {
            log.error("Close Sybase conenction error! ;{}", e);
            return false;
        }
    }

    /**
     * Returns true once the statement completes; failures surface as RuntimeException rather than
     * as false.
     */
    @Override
    public boolean execute(String sql) {
        PreparedStatement pstmt = null;
        try {
            pstmt = connection.prepareStatement(sql);
            pstmt.execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                log.error("close Sybase jdbc connection error:{}", e);
            }
        }
        return Boolean.TRUE;
    }

    /**
     * The typed variant reports false without touching the connection.
     */
    @Override
    public boolean execute(String sql, IExecuteTypeEnum executeTypeEnum) {
        return false;
    }

    /**
     * Returns the connection's current database name, or null when the driver raises an error.
     */
    @Override
    public String getCatalog() {
        try {
            return connection.getCatalog();
        } catch (SQLException e) {
            log.error("Get catalog error!;{}", e);
            return null;
        }
    }

    /**
     * Builds one page of user tables (sysobjects type 'U') plus their total count, echoing page
     * and pageSize. totalRows starts at 0 and tableList starts empty, so a failure still returns
     * an object of the same shape.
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
            String countSql = "select count(1) totalRows from sysobjects where type='U'";
            // Rows are numbered through an identity column in a temp table so they can be paged
            String querySql = "select name tableName, \n"
                    + "name tableComment, \n"
                    + "crdate createTime,\n"
                    + "sybid=identity(12) into #temp\n"
                    + "from sysobjects  \n"
                    + "where type='U'\n"
                    + "select * from #temp where tableName not like '#temp%'";
            // A keyword filters both queries by name substring; single quotes are doubled, so a
            // keyword like it's becomes it''s inside the literal.
            if (!StringUtils.isEmpty(tableDto.getKeywords())) {
                String keywords = StringUtils.replace(tableDto.getKeywords(), "'", "''");
                countSql += " and name like '%" + keywords + "%'";
                // The filter is spliced into the insert into #temp by replacing its type='U'
                // condition, so identity numbers follow only the matching tables and paging covers
                // matches only.
                querySql = querySql.replace("type='U'", "type='U' and name like '%" + keywords + "%' ");
            }
            // The paging range is appended to the final select on #temp, with 1-based pages: page
            // 2 with pageSize 10 gives sybid > 10 and sybid <= 20, that is, rows 11 to 20.
            querySql += " and sybid > " + (tableDto.getPage() - 1) * tableDto.getPageSize() + " and sybid <= " + (tableDto.getPage()) * tableDto.getPageSize();
            // The temp table is dropped in the same batch, so a later listing on this connection can create it again
            querySql += "\ndrop table #temp";
            PreparedStatement countStatement = connection.prepareStatement(countSql);
            countStatement.setQueryTimeout(TIMEOUT_SECONDS);
            ResultSet countResult = countStatement.executeQuery();
            // The count query returns one row, whose value replaces the initial 0.
            while (countResult.next()) {
                jsonObject.put("totalRows", countResult.getInt("totalRows"));
            }
            PreparedStatement queryStatement = connection.prepareStatement(querySql);
            queryStatement.setQueryTimeout(TIMEOUT_SECONDS);
            ResultSet resultSet = queryStatement.executeQuery();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            while (resultSet.next()) {
                JSONObject curJSONObject = new JSONObject();
                curJSONObject.put("datasourceId", datasourceDto.getDatasourceId());
                curJSONObject.put("datasourceName", datasourceDto.getDatasourceName());
                curJSONObject.put("datasourceCname", datasourceDto.getDatasourceCname());
                curJSONObject.put("dataType", datasourceDto.getDataType());
                curJSONObject.put("datasourceOrigin", datasourceDto.getDatasourceOrigin());
                curJSONObject.put("tableName", resultSet.getString("tableName"));
                // tableCname receives the table name again, since the query selects name for both
                // columns.
                curJSONObject.put("tableCname", resultSet.getString("tableComment"));
                // A null creation time is kept as null instead of being formatted.
                if (!Optional.ofNullable(resultSet.getTimestamp("createTime")).isPresent()) {
                    curJSONObject.put("tableCreateTime", null);
                } else {
                    curJSONObject.put("tableCreateTime", simpleDateFormat.format(resultSet.getTimestamp("createTime")));
                }
                tableJsonArray.add(curJSONObject);
            }
            jsonObject.put("tableList", tableJsonArray);
            return jsonObject;
        } catch (Exception e) {
            log.error("Sybase getTableList error!;{}", e);
            return jsonObject;
        }
    }

    /**
     * Collects the table's name fields, its primary-key columns from sp_pkeys and its column list
     * from syscolumns, placing the quote-doubled name into each SQL text. On any error the partly
     * filled object is logged and returned, so columnList can be absent.
     */
    @Override
    public JSONObject getTableDetail(String tableName) {
        JSONObject jsonObject = new JSONObject();

        try {
            String quotedTableName = StringUtils.replace(tableName, "'", "''");
            String tableInfoSql = "select name tableName,\n"
                    + "name tableComment,\n"
                    + "crdate createTime\n"
                    + "from sysobjects \n"
                    + "where type='U'\n"
                    + "and name = '" + quotedTableName + "'";
            PreparedStatement tableInfoStatement = connection.prepareStatement(tableInfoSql);
            ResultSet tableInfoResultSet = tableInfoStatement.executeQuery();
            // If no user table has this name, the loop runs zero times and the name fields stay
            // absent.
            while (tableInfoResultSet.next()) {
                jsonObject.put("datasourceId", datasourceDto.getDatasourceId());
                jsonObject.put("datasourceName", datasourceDto.getDatasourceName());
                jsonObject.put("datasourceCname", datasourceDto.getDatasourceCname());
                jsonObject.put("tableName", tableInfoResultSet.getString("tableName"));
                jsonObject.put("tableCname", tableInfoResultSet.getString("tableComment"));
            }

            String tableKeysSql = "sp_pkeys '" + quotedTableName + "'";
            PreparedStatement tableKeysStatement = connection.prepareStatement(tableKeysSql);
            ResultSet tableKeysResultSet = tableKeysStatement.executeQuery();
            List<String> keys = new ArrayList<>();
            while (tableKeysResultSet.next()) {
                String key = tableKeysResultSet.getString("column_name");
                keys.add(key);
            }

            // The *= conditions are Transact-SQL outer joins, so a column is kept even when its
            // type rows are missing. numericScale is always an empty string, and the constant
            // isPrimary is not read; the key flag is set below from the sp_pkeys list.
            String tableStructureSql = "select isnull(c.name, 'NULL') columnName,\n"
                    + "isnull(c.name, 'NULL') columnComment, \n"
                    + "t.name columnType,\n"
                    + "c.length columnLength,\n"
                    + "'' numericScale,\n"
                    + "0 isPrimary,\n"
                    + "case when convert(bit,(c.status & 8)) = 0 then 1 else 0 end isNullable\n"
                    + "from syscolumns c, systypes t, sysxtypes x\n"
                    + "where c.id = object_id('" + quotedTableName + " ') \n"
                    + "and c.usertype *= t.usertype and c.xtype *= x.xtid";
            PreparedStatement tableStructureStatement = connection.prepareStatement(tableStructureSql);
            ResultSet tableStructureResultSet = tableStructureStatement.executeQuery();
            JSONArray tableJsonArray = new JSONArray();
            while (tableStructureResultSet.next()) {
                JSONObject curJSONObject = new JSONObject();
                curJSONObject.put("columnName", tableStructureResultSet.getString("columnName"));
                curJSONObject.put("columnComment", tableStructureResultSet.getString("columnComment"));
                curJSONObject.put("columnType", tableStructureResultSet.getString("columnType"));
                curJSONObject.put("columnLength", tableStructureResultSet.getString("columnLength"));
                curJSONObject.put("numericScale", tableStructureResultSet.getString("numericScale"));
                // Key membership is an exact, case-sensitive match of the column name against the
                // names returned by sp_pkeys.
                if (keys.contains(tableStructureResultSet.getString("columnName"))) {
                    curJSONObject.put("isPrimary", "1");
                } else {
                    curJSONObject.put("isPrimary", "0");
                }
                // Taken from the status test in the query: 1 when bit 8 of syscolumns.status is
                // clear, 0 when it is set.
                curJSONObject.put("isNullable", tableStructureResultSet.getString("isNullable"));
                // No partition key is reported for this source.
                curJSONObject.put("partitionKey", "");
                tableJsonArray.add(curJSONObject);
            }
            jsonObject.put("columnList", tableJsonArray);
            return jsonObject;
        } catch (Exception e) {
            log.error("Sybase getTableDetail error!;{}", e);
            return jsonObject;
        }
    }

    /**
     * Returns 0 for a null DTO, an empty table name, a name that object_id cannot resolve, or any
     * query error. The existence check runs first, so an unknown name is logged as not found
     * instead of failing the count query. If several rows came back, the last value would win.
     */
    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        int count = 0;
        if (Optional.ofNullable(tableRowsCountDto).isPresent()
                && !StringUtils.isEmpty(tableRowsCountDto.getTableName())) {
            String tableName = tableRowsCountDto.getTableName();
            try {
                if (!objectExists(tableName)) {
                    log.error("Sybase countTableRows error! table not found:{}", tableName);
                    return count;
                }
                String tableInfoSql =
                        new StringBuffer()
                                .append("select count(1) num from ")
                                .append(tableName)
                                .toString();
                PreparedStatement tableInfoStatement = connection.prepareStatement(tableInfoSql);
                ResultSet tableInfoResultSet = tableInfoStatement.executeQuery();
                while (tableInfoResultSet.next()) {
                    count = tableInfoResultSet.getInt("num");
                }
                return count;
            } catch (Exception e) {
                log.error("Sybase countTableRows error!;{}", e);
                return count;
            }
        }
        return count;
    }

    /**
     * object_id yields NULL for a name that resolves to no object, so the result is true only when
     * a row comes back with a non-null id. The name is bound as a parameter, and
     * try-with-resources closes both the statement and the result set.
     */
    private boolean objectExists(String name) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("select object_id(?) objectId")) {
            statement.setString(1, name);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() && resultSet.getObject("objectId") != null;
            }
        }
    }

    /**
     * File download is not supported for this source and reports false.
     */
    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response,
                                String protocol) {
        return false;
    }

    /**
     * Returns the shared connection field, which is null before createConnection.
     */
    @Override
    public Connection getConnection() {
        return connection;
    }

    /**
     * Runs the query only to read its result metadata; any error is logged and yields null, and
     * the statement is closed in finally.
     */
    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        PreparedStatement pstmt = null;
        try {

            pstmt = connection.prepareStatement(sql);
            ResultSet rs = pstmt.executeQuery();
            return rs.getMetaData();
        } catch (Exception e) {
            log.error("execute sybase sql({}) error!,{}", sql, e.getMessage());
            return null;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                log.error("close sybase jdbc connection error:{}", e);
            }
        }
    }

}
