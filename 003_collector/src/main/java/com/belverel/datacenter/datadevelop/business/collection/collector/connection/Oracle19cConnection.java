/*
 * Wraps one JDBC connection to an Oracle database that is scoped to a single schema taken from the
 * data source's config parameters, and serves it through the AbstractConnection contract. The
 * constructor must find a schema, and createConnection must run before any query method, because
 * every query goes through the connection field it sets. queryList, execute and
 * getResultSetMetaData run SQL supplied by the caller. getTableList, getTableDetail and
 * tableTotalRowsCount query the data dictionary views, or the table itself, for that schema and
 * return JSON-shaped results. Most failures are logged and turned into false, null, zero or a
 * partly filled JSON object, while queryList and execute rethrow them as RuntimeException.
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

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

/**
 * oracle19c数据库连接，参数需要schema
 */
@Slf4j
public class Oracle19cConnection extends AbstractConnection {

    /**
     * Class name that createConnection loads reflectively from the driver jars under drivers/
     * rather than from the application class path.
     */
    private static final String DRIVER_NAME = "oracle.jdbc.OracleDriver";

    /**
     * Query timeout in seconds, applied only to the statements in queryList and getTableList.
     */
    private static final Integer TIMEOUT_SECONDS = 60;

    /**
     * jdbc连接
     */
    private Connection connection;

    /**
     * Supplies the JDBC URL and credentials for createConnection, and the descriptive fields
     * copied into the JSON that the table methods return.
     */
    private final DatasourceDto datasourceDto;

    /**
     * Owner name set once by the constructor; it filters the dictionary queries and is the quoted
     * schema prefix when counting rows.
     */
    private String schema;

    public Oracle19cConnection(DatasourceDto dto) {
        this.datasourceDto = dto;
        // The schema can come only from these parameters, so a blank string fails before any
        // parsing.
        if (StringUtils.isBlank(dto.getConfigParams())) {
            log.error("config params error,schema=value can't be null");
            throw new BusinessException("\u914d\u7f6e\u9519\u8bef,schema=value \u4e0d\u53ef\u4e3a\u7a7a");
        }
        String configParams = dto.getConfigParams();
        // Entries are separated by ';' and matched by the exact, case-sensitive prefix 'schema=';
        // for 'schema=HR;encoding=x' the schema becomes HR, and if several schema entries appear
        // the last one wins.
        String[] params = configParams.split(";");
        for (String param : params) {
            if (param.startsWith("schema=")) {
                String[] keyValue = param.split("=");
                this.schema = keyValue[1];
            }
        }
        // Reached when no entry produced a non-blank value, so an instance never exists without a
        // schema.
        if (StringUtils.isBlank(schema)) {
            log.error("get schema value error,configParams|{}", configParams);
            throw new BusinessException("\u83b7\u53d6schema\u4fe1\u606f\u51fa\u9519,\u8bf7\u68c0\u67e5\u914d\u7f6e\u53c2\u6570\u683c\u5f0f");
        }
    }

    @Override
    public Boolean createConnection() {
        try {
            // Jars are resolved under drivers/ in the working directory; the trailing-slash check
            // avoids a doubled separator, so /opt/app and /opt/app/ both give /opt/app/drivers/.
            String currentPath = System.getProperty("user.dir");
            String jarPath = currentPath.endsWith("/") ? currentPath + "drivers/" + "ojdbc8-19.3.0.0.jar" : currentPath + "/drivers/" + "ojdbc8-19.3.0.0.jar";
            URL url = new File(jarPath).toURI().toURL();
            String i18nPath = currentPath.endsWith("/") ? currentPath + "drivers/" + "orai18n-19.3.0.0.jar" : currentPath + "/drivers/" + "orai18n-19.3.0.0.jar";
            // The i18n jar goes into the same loader as the driver jar so that classes the driver
            // needs from it resolve through that loader.
            URL i18nUrl = new File(i18nPath).toURI().toURL();
            //使用自定义类加载器加载驱动类
            URLClassLoader classLoader = new URLClassLoader(new URL[]{url, i18nUrl});
            //通过反射创建数据库驱动类实例
            Driver driver = (Driver) Class.forName(DRIVER_NAME, true, classLoader).newInstance();
            // Credentials travel as connection properties. Calling connect on the Driver instance
            // directly skips DriverManager's driver lookup, which would not see a driver loaded by
            // this private class loader.
            Properties info = new Properties();
            info.put("user", datasourceDto.getDatasourceUsername());
            info.put("password", datasourceDto.getDatasourcePassword());
            String jdbcUrl = datasourceDto.getDatasourceUrl();
            //固定登录超时时间5s
            DriverManager.setLoginTimeout(5);
            // Driver.connect returns null when the driver does not accept the URL format, which is
            // why null is logged and reported as failure.
            connection = driver.connect(jdbcUrl, info);
            boolean present = Optional.ofNullable(connection).isPresent();
            if (!present) {
                log.error("ORACLE create connection failed!");
            }
            return present;
        } catch (Exception e) {
            // Any failure, including a missing jar or an unreachable host, is reported as false
            // instead of being thrown.
            log.error("ORACLE create connection error!{}", e);
            return false;
        }
    }

    /**
     * 查询sql
     *
     * @param sql sql
     */
    @Override
    public List<Map<String, Object>> queryList(String sql) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<Map<String, Object>> rowList = new ArrayList<>();

        try {
            pstmt = connection.prepareStatement(sql);
            // 设置查询超时时间
            pstmt.setQueryTimeout(TIMEOUT_SECONDS);
            rs = pstmt.executeQuery();
            // A null result set gives a null return instead of an empty list.
            if (rs == null) {
                return null;
            }
            ResultSetMetaData rsmd = rs.getMetaData();
            while (rs.next()) {
                // Each row is a HashMap keyed by column name, so column order is not kept, and a
                // repeated name such as two ID columns keeps only the later value.
                Map<String, Object> row = new HashMap<>();
                // JDBC columns are numbered from 1, hence x + 1 with a loop index that starts at
                // 0.
                for (int x = 0; x < rsmd.getColumnCount(); x++) {
                    row.put(rsmd.getColumnName(x + 1), rs.getObject(x + 1));
                }
                rowList.add(row);
            }
        } catch (Exception e) {
            log.error("execute ORACLE sql({}) error!,{}", sql, e.getMessage());
            // Rethrown with the original exception as cause; the finally block still closes the
            // result set and the statement first.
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
                log.error("close ORACLE jdbc connection error:{}", e);
            }
        }
        // When no rows match, the list is empty, not null.
        return rowList;
    }

    @Override
    public boolean execute(String sql) {
        PreparedStatement pstmt = null;
        try {
            // Returns true whenever the statement runs without error, whatever
            // PreparedStatement.execute says about result sets; any failure is rethrown as
            // RuntimeException.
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
                log.error("close ORACLE jdbc connection error:{}", e);
            }
        }
    }

    @Override
    public boolean execute(String sql, IExecuteTypeEnum executeTypeEnum) {
        // This overload runs nothing and always returns false.
        return false;
    }

    @Override
    public Boolean closeConnection() {
        try {
            // A connection that was never created counts as closed, so true is returned.
            if (Optional.ofNullable(connection).isPresent()) {
                connection.close();
            }
            return true;
        } catch (SQLException e) {
            log.error("Close ORACLE conenction error! ;{}", e);
            return false;
        }
    }

    @Override
    public String getCatalog() {
        try {
            // Returns null both when the driver reports no catalog and when the call fails.
            return connection.getCatalog();
        } catch (SQLException e) {
            log.error("Get catalog error!;{}", e);
            return null;
        }
    }

    @Override
    public JSONObject getTableList(TableDto tableDto) {
        JSONObject jsonObject = new JSONObject();
        JSONArray tableJsonArray = new JSONArray();
        // The skeleton is filled first, so an early error still returns the requested page, zero
        // totalRows and an empty tableList.
        jsonObject.put("page", tableDto.getPage());
        jsonObject.put("pageSize", tableDto.getPageSize());
        jsonObject.put("totalRows", 0);
        jsonObject.put("tableList", tableJsonArray);
        try {
            String countSql = "select count(*) totalRows FROM all_tables dt LEFT JOIN all_tab_comments utc ON dt.owner = utc.owner AND dt.TABLE_NAME = utc.TABLE_NAME WHERE dt.owner = ? ";
            String querySql = "select dt.TABLE_NAME tableName,utc.COMMENTS tableComment,NULL AS createTime FROM all_tables dt LEFT JOIN all_tab_comments utc ON dt.owner = utc.owner AND dt.TABLE_NAME = utc.TABLE_NAME WHERE dt.owner = ? ";
            // Keyword search adds two placeholders, so in both statements parameter 1 is always
            // the schema and parameters 2 and 3 are the keyword pattern.
            boolean hasKeywords = !StringUtils.isEmpty(tableDto.getKeywords());
            if (hasKeywords) {
                countSql += " and ( dt.TABLE_NAME like ?  or utc.COMMENTS like ?)";
                querySql += " and ( dt.TABLE_NAME like ? or utc.COMMENTS like ?)";
            }
            // Keywords are wrapped for a contains match: 'ord' becomes '%ord%' and matches table
            // names or comments that contain it.
            String likeKeywords = "%" + tableDto.getKeywords() + "%";
            // Pages start at 1: page 3 with pageSize 10 gives startRow 21 and endRow 30.
            Integer startRow = (tableDto.getPage() - 1) * tableDto.getPageSize() + 1;
            Integer endRow = (tableDto.getPage() - 1) * tableDto.getPageSize() + tableDto.getPageSize();
            // ROWNUM is assigned as rows come out, so the upper bound is applied inside and the
            // lower bound is applied outside on the stored row_num; a bare ROWNUM >= 21 would
            // return no rows.
            querySql = "SELECT * FROM ( SELECT page.*,ROWNUM AS row_num FROM (" + querySql + ") page WHERE ROWNUM <= " + endRow + ") WHERE row_num >= " + startRow;
            PreparedStatement countStatement = connection.prepareStatement(countSql);
            countStatement.setQueryTimeout(TIMEOUT_SECONDS);
            countStatement.setString(1, schema);
            if (hasKeywords) {
                countStatement.setString(2, likeKeywords);
                countStatement.setString(3, likeKeywords);
            }
            ResultSet countResult = countStatement.executeQuery();
            // The count query yields one row; if it yields none, totalRows stays 0.
            while (countResult.next()) {
                jsonObject.put("totalRows", countResult.getInt("totalRows"));
            }
            countStatement.close();
            PreparedStatement queryStatement = connection.prepareStatement(querySql);
            queryStatement.setQueryTimeout(TIMEOUT_SECONDS);
            queryStatement.setString(1, schema);
            if (hasKeywords) {
                queryStatement.setString(2, likeKeywords);
                queryStatement.setString(3, likeKeywords);
            }
            ResultSet resultSet = queryStatement.executeQuery();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            while (resultSet.next()) {
                JSONObject curJSONObject = new JSONObject();
                // Each table entry repeats the data source's identity so it stands alone in the
                // list.
                curJSONObject.put("datasourceId", datasourceDto.getDatasourceId());
                curJSONObject.put("datasourceName", datasourceDto.getDatasourceName());
                curJSONObject.put("datasourceCname", datasourceDto.getDatasourceCname());
                curJSONObject.put("dataType", datasourceDto.getDataType());
                curJSONObject.put("datasourceOrigin", datasourceDto.getDatasourceOrigin());
                curJSONObject.put("tableName", resultSet.getString("tableName"));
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
            return jsonObject;
        } catch (Exception e) {
            // A failure in either statement returns what was filled so far, such as the correct
            // totalRows together with any rows read before the error.
            log.error("ORACLE getTableList error!;{}", e);
            return jsonObject;
        }
    }

    @Override
    public JSONObject getTableDetail(String tableName) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The table name must match the dictionary's stored form exactly, and the dictionary
            // holds unquoted names in upper case.
            String tableInfoSql = "select dt.TABLE_NAME tableName,utc.COMMENTS tableComment,NULL AS createTime FROM all_tables dt LEFT JOIN all_tab_comments utc ON dt.owner = utc.owner AND dt.TABLE_NAME = utc.TABLE_NAME WHERE dt.owner = ? and dt.TABLE_NAME = ?";
            PreparedStatement tableInfoStatement = connection.prepareStatement(tableInfoSql);
            tableInfoStatement.setString(1, schema);
            tableInfoStatement.setString(2, tableName);
            ResultSet tableInfoResultSet = tableInfoStatement.executeQuery();
            // If no table matches, no table fields are set, and the result holds only an empty
            // columnList.
            while (tableInfoResultSet.next()) {
                jsonObject.put("datasourceId", datasourceDto.getDatasourceId());
                jsonObject.put("datasourceName", datasourceDto.getDatasourceName());
                jsonObject.put("datasourceCname", datasourceDto.getDatasourceCname());
                jsonObject.put("tableName", tableInfoResultSet.getString("tableName"));
                jsonObject.put("tableCname", tableInfoResultSet.getString("tableComment"));
            }
            tableInfoStatement.close();
            // numericScale joins precision and scale with a comma, so NUMBER(10,2) gives '10,2';
            // isPrimary is 1 when the column belongs to a primary-key constraint, and isNullable
            // is 1 when NULLABLE is 'Y'.
            String tableStructureSql = "select atc.TABLE_NAME,atc.COLUMN_NAME columnName,ucc.COMMENTS columnComment,atc.DATA_TYPE columnType,atc.DATA_LENGTH columnLength,concat(concat(atc.DATA_PRECISION,','),atc.DATA_SCALE) numericScale,CASE WHEN cons.COLUMN_NAME IS NOT NULL THEN 1 ELSE 0 end isPrimary,CASE WHEN atc.NULLABLE = 'Y' THEN 1 ELSE 0 end isNullable\n" +
                    "FROM all_tab_columns atc LEFT JOIN ALL_COL_COMMENTS ucc ON atc.TABLE_NAME = ucc.TABLE_NAME AND atc.owner = ucc.owner AND atc.COLUMN_NAME = ucc.COLUMN_NAME\n" +
                    "LEFT JOIN (SELECT cc.owner,cc.TABLE_NAME,cc.COLUMN_NAME FROM ALL_CONS_COLUMNS cc,ALL_CONSTRAINTS ac WHERE ac.CONSTRAINT_TYPE = 'P' AND ac.owner = cc.owner AND ac.CONSTRAINT_NAME = cc.CONSTRAINT_NAME) cons ON cons.TABLE_NAME = atc.TABLE_NAME AND cons.owner = atc.owner AND cons.COLUMN_NAME = atc.COLUMN_NAME WHERE atc.OWNER = ? AND ATC.TABLE_NAME = ?";
            PreparedStatement tableStructureStatement = connection.prepareStatement(tableStructureSql);
            tableStructureStatement.setString(1, schema);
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
                // The flags are read as strings, so callers receive '1' or '0'.
                curJSONObject.put("isPrimary", tableStructureResultSet.getString("isPrimary"));
                curJSONObject.put("isNullable", tableStructureResultSet.getString("isNullable"));
                // partitionKey is always an empty string here.
                curJSONObject.put("partitionKey", "");
                tableJsonArray.add(curJSONObject);
            }
            tableStructureStatement.close();
            jsonObject.put("columnList", tableJsonArray);
            return jsonObject;
        } catch (Exception e) {
            // A failure in the column query returns the table fields already set, without
            // columnList.
            log.error("ORACLE getTableDetail error!;{}", e);
            return jsonObject;
        }
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        int count = 0;
        // A null DTO or an empty table name returns 0 without touching the database.
        if (Optional.ofNullable(tableRowsCountDto).isPresent() && !StringUtils.isEmpty(tableRowsCountDto.getTableName())) {
            // 标识符用双引号包裹，内部双引号转义
            String tableName = "\"" + tableRowsCountDto.getTableName().replace("\"", "\"\"") + "\"";
            try {
                // Identifiers cannot be bind parameters, so the schema and table names are
                // double-quoted with embedded quotes doubled: my"tab becomes "my""tab". Quoting
                // also makes both names case-sensitive.
                String tableInfoSql = new StringBuffer().append("select count(1) num from \"").append(schema.replace("\"", "\"\"")).append("\".").append(tableName).toString();
                PreparedStatement tableInfoStatement = connection.prepareStatement(tableInfoSql);
                ResultSet tableInfoResultSet = tableInfoStatement.executeQuery();
                while (tableInfoResultSet.next()) {
                    count = tableInfoResultSet.getInt("num");
                }
                tableInfoStatement.close();
                return count;
            } catch (Exception e) {
                // Any error, such as a missing table, is logged and yields 0.
                log.error("ORACLE countTableRows error!;{}", e);
                return count;
            }
        } else {
            return count;
        }
    }

    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        // Always returns false and does nothing.
        return false;
    }

    @Override
    public Connection getConnection() {
        // Exposes the shared connection field, which stays null until createConnection succeeds.
        return connection;
    }

    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        PreparedStatement pstmt = null;
        try {
            // Runs the full query only to read the column metadata of its result.
            pstmt = connection.prepareStatement(sql);
            ResultSet rs = pstmt.executeQuery();
            ResultSetMetaData metaData = rs.getMetaData();
            // 元数据需通过打开的语句读取，语句保持打开，随连接关闭
            pstmt = null;
            return metaData;
        } catch (Exception e) {
            // Failures are logged and end in the null return below, after the finally block closes
            // the statement if it was opened.
            log.error("execute oracle19c sql({}) error!,{}", sql, e.getMessage());
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                log.error("close oracle19c jdbc connection error:{}", e);
            }
        }
        return null;
    }
}
