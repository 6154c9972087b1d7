/*
 * Opens a JDBC connection to Hive from a data source's URL and credentials and runs statements and
 * queries on it. createConnection must run first, since the other methods use the same stored
 * connection, and closeConnection releases it. queryList turns each result row into a map keyed by
 * column name; execute and queryList rethrow failures as RuntimeException, while
 * getResultSetMetaData logs them and returns null. getCatalog reads the database name from the
 * URL.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.connection;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HiveJdbcConnection extends AbstractConnection{

    private static final Logger log = LoggerFactory.getLogger(HiveJdbcConnection.class);

    private static final String DRIVER_NAME = "org.apache.hive.jdbc.HiveDriver";
    /**
     * Query timeout in seconds, applied only in queryList.
     */
    private static final Integer TIMEOUT_SECONDS = 60;
    private Connection connection;
    private final DatasourceDto datasourceDetail;

    public HiveJdbcConnection(DatasourceDto connectionConfig){
        this.datasourceDetail = connectionConfig;
    }

    @Override
    public Boolean createConnection() {
        try {
            Class.forName(DRIVER_NAME);
            // DriverManager's login timeout is static, so this 5-second limit holds for every
            // driver in the JVM, not only Hive.
            DriverManager.setLoginTimeout(5);
            connection = DriverManager.getConnection(datasourceDetail.getDatasourceUrl(), datasourceDetail.getDatasourceUsername(), datasourceDetail.getDatasourcePassword());
            // A failed connect throws into the catch below, so false results from either branch
            // come back the same way.
            boolean present = Optional.ofNullable(connection).isPresent();
            if (!present){
                log.error("HiveJdbc create connection failed!");
            }
            return present;
        } catch (Exception e) {
            log.error("HiveJdbc create connection error!{}", e);
        }
        return false;
    }

    @Override
    public boolean execute(String sql) {
        PreparedStatement pstmt = null;
        try {
            // Any failure, including a null connection when createConnection was not run, is
            // rethrown wrapped, so callers never see false from this method.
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
            } catch (SQLException e){
                log.error("close mysql jdbc connection error:{}", e);
            }
        }
    }

    @Override
    public boolean execute(String sql, IExecuteTypeEnum executeTypeEnum) {
        return false;
    }

    @Override
    public Boolean closeConnection() {
        try {
            if (Optional.ofNullable(connection).isPresent()) {
                connection.close();
            }
            return true;
        } catch (SQLException e) {
            log.error("Close hive conenction error! ;{}", e);
        }
        return false;
    }

    @Override
    public String getCatalog() {
        String[] split = datasourceDetail.getDatasourceUrl().split("://|/|\\u003F");
        return (split.length > 2) ? split[2] : "";
    }


    @Override
    public List<Map<String, Object>> queryList(String sql) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<Map<String, Object>> rowList = new ArrayList<>();
        try {
            pstmt = connection.prepareStatement(sql);
            // A query running past 60 seconds is cancelled and surfaces as the RuntimeException
            // below.
            pstmt.setQueryTimeout(TIMEOUT_SECONDS);
            rs = pstmt.executeQuery();
            if (rs == null) {
                return null;
            }
            ResultSetMetaData rsmd = rs.getMetaData();

            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                // JDBC columns are 1-based, hence x + 1; rows are HashMaps, so column order is
                // lost and a repeated column name keeps only its last value.
                for (int x = 0; x < rsmd.getColumnCount(); x++) {
                    row.put(rsmd.getColumnName(x + 1), rs.getObject(x + 1));
                }
                rowList.add(row);
            }
        } catch (Exception e) {
            log.error("execute hive sql({}) error!,{}", sql, e.getMessage());
            // The cause is kept in the wrapper, while the log records only the message.
            throw new RuntimeException(e.getMessage(), e);
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e){
                log.error("close hive jdbc connection error:{}", e);
            }
        }

        return rowList;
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
        // Exposes the live connection; it is null until createConnection succeeds and unusable
        // after closeConnection.
        return connection;
    }

    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        PreparedStatement pstmt = null;
        try {
            pstmt = connection.prepareStatement(sql);
            ResultSet rs = pstmt.executeQuery();
            return rs.getMetaData();
        } catch (Exception e) {
            // Failures are logged and the method falls through to return null instead of throwing.
            log.error("execute clickhouse sql({}) error!,{}", sql, e.getMessage());
        }
        finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e){
                log.error("close hive jdbc connection error:{}", e);
            }
        }
        return null;
    }
}
