/*
 * Wraps a MariaDB JDBC connection for the collector. createConnection loads the driver from a jar
 * in the working directory's drivers folder through its own class loader, and stores the resulting
 * Connection in a field that the query and metadata methods all use, so it must succeed before
 * they are called. closeConnection releases that connection. The table list, table detail and
 * row-count methods read information_schema for the session's current database, as returned by
 * DATABASE(). They return a JSON object or a count even when a query fails.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.connection;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.IExecuteTypeEnum;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.datasourcemanager.dto.TableDto;
import com.belverel.entity.metadata.collection.TableRowsCountDto;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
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
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class MariadbConnection extends AbstractConnection {

    /**
     * Fully qualified driver class, looked up by name inside the jar's class loader rather than on
     * the application class path.
     */
    private static final String DRIVER_NAME = "org.mariadb.jdbc.Driver";

    /**
     * Query timeout in seconds, set only on queryList and the two getTableList statements; the
     * other statements run without one.
     */
    private static final Integer TIMEOUT_SECONDS = 60;

    /**
     * Null until createConnection succeeds; shared by every query method, which would throw a
     * NullPointerException if called before that.
     */
    protected Connection connection;

    /**
     * Supplies the credentials and JDBC URL for connecting, plus the datasource identity fields
     * copied into the table-list and table-detail JSON.
     */
    private final DatasourceDto datasourceDto;

    public MariadbConnection(DatasourceDto connectionConfig) {
        this.datasourceDto = connectionConfig;
    }

    @Override
    public Boolean createConnection() {
        try {

            String currentPath = System.getProperty("user.dir");
            // Adds a slash only when the working directory lacks a trailing one, e.g. /opt/app
            // becomes /opt/app/drivers/ followed by the jar file name.
            String jarPath = currentPath.endsWith("/") ? currentPath + "drivers/" + "mariadb-java-client-3.0.0-alpha.jar" : currentPath + "/drivers/" + "mariadb-java-client-3.0.0-alpha.jar";
            // 创建URL
            URL url = new File(jarPath).toURI().toURL();
            // A dedicated class loader lets the driver jar be used without being on the
            // application class path.
            URLClassLoader classLoader = new URLClassLoader(new URL[]{url});
            // 加载类，会执行静态代码块中的代码
            Driver driver = (Driver) Class.forName(DRIVER_NAME, true, classLoader).newInstance();
            // The driver instance is called directly instead of through
            // DriverManager.getConnection, with user and password passed as connection properties.
            Properties info = new Properties();
            info.put("user", datasourceDto.getDatasourceUsername());
            info.put("password", datasourceDto.getDatasourcePassword());
            String jdbcUrl = datasourceDto.getDatasourceUrl();
            // This login timeout is a static, JVM-wide DriverManager setting, shared with any
            // other code in the process.
            DriverManager.setLoginTimeout(5);
            // By the JDBC Driver contract, connect returns null rather than throwing when the URL
            // is not one the driver accepts; the check below reports that as failure.
            connection = driver.connect(jdbcUrl, info);
            boolean present = Optional.ofNullable(connection).isPresent();
            if (!present) {
                log.error("Mariadb create connection failed!");
            }
            return present;
        } catch (Exception e) {

            // Any failure, such as a missing jar or a class that cannot be loaded, is logged and
            // reported as false rather than thrown.
            log.error("Mariadb create connection error!{}", e);
            return false;
        }
    }


    /**
     * Returns each row as a map from column label to value, in result order. Labels are the
     * aliases when the SQL uses AS, and duplicate labels keep only the last column's value. Errors
     * are logged and rethrown as RuntimeException, and the result set and statement are closed
     * either way.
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
            if (rs == null) {
                return null;
            }
            ResultSetMetaData rsmd = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                // JDBC columns are 1-based, hence x + 1; the column count is re-read from the
                // metadata on each iteration.
                for (int x = 0; x < rsmd.getColumnCount(); x++) {
                    row.put(rsmd.getColumnLabel(x + 1), rs.getObject(x + 1));
                }
                rowList.add(row);
            }
        } catch (Exception e) {
            log.error("execute Mariadb sql({}) error!,{}", sql, e.getMessage());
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
                log.error("close Mariadb jdbc connection error:{}", e);
            }
        }
        return rowList;
    }

    /**
     * Returns true on success and wraps any failure in a RuntimeException, so it never returns
     * false; any result the statement produces is ignored.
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
                log.error("close Mariadb jdbc connection error:{}", e);
            }
        }
    }


    @Override
    public boolean execute(String sql, IExecuteTypeEnum executeTypeEnum) {
        return false;
    }


    /**
     * Also returns true when no connection was ever made; only a SQLException from close yields
     * false.
     */
    @Override
    public Boolean closeConnection() {
        try {
            if (Optional.ofNullable(connection).isPresent()) {
                connection.close();
            }
            return true;
        } catch (SQLException e) {
            log.error("Close Mariadb conenction error! ;{}", e);
            return false;
        }
    }

    /**
     * For MariaDB the catalog is the selected database name; returns null if the driver raises
     * SQLException.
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
     * Builds one page of table metadata: totalRows comes from a count query and tableList from a
     * LIMIT query, both with the same optional keyword filter. The paging fields and empty
     * defaults are put first, so a failure partway still returns a well-formed object with
     * totalRows 0 or the count already read.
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
            String countSql = "select count(*) totalRows from `information_schema`.tables where table_schema = (select DATABASE()) ";
            String querySql = "select TABLE_NAME tableName, TABLE_COMMENT tableComment, CREATE_TIME createTime from `information_schema`.tables where table_schema = (select DATABASE())";
            // 关键字作为参数绑定，不拼入SQL
            String keywordPattern = null;

            if (StringUtils.isEmpty(tableDto.getKeywords())) {
                countSql = countSql + ";";
            } else {
                // Wraps the keyword for a substring match and binds it to both placeholders of
                // each query; % and _ inside the keyword still act as LIKE wildcards.
                keywordPattern = "%" + tableDto.getKeywords() + "%";
                countSql = countSql + " and ( TABLE_NAME like ?  or TABLE_COMMENT like ?);";
                querySql = querySql + " and ( TABLE_NAME like ? or TABLE_COMMENT like ?)";
            }

            // The offset is (page - 1) * pageSize, e.g. page 3 with pageSize 20 gives limit 40,20;
            // page 0 yields a negative offset, which the server rejects, and the default object is
            // returned.
            querySql = querySql + " limit " + (tableDto.getPage() - 1) * tableDto.getPageSize() + "," + tableDto.getPageSize() + ";";

            PreparedStatement countStatement = connection.prepareStatement(countSql);
            countStatement.setQueryTimeout(TIMEOUT_SECONDS);
            if (keywordPattern != null) {
                countStatement.setString(1, keywordPattern);
                countStatement.setString(2, keywordPattern);
            }
            ResultSet countResult = countStatement.executeQuery();
            // The count query yields a single row, so this loop just sets totalRows once.
            while (countResult.next()) {
                jsonObject.put("totalRows", countResult.getInt("totalRows"));
            }
            countStatement.close();


            PreparedStatement queryStatement = connection.prepareStatement(querySql);
            queryStatement.setQueryTimeout(TIMEOUT_SECONDS);
            if (keywordPattern != null) {
                queryStatement.setString(1, keywordPattern);
                queryStatement.setString(2, keywordPattern);
            }
            ResultSet resultSet = queryStatement.executeQuery();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            while (resultSet.next()) {
                JSONObject curJSONObject = new JSONObject();
                // Each entry carries the datasource identity beside the table name and the
                // comment, which is returned as tableCname.
                curJSONObject.put("datasourceId", datasourceDto.getDatasourceId());
                curJSONObject.put("datasourceName", datasourceDto.getDatasourceName());
                curJSONObject.put("datasourceCname", datasourceDto.getDatasourceCname());
                curJSONObject.put("dataType", datasourceDto.getDataType());
                curJSONObject.put("datasourceOrigin", datasourceDto.getDatasourceOrigin());
                curJSONObject.put("tableName", resultSet.getString("tableName"));
                curJSONObject.put("tableCname", resultSet.getString("tableComment"));

                // A table with no CREATE_TIME gets a null tableCreateTime; other times are
                // formatted in the JVM's default time zone.
                if (!Optional.ofNullable(resultSet.getTimestamp("createTime")).isPresent()) {
                    curJSONObject.put("tableCreateTime", null);
                } else {
                    curJSONObject.put("tableCreateTime", simpleDateFormat.format(resultSet.getTimestamp("createTime")));
                }
                tableJsonArray.add(curJSONObject);
            }
            queryStatement.close();

            jsonObject.put("tableList", tableJsonArray);

            return jsonObject;
        } catch (Exception e) {
            log.error("Mariadb getTableList error!;{}", e);
            return jsonObject;
        }
    }

    /**
     * Looks up the table by exact name in the current database and returns its name and comment
     * plus a columnList. If the table is not found, the object holds only an empty columnList; on
     * an error it holds whatever was filled before the failure.
     */
    @Override
    public JSONObject getTableDetail(String tableName) {
        JSONObject jsonObject = new JSONObject();
        try {
            String tableInfoSql = "select TABLE_NAME tableName, TABLE_COMMENT tableComment, CREATE_TIME createTime from `information_schema`.tables where table_schema = (select DATABASE()) and TABLE_NAME = ?;";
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


            // isPrimary and isNullable are SQL comparisons, so they come back as 1 or 0, and
            // isNullable is 1 when the column is NOT nullable. numericScale joins precision and
            // scale, e.g. decimal(10,2) gives 10,2, while concat with a NULL part yields null for
            // non-numeric columns.
            String tableStructureSql = "select COLUMN_NAME columnName,COLUMN_COMMENT columnComment,DATA_TYPE columnType,CHARACTER_OCTET_LENGTH columnLength,concat(NUMERIC_PRECISION,',',NUMERIC_SCALE) numericScale,COLUMN_KEY = 'PRI' isPrimary,IS_NULLABLE = 'NO' isNullable from `information_schema`.columns where TABLE_SCHEMA = (select DATABASE()) and TABLE_NAME = ?;";
            PreparedStatement tableStructureStatement = connection.prepareStatement(tableStructureSql);
            tableStructureStatement.setString(1, tableName);
            ResultSet tableStructureResultSet = tableStructureStatement.executeQuery();
            JSONArray tableJsonArray = new JSONArray();
            while (tableStructureResultSet.next()) {
                JSONObject curJSONObject = new JSONObject();
                curJSONObject.put("columnName", tableStructureResultSet.getString("columnName"));
                curJSONObject.put("columnComment", tableStructureResultSet.getString("columnComment"));
                curJSONObject.put("columnType", tableStructureResultSet.getString("columnType"));
                // CHARACTER_OCTET_LENGTH is the maximum length in bytes, and it is null for
                // non-character columns.
                curJSONObject.put("columnLength", tableStructureResultSet.getString("columnLength"));
                curJSONObject.put("numericScale", tableStructureResultSet.getString("numericScale"));
                curJSONObject.put("isPrimary", tableStructureResultSet.getString("isPrimary"));
                curJSONObject.put("isNullable", tableStructureResultSet.getString("isNullable"));
                // Left as an empty string for every column.
                curJSONObject.put("partitionKey", "");

                tableJsonArray.add(curJSONObject);
            }
            tableStructureStatement.close();
            jsonObject.put("columnList", tableJsonArray);

            return jsonObject;
        } catch (Exception e) {
            log.error("Mariadb getTableDetail error!;{}", e);
            return jsonObject;
        }
    }

    /**
     * Counts rows with count(1) and returns 0 for a null DTO, an empty name or any failure, so 0
     * does not tell an empty table from an error.
     */
    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        int count = 0;
        if (!Optional.ofNullable(tableRowsCountDto).isPresent() || StringUtils.isEmpty(tableRowsCountDto.getTableName())) {
            return count;
        }
        String tableName = tableRowsCountDto.getTableName();
        try {
            // A table name cannot be a bound parameter, so it is backtick-quoted instead; a dotted
            // name such as db.t becomes one identifier, not a schema plus a table.
            String tableInfoSql = new StringBuffer().append("select count(1) num from ").append(quoteIdentifier(tableName)).append(";").toString();
            PreparedStatement tableInfoStatement = connection.prepareStatement(tableInfoSql);
            ResultSet tableInfoResultSet = tableInfoStatement.executeQuery();
            while (tableInfoResultSet.next()) {
                count = tableInfoResultSet.getInt("num");
            }
            tableInfoStatement.close();
            return count;
        } catch (Exception e) {
            log.error("Mariadb countTableRows error!;{}", e);
            return count;
        }
    }

    /**
     * Doubles any embedded backtick and wraps the name in backticks, e.g. a`b becomes `a``b`, so
     * the name stays a single identifier in the SQL text.
     */
    private static String quoteIdentifier(String identifier) {
        return "`" + identifier.replace("`", "``") + "`";
    }

    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        return false;
    }


    /**
     * Exposes the shared connection, so a caller that closes it affects every method here.
     */
    @Override
    public Connection getConnection() {
        return connection;
    }

    /**
     * Runs the query fully, with no timeout set, to read its column metadata; returns null on
     * failure.
     */
    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        PreparedStatement pstmt = null;
        try {
            pstmt = connection.prepareStatement(sql);
            ResultSet rs = pstmt.executeQuery();
            return rs.getMetaData();
        } catch (Exception e) {
            log.error("execute mariadb sql({}) error!,{}", sql, e.getMessage());
            return null;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                log.error("close mariadb jdbc connection error:{}", e);
            }
        }
    }
}
