/*
 * Host application for PermissionTest: it scans the whole datacenter package so the permission
 * module loads, serves echo and failure endpoints, and declares a Feign client that calls those
 * endpoints on this same host. DataSource auto-configuration is left out, so the host gets no
 * database of its own.
 */
package com.belverel.datacenter.datadevelop.business.permission;

import com.belverel.datacenter.datadevelop.business.permission.config.InitializePermissionsFeignConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 测试宿主：扫描 com.belverel.datacenter，带几个测试接口和一个指向自身的 Feign 客户端（替身带来的 JDBC 不用于宿主）
 */
@SpringBootApplication(scanBasePackages = "com.belverel.datacenter", exclude = DataSourceAutoConfiguration.class)
@EnableFeignClients(basePackages = "com.belverel.datacenter.datadevelop.business")
public class PermissionTestApplication {

    @RestController
    public static class TestController {

        /**
         * One handler serves both routes, so they differ only in the permission check ahead of it;
         * it returns the three headers, with null where one was not sent.
         */
        @GetMapping({"/permission-test/open", "/permission-test/guarded"})
        public Map<String, String> echo(HttpServletRequest request) {
            Map<String, String> headers = new HashMap<>();
            for (String name : new String[]{"token", "userId", "traceId"}) {
                headers.put(name, request.getHeader(name));
            }
            return headers;
        }

        @GetMapping("/permission-test/fail")
        public ResponseEntity<Map<String, String>> fail() {
            // Answers 500 with a message field, which the test expects Feign to decode into
            // BusinessException.
            return ResponseEntity.status(500).body(Collections.singletonMap("message", "下游失败"));
        }
    }

    /**
     * The name matches the discovery entry PermissionTest sets for this host; this client uses
     * InitializePermissionsFeignConfig, and its header passing and error decoding are what the
     * test checks.
     */
    @FeignClient(value = "permission-test-host", contextId = "permissionTestHost", configuration = InitializePermissionsFeignConfig.class)
    public interface HostClient {

        @GetMapping("/permission-test/open")
        Map<String, String> echo();

        @GetMapping("/permission-test/fail")
        Map<String, String> fail();
    }
}
