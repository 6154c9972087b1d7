package com.belverel.platform.stub;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 替身：各服务的字段翻译接口（002_cast 的 PortalCast、PlanCast 等 Feign 客户端调用）。
 * 字典来自 portal_config_dict 表；queryConfigValueList 像 CommonCastController 一样执行传入的 SQL（查本库的表）
 */
@RestController
public class CastConfigController {

    private final JdbcTemplate jdbcTemplate;

    public CastConfigController(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * portal：字典 configId 的键值列表
     */
    @PostMapping("/business/common/config/queryConfigValueByKey")
    public Map<String, Object> queryConfigValueByKey(@RequestBody Map<String, Object> dto) {
        List<Map<String, Object>> list = jdbcTemplate.queryForList(
                "select config_key as configKey, config_value as configValue from portal_config_dict where config_id = ? order by id",
                dto.get("configId"));
        return ResultBody.success(list);
    }

    /**
     * 执行 dto.sql，结果列为 configKey、configValue
     */
    @PostMapping({"/business/common/config/queryConfigValueList", "/metadata/cast/queryConfigValueList",
            "/dataplan/cast/queryConfigValueList", "/target/cast/queryConfigValueList",
            "/dataservice/cast/queryConfigValueList", "/datatask/cast/queryConfigValueList"})
    public Map<String, Object> queryConfigValueList(@RequestBody Map<String, Object> dto) {
        List<Map<String, Object>> list = jdbcTemplate.queryForList((String) dto.get("sql")).stream().map(row -> {
            Map<String, Object> dict = new LinkedHashMap<>();
            dict.put("configKey", row.get("configKey"));
            dict.put("configValue", row.get("configValue"));
            return dict;
        }).collect(Collectors.toList());
        return ResultBody.success(list);
    }
}
