/*
 * Wraps one JDBC connection to PostgreSQL, opened from the datasource URL and credentials, then
 * runs arbitrary SQL and reads table and column metadata for the current schema from
 * information_schema, pg_class and pg_description. The connection field is null until
 * createConnection succeeds, and every query method uses it, so createConnection must be called
 * first. closeConnection releases it at the end. queryList and execute wrap failures in
 * RuntimeException. The catalog and metadata methods log the failure and return a default instead:
 * null, 0, or the JSON built so far.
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
 * 描述：PostgreSQL数据源连接器
 *
 */
public class PostgresSqlConnection extends AbstractConnection{
	private static final Logger log = LoggerFactory.getLogger(PostgresSqlConnection.class);
	private static final String DRIVER_NAME = "org.postgresql.Driver";
	/**
	 * Applied only to the statements in queryList and getTableList; execute, getTableDetail and
	 * tableTotalRowsCount run without a query timeout.
	 */
	private final static Integer TIMEOUT_SECONDS = 60;
	/**
	 * Set by createConnection and closed by closeConnection; it is shared by every statement this
	 * class prepares.
	 */
	protected Connection connection;
	private final DatasourceDto datasourceDto;

	public PostgresSqlConnection(DatasourceDto connectionConfig){
		this.datasourceDto=connectionConfig;
	}

	@Override
	public Boolean createConnection() {
		try {
			Class.forName(DRIVER_NAME);
			// DriverManager's login timeout is JVM-wide, so this 5-second limit also applies to
			// other drivers' connection attempts.
			DriverManager.setLoginTimeout(5);
			this.connection = DriverManager.getConnection(datasourceDto.getDatasourceUrl(), datasourceDto.getDatasourceUsername(), datasourceDto.getDatasourcePassword());
			// Any exception is caught below, so the caller gets false both for a null connection
			// and for a failed connect.
			boolean present = Optional.ofNullable(connection).isPresent();
			if(!present){
				log.error("PG create connection failed!");
			}
			return present;
		} catch (Exception e) {
			log.error("PG create connection error", e);
		}
		return false;
	}

	@Override
	public List<Map<String, Object>>  queryList(String sql) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<Map<String, Object>> rowList = new ArrayList<>();
		try {
			pstmt = connection.prepareStatement(sql);
			// 设置SQL执行超时时间,避免DQL类SQL执行时间过长
			pstmt.setQueryTimeout(TIMEOUT_SECONDS);
			rs = pstmt.executeQuery();
			// Returns null here, but an empty result set still yields an empty list.
			if (rs == null) {
				return null;
			}
			ResultSetMetaData rsmd = rs.getMetaData();
			while (rs.next()) {
				// 构建单条记录
				Map<String, Object> row = new HashMap<>();
				// JDBC columns are 1-based, hence x + 1; if two columns share a name (for example
				// two "id" columns from a join), the later one overwrites the earlier in the
				// HashMap.
				for (int x = 0; x < rsmd.getColumnCount(); x++) {
					row.put(rsmd.getColumnName(x + 1), rs.getObject(x + 1));
				}
				rowList.add(row);
			}
		} catch (Exception e) {
			log.error("execute PG sql({}) error!,{}", sql, e.getMessage());
			// The finally block still runs after this rethrow, so the statement and result set are
			// closed on the error path too.
			throw new RuntimeException(e.getMessage(), e);
		}finally {
			// A failure while closing is only logged; the connection itself stays open for the
			// next call.
			try {
				if(rs!=null){
					rs.close();
				}
				if(pstmt!=null){
					pstmt.close();
				}
			} catch (SQLException e){
				log.error("close PG jdbc connection error",e);
			}
		}
		return rowList;
	}

	@Override
	public boolean execute(String sql) {
		PreparedStatement pstmt = null;
		try{
			pstmt = connection.prepareStatement(sql);
			// Any successful execute returns true, whether the statement produced a result set or
			// an update count.
			pstmt.execute();
			return Boolean.TRUE;
		}catch(Exception e){
			throw new RuntimeException(e);
		}finally{
			try {
				if(pstmt!=null){
					pstmt.close();
				}
			} catch (SQLException e){
				log.error("close PG jdbc connection error:{}", e);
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
			// Returns true even when no connection was ever created.
			if(Optional.ofNullable(connection).isPresent()){
				connection.close();
			}
			return true;
		}catch (SQLException e) {
			log.error("Close PG conenction error! ;{}",e);
		}
		return false;
	}

	@Override
	public String getCatalog() {
		try {
			return connection.getCatalog();
		} catch (SQLException e) {
			log.error("Get catalog error!;{}",e);
		}
		return null;
	}



	@Override
	public JSONObject getTableList(TableDto tableDto) {

		JSONObject jsonObject = new JSONObject();

		JSONArray tableJsonArray = new JSONArray();

		// The skeleton is filled before querying, so on any error the caller still gets page,
		// pageSize, totalRows 0 and an empty tableList.
		jsonObject.put("page", tableDto.getPage());
		jsonObject.put("pageSize", tableDto.getPageSize());
		jsonObject.put("totalRows", 0);
		jsonObject.put("tableList", tableJsonArray);

		try {
			String countSql = "select count(*) as totalRows from information_schema.tables where table_schema = (select CURRENT_SCHEMA()) ";
			// The pg_class subquery is limited to the current schema's namespace, so
			// obj_description reads the comment of this schema's table rather than that of a
			// same-named table elsewhere.
			String querySql = "select table_name as tablename,obj_description(c.oid) as comment from information_schema.tables t\n" +
					" LEFT JOIN (select oid,relname from pg_class where relnamespace = (select oid from pg_catalog.pg_namespace where nspname = ( SELECT CURRENT_SCHEMA () ))) c on t.table_name = c.relname\n" +
					"where table_schema = (select CURRENT_SCHEMA()) ";
			// The keyword test here must agree with the ones before setString below; otherwise the
			// statement's placeholder count and the bound parameters differ.
			if (StringUtils.isEmpty(tableDto.getKeywords())) {
				countSql += ";";
			}
			else {
				countSql += " and ( table_name like ? );";
				querySql += " and ( table_name like ? )";
			}
			// Offset is (page - 1) * pageSize; for example, page 3 with pageSize 20 gives LIMIT 20
			// OFFSET 40.
			querySql = querySql + " LIMIT " + tableDto.getPageSize() + " OFFSET " + ((tableDto.getPage() - 1) * tableDto.getPageSize()) + ";";

			PreparedStatement countStatement = connection.prepareStatement(countSql);
			countStatement.setQueryTimeout(TIMEOUT_SECONDS);
			if (!StringUtils.isEmpty(tableDto.getKeywords())) {
				countStatement.setString(1, "%" + tableDto.getKeywords() + "%");
			}
			ResultSet countResult = countStatement.executeQuery();
			while (countResult.next()) {
				// Read as lowercase "totalrows" because PostgreSQL folds the unquoted alias
				// totalRows to lowercase; the same folding applies to the other aliases read in
				// this class.
				jsonObject.put("totalRows", countResult.getInt("totalrows"));
			}
			countStatement.close();


			PreparedStatement queryStatement = connection.prepareStatement(querySql);
			queryStatement.setQueryTimeout(TIMEOUT_SECONDS);
			if (!StringUtils.isEmpty(tableDto.getKeywords())) {
				queryStatement.setString(1, "%" + tableDto.getKeywords() + "%");
			}
			ResultSet resultSet = queryStatement.executeQuery();
			while (resultSet.next()) {
				JSONObject curJSONObject = new JSONObject();
				curJSONObject.put("datasourceId", datasourceDto.getDatasourceId());
				curJSONObject.put("datasourceName", datasourceDto.getDatasourceName());
				curJSONObject.put("datasourceCname", datasourceDto.getDatasourceCname());
				curJSONObject.put("dataType", datasourceDto.getDataType());
				curJSONObject.put("datasourceOrigin", datasourceDto.getDatasourceOrigin());
				curJSONObject.put("tableName", resultSet.getString("tablename"));
				curJSONObject.put("tableCname", resultSet.getString("comment"));
				curJSONObject.put("tableCreateTime", null);
				tableJsonArray.add(curJSONObject);
			}
			queryStatement.close();
			jsonObject.put("tableList", tableJsonArray);
			return jsonObject;
		} catch (Exception e) {
			log.error("PG getTableList error!;{}", e);
		}
		return jsonObject;
	}

	@Override
	public JSONObject getTableDetail(String tableName) {
		JSONObject jsonObject = new JSONObject();

		try {
			// This pg_class join is not limited by namespace; if several rows match, the loop
			// below overwrites the same keys, so the last row is kept.
			String tableInfoSql = "select table_name as tablename,cast (obj_description (c.oid, 'pg_class') as varchar) as comment from information_schema.tables t\n" +
					"left join pg_class c on t.table_name = c.relname \n" +
					"where table_schema = (select CURRENT_SCHEMA()) and table_name = ?;";
			PreparedStatement tableInfoStatement = connection.prepareStatement(tableInfoSql);
			tableInfoStatement.setString(1, tableName);
			ResultSet tableInfoResultSet = tableInfoStatement.executeQuery();
			// If no row matches, the datasource and table keys are never set, but columnList is
			// still added.
			while (tableInfoResultSet.next()) {
				jsonObject.put("datasourceId", datasourceDto.getDatasourceId());
				jsonObject.put("datasourceName", datasourceDto.getDatasourceName());
				jsonObject.put("datasourceCname", datasourceDto.getDatasourceCname());
				jsonObject.put("tableName", tableInfoResultSet.getString("tablename"));
				jsonObject.put("tableCname", tableInfoResultSet.getString("comment"));
			}
			tableInfoStatement.close();

			// isPrimary is 1 when the column's constraint name matches '%_pkey', PostgreSQL's
			// default primary key naming, where '_' is a LIKE wildcard for any single character.
			// regclass resolves table_name to the oid that pg_description.objoid uses, and
			// objsubid is matched to the column's ordinal position.
			String tableStructureSql = "select c.table_name as tableName,c.column_name as columnName,c.character_octet_length as columnLength,c.column_default as columnDefault,(case when (c.is_nullable = 'YES') then 1 else 0 end) as isNullable,c.data_type as columnType,c.numeric_scale as numericScale,des.description as columnComment,(case when kcu.constraint_name like '%_pkey' then 1 else 0 end) as isPrimary\n" +
					"from information_schema.COLUMNS c\n" +
					"LEFT JOIN pg_description des ON c.table_name :: regclass = des.objoid AND c.ordinal_position = des.objsubid\n" +
					"LEFT JOIN information_schema.key_column_usage kcu on c.table_name = kcu.table_name and c.table_schema = kcu.table_schema and c.column_name = kcu.column_name\n" +
					"WHERE c.table_schema = (select CURRENT_SCHEMA()) and c.table_name = ? ORDER BY c.ordinal_position;";
			PreparedStatement tableStructureStatement = connection.prepareStatement(tableStructureSql);
			tableStructureStatement.setString(1, tableName);
			ResultSet tableStructureResultSet = tableStructureStatement.executeQuery();
			JSONArray tableJsonArray = new JSONArray();
			while (tableStructureResultSet.next()) {
				JSONObject curJSONObject = new JSONObject();
				// Every value is read as a string, so isPrimary and isNullable arrive as "1" or
				// "0", and columnLength is null for non-character types.
				curJSONObject.put("columnName", tableStructureResultSet.getString("columnname"));
				curJSONObject.put("columnDefault", tableStructureResultSet.getString("columndefault"));
				curJSONObject.put("columnComment", tableStructureResultSet.getString("columncomment"));
				curJSONObject.put("columnType", tableStructureResultSet.getString("columntype"));
				curJSONObject.put("columnLength", tableStructureResultSet.getString("columnlength"));
				curJSONObject.put("numericScale", tableStructureResultSet.getString("numericscale"));
				curJSONObject.put("isPrimary", tableStructureResultSet.getString("isprimary"));
				curJSONObject.put("isNullable", tableStructureResultSet.getString("isnullable"));
				curJSONObject.put("partitionKey", "");
				tableJsonArray.add(curJSONObject);
			}
			tableStructureStatement.close();
			jsonObject.put("columnList", tableJsonArray);
			return jsonObject;
		} catch (Exception e) {
			log.error("PG getTableDetail error!;{}", e);
		}
		return jsonObject;
	}




	@Override
	public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
		// 默认返回数
		int count = 0;
		// A null DTO or an empty table name returns 0 without touching the database.
		if (!Optional.ofNullable(tableRowsCountDto).isPresent() || StringUtils.isEmpty(tableRowsCountDto.getTableName())){
			return count;
		}
		String tableName = tableRowsCountDto.getTableName();
		try {
			// 表名加双引号，模式名.表名 各部分分别加引号
			String tableInfoSql = new StringBuffer()
					.append("select count(1) num from ")
					.append("\"").append(tableName.replace("\"", "\"\"").replace(".", "\".\"")).append("\"")
					.append(";").toString();
			PreparedStatement tableInfoStatement = connection.prepareStatement(tableInfoSql);
			ResultSet tableInfoResultSet = tableInfoStatement.executeQuery();
			while (tableInfoResultSet.next()) {
				// getInt reads the count(1) bigint result as an int.
				count = tableInfoResultSet.getInt("num");
			}
			tableInfoStatement.close();
			return count;
		} catch (Exception e) {
			log.error("Postgres countTableRows error!;{}", e);
		}
		return count;
	}

	@Override
	public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response,
			String protocol) {
		return false;
	}

	@Override
	public Connection getConnection(){
		// Returns the same instance that closeConnection closes.
		return this.connection;
	}

	@Override
	public ResultSetMetaData getResultSetMetaData(String sql) {
		PreparedStatement pstmt = null;
		try {
			pstmt = connection.prepareStatement(sql);
			// The whole query is run just to obtain its column metadata; on failure the error is
			// logged and null is returned.
			ResultSet rs = pstmt.executeQuery();
			return  rs.getMetaData();
		} catch (Exception e) {
			log.error("execute pg sql({}) error!,{}", sql, e.getMessage());
		}finally {
			if(pstmt!=null){
				try {
					pstmt.close();
				} catch (SQLException e){
					log.error("close pg jdbc connection error:{}", e);
				}
			}
		}
		return null;
	}



}
