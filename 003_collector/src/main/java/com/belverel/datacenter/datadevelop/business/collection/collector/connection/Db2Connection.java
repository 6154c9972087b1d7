/*
 * Wraps one DB2 data source for the collector. The constructor reads the schema from the
 * semicolon-separated config params and refuses to build an instance without one. createConnection
 * loads the DB2 JDBC driver from a jar under the working directory and keeps a single connection
 * in a field. The query and metadata methods run on that connection and turn rows into maps or
 * JSON, and closeConnection releases it. createConnection must succeed before any other call,
 * because those methods use the field directly.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.connection;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.belverel.datacenter.datadevelop.business.collection.collector.enums.IExecuteTypeEnum;
import com.belverel.datacenter.datadevelop.business.springboot.exception.BusinessException;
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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Db2Connection extends AbstractConnection {

    private static final Logger log = LoggerFactory.getLogger(Db2Connection.class);

    private static final String DRIVER_NAME = "com.ibm.db2.jcc.DB2Driver";

    /**
     * Query timeout in seconds, set on the statements in queryList and getTableList; the other
     * queries run without one.
     */
    private static final Integer TIMEOUT_SECONDS = 60;
    /**
     * 数据库连接
     */
    private java.sql.Connection connection;

    /**
     * Supplies the URL and credentials for connecting, and the identity fields copied into every
     * table entry returned by getTableList and getTableDetail.
     */
    private final DatasourceDto datasourceDto;

    /**
     * Set once by the constructor and never blank afterwards; it is placed into the WHERE clause
     * of the metadata queries and quoted as the schema part of the row-count query.
     */
    private String schema;

    public Db2Connection(DatasourceDto connectionConfig) {

        datasourceDto = connectionConfig;
        if (StringUtils.isBlank(connectionConfig.getConfigParams())) {
            log.error("config params error,schema=value can't be null");
            throw new BusinessException("配置错误,schema=value 不可为空");
        } else {
            String configParams = connectionConfig.getConfigParams();
            // Each ';' piece that starts with "schema=" is split on '=' and its second part is
            // kept, so "a=1;schema=SALES" gives SALES. If several pieces match, the last one wins.
            String[] params = configParams.split(";");
            for (String param : params) {
                if (param.startsWith("schema=")) {
                    String[] keyValue = param.split("=");
                    schema = keyValue[1];
                }
            }
            // This is reached when no piece started with "schema=", so the instance is never
            // created without a schema.
            if (StringUtils.isBlank(schema)) {
                log.error("get schema value error,configParams|{}", configParams);
                throw new BusinessException("获取schema信息出错,请检查配置参数格式");
            }
        }
    }


    @Override
    public Boolean createConnection() {
        try {

            String currentPath = System.getProperty("user.dir");
            // Adds a separator only when the working directory lacks one, so "/opt/app" and
            // "/opt/app/" both give "/opt/app/drivers/db2jcc4.jar".
            String jarPath = currentPath.endsWith("/") ? currentPath + "drivers/" + "db2jcc4" + ".jar" : currentPath + "/drivers/" + "db2jcc4" + ".jar";
            URL url = new File(jarPath).toURI().toURL();
            URLClassLoader classLoader = new URLClassLoader(new URL[]{url});

            // The driver is created through its own class loader and called directly. It therefore
            // never needs to be registered with DriverManager, which only hands out drivers
            // visible to the caller's class loader.
            Driver driver = (Driver) Class.forName(DRIVER_NAME, true, classLoader).newInstance();
            Properties info = new Properties();
            info.put("user", datasourceDto.getDatasourceUsername());
            info.put("password", datasourceDto.getDatasourcePassword());
            String jdbcUrl = datasourceDto.getDatasourceUrl();
            // This is a JVM-wide DriverManager setting, so it also applies to every other
            // connection made through DriverManager in the process.
            DriverManager.setLoginTimeout(5);
            // Under the JDBC contract, Driver.connect returns null rather than throwing when the
            // URL is not one this driver accepts, which the null check below reports as false.
            connection = driver.connect(jdbcUrl, info);
            boolean present = Optional.ofNullable(connection).isPresent();
            if (!present) {
                log.error("DB2 create connection failed!");
            }
            return present;
        } catch (Exception e) {
            log.error("DB2 create connection error!{}", e);
            return false;
        }

    }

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
                for (int x = 0; x < rsmd.getColumnCount(); x++) {
                    row.put(rsmd.getColumnName(x + 1), rs.getObject(x + 1));
                }
                rowList.add(row);
            }
        } catch (Exception e) {
            log.error("execute DB2 sql({}) error!,{}", sql, e.getMessage());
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
                log.error("close DB2 jdbc connection error:{}", e);
            }
        }
        return rowList;
    }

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
                log.error("close DB2 jdbc connection error:{}", e);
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
            // A connection that was never created counts as closed, so true is returned. The field
            // is not cleared, so getConnection still hands back the closed object.
            if (Optional.ofNullable(connection).isPresent()) {
                this.connection.close();
            }
            return true;
        } catch (SQLException e) {
            log.error("Close DB2 conenction error! ;{}", e);
            return false;
        }
    }

    @Override
    public String getCatalog() {
        try {
            // A SQLException is logged and becomes null, so null means either no catalog or a
            // failed lookup.
            return this.connection.getCatalog();
        } catch (SQLException e) {
            log.error("Get catalog error!;{}", e);
            return null;
        }
    }

    @Override
    public JSONObject getTableList(TableDto tableDto) {
        // Defaults are filled in first, so if anything below throws the caller still gets page,
        // pageSize, totalRows 0 and an empty tableList.
        JSONObject jsonObject = new JSONObject();
        JSONArray tableJsonArray = new JSONArray();
        jsonObject.put("page", tableDto.getPage());
        jsonObject.put("pageSize", tableDto.getPageSize());
        jsonObject.put("totalRows", 0);
        jsonObject.put("tableList", tableJsonArray);
        try {
            //| 总数
            String countSql = "select count(*) totalRows FROM all_tables dt LEFT JOIN user_tab_comments utc ON dt.TABLE_NAME = utc.TABLE_NAME WHERE dt.TABLE_SCHEMA = '" + schema + "' ";
            //| 表英文 | 表注释 | 创建时间 |
            String querySql = "select dt.TABLE_NAME tableName,utc.COMMENTS tableComment,NULL AS createTime FROM all_tables dt LEFT JOIN user_tab_comments utc ON dt.TABLE_NAME = utc.TABLE_NAME WHERE dt.TABLE_SCHEMA = '" + schema + "' ";
            // 关键字查询
            boolean hasKeywords = !StringUtils.isEmpty(tableDto.getKeywords());
            if (hasKeywords) {
                // Both placeholders take the same %keywords% pattern, matching either the table
                // name or its comment; the count and the page use the same filter, so totalRows
                // agrees with the listed rows.
                countSql = countSql + " and ( dt.TABLE_NAME like ?  or utc.COMMENTS like ?)";
                querySql = querySql + " and ( dt.TABLE_NAME like ? or utc.COMMENTS like ?)";
            }
            // The page is taken as 1-based: page 3 with pageSize 10 gives offset (3-1)*10 = 20 and
            // appends "limit 20,10".
            querySql = querySql + " limit " + (tableDto.getPage() - 1) * tableDto.getPageSize() + "," + tableDto.getPageSize();

            PreparedStatement countStatement = this.connection.prepareStatement(countSql);
            countStatement.setQueryTimeout(TIMEOUT_SECONDS);
            if (hasKeywords) {
                String pattern = "%" + tableDto.getKeywords() + "%";
                countStatement.setString(1, pattern);
                countStatement.setString(2, pattern);
            }
            ResultSet countResult = countStatement.executeQuery();
            // The count query yields one row, so the loop stores that single total.
            while (countResult.next()) {
                jsonObject.put("totalRows", countResult.getInt("totalRows"));
            }

            PreparedStatement queryStatement = this.connection.prepareStatement(querySql);
            queryStatement.setQueryTimeout(TIMEOUT_SECONDS);
            if (hasKeywords) {
                String pattern = "%" + tableDto.getKeywords() + "%";
                queryStatement.setString(1, pattern);
                queryStatement.setString(2, pattern);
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
                // The query selects NULL AS createTime, so this branch stores null. The formatting
                // branch only applies if that column ever returns a timestamp.
                if (!Optional.ofNullable(resultSet.getTimestamp("createTime")).isPresent()) {
                    curJSONObject.put("tableCreateTime", null);
                } else {
                    curJSONObject.put("tableCreateTime", simpleDateFormat.format(resultSet.getTimestamp("createTime")));
                }
                tableJsonArray.add(curJSONObject);
            }
            jsonObject.put("tableList", tableJsonArray);
        } catch (Exception e) {
            log.error("DB2 getTableList error!;{}", e);
        }
        return jsonObject;
    }

    @Override
    public JSONObject getTableDetail(String tableName) {
        JSONObject jsonObject = new JSONObject();
        try {
            //| 表英文 | 表注释 | 创建时间 |
            String tableInfoSql = "select dt.TABLE_NAME tableName,utc.COMMENTS tableComment,NULL AS createTime FROM all_tables dt " +
                    "LEFT JOIN user_tab_comments utc ON dt.TABLE_NAME = utc.TABLE_NAME " +
                    "WHERE dt.TABLE_SCHEMA = '" + schema + "' and dt.TABLE_NAME = ?";
            PreparedStatement tableInfoStatement = this.connection.prepareStatement(tableInfoSql);
            tableInfoStatement.setString(1, tableName);
            ResultSet tableInfoResultSet = tableInfoStatement.executeQuery();
            while (tableInfoResultSet.next()) {
                jsonObject.put("datasourceId", datasourceDto.getDatasourceId());
                jsonObject.put("datasourceName", datasourceDto.getDatasourceName());
                jsonObject.put("datasourceCname", datasourceDto.getDatasourceCname());
                jsonObject.put("tableName", tableInfoResultSet.getString("tableName"));
                jsonObject.put("tableCname", tableInfoResultSet.getString("tableComment"));
            }

            //| 字段英文 | 字段中文 | 字段类型 | 字段长度 | 数值精度/数值小数位数 | 主键标识 | 空信息 |
            String tableStructureSql = "select atc.TABLE_NAME,atc.COLUMN_NAME columnName,ucc.COMMENTS columnComment,atc.DATA_TYPE columnType,atc.DATA_LENGTH columnLength,CONCAT(concat(atc.DATA_PRECISION,','),atc.DATA_SCALE) numericScale" +
                    ",CASE WHEN (cons.CONSTNAME = concat('PK_',atc.TABLE_NAME) OR cons.CONSTNAME = concat(atc.TABLE_NAME,'_pk')) THEN 1 ELSE 0 end isPrimary,CASE WHEN atc.NULLABLE = 'Y' THEN 1 ELSE 0 end isNullable\n" +
                    "          FROM all_tab_columns atc LEFT JOIN USER_COL_COMMENTS ucc ON atc.TABLE_NAME = ucc.TABLE_NAME AND atc.TABLE_SCHEMA = ucc.TABLE_SCHEMA AND atc.COLUMN_NAME = ucc.COLUMN_NAME\n" +
                    "          LEFT JOIN SYSCAT.KEYCOLUSE cons ON cons.TABNAME = ucc.TABLE_NAME AND cons.TABSCHEMA = ucc.TABLE_SCHEMA AND cons.COLNAME = ucc.COLUMN_NAME WHERE atc.TABLE_SCHEMA = '" + schema + "' AND ATC.TABLE_NAME = ?";
            // numericScale joins precision and scale with a comma, so 10 and 2 give "10,2".
            // isPrimary is 1 when a key constraint on the column is named PK_<table> or
            // <table>_pk, for example PK_ORDERS for ORDERS. isNullable maps 'Y' to 1.
            PreparedStatement tableStructureStatement = this.connection.prepareStatement(tableStructureSql);
            tableStructureStatement.setString(1, tableName);
            ResultSet tableStructureResultSet = tableStructureStatement.executeQuery();


            JSONArray tableJsonArray = new JSONArray();
            while (tableStructureResultSet.next()) {
                JSONObject curJSONObject = new JSONObject();
                // All values are read as strings, including the numeric 0/1 flags and the length.
                curJSONObject.put("columnName", tableStructureResultSet.getString("columnName"));
                curJSONObject.put("columnComment", tableStructureResultSet.getString("columnComment"));
                curJSONObject.put("columnType", tableStructureResultSet.getString("columnType"));
                curJSONObject.put("columnLength", tableStructureResultSet.getString("columnLength"));
                curJSONObject.put("numericScale", tableStructureResultSet.getString("numericScale"));
                curJSONObject.put("isPrimary", tableStructureResultSet.getString("isPrimary"));
                curJSONObject.put("isNullable", tableStructureResultSet.getString("isNullable"));
                curJSONObject.put("partitionKey", "");

                tableJsonArray.add(curJSONObject);
            }
            jsonObject.put("columnList", tableJsonArray);
        } catch (Exception e) {
            log.error("DB2 getTableDetail error!;{}", e);
        }
        return jsonObject;
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        int count = 0;
        // A null DTO or an empty table name returns 0 without touching the database.
        if (!Optional.ofNullable(tableRowsCountDto).isPresent() || StringUtils.isEmpty(tableRowsCountDto.getTableName())) {
            return count;
        }
        String tableName = tableRowsCountDto.getTableName();
        try {
            // Both names are wrapped in double quotes with inner quotes doubled, so they are
            // matched exactly and case-sensitively. Schema SALES and table my"t give select
            // count(1) num from "SALES"."my""t".
            String tableInfoSql = new StringBuffer()
                    .append("select count(1) num from \"").append(schema.replace("\"", "\"\"")).append("\".\"").append(tableName.replace("\"", "\"\"")).append("\"").toString();
            PreparedStatement tableInfoStatement = this.connection.prepareStatement(tableInfoSql);
            ResultSet tableInfoResultSet = tableInfoStatement.executeQuery();
            while (tableInfoResultSet.next()) {
                count = tableInfoResultSet.getInt("num");
            }
        } catch (Exception e) {
            // A failure is logged and 0 is returned, the same as for an empty table.
            log.error("DB2 countTableRows error!;{}", e);
        }
        return count;
    }

    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        return false;
    }

    @Override
    public Connection getConnection() {
        // Null until createConnection succeeds; callers share this object with the instance and
        // should not close it themselves.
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
            log.error("execute db2 sql({}) error!,{}", sql, e.getMessage());
            return null;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                log.error("close db2 jdbc connection error:{}", e);
            }
        }
    }

}
