package com.belverel.platform.stub;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 替身：portal 服务的权限初始化接口（006_permission 的 ManagerClient 调用），数据来自 portal_permission、portal_cache_refresh 表
 */
@RestController
@RequestMapping("/business/initialize")
public class PortalInitializeController {

    private final JdbcTemplate jdbcTemplate;

    public PortalInitializeController(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * 应用的接口路由与权限码列表，以 ResultVO 的 JSON 字符串返回
     */
    @GetMapping("/permissions")
    public Map<String, Object> permissions(@RequestParam("applicationName") String applicationName) {
        List<Map<String, Object>> list = jdbcTemplate.queryForList(
                "select project_route as projectRoute, permission_code as permissionCode from portal_permission where application_name = ?",
                applicationName);
        return ResultBody.success(list);
    }

    /**
     * 记录应用的缓存刷新请求，返回该应用累计的刷新次数
     */
    @GetMapping("/cache")
    public Map<String, Object> cache(@RequestParam("applicationName") String applicationName) {
        jdbcTemplate.update("insert into portal_cache_refresh(application_name) values (?)", applicationName);
        Long count = jdbcTemplate.queryForObject(
                "select count(*) from portal_cache_refresh where application_name = ?", Long.class, applicationName);
        return ResultBody.success(count);
    }
}
