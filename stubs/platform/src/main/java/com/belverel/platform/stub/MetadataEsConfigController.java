package com.belverel.platform.stub;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 替身：metadata 服务的 ES 索引配置接口（003_collector 的 MetaClient 调用），
 * 索引中文名来自 metadata_es_index_config 表，字段中文名来自 metadata_es_index_col_config 表
 */
@RestController
@RequestMapping("/metadata/es")
public class MetadataEsConfigController {

    private final JdbcTemplate jdbcTemplate;

    public MetadataEsConfigController(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * 全部索引配置：indexName、indexNameCn
     */
    @PostMapping("/queryAllEsIndexConfig")
    public Map<String, Object> queryAllEsIndexConfig() {
        return ResultBody.success(jdbcTemplate.queryForList(
                "select index_name as indexName, index_name_cn as indexNameCn from metadata_es_index_config order by id"));
    }

    /**
     * 全部索引字段配置：indexName、columnName、columnNameCn
     */
    @PostMapping("/queryAllEsIndexColConfig")
    public Map<String, Object> queryAllEsIndexColConfig() {
        return ResultBody.success(jdbcTemplate.queryForList("select index_name as indexName, column_name as columnName,"
                + " column_name_cn as columnNameCn from metadata_es_index_col_config order by id"));
    }
}
