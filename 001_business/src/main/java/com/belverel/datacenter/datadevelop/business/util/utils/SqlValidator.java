/*
 * Reports whether SQL text can be parsed by Druid's SQLUtils in the given dialect, with mysql as
 * the default dialect.
 */
package com.belverel.datacenter.datadevelop.business.util.utils;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;

import java.util.List;

/**
 * <B>主类名称：</B>SqlValidator.java<br>
 * <B>类描述：</B>sql验证<br>
 */
public class SqlValidator {

    public static boolean parser(String sql, String  jdbcType) {
        //mysql:mysql;oracle:oracle;sqlserver:sqlserver ,'mysql'
        if(null == jdbcType || jdbcType.isEmpty() ){
            jdbcType = "mysql";
        }
        //SQL为空
        if(null == sql || sql.isEmpty() ) {
            // Null or empty SQL counts as valid.
            return true;
        }
        // Returns true once at least one statement parses. Any parse exception gives false instead
        // of propagating.
        try {
            //SQL解析
            List<SQLStatement> statementList = SQLUtils.parseStatements(sql, jdbcType);
            //SQL解析不合法
            return !(null == statementList || statementList.size() < 1);
        } catch(Exception e) {
            return false;
        }
    }
}
