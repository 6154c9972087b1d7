/*
 * Wraps one JDBC connection to an AnalyticDB for PostgreSQL data source, described by a
 * DatasourceDto. createConnection must run first: it loads the PostgreSQL driver, opens the
 * connection and applies a schema taken from the config parameters. Every other method shares that
 * connection field, and the catalog queries resolve tables through the session's CURRENT_SCHEMA.
 * queryList and execute run caller SQL and rethrow failures as RuntimeException. getTableList,
 * getTableDetail and tableTotalRowsCount build JSON or a count from system catalogs, log failures
 * and return whatever they have gathered so far.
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
 * @Description : AnalyticDB For PostgreSQL
 */
public class AnalyticDBPostgreSQLConnection extends AbstractConnection {
    private static final Logger log = LoggerFactory.getLogger(AnalyticDBPostgreSQLConnection.class);

    //驱动名称
    private static final String DRIVER_NAME = "org.postgresql.Driver";
    //超时时间
    private static final Integer TIMEOUT_SECONDS = 60;

    //连接的数据库
    private Connection connection;
    //数据源连接参数
    private final DatasourceDto datasourceDto;


    /**
     * Only stores the settings; no connection exists until createConnection is called.
     */
    public AnalyticDBPostgreSQLConnection(DatasourceDto connectionConfig) {
        this.datasourceDto = connectionConfig;
    }

    @Override
    public Boolean createConnection() {
        try {
            // Loading the driver class registers it with DriverManager before getConnection looks
            // up a driver for the URL.
            Class.forName(DRIVER_NAME);//指定连接类型
            // 设置JDBC连接超时时间
            DriverManager.setLoginTimeout(5);
            //获取连接
            connection = DriverManager.getConnection(datasourceDto.getDatasourceUrl(), datasourceDto.getDatasourceUsername(), datasourceDto.getDatasourcePassword());
            //获取模式名
            String configParams = datasourceDto.getConfigParams();
            // An empty schema means setSchema is skipped and the server's default search path
            // stays in effect.
            String schema = "";
            // configParams is a semicolon-separated list of key=value entries, e.g.
            // "schema=sales;x=1" yields schema "sales".
            String[] params = configParams.split(";");
            for (String param : params) {
                if (param.startsWith("schema=")) {
                    // Only the text between the first and second '=' is kept, so "schema=a=b"
                    // gives "a". An entry of just "schema=" splits to one element, so index 1
                    // throws and the catch returns false.
                    String[] keyValue = param.split("=");
                    // When several schema entries are present, the last one wins.
                    schema = keyValue[1];
                }
            }
            // Setting the schema here is what makes the CURRENT_SCHEMA subqueries in the metadata
            // methods point at the configured schema.
            if (null != schema && !"".equals(schema)) {
                connection.setSchema(schema);
            }

            // The result is true only when the connection field was assigned.
            boolean present = Optional.ofNullable(connection).isPresent();
            if (!present) {
                log.error("AnalyticDB PostgreSQL create connection failed!");
            }
            return present;
        } catch (Exception e) {
            // Any failure, such as a missing driver, bad credentials or the 5-second login
            // timeout, is logged and reported as false instead of thrown.
            log.error("AnalyticDB PostgreSQL create connection error", e);
            return false;
        }
    }

    @Override
    public List<Map<String, Object>> queryList(String sql) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Each row becomes a HashMap keyed by column name, so column order is not kept. If two
        // columns share a name, the later one overwrites the earlier.
        List<Map<String, Object>> rowList = new ArrayList<>();
        try {
            pstmt = connection.prepareStatement(sql);
            // The query is cancelled after TIMEOUT_SECONDS (60).
            pstmt.setQueryTimeout(TIMEOUT_SECONDS);
            rs = pstmt.executeQuery();
            // A null result set returns null rather than an empty list; a query with no rows
            // returns an empty list.
            if (rs == null) {
                return null;
            }
            ResultSetMetaData rsmd = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                // JDBC column indexes are 1-based, hence x + 1.
                for (int x = 0; x < rsmd.getColumnCount(); x++) {
                    row.put(rsmd.getColumnName(x + 1), rs.getObject(x + 1));
                }
                rowList.add(row);
            }
        } catch (Exception e) {
            log.error("execute AnalyticDB PostgreSQL sql({}) error!,{}", sql, e.getMessage());
            // The exception is wrapped and rethrown, and the finally block still closes the result
            // set and statement first.
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            //关闭
            try {
                // Close failures are only logged, so they never replace the query result or the
                // original exception.
                if (rs != null) {
                    rs.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                log.error("close AnalyticDB PostgreSQL jdbc connection error", e);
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
                log.error("close AnalyticDB PostgreSQL jdbc connection error:{}", e);
            }
        }
    }

    @Override
    public boolean execute(String sql, IExecuteTypeEnum executeTypeEnum) {
        // The typed variant is not supported here and always returns false.
        return false;
    }

    @Override
    public Boolean closeConnection() {
        try {
            // The null check lets close be called even when createConnection never succeeded.
            if (Optional.ofNullable(connection).isPresent()) {
                connection.close();
            }
            return true;
        } catch (SQLException e) {
            log.error("Close AnalyticDB PostgreSQL conenction error! ;{}", e);
            return false;
        }
    }

    @Override
    public String getCatalog() {
        try {
            // On PostgreSQL, the JDBC catalog is the current database name; null is returned on
            // failure.
            return connection.getCatalog();
        } catch (SQLException e) {
            log.error("Get AnalyticDB PostgreSQL catalog error!;{}", e);
            return null;
        }
    }

    @Override
    public JSONObject getTableList(TableDto tableDto) {
        // The response is pre-filled with paging fields, totalRows 0 and an empty list, so a
        // failure still returns a well-formed empty page.
        JSONObject jsonObject = new JSONObject();
        JSONArray tableJsonArray = new JSONArray();
        jsonObject.put("page", tableDto.getPage());
        jsonObject.put("pageSize", tableDto.getPageSize());
        jsonObject.put("totalRows", 0);
        jsonObject.put("tableList", tableJsonArray);

        try {
            //查询表总数的SQL语句
            String countSql = "select count(*) as totalRows from information_schema.tables where table_schema = (select CURRENT_SCHEMA()) ";
            //查询表列表的SQL语句
            String querySql = "select c.relname as tablename ,obj_description(c.oid) as comment from pg_class c left join pg_catalog.pg_namespace n on c.relnamespace = n.oid\n" +
                    "  WHERE  n.nspname = (select CURRENT_SCHEMA()) " +
                    " and c.relkind in ('r', 'v')  ";
            // The total comes from information_schema.tables, while the page comes from pg_class
            // rows of kind 'r' or 'v' (tables and views). With keywords, both statements get one
            // LIKE parameter at index 1.
            boolean hasKeywords = !StringUtils.isEmpty(tableDto.getKeywords());
            if (!hasKeywords) {
                countSql += ";";
            } else {
                countSql += " and ( table_name like ? );";
                querySql += " and ( c.relname like ? )";
            }
            // Paging is concatenated and page is 1-based: page 3 with pageSize 20 gives LIMIT 20
            // OFFSET 40.
            querySql += " order by  c.relname " + " LIMIT " + tableDto.getPageSize() + " OFFSET " + (tableDto.getPage() - 1) * (tableDto.getPageSize()) + ";";

            //获取总表个数
            PreparedStatement countStatement = connection.prepareStatement(countSql);
            countStatement.setQueryTimeout(TIMEOUT_SECONDS);
            if (hasKeywords) {
                // The keyword is wrapped in '%' for a substring match, so any '%' or '_' it
                // contains also acts as a wildcard.
                countStatement.setString(1, "%" + tableDto.getKeywords() + "%");
            }
            ResultSet countResult = countStatement.executeQuery();
            while (countResult.next()) {
                // The alias is read in lower case because PostgreSQL folds unquoted identifiers
                // such as totalRows to lower case.
                jsonObject.put("totalRows", countResult.getInt("totalrows"));
            }
            countStatement.close();
            //获取表列表
            PreparedStatement queryStatement = connection.prepareStatement(querySql);
            queryStatement.setQueryTimeout(TIMEOUT_SECONDS);
            if (hasKeywords) {
                queryStatement.setString(1, "%" + tableDto.getKeywords() + "%");
            }
            ResultSet resultSet = queryStatement.executeQuery();

            while (resultSet.next()) {
                // Each table entry repeats the data source identity so entries can be merged with
                // other sources' lists.
                JSONObject curJSONObject = new JSONObject();
                //封装表的前缀信息
                curJSONObject.put("datasourceId", datasourceDto.getDatasourceId());
                curJSONObject.put("datasourceName", datasourceDto.getDatasourceName());
                curJSONObject.put("datasourceCname", datasourceDto.getDatasourceCname());
                curJSONObject.put("dataType", datasourceDto.getDataType());
                curJSONObject.put("datasourceOrigin", datasourceDto.getDatasourceOrigin());
                //表名与表描述
                curJSONObject.put("tableName", resultSet.getString("tablename"));
                curJSONObject.put("tableCname", resultSet.getString("comment"));
                // Creation time is not queried, so it is always null.
                curJSONObject.put("tableCreateTime", null);
                tableJsonArray.add(curJSONObject);
            }
            queryStatement.close();
            jsonObject.put("tableList", tableJsonArray);
        } catch (Exception e) {
            // If the list query fails after the count succeeded, the caller gets the real
            // totalRows with an empty tableList.
            log.error("AnalyticDB PostgreSQL getTableList error!;{}", e);
            return jsonObject;
        }
        return jsonObject;
    }

    @Override
    public JSONObject getTableDetail(String tableName) {
        // The result holds table-level fields plus columnList; when the table is not found, only
        // an empty columnList is present.
        JSONObject jsonObject = new JSONObject();

        try {
            //获取表基本信息
            String tableInfoSql = "select table_name as tablename, obj_description(c.oid) as comment from information_schema.tables t\n" +
                    "left join pg_class c on t.table_name = c.relname \n" +
                    "where table_schema = (select CURRENT_SCHEMA()) and table_name = ?;";

            // pg_class is joined on name alone, not schema.
            PreparedStatement tableInfoStatement = connection.prepareStatement(tableInfoSql);
            tableInfoStatement.setString(1, tableName);
            ResultSet tableInfoResultSet = tableInfoStatement.executeQuery();
            // If several rows come back, each overwrites the same keys, so the last row's values
            // remain.
            while (tableInfoResultSet.next()) {
                //封装表的前缀信息
                jsonObject.put("datasourceId", datasourceDto.getDatasourceId());
                jsonObject.put("datasourceName", datasourceDto.getDatasourceName());
                jsonObject.put("datasourceCname", datasourceDto.getDatasourceCname());
                //表名与表描述
                jsonObject.put("tableName", tableInfoResultSet.getString("tablename"));
                jsonObject.put("tableCname", tableInfoResultSet.getString("comment"));
            }
            tableInfoStatement.close();

            //获取表结构信息
            String tableStructureSql = "select c.table_name as tableName,c.column_name as columnName,c.character_octet_length as columnLength,c.column_default as columnDefault," +
                    "(case when (c.is_nullable = 'YES') then 1 else 0 end) as isNullable,c.data_type as columnType,c.numeric_scale as numericScale," +
                    "des.description as columnComment,(case when kcu.constraint_name like '%_pkey' then 1 else 0 end) as isPrimary\n" +
                    "from information_schema.COLUMNS c\n" +
                    "LEFT JOIN pg_description des ON c.table_name :: regclass = des.objoid AND c.ordinal_position = des.objsubid\n" +
                    "LEFT JOIN information_schema.key_column_usage kcu on c.table_name = kcu.table_name and c.table_schema = kcu.table_schema and c.column_name = kcu.column_name\n" +
                    "WHERE c.table_schema = (select CURRENT_SCHEMA()) and c.table_name = ? ORDER BY c.ordinal_position;";

            // Columns come back in ordinal order. isNullable and isPrimary are computed in SQL as
            // 1 or 0, and a column counts as primary when its constraint name ends in "_pkey".
            PreparedStatement tableStructureStatement = connection.prepareStatement(tableStructureSql);
            tableStructureStatement.setString(1, tableName);
            ResultSet tableStructureResultSet = tableStructureStatement.executeQuery();
            JSONArray tableJsonArray = new JSONArray();
            //封装对应的字段描述信息
            while (tableStructureResultSet.next()) {
                JSONObject curJSONObject = new JSONObject();
                //字段名、默认值、注释
                curJSONObject.put("columnName", tableStructureResultSet.getString("columnname"));
                curJSONObject.put("columnDefault", tableStructureResultSet.getString("columndefault"));
                curJSONObject.put("columnComment", tableStructureResultSet.getString("columncomment"));
                //是否主键、字段类型、字段长度、是否允许非空
                curJSONObject.put("columnType", tableStructureResultSet.getString("columntype"));
                // The length comes from character_octet_length, which is null for non-character
                // types such as integers.
                curJSONObject.put("columnLength", tableStructureResultSet.getString("columnlength"));
                curJSONObject.put("numericScale", tableStructureResultSet.getString("numericscale"));
                // The flags are read as strings, so callers see "1" or "0".
                curJSONObject.put("isPrimary", tableStructureResultSet.getString("isprimary"));
                curJSONObject.put("isNullable", tableStructureResultSet.getString("isnullable"));
                // Partition keys are not read for this source, so the value is always an empty
                // string.
                curJSONObject.put("partitionKey", "");

                tableJsonArray.add(curJSONObject);
            }
            tableStructureStatement.close();
            jsonObject.put("columnList", tableJsonArray);
        } catch (Exception e) {
            // A failure in the column query still returns the table-level fields already put.
            log.error("AnalyticDB PostgreSQL getTableDetail error!;{}", e);
            return jsonObject;
        }

        return jsonObject;
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        // A null DTO or an empty table name yields 0 without querying.
        int count = 0;
        if (!Optional.ofNullable(tableRowsCountDto).isPresent() || StringUtils.isEmpty(tableRowsCountDto.getTableName())) {
            return count;
        }

        String tableName = tableRowsCountDto.getTableName();
        try {
            //获取表行数，表名加双引号（模式名.表名 各部分分别加引号）
            String tableInfoSql = new StringBuffer().append("select count(1) num from \"").append(tableName.replace("\"", "\"\"").replace(".", "\".\"")).append("\";").toString();

            // The name is quoted part by part: embedded quotes are doubled and each '.' becomes
            // "."; e.g. sales.orders becomes "sales"."orders". This makes the match
            // case-sensitive.
            PreparedStatement tableInfoStatement = connection.prepareStatement(tableInfoSql);
            ResultSet tableInfoResultSet = tableInfoStatement.executeQuery();
            while (tableInfoResultSet.next()) {
                // count(1) returns a single row, so the loop assigns once.
                count = tableInfoResultSet.getInt("num");
            }
            tableInfoStatement.close();
        } catch (Exception e) {
            // Any query error is logged and reported as 0 rows.
            log.error("AnalyticDB PostgreSQL countTableRows error!;{}", e);
            return count;
        }
        return count;
    }

    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response,
                                String protocol) {
        // File download is not supported for this source and always returns false.
        return false;
    }

    @Override
    public Connection getConnection() {
        // This is null until createConnection succeeds.
        return connection;
    }

    @Override
    public ResultSetMetaData getResultSetMetaData(String sql) {
        // The query is actually executed to obtain its metadata; null is returned on failure, and
        // the statement is closed in finally.
        PreparedStatement pstmt = null;
        try {
            pstmt = connection.prepareStatement(sql);
            ResultSet rs = pstmt.executeQuery();
            return rs.getMetaData();
        } catch (Exception e) {
            log.error("execute AdbForPg sql({}) error!,{}", sql, e.getMessage());
            return null;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                log.error("close AdbForPg jdbc connection error:{}", e);
            }
        }
    }
}
