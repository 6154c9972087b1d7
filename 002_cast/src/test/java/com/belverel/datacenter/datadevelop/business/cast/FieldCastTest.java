/*
 * Runs the cast module end to end. A stub platform application is started in-process with seeded
 * dictionary and plan rows, and service discovery is pointed at it. MockMvc requests then hit the
 * host's endpoints, using a token session placed in Redis before each test. One test checks that
 * queryConfigValueList runs a single select and refuses anything else; the others check which
 * target fields are filled with and without FieldCast. The stub must be up before the context
 * reads its properties, and it is closed after all tests finish.
 */
package com.belverel.datacenter.datadevelop.business.cast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.belverel.platform.stub.PlatformApplication;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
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
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest(properties = {"spring.application.name=002-cast-test",
        "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/cast_002?createDatabaseIfNotExist=true",
        "spring.datasource.username=root", "spring.datasource.password="})
@AutoConfigureMockMvc
class FieldCastTest {

    // Static, because both the DynamicPropertySource method that starts it and the AfterAll hook
    // that closes it are static.
    private static ConfigurableApplicationContext platform;

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private StringRedisTemplate redis;

    @DynamicPropertySource
    static void platform(DynamicPropertyRegistry registry) {
        // Port 0 lets the stub take a free port; the port actually used is read back from
        // local.server.port below.
        platform = PlatformApplication.start("--server.port=0", "--platform.database=platform_002");
        JdbcTemplate platformJdbc = platform.getBean(JdbcTemplate.class);
        // Deleting before inserting lets the seed run again on a reused database without
        // duplicating rows.
        platformJdbc.update("delete from portal_config_dict where config_id = '002_STATUS'");
        platformJdbc.update("insert into portal_config_dict(config_id, config_key, config_value) values ('002_STATUS', '1', '启用'), ('002_STATUS', '0', '停用')");
        platformJdbc.execute("create table if not exists cast_002_plan (id varchar(32) primary key, plan_name varchar(64), deleted int)");
        platformJdbc.update("delete from cast_002_plan");
        // The doubled quote in 'p''3' is SQL escaping, so the stored id is p'3.
        platformJdbc.update("insert into cast_002_plan values ('p1', '计划一', 0), ('p2', '计划二', 1), ('p''3', '计划三', 0)");
        String uri = "http://localhost:" + platform.getEnvironment().getProperty("local.server.port");
        // Both service names resolve through simple discovery to the stub's URI, so the host's
        // calls to either service reach the seeded stub.
        registry.add("spring.cloud.discovery.client.simple.instances.datadevelop-business-portal[0].uri", () -> uri);
        registry.add("spring.cloud.discovery.client.simple.instances.datadevelop-business-dataplan[0].uri", () -> uri);
    }

    @AfterAll
    static void stopPlatform() {
        platform.close();
    }

    @BeforeEach
    void user() {
        // Seeds a session under the userId that perform sends, listing the token t-002 it also
        // sends. The session is rewritten before each test and expires after 10 minutes.
        redis.opsForHash().put("Token:002_user", "TokenList", "[\"t-002\"]");
        redis.opsForHash().put("Token:002_user", "UserBase", "{\"requestSource\":\"MICRO_SERVICE\",\"name\":\"测试\"}");
        redis.expire("Token:002_user", 10, TimeUnit.MINUTES);
    }

    private ResultActions perform(MockHttpServletRequestBuilder request) throws Exception {
        // Every request in this class goes through here, so each one carries headers that match
        // the seeded session.
        return mockMvc.perform(request.header("userId", "002_user").header("token", "t-002"));
    }

    @Test
    void queryConfigValueListRunsItsSql() throws Exception {
        // This table lives in the host's own cast_002 datasource, not in the stub's database.
        jdbcTemplate.execute("create table if not exists cast_002_dict (k varchar(32), v varchar(64))");
        jdbcTemplate.update("delete from cast_002_dict");
        jdbcTemplate.update("insert into cast_002_dict values ('a', '甲'), ('b', '乙')");
        perform(post("/cast/queryConfigValueList").contentType(MediaType.APPLICATION_JSON)
                .content("{\"sql\":\"select k as configKey, v as configValue from cast_002_dict order by k\"}"))
                .andExpect(jsonPath("$.data.length()").value(2))
                .andExpect(jsonPath("$.data[1].configKey").value("b"))
                .andExpect(jsonPath("$.data[1].configValue").value("乙"));
        // 只执行单条查询语句
        for (String sql : new String[]{"delete from cast_002_dict", "select k as configKey from cast_002_dict; delete from cast_002_dict"}) {
            // Both a plain delete and a select followed by a delete are expected to come back with
            // code 500.
            perform(post("/cast/queryConfigValueList").contentType(MediaType.APPLICATION_JSON)
                    .content("{\"sql\":\"" + sql + "\"}"))
                    .andExpect(jsonPath("$.code").value(500));
        }
        // The count is still 2, which shows that neither rejected statement removed rows.
        assertEquals(2, jdbcTemplate.queryForObject("select count(*) from cast_002_dict", Integer.class));
    }

    @Test
    void fieldCastWritesTargetsOfObjectListPageAndNested() throws Exception {
        // Status 1 maps to 启用 through the seeded 002_STATUS rows, and p1 maps to 计划一. kind's key
        // has no rows, so kindName is absent.
        perform(get("/cast-test/object"))
                .andExpect(jsonPath("$.data.statusName").value("启用"))
                .andExpect(jsonPath("$.data.planName").value("计划一"))
                .andExpect(jsonPath("$.data.kindName").doesNotExist());
        // p2 不满足 condition；p'3 含单引号
        perform(get("/cast-test/list"))
                .andExpect(jsonPath("$.data[0].statusName").value("停用"))
                .andExpect(jsonPath("$.data[0].planName").doesNotExist())
                .andExpect(jsonPath("$.data[1].planName").value("计划三"));
        // A PageInfo result is cast through its list property, so the targets appear under
        // data.list.
        perform(get("/cast-test/page"))
                .andExpect(jsonPath("$.data.list[0].statusName").value("启用"))
                .andExpect(jsonPath("$.data.list[0].planName").value("计划一"));
        // The holder's single item has status 0, which gives 停用, and plan p1, which gives 计划一.
        perform(get("/cast-test/holder"))
                .andExpect(jsonPath("$.data.items[0].statusName").value("停用"))
                .andExpect(jsonPath("$.data.items[0].planName").value("计划一"));
    }

    @Test
    void withoutFieldCastFieldsStayAlone() throws Exception {
        // Without FieldCast, status keeps its raw value 1 and neither target field is written.
        perform(get("/cast-test/plain"))
                .andExpect(jsonPath("$.data.status").value("1"))
                .andExpect(jsonPath("$.data.statusName").doesNotExist())
                .andExpect(jsonPath("$.data.planName").doesNotExist());
    }
}
