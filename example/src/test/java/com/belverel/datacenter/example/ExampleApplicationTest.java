/*
 * Boots the example application against a PlatformApplication and checks three things: it starts
 * with the platform's route codes loaded, its interceptor guards the cast endpoint, and with a
 * valid Redis token the endpoint returns the rows of the SQL it is sent.
 */
package com.belverel.datacenter.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.belverel.datacenter.datadevelop.business.permission.cache.AuthenticationCache;
import com.belverel.platform.stub.PlatformApplication;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class ExampleApplicationTest {

    private static ConfigurableApplicationContext platform;

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private StringRedisTemplate redis;
    @Autowired
    private AuthenticationCache authenticationCache;

    /**
     * Seeds the route code and publishes the platform address as platform.uri before the context
     * starts, so startup can load the code.
     */
    @DynamicPropertySource
    static void platform(DynamicPropertyRegistry registry) {
        platform = PlatformApplication.start("--server.port=0", "--platform.database=platform_example");
        JdbcTemplate jdbc = platform.getBean(JdbcTemplate.class);
        jdbc.update("delete from portal_permission where application_name = 'datadevelop-example'");
        jdbc.update("insert into portal_permission(application_name, project_route, permission_code) values ('datadevelop-example', '/example/guarded', 'P_EXAMPLE')");
        registry.add("platform.uri", () -> "http://localhost:" + platform.getEnvironment().getProperty("local.server.port"));
    }

    @AfterAll
    static void stopPlatform() {
        platform.close();
    }

    @Test
    void startsWithPermissionsInterceptorsAndCast() throws Exception {
        assertThat(authenticationCache.getPermissionCode("/example/guarded")).isEqualTo("P_EXAMPLE");

        // The SQL selects literal columns named configKey and configValue, so the expected row
        // needs no table.
        String body = "{\"sql\":\"select 'k1' as configKey, 'v1' as configValue\"}";
        // Without userId and token headers the request is refused with 1002.
        mockMvc.perform(post("/cast/queryConfigValueList").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(jsonPath("$.code").value(1002));

        // A LOGIN_ACCESS user with no codes; the only route code seeded for this app is
        // /example/guarded, so the cast request passes.
        redis.opsForHash().put("Token:example_user", "TokenList", "[\"t-example\"]");
        redis.opsForHash().put("Token:example_user", "UserBase", "{\"requestSource\":\"LOGIN_ACCESS\",\"name\":\"示例\"}");
        mockMvc.perform(post("/cast/queryConfigValueList").contentType(MediaType.APPLICATION_JSON).content(body)
                        .header("userId", "example_user").header("token", "t-example"))
                .andExpect(jsonPath("$.data[0].configKey").value("k1"))
                .andExpect(jsonPath("$.data[0].configValue").value("v1"));
    }
}
