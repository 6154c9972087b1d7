/*
 * Parses a query with Druid and collects the column names used in its WHERE clause, accepting only
 * a single SELECT over one plain table. parser checks the input step by step and returns a
 * ParserResult with a numeric code and a message for each rejection. It then passes the WHERE
 * expression to getIdentifierExpr, which walks the expression tree and appends each distinct
 * column name to the list held by the result that parser created. Failures are reported as codes
 * rather than thrown: 1 empty SQL, 2 nothing parsed, 3 not a SELECT, 4 a join, 5 another
 * unsupported form, and -1 any exception.
 */
package com.belverel.datacenter.datadevelop.business.util.utils;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInSubQueryExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;

import java.util.List;

/**
 * <B>主类名称：</B>ParserSqlColumnUtils.java<br>
 * <B>类描述：</B>sql解析<br>
 */
public class ParserSqlColumnUtils {


    /**
     * 获取where条件中的字段信息
     * @param querySQL 查询SQL
     * @param jdbcType 数据库类型
     * @return 解析结果
     */
    public static ParserResult parser(String querySQL, String  jdbcType) {
        //mysql:mysql;oracle:oracle;sqlserver:sqlserver ,'mysql'
        if(null == jdbcType || jdbcType.isEmpty() ){
            // When no dialect is given, the Druid parser falls back to mysql.
            jdbcType = "mysql";
        }
        //SQL为空
        if(null == querySQL || querySQL.isEmpty() ) {
            return new ParserResult(1 , "查询SQL为空！");
        }
        ParserResult result = new ParserResult();
        try {
            //SQL解析
            List<SQLStatement> statementList = SQLUtils.parseStatements(querySQL, jdbcType);
            //SQL解析不合法
            if(null == statementList || statementList.size() < 1) {
                return new ParserResult(2 , "SQL解析失败！");
            }

            // Only the first statement is examined, and any later statements in the text are
            // ignored.
            SQLStatement stmt = statementList.get(0);
            //非查询sql
            if( !( stmt instanceof SQLSelectStatement ) ) {
                return new ParserResult(3 , "非查询SQL语句！");
            }
            SQLSelectStatement selectStmt =  (SQLSelectStatement) stmt; //获得查询语句
            SQLSelect sqlselect = selectStmt.getSelect();
            // A query that is not a plain query block, such as a UNION, fails this cast and is
            // reported as code -1 through the catch.
            SQLSelectQueryBlock query = (SQLSelectQueryBlock) sqlselect.getQuery();
            //获取FROM表SOURCE
            SQLTableSource from = query.getFrom();
            //判断是否是join
            if(from instanceof SQLJoinTableSource) {
                // Any join table source is rejected here, whatever the join type.
                return new ParserResult(4 , "查询SQL包含left-join（不支持）！");
            }

            if( from instanceof SQLExprTableSource ) {
                SQLExpr where = query.getWhere();
                //判断where是否解析正确
                if( null != where ) {
                    // getIdentifierExpr fills result's column list in place and returns a separate
                    // status object, so on success the method returns result itself rather than
                    // that status.
                    ParserResult parserResult = getIdentifierExpr(where,result,jdbcType);
                    //解析不成功
                    if( !parserResult.isSuccess() ) {
                        return parserResult;
                    }
                }
                // With no WHERE clause, result comes back with nothing added to its column list.
                return result;
            }
            // Reached for FROM sources that are neither a join nor a plain table, such as a
            // subquery.
            return new ParserResult(5 , "其他不支持的查询sql类型！");
        } catch(Exception e) {
            return new ParserResult(-1 , "SQL解析未知异常！");
        }
    }

    /**
     * Looks at the direct children of sqlExpr and recurses into every child that is not an
     * identifier or an IN subquery, adding names to the list returned by result.getColumnList().
     * For a = 1 AND t.b > 2 the list ends as [a, b]: the children of the AND node are the two
     * comparisons, and each comparison yields one name.
     */
    public static ParserResult getIdentifierExpr(SQLExpr sqlExpr,ParserResult result,String jdbcType) {

        List<String> columnList = result.getColumnList();
        //递归收集子项中的字段名
        if(null != sqlExpr.getChildren() && sqlExpr.getChildren().size() > 0) {
            List<SQLObject> objects = sqlExpr.getChildren();
            for(SQLObject s : objects) {
                if( s instanceof SQLIdentifierExpr ) {
                    SQLIdentifierExpr sqlI = (SQLIdentifierExpr) s;
                    String columnName = sqlI.getName();
                    // The contains check keeps names distinct in first-seen order, and it is
                    // case-sensitive, so A and a are both kept.
                    if( !columnList.contains(columnName) ) {
                        columnList.add(columnName);
                    }
                } else if( s instanceof SQLPropertyExpr ) {
                    SQLPropertyExpr sqlP = (SQLPropertyExpr) s;
                    // For a qualified reference such as t.b only the name part b is kept, so the
                    // same column reached through different aliases is listed once.
                    String columnName = sqlP.getName();
                    if( !columnList.contains(columnName) ) {
                        columnList.add(columnName);
                    }
                } else if( s instanceof SQLInSubQueryExpr ) {
                    // An IN subquery stops the walk at once, and names gathered before it stay in
                    // the list.
                    return new ParserResult(5 , "其他不支持的查询sql类型！");

                } else {
                    // Each remaining child is cast to SQLExpr and searched the same way, and a
                    // failure from deeper down is passed straight up. A child that is not an
                    // SQLExpr throws here, which parser reports as -1.
                    ParserResult parserResult = getIdentifierExpr((SQLExpr) s,result,jdbcType);
                    if( !parserResult.isSuccess() ) {
                        return parserResult;
                    }
                }
            }
        }
        return new ParserResult(0 , "success");
    }

}
