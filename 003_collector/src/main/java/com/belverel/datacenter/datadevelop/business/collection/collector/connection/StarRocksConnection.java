/*
 * Connects to StarRocks through the MySQL JDBC driver and provides the query, execute and metadata
 * operations of AbstractConnection over one shared connection. createConnection must run first
 * because it stores the Connection that every other method reuses, and closeConnection releases
 * it. The metadata methods read information_schema for the session's current database and return
 * fastjson2 objects, and each table entry carries the datasource's id and names. Most methods log
 * a failure and return a default such as null, false, 0 or a partly filled object, but queryList
 * and execute rethrow it as RuntimeException.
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
 * StarRocksConnection StarRocks 连接类
 */
public class StarRocksConnection extends AbstractConnection {

	private static final Logger log = LoggerFactory.getLogger(StarRocksConnection.class);

	private static final String DRIVER_NAME = "com.mysql.jdbc.Driver";

	/**
	 * Appended to the JDBC URL so that one SQL string may hold several statements separated by
	 * semicolons.
	 */
	private static final String ALLOW_MULTI_QUERIES = "allowMultiQueries=true";

	/**
	 * The query timeout in seconds; only queryList and getTableList apply it, and the other
	 * statements run without a limit.
	 */
	private static final Integer TIMEOUT_SECONDS = 60;

	/**
	 * Stays null until createConnection succeeds; every query method dereferences it, so calling
	 * them earlier fails.
	 */
	private Connection connection;

	private final DatasourceDto datasourceDto;

	public StarRocksConnection(DatasourceDto connectionConfig) {
		this.datasourceDto = connectionConfig;
	}

	@Override
	public Boolean createConnection() {
		try {
			Class.forName(DRIVER_NAME);
			String jdbcUrl = datasourceDto.getDatasourceUrl().contains("?") ? datasourceDto.getDatasourceUrl() + "&" + ALLOW_MULTI_QUERIES : datasourceDto.getDatasourceUrl() + "?" + ALLOW_MULTI_QUERIES;
			// DriverManager's login timeout is static, so this 5-second limit also applies to
			// other drivers in the same JVM.
			DriverManager.setLoginTimeout(5);
			connection = DriverManager.getConnection(jdbcUrl, datasourceDto.getDatasourceUsername(), datasourceDto.getDatasourcePassword());
			boolean present = Optional.ofNullable(connection).isPresent();
			if (!present) {
				log.error("StarRocks create connection failed!");
			}
			return present;
		}catch (Exception e){
			// Driver loading and connection errors land here, and the caller only sees false.
			log.error("StarRocks create connection error!{}", e);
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
			if(rs == null){
				return null;
			}
			ResultSetMetaData rsmd = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<>();
				for (int x = 0; x < rsmd.getColumnCount(); x++) {
					// JDBC column indexes start at 1, hence the x + 1.
					row.put(rsmd.getColumnName(x + 1), rs.getObject(x + 1));
				}
				rowList.add(row);
			}
		} catch (Exception e) {
			log.error("execute starRocks sql({}) error!,{}", sql, e.getMessage());
			// The error is logged and rethrown, so callers must handle RuntimeException rather
			// than check for an empty list.
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			// Only the result set and statement are closed here; the shared connection stays open
			// for later calls.
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException e) {
				log.error("close starRocks jdbc connection error:{}", e);
			}
		}
		return rowList;
	}

	@Override
	public Boolean closeConnection() {
		try {
			// When no connection was ever made this still returns true.
			if(Optional.ofNullable(connection).isPresent()){
				connection.close();
			}
			return true;
		} catch (SQLException e) {
			log.error("Close starRocks conenction error! ;{}", e);
			return false;
		}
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
				log.error("close starRocks jdbc connection error:{}", e);
			}
		}
	}

	@Override
	public boolean execute(String sql, IExecuteTypeEnum executeTypeEnum) {
		// Ignores both arguments and always returns false.
		return false;
	}

	@Override
	public String getCatalog() {
		try {
			return connection.getCatalog();
		}catch (SQLException e){
			log.error("Get catalog error!;{}", e);
			return null;
		}
	}

	@Override
	public JSONObject getTableList(TableDto tableDto) {
		JSONObject jsonObject = new JSONObject();
		JSONArray tableJsonArray = new JSONArray();
		jsonObject.put("page", tableDto.getPage());
		jsonObject.put("pageSize", tableDto.getPageSize());
		jsonObject.put("totalRows", 0);
		jsonObject.put("tableList", tableJsonArray);
		try{
			String countSql = "select count(*) totalRows from `information_schema`.tables where table_schema = (select DATABASE()) ";
			String querySql = "select TABLE_NAME tableName, TABLE_COMMENT tableComment, CREATE_TIME createTime from `information_schema`.tables where table_schema = (select DATABASE())";
			// With keywords, both queries gain the same two LIKE placeholders on table name and
			// comment, and each is bound to the same pattern.
			boolean hasKeywords = !StringUtils.isEmpty(tableDto.getKeywords());
			if(!hasKeywords){
				countSql += ";";
			}else {
				countSql = countSql + " and ( TABLE_NAME like ?  or TABLE_COMMENT like ?);";
				querySql = querySql + " and ( TABLE_NAME like ? or TABLE_COMMENT like ?)";
			}
			// Pages start at 1: page 3 with pageSize 20 gives "limit 40,20", which means skip 40
			// rows and return 20.
			querySql = querySql + " order by createTime limit " + (tableDto.getPage() - 1) * tableDto.getPageSize() + "," + tableDto.getPageSize() + ";";
			// The pattern is only bound when keywords are present. "abc" becomes "%abc%" and
			// matches the text anywhere in the name or comment.
			String keywordPattern = "%" + tableDto.getKeywords() + "%";

			PreparedStatement countStatement = connection.prepareStatement(countSql);
			countStatement.setQueryTimeout(TIMEOUT_SECONDS);
			if (hasKeywords) {
				countStatement.setString(1, keywordPattern);
				countStatement.setString(2, keywordPattern);
			}
			ResultSet countResult = countStatement.executeQuery();
			while (countResult.next()){
				jsonObject.put("totalRows",countResult.getInt("totalRows"));
			}
			countStatement.close();

			PreparedStatement queryStatement = connection.prepareStatement(querySql);
			queryStatement.setQueryTimeout(TIMEOUT_SECONDS);
			if (hasKeywords) {
				queryStatement.setString(1, keywordPattern);
				queryStatement.setString(2, keywordPattern);
			}
			ResultSet resultSet = queryStatement.executeQuery();
			JSONObject curJSONObject;
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			while (resultSet.next()) {
				curJSONObject = new JSONObject();
				curJSONObject.put("datasourceId", datasourceDto.getDatasourceId());
				curJSONObject.put("datasourceName", datasourceDto.getDatasourceName());
				curJSONObject.put("datasourceCname", datasourceDto.getDatasourceCname());
				curJSONObject.put("dataType", datasourceDto.getDataType());
				curJSONObject.put("datasourceOrigin",datasourceDto.getDatasourceOrigin());
				curJSONObject.put("tableName", resultSet.getString("tableName"));
				curJSONObject.put("tableCname",resultSet.getString("tableComment"));
				// A table with no CREATE_TIME gets a null tableCreateTime instead of a formatted
				// string.
				if(!Optional.ofNullable(resultSet.getTimestamp("createTime")).isPresent()){
					curJSONObject.put("tableCreateTime", null);
				}else {
					curJSONObject.put("tableCreateTime", simpleDateFormat.format(resultSet.getTimestamp("createTime")));
				}
				tableJsonArray.add(curJSONObject);
			}
			queryStatement.close();
			jsonObject.put("tableList",tableJsonArray);
		}catch (Exception e){
			log.error("StarRocks getTableList error!;{}", e);
		}
		return jsonObject;
	}

	@Override
	public JSONObject getTableDetail(String tableName) {
		JSONObject jsonObject = new JSONObject();
		try {
			//获取这个表的描述
			String tableInfoSql = "select TABLE_NAME tableName, TABLE_COMMENT tableComment, CREATE_TIME createTime from `information_schema`.tables where table_schema = (select DATABASE()) and TABLE_NAME = ?;";
			PreparedStatement tableInfoStatement = connection.prepareStatement(tableInfoSql);
			tableInfoStatement.setString(1, tableName);
			ResultSet tableInfoResultSet = tableInfoStatement.executeQuery();
			while (tableInfoResultSet.next()) {
				jsonObject.put("datasourceId", datasourceDto.getDatasourceId());
				jsonObject.put("datasourceName", datasourceDto.getDatasourceName());
				jsonObject.put("datasourceCname", datasourceDto.getDatasourceCname());
				jsonObject.put("tableName", tableInfoResultSet.getString("tableName"));
				jsonObject.put("tableCname",tableInfoResultSet.getString("tableComment"));
			}
			tableInfoStatement.close();
			//查询这个表的详情
			String tableStructureSql = "select COLUMN_NAME columnName,COLUMN_COMMENT columnComment,DATA_TYPE columnType,COLUMN_SIZE columnLength,concat(NUMERIC_PRECISION,',',NUMERIC_SCALE) numericScale,(COLUMN_KEY = 'PRI' or COLUMN_KEY = 'UNI' or COLUMN_KEY = 'DUP') isPrimary,IS_NULLABLE = 'NO' isNullable from `information_schema`.columns where TABLE_SCHEMA = (select DATABASE()) and TABLE_NAME = ?;";
			PreparedStatement tableStructureStatement = connection.prepareStatement(tableStructureSql);
			tableStructureStatement.setString(1, tableName);
			ResultSet tableStructureResultSet = tableStructureStatement.executeQuery();
			JSONObject curJSONObject;
			JSONArray tableJsonArray = new JSONArray();
			while (tableStructureResultSet.next()) {
				curJSONObject = new JSONObject();
				curJSONObject.put("columnName", tableStructureResultSet.getString("columnName"));
				curJSONObject.put("columnComment", tableStructureResultSet.getString("columnComment"));
				curJSONObject.put("columnType", tableStructureResultSet.getString("columnType"));
				curJSONObject.put("columnLength",tableStructureResultSet.getString("columnLength"));
				curJSONObject.put("numericScale",tableStructureResultSet.getString("numericScale"));
				// Both flags are read with getString, so they reach the JSON as strings from the
				// driver and not as booleans.
				curJSONObject.put("isPrimary", tableStructureResultSet.getString("isPrimary"));
				curJSONObject.put("isNullable", tableStructureResultSet.getString("isNullable"));
				// No partition information is read here, so every column gets an empty
				// partitionKey.
				curJSONObject.put("partitionKey", "");
				tableJsonArray.add(curJSONObject);
			}
			tableStructureStatement.close();
			jsonObject.put("columnList",tableJsonArray);
		}catch (Exception e){
			log.error("StarRocks getTableDetail error!;{}", e);
		}
		return jsonObject;
	}

	@Override
	public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
		int count = 0;
		if(Optional.ofNullable(tableRowsCountDto).isPresent() && !StringUtils.isEmpty(tableRowsCountDto.getTableName()) && !StringUtils.isEmpty(tableRowsCountDto.getPartition())){
			String tableName = tableRowsCountDto.getTableName();
			String partition = tableRowsCountDto.getPartition();
			try {
				//统计该分区的行数
				String tableInfoSql =new StringBuffer().append("select count(1) num from ").append(quoteIdentifier(tableName)).append(" where _partition_ = ?;").toString();
				PreparedStatement tableInfoStatement = connection.prepareStatement(tableInfoSql);
				tableInfoStatement.setString(1, partition);
				ResultSet tableInfoResultSet = tableInfoStatement.executeQuery();
				while (tableInfoResultSet.next()) {
					// 获取表行数信息
					count = tableInfoResultSet.getInt("num");
				}
				tableInfoStatement.close();
			}catch (Exception e){
				log.error("Starrocks countTableRows error!;{}", e);
			}
		}
		return count;
	}

	/**
	 * Wraps the name in backticks and doubles any backtick inside it, so a`b becomes `a``b` and
	 * cannot end the identifier early.
	 */
	private static String quoteIdentifier(String identifier) {
		return "`" + identifier.replace("`", "``") + "`";
	}

	@Override
	public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
		// Downloads are not supported on this connection, so this always returns false.
		return false;
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public ResultSetMetaData getResultSetMetaData(String sql)  {
		PreparedStatement pstmt = null;
		try {
			pstmt = connection.prepareStatement(sql);
			ResultSet rs = pstmt.executeQuery();
			return rs.getMetaData();
		} catch (Exception e) {
			log.error("execute sr sql({}) error!,{}", sql, e.getMessage());
			return null;
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException e) {
				log.error("close starRocks jdbc connection error:{}", e);
			}
		}
	}
}
