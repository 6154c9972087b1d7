/*
 * Checks the permission module against a PlatformApplication running in the same JVM, both through
 * MockMvc and through a real Feign call. The platform is started and seeded in the property hook,
 * before the context exists, so AuthenticationCache loads the seeded route code during startup.
 * Token tests first write the user's Redis hash, which the interceptor reads.
 */
package com.belverel.datacenter.datadevelop.business.permission;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.belverel.datacenter.datadevelop.business.permission.cache.AuthenticationCache;
import com.belverel.datacenter.datadevelop.business.permission.cache.ManagerClient;
import com.belverel.datacenter.datadevelop.business.springboot.exception.BusinessException;
import com.belverel.datacenter.datadevelop.business.util.utils.GlobalTraceLog;
import com.belverel.datacenter.datadevelop.business.util.utils.ThreadLocalUtil;
import com.belverel.platform.stub.PlatformApplication;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * DEFINED_PORT makes the host really listen on the port picked in platformAndPort, which the Feign
 * test needs alongside MockMvc.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT,
        properties = "spring.application.name=" + PermissionTest.APP)
@AutoConfigureMockMvc
class PermissionTest {

    static final String APP = "006-permission-test";
    private static ConfigurableApplicationContext platform;
    private static JdbcTemplate platformJdbc;

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private StringRedisTemplate redis;
    @Autowired
    private AuthenticationCache authenticationCache;
    @Autowired
    private PermissionTestApplication.HostClient hostClient;

    /**
     * Runs before the context is built, so the platform is up and seeded by the time startup loads
     * permissions.
     */
    @DynamicPropertySource
    static void platformAndPort(DynamicPropertyRegistry registry) throws Exception {
        platform = PlatformApplication.start("--server.port=0", "--platform.database=platform_006");
        platformJdbc = platform.getBean(JdbcTemplate.class);
        // Rows of APP and of the portal name are deleted first, so lookups and counts start from a
        // known state.
        platformJdbc.update("delete from portal_permission where application_name in (?, 'datadevelop-business-portal')", APP);
        platformJdbc.update("delete from portal_cache_refresh where application_name in (?, 'datadevelop-business-portal')", APP);
        // The only code for APP: the guarded route needs P_GUARDED and the open route has no row.
        platformJdbc.update("insert into portal_permission(application_name, project_route, permission_code) values (?, '/permission-test/guarded', 'P_GUARDED')", APP);
        String platformUri = "http://localhost:" + platform.getEnvironment().getProperty("local.server.port");
        int port;
        // Port 0 lets the OS choose a free port; the socket is closed at once so the host can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        registry.add("server.port", () -> port);
        // Discovery maps the portal service to the platform and permission-test-host to this host,
        // so Feign calls reach real servers.
        registry.add("spring.cloud.discovery.client.simple.instances.datadevelop-business-portal[0].uri", () -> platformUri);
        registry.add("spring.cloud.discovery.client.simple.instances.permission-test-host[0].uri", () -> "http://localhost:" + port);
    }

    @AfterAll
    static void stopPlatform() {
        platform.close();
    }

    @AfterEach
    void clearThread() {
        // The Feign test sets these on the test thread; removing them keeps them out of later
        // tests.
        ThreadLocalUtil.remove("token");
        ThreadLocalUtil.remove("userId");
        GlobalTraceLog.remove();
    }

    /**
     * Writes hash Token:<userId> with TokenList as a one-token JSON array and UserBase carrying
     * requestSource. The 100-second expiry lies below the 300 asserted after a call, so that
     * assert proves the call renewed it.
     */
    private void user(String userId, String token, String requestSource) {
        String key = "Token:" + userId;
        redis.opsForHash().put(key, "TokenList", "[\"" + token + "\"]");
        redis.opsForHash().put(key, "UserBase", "{\"requestSource\":\"" + requestSource + "\",\"name\":\"测试\"}");
        redis.expire(key, 100, TimeUnit.SECONDS);
    }

    private ResultActions call(String uri, String userId, String token) throws Exception {
        return mockMvc.perform(get(uri).header("userId", userId).header("token", token));
    }

    @Test
    void permissionsLoadedAtStartButNotForPortal() {
        assertThat(authenticationCache.getPermissionCode("/permission-test/guarded")).isEqualTo("P_GUARDED");
        assertThat(platformJdbc.queryForObject("select count(*) from portal_cache_refresh where application_name = ?", Integer.class, APP)).isEqualTo(1);

        platformJdbc.update("insert into portal_permission(application_name, project_route, permission_code) values ('datadevelop-business-portal', '/permission-test/open', 'P_OPEN')");
        // Runs init and initCache under the portal name; finally restores APP so other tests see
        // it even if init throws.
        ReflectionTestUtils.setField(authenticationCache, "applicationName", "datadevelop-business-portal");
        try {
            authenticationCache.init();
            authenticationCache.initCache();
        } finally {
            ReflectionTestUtils.setField(authenticationCache, "applicationName", APP);
        }
        // As the portal, the loaded codes stay, the portal's row is not loaded and no
        // cache-refresh row is written.
        assertThat(authenticationCache.getPermissionCode("/permission-test/guarded")).isEqualTo("P_GUARDED");
        assertThat(authenticationCache.getPermissionCode("/permission-test/open")).isNull();
        assertThat(platformJdbc.queryForObject("select count(*) from portal_cache_refresh where application_name = 'datadevelop-business-portal'", Integer.class)).isZero();
    }

    @Test
    void failedPermissionAnswerKeepsTheLoadedCodes() {
        // init must keep the startup codes when the answer carries code 500; the real client goes
        // back in finally.
        ManagerClient failing = mock(ManagerClient.class);
        when(failing.initializePermissions(APP)).thenReturn("{\"code\":500,\"msg\":\"权限服务不可用\"}");
        Object managerClient = ReflectionTestUtils.getField(authenticationCache, "managerClient");
        ReflectionTestUtils.setField(authenticationCache, "managerClient", failing);
        try {
            authenticationCache.init();
        } finally {
            ReflectionTestUtils.setField(authenticationCache, "managerClient", managerClient);
        }
        assertThat(authenticationCache.getPermissionCode("/permission-test/guarded")).isEqualTo("P_GUARDED");
    }

    @Test
    void tokenCheckedAndRenewed() throws Exception {
        user("006_login", "t-login", "LOGIN_ACCESS");
        call("/permission-test/open", "006_login", "t-login").andExpect(jsonPath("$.token").value("t-login"));
        assertThat(redis.getExpire("Token:006_login", TimeUnit.SECONDS)).isGreaterThan(300);

        // A wrong token, a user without a hash and a missing token header all give 1002.
        call("/permission-test/open", "006_login", "t-other").andExpect(jsonPath("$.code").value(1002));
        call("/permission-test/open", "006_nobody", "t-login").andExpect(jsonPath("$.code").value(1002));
        mockMvc.perform(get("/permission-test/open").header("userId", "006_login"))
                .andExpect(jsonPath("$.code").value(1002)).andExpect(jsonPath("$.msg").value("无权限访问或登录已失效"));
    }

    @Test
    void permissionCodeCheckedByRequestSource() throws Exception {
        user("006_login", "t-login", "LOGIN_ACCESS");
        user("006_micro", "t-micro", "MICRO_SERVICE");
        // Neither hash holds a permission code, yet the MICRO_SERVICE user passes the guarded
        // route and the LOGIN_ACCESS user does not.
        call("/permission-test/guarded", "006_login", "t-login").andExpect(jsonPath("$.code").value(1002));
        call("/permission-test/guarded", "006_micro", "t-micro").andExpect(jsonPath("$.token").value("t-micro"));
    }

    @Test
    void feignCarriesHeadersAndDecodesErrors() {
        // The Feign call reaches this host over HTTP, so it needs a valid Redis user; the
        // thread-locals set here are expected back as echoed headers.
        user("006_micro", "t-micro", "MICRO_SERVICE");
        ThreadLocalUtil.set("token", "t-micro");
        ThreadLocalUtil.set("userId", "006_micro");
        GlobalTraceLog.setTraceId("trace-006");
        Map<String, String> seen = hostClient.echo();
        assertThat(seen).containsEntry("token", "t-micro").containsEntry("userId", "006_micro").containsEntry("traceId", "trace-006");

        // The message field of the 500 body becomes the BusinessException message.
        assertThatThrownBy(() -> hostClient.fail()).isInstanceOf(BusinessException.class).hasMessage("下游失败");
    }
}
