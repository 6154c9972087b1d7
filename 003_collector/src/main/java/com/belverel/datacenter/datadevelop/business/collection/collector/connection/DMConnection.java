/*
 * Connects to a DaMeng database over JDBC with the credentials held in one DatasourceDto and runs
 * the collector's SQL and metadata requests on that single connection. createConnection must run
 * first, because every other method uses the connection field it sets, and closeConnection
 * releases it at the end. Plain queries come back as lists of column-name maps. Table listing,
 * table detail and row counting read the dictionary views, filter them by the datasource's
 * database as owner, and return fastjson2 objects. Most methods log a failure and return a default
 * value, while queryList and execute rethrow it as a RuntimeException.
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

/**
 * 类名称: DMConnection
 * 类描述: 达梦连接实现
 */
public class DMConnection extends AbstractConnection {

    private static final Logger log = LoggerFactory.getLogger(DMConnection.class);
    /**
     * Loaded reflectively in createConnection so that the DM JDBC driver class is initialised
     * before DriverManager is asked for a connection.
     */
    private static final String DRIVER_NAME = "dm.jdbc.driver.DmDriver";
    /**
     * Query timeout in seconds, set only on the statements of queryList and getTableList; the
     * other methods run their statements without a timeout.
     */
    private static final Integer TIMEOUT_SECONDS = 60;
    /**
     * Stays null until createConnection succeeds, and every query method reads it, so calling them
     * earlier fails on a null connection.
     */
    private Connection connection;
    private final DatasourceDto datasourceDto;

    /**
     * Only stores the configuration; no connection is opened until createConnection is called.
     */
    public DMConnection(DatasourceDto connectionConfig) {
        this.datasourceDto = connectionConfig;
    }

    @Override
    public Boolean createConnection() {
        // Any failure here returns false after logging, including a missing driver class, a bad
        // URL or rejected credentials.
        try {
            //1.加载驱动程序
            Class.forName(DRIVER_NAME);
            //2.连接数据库
            String jdbcUrl = datasourceDto.getDatasourceUrl();
            //获得达梦数据库连接
            DriverManager.setLoginTimeout(5);
            // The 5-second login timeout set just above is a static DriverManager setting, so it
            // applies to every later getConnection in the JVM, not only to this one.
            this.connection = DriverManager.getConnection(jdbcUrl, datasourceDto.getDatasourceUsername(),
                    datasourceDto.getDatasourcePassword());
            boolean present = Optional.ofNullable(this.connection).isPresent();
            if (!present) {
                log.error("DaMeng create connection failed!");
            }
            return present;
        } catch (Exception e) {
            log.error("DaMeng create connection error!{}", e);
            return false;
        }
    }

    @Override
    public List<Map<String, Object>> queryList(String sql) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<Map<String, Object>> rowList = new ArrayList<>();
        try {
            // 获取PreparedStatement对象
            pstmt = connection.prepareStatement(sql);
            pstmt.setQueryTimeout(TIMEOUT_SECONDS);
            // 获取SQL的执行返回结果
            rs = pstmt.executeQuery();
            // A null ResultSet makes the method return null, whereas a query with no rows returns
            // an empty list.
            if (rs == null) {
                return null;
            }
            ResultSetMetaData rsmd = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                // JDBC column indexes start at 1, hence x + 1. When two columns share a name, for
                // example two ID columns from a join, the later one overwrites the earlier in the
                // row map.
                for (int x = 0; x < rsmd.getColumnCount(); x++) {
                    row.put(rsmd.getColumnName(x + 1), rs.getObject(x + 1));
                }
                rowList.add(row);
            }
        } catch (Exception e) {
            log.error("execute DaMeng sql({}) error!,{}", sql, e.getMessage());
            // Every failure, including a call made before createConnection, is logged and rethrown
            // unchecked; the finally block still closes the result set and statement first.
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            // 关闭资源
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                log.error("close DaMeng jdbc connection error:{}", e);
            }
        }
        return rowList;
    }

    @Override
    public boolean execute(String sql) {
        PreparedStatement pstmt = null;
        try {
            // 获取PreparedStatement对象
            pstmt = connection.prepareStatement(sql);
            // Success returns true whether or not the statement produced a result set; any failure
            // is wrapped in a RuntimeException without logging.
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
                log.error("close DaMeng jdbc connection error:{}", e);
            }
        }
    }

    @Override
    public boolean execute(String sql, IExecuteTypeEnum executeTypeEnum) {
        // Does nothing with the SQL and always reports false.
        return false;
    }

    @Override
    public Boolean closeConnection() {
        try {
            // Returns true when there is no connection or it closed cleanly; only an SQLException
            // from close leads to the false below.
            if (Optional.ofNullable(this.connection).isPresent()) {
                this.connection.close();
            }
            return true;
        } catch (SQLException e) {
            log.error("Close DaMeng conenction error! ;{}", e);
        }
        return false;
    }

    /**
     * 获取连接信息中的数据库名称
     *
     * @return 数据库名称
     */
    @Override
    public String getCatalog() {
        try {
            // Returns the driver's catalog name, or null after logging if the call throws.
            return this.connection.getCatalog();
        } catch (SQLException e) {
            log.error("Get catalog error!;{}", e);
        }
        return null;
    }

    /**
     * 从指定数据源内获取表列表
     *
     * @param tableDto 获取指定数据源内的表列表入参
     * @return 表列表
     */
    @Override
    public JSONObject getTableList(TableDto tableDto) {
        // The defaults are filled in first, so an exception later still returns page, pageSize,
        // totalRows 0 and whatever rows were added before the failure.
        JSONObject jsonObject = new JSONObject();
        JSONArray tableJsonArray = new JSONArray();
        jsonObject.put("page", tableDto.getPage());
        jsonObject.put("pageSize", tableDto.getPageSize());
        jsonObject.put("totalRows", 0);
        jsonObject.put("tableList", tableJsonArray);
        try {
            // The datasource's database value is bound as the table owner, so only tables of that
            // schema are counted and listed.
            String countSql = "select count(*) totalRows FROM all_tables dt " +
                    "LEFT JOIN user_tab_comments utc ON dt.TABLE_NAME = utc.TABLE_NAME WHERE dt.owner = ? ";
            String querySql = "select dt.TABLE_NAME tableName,utc.COMMENTS tableComment,NULL AS createTime FROM all_tables dt " +
                    "LEFT JOIN user_tab_comments utc ON dt.TABLE_NAME = utc.TABLE_NAME WHERE dt.owner = ? ";
            // With keywords, both statements get two more placeholders matching the table name or
            // its comment; the count SQL is closed with a semicolon in either branch.
            if (StringUtils.isEmpty(tableDto.getKeywords())) {
                countSql += ";";
            } else {
                countSql += " and ( dt.TABLE_NAME like ?  or utc.COMMENTS like ?);";
                querySql += " and ( dt.TABLE_NAME like ? or utc.COMMENTS like ?)";
            }
            // Offset is (page - 1) * pageSize: for page 3 and pageSize 10 this appends limit
            // 20,10, i.e. rows 21 to 30. Page 1 gives offset 0.
            querySql += " limit " + (tableDto.getPage() - 1) * tableDto.getPageSize() + "," + tableDto.getPageSize() + ";";
            PreparedStatement countStatement = this.connection.prepareStatement(countSql);
            countStatement.setQueryTimeout(TIMEOUT_SECONDS);
            // Placeholder order is shared by both statements: 1 is the owner, 2 and 3 are the
            // keyword wrapped as %keyword%.
            countStatement.setString(1, datasourceDto.getDatabase());
            if (!StringUtils.isEmpty(tableDto.getKeywords())) {
                countStatement.setString(2, "%" + tableDto.getKeywords() + "%");
                countStatement.setString(3, "%" + tableDto.getKeywords() + "%");
            }

            ResultSet countResult = countStatement.executeQuery();
            // The count query yields one row, so totalRows ends up as that single value.
            while (countResult.next()) {
                jsonObject.put("totalRows", countResult.getInt("totalRows"));
            }

            PreparedStatement queryStatement = this.connection.prepareStatement(querySql);
            queryStatement.setQueryTimeout(TIMEOUT_SECONDS);
            queryStatement.setString(1, datasourceDto.getDatabase());
            if (!StringUtils.isEmpty(tableDto.getKeywords())) {
                queryStatement.setString(2, "%" + tableDto.getKeywords() + "%");
                queryStatement.setString(3, "%" + tableDto.getKeywords() + "%");
            }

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
                curJSONObject.put("tableCname", resultSet.getString("tableComment"));
                // Because the query selects NULL AS createTime, this branch is the one taken and
                // tableCreateTime is written as null.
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
            log.error("DaMeng getTableList error!;{}", e);
        }
        return jsonObject;
    }

    /**
     * 根据表名获取表详情
     *
     * @param tableName 表名
     * @return 表详情
     */
    @Override
    public JSONObject getTableDetail(String tableName) {
        JSONObject jsonObject = new JSONObject();
        try {
            // If the table is not found, no datasource or table fields are added; if several rows
            // match, the last row's values are the ones kept.
            String tableInfoSql = "select dt.TABLE_NAME tableName,utc.COMMENTS tableComment,NULL AS createTime FROM all_tables dt " +
                    "LEFT JOIN user_tab_comments utc ON dt.TABLE_NAME = utc.TABLE_NAME WHERE dt.owner = ? and dt.TABLE_NAME = ?;";
            PreparedStatement tableInfoStatement = this.connection.prepareStatement(tableInfoSql);
            tableInfoStatement.setString(1, datasourceDto.getDatabase());
            tableInfoStatement.setString(2, tableName);
            ResultSet tableInfoResultSet = tableInfoStatement.executeQuery();
            while (tableInfoResultSet.next()) {
                jsonObject.put("datasourceId", datasourceDto.getDatasourceId());
                jsonObject.put("datasourceName", datasourceDto.getDatasourceName());
                jsonObject.put("datasourceCname", datasourceDto.getDatasourceCname());
                jsonObject.put("tableName", tableInfoResultSet.getString("tableName"));
                jsonObject.put("tableCname", tableInfoResultSet.getString("tableComment"));
            }
            // isPrimary is 1 when a column's constraint is named PK_<table> or <table>_pk, e.g.
            // PK_ORDERS for table ORDERS; numericScale joins precision and scale with a comma.
            String tableStructureSql = "select atc.TABLE_NAME,atc.COLUMN_NAME columnName,ucc.COMMENTS columnComment,atc.DATA_TYPE columnType,atc.DATA_LENGTH columnLength,concat(atc.DATA_PRECISION,',',atc.DATA_SCALE) numericScale,CASE WHEN (cons.CONSTRAINT_NAME = concat('PK_',atc.TABLE_NAME) OR cons.CONSTRAINT_NAME = concat(atc.TABLE_NAME,'_pk')) THEN 1 ELSE 0 end isPrimary,CASE WHEN atc.NULLABLE = 'Y' THEN 1 ELSE 0 end isNullable\n" +
                    "FROM all_tab_columns atc LEFT JOIN USER_COL_COMMENTS ucc ON atc.TABLE_NAME = ucc.TABLE_NAME AND atc.owner = ucc.owner AND atc.COLUMN_NAME = ucc.COLUMN_NAME\n" +
                    "LEFT JOIN ALL_CONS_COLUMNS cons ON cons.TABLE_NAME = ucc.TABLE_NAME AND cons.owner = ucc.owner AND cons.COLUMN_NAME = ucc.COLUMN_NAME WHERE atc.OWNER = ? AND ATC.TABLE_NAME = ?;";
            PreparedStatement tableStructureStatement = this.connection.prepareStatement(tableStructureSql);
            tableStructureStatement.setString(1, datasourceDto.getDatabase());
            tableStructureStatement.setString(2, tableName);
            ResultSet tableStructureResultSet = tableStructureStatement.executeQuery();
            JSONArray tableJsonArray = new JSONArray();
            while (tableStructureResultSet.next()) {
                JSONObject curJSONObject = new JSONObject();
                curJSONObject.put("columnName", tableStructureResultSet.getString("columnName"));
                curJSONObject.put("columnComment", tableStructureResultSet.getString("columnComment"));
                curJSONObject.put("columnType", tableStructureResultSet.getString("columnType"));
                curJSONObject.put("columnLength", tableStructureResultSet.getString("columnLength"));
                curJSONObject.put("numericScale", tableStructureResultSet.getString("numericScale"));
                curJSONObject.put("isPrimary", tableStructureResultSet.getString("isPrimary"));
                curJSONObject.put("isNullable", tableStructureResultSet.getString("isNullable"));
                // Always written as an empty string.
                curJSONObject.put("partitionKey", "");
                tableJsonArray.add(curJSONObject);
            }
            jsonObject.put("columnList", tableJsonArray);
            // On an exception the object holds whatever fields were set before it, possibly
            // without columnList.
            return jsonObject;
        } catch (Exception e) {
            log.error("DaMeng getTableDetail error!;{}", e);
        }
        return jsonObject;
    }

    /**
     * 计算表总行数
     *
     * @param tableRowsCountDto 表名
     * @return 表总行数
     */
    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        int count = 0;
        // A null DTO or an empty table name returns 0 without querying.
        if (!Optional.ofNullable(tableRowsCountDto).isPresent() || StringUtils.isEmpty(tableRowsCountDto.getTableName())) {
            return count;
        }
        String tableName = tableRowsCountDto.getTableName();
        try {
            // 模式名和表名作为标识符需用双引号引用
            String tableInfoSql = new StringBuffer().append("select count(1) num from \"")
                    .append(String.valueOf(datasourceDto.getDatabase()).replace("\"", "\"\"")).append("\".\"")
                    .append(tableName.replace("\"", "\"\""))
                    .append("\";").toString();
            PreparedStatement tableInfoStatement = this.connection.prepareStatement(tableInfoSql);
            ResultSet tableInfoResultSet = tableInfoStatement.executeQuery();
            // count keeps 0 if no row comes back, and the same 0 is returned after a logged
            // failure.
            while (tableInfoResultSet.next()) {
                count = tableInfoResultSet.getInt("num");
            }
            return count;
        } catch (Exception e) {
            log.error("DaMeng countTableRows error!;{}", e);
        }
        return count;
    }

    /**
     * Not supported for this datasource type; always returns false.
     */
    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        return false;
    }

    @Override
    public Connection getConnection() {
        // Exposes the shared connection, which is null before createConnection succeeds.
        return this.connection;
    }

    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        PreparedStatement pstmt = null;
        try {

            // 获取PreparedStatement对象
            pstmt = connection.prepareStatement(sql);
            // 获取SQL的执行返回结果
            ResultSet rs = pstmt.executeQuery();
            // The metadata comes from actually executing the query; on any failure the error is
            // logged and null is returned.
            return rs.getMetaData();
        } catch (Exception e) {
            log.error("execute dm sql({}) error!,{}", sql, e.getMessage());
        } finally {
            // 关闭资源
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                log.error("close dm jdbc connection error:{}", e);
            }
        }
        return null;
    }
}
