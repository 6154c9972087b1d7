/*
 * Opens an Oracle 11g connection through a driver jar loaded at runtime, then runs the collector's
 * SQL and metadata lookups over that one shared connection. The constructor reads the schema from
 * the datasource's semicolon-separated config params. createConnection must succeed before any
 * query method, since each of them uses the connection field. queryList and execute run arbitrary
 * SQL, while getTableList, getTableDetail and tableTotalRowsCount query the all_* dictionary
 * views, filter by that schema and build fastjson2 results. The metadata methods log failures and
 * return partial or default values, whereas queryList and execute rethrow.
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

public class Oracle11gConnection extends AbstractConnection {

    private static final Logger log = LoggerFactory.getLogger(Oracle11gConnection.class);

    private static final String DRIVER_NAME = "oracle.jdbc.driver.OracleDriver";
    /**
     * Applied as the per-statement query timeout only in queryList and getTableList; the other
     * statements run without one.
     */
    private static final Integer TIMEOUT_SECONDS = 60;
    /**
     * Stays null until createConnection gets a connection from the driver, so the query methods
     * fail if called before it; closeConnection closes it but never resets the field.
     */
    private Connection connection;
    /**
     * Owner name used to filter every dictionary query and to qualify the table in the row count;
     * the constructor guarantees it is not blank.
     */
    private String schema;
    private final DatasourceDto datasourceDto;

    public Oracle11gConnection(DatasourceDto connectionConfig) {
        datasourceDto = connectionConfig;
        // A schema entry is mandatory, so a datasource with no config params is rejected before
        // any parsing.
        if (StringUtils.isBlank(connectionConfig.getConfigParams())) {
            log.error("config params error,schema=value can't be null");
            throw new BusinessException("配置错误,schema=value 不可为空");
        }
        String configParams = connectionConfig.getConfigParams();

        // Each entry starting with "schema=" supplies the text after its first '=', and a later
        // entry overrides an earlier one; for example "schema=HR;foo=bar" yields HR.
        String[] params = configParams.split(";");
        for (String param : params) {
            if (param.startsWith("schema=")) {
                String[] keyValue = param.split("=");
                schema = keyValue[1];
            }
        }
        // Reached when no entry starts with "schema=" or the value is blank, which makes
        // construction fail instead of leaving later queries without an owner filter.
        if (StringUtils.isBlank(schema)) {
            log.error("get schema value error,configParams|{}", configParams);
            throw new BusinessException("获取schema信息出错,请检查配置参数格式");
        }
    }

    @Override
    public Boolean createConnection() {
        try {
            String currentPath = System.getProperty("user.dir");
            // the JDBC driver is loaded from the "drivers" directory under the working directory
            String driverJarName = "ojdbc6-11.2.0.1.jar";
            // Avoids a doubled slash: a working directory of "/app" and one of "/app/" both give
            // "/app/drivers/ojdbc6-11.2.0.1.jar".
            String jarPath = currentPath.endsWith("/") ? currentPath + "drivers/" + driverJarName : currentPath + "/drivers/" + driverJarName;
            URL url = new File(jarPath).toURI().toURL();
            // The driver class is loaded through its own class loader and the instance is called
            // directly below, not looked up through DriverManager.
            URLClassLoader classLoader = new URLClassLoader(new URL[]{url});
            Driver driver = (Driver) Class.forName(DRIVER_NAME, true, classLoader).newInstance();

            Properties info = new Properties();
            info.put("user", datasourceDto.getDatasourceUsername());
            info.put("password", datasourceDto.getDatasourcePassword());

            String jdbcUrl = datasourceDto.getDatasourceUrl();

            // This is DriverManager's static, process-wide login timeout of 5 seconds, shared with
            // every other JDBC user in the JVM.
            DriverManager.setLoginTimeout(5);

            this.connection = driver.connect(jdbcUrl, info);
            // Under the JDBC contract Driver.connect returns null when the driver does not accept
            // the URL, which is reported here as false rather than as an exception.
            boolean present = Optional.ofNullable(this.connection).isPresent();
            if (!present) {
                log.error("ORACLE create connection failed!");
            }
            return present;
        } catch (Exception exception) {
            log.error("ORACLE create connection error!{}", exception);
            return false;
        }
    }

    @Override
    public List<Map<String, Object>> queryList(String sql) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<Map<String, Object>> rowList = new ArrayList<>();

        try {
            // Each row becomes a map keyed by column label. HashMap keeps no column order, and two
            // columns with the same name collapse into the later value. An empty result gives an
            // empty list.
            pstmt = this.connection.prepareStatement(sql);
            pstmt.setQueryTimeout(TIMEOUT_SECONDS);
            rs = pstmt.executeQuery();

            if (rs == null) {
                return null;
            } else {
                ResultSetMetaData rsmd = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new HashMap<>();
                    for (int x = 0; x < rsmd.getColumnCount(); x++) {
                        row.put(rsmd.getColumnName(x + 1), rs.getObject(x + 1));
                    }
                    rowList.add(row);
                }
            }
        } catch (Exception e) {
            // Failures are logged and rethrown unchecked, while the finally block still closes the
            // result set and statement but never the shared connection.
            log.error("execute ORACLE sql({}) error!,{}", sql, e.getMessage());
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException throwables) {
                log.error("close ORACLE jdbc connection error:{}", throwables);
            }
        }
        return rowList;
    }

    @Override
    public boolean execute(String sql) {
        PreparedStatement pstmt = null;
        try {
            // Returns true whenever no exception occurs, whether or not the statement changed any
            // rows; any SQL error is wrapped in a RuntimeException.
            pstmt = this.connection.prepareStatement(sql);
            pstmt.execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException throwables) {
                log.error("close ORACLE jdbc connection error:{}", throwables);
            }
        }
        return Boolean.TRUE;
    }

    @Override
    public boolean execute(String sql, IExecuteTypeEnum executeTypeEnum) {

        return false;
    }

    @Override
    public Boolean closeConnection() {
        try {
            // With no connection ever created this still reports success.
            if (Optional.ofNullable(this.connection).isPresent()) {
                this.connection.close();
            }
            return true;
        } catch (SQLException exception) {
            log.error("Close ORACLE conenction error! ;{}", exception);
            return false;
        }
    }

    @Override
    public String getCatalog() {
        try {
            // Returns null on a SQLException, so callers cannot tell a failure from a driver that
            // reports no catalog.
            return this.connection.getCatalog();
        } catch (SQLException exception) {
            log.error("Get catalog error!;{}", exception);
            return null;
        }
    }

    @Override
    public JSONObject getTableList(TableDto tableDto) {
        // The response is prefilled so the error path still returns page, pageSize, a zero
        // totalRows and an empty tableList.
        JSONObject jsonObject = new JSONObject();
        JSONArray tableJsonArray = new JSONArray();
        jsonObject.put("page", tableDto.getPage());
        jsonObject.put("pageSize", tableDto.getPageSize());
        jsonObject.put("totalRows", 0);
        jsonObject.put("tableList", tableJsonArray);
        try {
            String countSql = "select count(*) totalRows FROM all_tables dt LEFT JOIN all_tab_comments utc ON dt.owner = utc.owner AND dt.TABLE_NAME = utc.TABLE_NAME WHERE dt.owner = ? ";
            String querySql = "select dt.TABLE_NAME tableName,utc.COMMENTS tableComment,NULL AS createTime FROM all_tables dt LEFT JOIN all_tab_comments utc ON dt.owner = utc.owner AND dt.TABLE_N" +
                    "AME = utc.TABLE_NAME WHERE dt.owner = ? ";
            List<String> params = new ArrayList<>();
            params.add(this.schema);

            // The count query and the page query gain the same two LIKE placeholders, so a single
            // params list binds both in the order schema, pattern, pattern. The keyword is wrapped
            // in '%' for a contains match, and any '%' or '_' it holds act as wildcards.
            if (!StringUtils.isEmpty(tableDto.getKeywords())) {
                countSql = countSql + " and ( dt.TABLE_NAME like ?  or" +
                        " utc.COMMENTS like ?)";

                querySql = querySql + " and ( dt.TABLE_NAME like ?" +
                        " or utc.COMMENTS like ?)";
                String keywordPattern = "%" + tableDto.getKeywords() + "%";
                params.add(keywordPattern);
                params.add(keywordPattern);
            }

            // Page and pageSize are one-based bounds that are inlined rather than bound. For
            // example, page 3 with pageSize 10 gives startRow 21 and endRow 30: the inner query
            // stops at ROWNUM 30 and the outer one keeps row_num 21 to 30.
            Integer startRow = (tableDto.getPage() - 1) * tableDto.getPageSize() + 1;
            Integer endRow = (tableDto.getPage() - 1) * tableDto.getPageSize() + tableDto.getPageSize();
            // ROWNUM based paging for Oracle 11g
            querySql = "SELECT * FROM ( SELECT page.*,ROWNUM AS row_num FROM (" + querySql + ") page WHERE ROWNUM <= " + endRow + ") WHERE row_num >= " + startRow;

            PreparedStatement countStatement = this.connection.prepareStatement(countSql);
            countStatement.setQueryTimeout(TIMEOUT_SECONDS);
            for (int i = 0; i < params.size(); i++) {
                countStatement.setString(i + 1, params.get(i));
            }
            ResultSet countResult = countStatement.executeQuery();
            // A count without GROUP BY yields exactly one row, so this loop sets totalRows once.
            while (countResult.next()) {
                jsonObject.put("totalRows", countResult.getInt("totalRows"));
            }
            countStatement.close();

            PreparedStatement queryStatement = this.connection.prepareStatement(querySql);
            queryStatement.setQueryTimeout(TIMEOUT_SECONDS);
            for (int i = 0; i < params.size(); i++) {
                queryStatement.setString(i + 1, params.get(i));
            }
            ResultSet resultSet = queryStatement.executeQuery();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // Each entry repeats the datasource identity fields, so the list can be consumed
            // without the datasource record.
            while (resultSet.next()) {
                JSONObject curJSONObject = new JSONObject();
                curJSONObject.put("datasourceId", datasourceDto.getDatasourceId());
                curJSONObject.put("datasourceName", datasourceDto.getDatasourceName());
                curJSONObject.put("datasourceCname", datasourceDto.getDatasourceCname());
                curJSONObject.put("dataType", datasourceDto.getDataType());
                curJSONObject.put("datasourceOrigin", datasourceDto.getDatasourceOrigin());
                curJSONObject.put("tableName", resultSet.getString("tableName"));
                curJSONObject.put("tableCname", resultSet.getString("tableComment"));
                if (!Optional.ofNullable(resultSet.getTimestamp("createTime")).isPresent()) curJSONObject.put(
                        "tableCreateTime", null);
                else
                    curJSONObject.put("tableCreateTime", simpleDateFormat.format(resultSet.getTimestamp("createTime")));
                tableJsonArray.add(curJSONObject);
            }
            queryStatement.close();
            jsonObject.put("tableList", tableJsonArray);
            return jsonObject;
        } catch (Exception exception) {
            log.error("ORACLE getTableList error!;{}", exception);
            return jsonObject;
        }
    }

    @Override
    public JSONObject getTableDetail(String tableName) {
        // For an unknown table the info loop adds nothing, and the result holds only an empty
        // columnList.
        JSONObject jsonObject = new JSONObject();
        try {
            String tableInfoSql = "select dt.TABLE_NAME tableName,utc.COMMENTS tableComment,NULL AS createTime FROM all_tables dt LEFT JOIN all_tab_comments utc ON dt.owner = utc.owner AND dt.TABLE_N" +
                    "AME = utc.TABLE_NAME WHERE dt.owner = ? and dt.TABLE_NAME = ?";
            PreparedStatement tableInfoStatement = this.connection.prepareStatement(tableInfoSql);
            tableInfoStatement.setString(1, this.schema);
            tableInfoStatement.setString(2, tableName);
            ResultSet tableInfoResultSet = tableInfoStatement.executeQuery();
            while (tableInfoResultSet.next()) {
                jsonObject.put("datasourceId", datasourceDto.getDatasourceId());
                jsonObject.put("datasourceName", datasourceDto.getDatasourceName());
                jsonObject.put("datasourceCname", datasourceDto.getDatasourceCname());
                jsonObject.put("tableName", tableInfoResultSet.getString("tableName"));
                jsonObject.put("tableCname", tableInfoResultSet.getString("tableComment"));
            }
            tableInfoStatement.close();

            // isPrimary is 1 when the column belongs to a 'P' constraint, and isNullable is 1 when
            // NULLABLE is 'Y'. numericScale joins precision and scale: 10 and 2 give "10,2", and
            // for a text column Oracle's CONCAT treats the nulls as empty, giving ",".
            String tableStructureSql = "select atc.TABLE_NAME,atc.COLUMN_NAME columnName,ucc.COMMENTS columnComment,atc.DATA_TYPE columnType,atc.DATA_LENGTH columnLength,conc" +
                    "at(concat(atc.DATA_PRECISION,','),atc.DATA_SCALE) numericScale,CASE WHEN cons.COLUMN_NAME IS NOT NULL THEN 1 ELSE 0 end isPrimary,CASE WHEN atc.NULLABLE = 'Y' THEN 1 ELSE 0 end is" +
                    "Nullable\n" +
                    "FROM all_tab_columns atc LEFT JOIN ALL_COL_COMMENTS ucc ON atc.TABLE_NAME = ucc.TABLE_NAME AND atc.owner = ucc.owner AND atc.COL" +
                    "UMN_NAME = ucc.COLUMN_NAME\n" +
                    "LEFT JOIN (SELECT cc.owner,cc.TABLE_NAME,cc.COLUMN_NAME FROM ALL_CONS_COLUMNS cc,ALL_CONSTRAINTS ac WHERE ac.CONSTRAINT_TYPE = 'P' AND ac.owner = cc.owner AND ac.CONSTRAINT_NAME = cc.CONSTRAINT_NAME) cons\n" +
                    "ON cons.TABLE_NAME = atc.TABLE_NAME AND cons.owner = atc.owner AND cons.COLUMN_NAME = atc.COLUMN_NAME WHERE atc" +
                    ".OWNER = ? AND ATC.TABLE_NAME = ?";

            PreparedStatement tableStructureStatement = this.connection.prepareStatement(tableStructureSql);
            tableStructureStatement.setString(1, this.schema);
            tableStructureStatement.setString(2, tableName);
            ResultSet tableStructureResultSet = tableStructureStatement.executeQuery();
            JSONArray tableJsonArray = new JSONArray();
            while (tableStructureResultSet.next()) {
                JSONObject curJSONObject = new JSONObject();
                // Every value, the numeric flags and length included, is read with getString, so
                // consumers receive text such as "1" or "4000".
                curJSONObject.put("columnName", tableStructureResultSet.getString("columnName"));
                curJSONObject.put("columnComment", tableStructureResultSet.getString("columnComment"));
                curJSONObject.put("columnType", tableStructureResultSet.getString("columnType"));
                curJSONObject.put("columnLength", tableStructureResultSet.getString("columnLength"));
                curJSONObject.put("numericScale", tableStructureResultSet.getString("numericScale"));
                curJSONObject.put("isPrimary", tableStructureResultSet.getString("isPrimary"));
                curJSONObject.put("isNullable", tableStructureResultSet.getString("isNullable"));
                // Always an empty string here, because the query reads no partition data.
                curJSONObject.put("partitionKey", "");
                tableJsonArray.add(curJSONObject);
            }
            tableStructureStatement.close();
            jsonObject.put("columnList", tableJsonArray);
            return jsonObject;
        } catch (Exception exception) {
            log.error("ORACLE getTableDetail error!;{}", exception);
            return jsonObject;
        }
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        // Zero is returned for a null DTO, an empty name or any SQL error, so a zero count cannot
        // distinguish an empty table from a failure.
        int count = 0;
        if (!Optional.ofNullable(tableRowsCountDto).isPresent()
                || StringUtils.isEmpty(tableRowsCountDto.getTableName())) {
            return count;
        }
        // identifiers cannot be bound as parameters, so they are quoted with embedded quotes doubled
        String tableName = "\"" + tableRowsCountDto.getTableName().replace("\"", "\"\"") + "\"";
        try {
            // Schema HR and table EMP give: select count(1) num from "HR"."EMP". Quoted
            // identifiers are case sensitive, so the names must match the dictionary's stored case
            // exactly.
            String tableInfoSql = new StringBuffer().append("select count(1) num from \"")
                    .append(this.schema.replace("\"", "\"\"")).append("\".").append(tableName).toString();
            PreparedStatement tableInfoStatement = this.connection.prepareStatement(tableInfoSql);
            ResultSet tableInfoResultSet = tableInfoStatement.executeQuery();
            while (tableInfoResultSet.next()) {
                count = tableInfoResultSet.getInt("num");
            }
            tableInfoStatement.close();
            return count;
        } catch (Exception exception) {
            log.error("ORACLE countTableRows error!;{}", exception);
            return count;
        }
    }

    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        return false;
    }

    @Override
    public Connection getConnection() {
        // Hands out the shared instance, so a caller closing it also breaks every later call on
        // this object.
        return this.connection;
    }

    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        PreparedStatement pstmt = null;
        try {
            // Runs without a query timeout; any failure is logged and the method returns null.
            pstmt = this.connection.prepareStatement(sql);
            ResultSet rs = pstmt.executeQuery();
            ResultSetMetaData metaData = rs.getMetaData();
            // the metadata is read through the open statement: it stays open and is closed with the connection
            pstmt = null;
            return metaData;
        } catch (Exception e) {
            log.error("execute oracle11g sql({}) error!,{}", sql, e.getMessage());
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException throwables) {
                log.error("close oracle11g jdbc connection error:{}", throwables);
            }
        }
        return null;
    }
}
