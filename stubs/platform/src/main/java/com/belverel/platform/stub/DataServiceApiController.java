package com.belverel.platform.stub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * 替身：代替 DsClient（008_client）调用的数据服务接口服务器。
 * POST /dataservice/api/{apiId}，请求头 APP_KEY 须为 dataservice_client 中某个客户端的，
 * 然后以请求体 params 为命名参数执行 dataservice_api 中该 API 的 SQL，行数据放在 data.data 中返回。
 */
@RestController
public class DataServiceApiController {

    private final NamedParameterJdbcTemplate jdbc;

    public DataServiceApiController(NamedParameterJdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @SuppressWarnings("unchecked")
    @PostMapping("/dataservice/api/{apiId}")
    public ResponseEntity<Map<String, Object>> query(@PathVariable("apiId") String apiId,
                                                     @RequestHeader(value = "APP_KEY", required = false) String appKey,
                                                     @RequestBody Map<String, Object> req) {
        Map<String, Object> key = new HashMap<>();
        key.put("appKey", appKey);
        Integer clients = jdbc.queryForObject("SELECT COUNT(*) FROM dataservice_client WHERE app_key = :appKey", key, Integer.class);
        if (clients == null || clients == 0) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(resp(401, "APP_KEY invalid", null));
        }
        Map<String, Object> api = new HashMap<>();
        api.put("apiId", apiId);
        List<String> sqls = jdbc.queryForList("SELECT api_sql FROM dataservice_api WHERE api_id = :apiId", api, String.class);
        if (sqls.isEmpty()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(resp(404, "api not found", null));
        }
        Object params = req.get("params");
        Map<String, Object> paramMap = params instanceof Map ? (Map<String, Object>) params : new HashMap<>();
        Map<String, Object> data = new HashMap<>();
        data.put("data", jdbc.queryForList(sqls.get(0), paramMap));
        return ResponseEntity.ok(resp(200, "success", data));
    }

    private static Map<String, Object> resp(int code, String msg, Object data) {
        Map<String, Object> resp = new HashMap<>();
        resp.put("code", code);
        resp.put("msg", msg);
        resp.put("data", data);
        return resp;
    }
}
