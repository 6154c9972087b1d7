/*
 * Runs a caller-supplied SQL query and returns its rows as FieldDictDto entries. The text is first
 * parsed with Druid's MySQL dialect. A parse failure, more than one statement, or a statement that
 * is not a SELECT returns an error ResultVO without reaching the database. Only a single SELECT is
 * passed on to the mapper, and its rows are wrapped as a success result.
 */
package com.belverel.datacenter.datadevelop.business.cast.service.impl;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.belverel.datacenter.datadevelop.business.cast.mapper.AnnotationCommonMapper;
import com.belverel.datacenter.datadevelop.business.cast.model.FieldDictDto;
import com.belverel.datacenter.datadevelop.business.cast.service.ConfigCastService;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.datacenter.datadevelop.business.util.utils.ResultVOUtil;
import com.belverel.entity.common.config.ConfigQueryDto;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class ConfigCastServiceImpl implements ConfigCastService {
    @Resource
    private AnnotationCommonMapper annotationCommonMapper;

    @Override
    public ResultVO<List<FieldDictDto>> queryConfigValueList(ConfigQueryDto configQueryDto) {
        // 只执行单条查询语句，拒绝改写数据的语句与多条语句
        List<SQLStatement> statements;
        try {
            statements = SQLUtils.parseStatements(configQueryDto.getSql(), "mysql");
        } catch (Exception e) {
            return ResultVOUtil.error("SQL解析失败：" + e.getMessage());
        }
        // For example, "select 1; select 2" parses into two statements and is rejected, and a lone
        // "delete from t" parses into a non-select statement and is rejected as well.
        if (statements.size() != 1 || !(statements.get(0) instanceof SQLSelectStatement)) {
            return ResultVOUtil.error("只允许执行单条查询语句");
        }
        // The mapper receives the caller's original string, not text regenerated from the parsed
        // statement.
        List<FieldDictDto> fieldDictDtoList = annotationCommonMapper.listBySQL(configQueryDto.getSql());
        return ResultVOUtil.success(fieldDictDtoList);
    }
}
