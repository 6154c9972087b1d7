/*
 * Runs the data-service client against local MariaDB and Redis for the host and a
 * PlatformApplication serving the data API. Before each test, fill rewrites the host's client and
 * API tables and the platform's client keys, API SQL and sales rows. It also clears this suite's
 * Redis cache keys and rebuilds both singleton factories, which keep what their last rebuild read.
 * Tests cover lookups and errors, rebuilds under load, typed calls with caching, and period
 * ratios.
 */
package com.belverel.datacenter.dataservice.client;

import com.belverel.datacenter.datadevelop.business.util.utils.BeanFactoryUtils;
import com.belverel.datacenter.dataservice.client.config.DsClientCacheUtil;
import com.belverel.datacenter.dataservice.client.domain.req.ApiQueryParams;
import com.belverel.datacenter.dataservice.client.domain.req.BaseApiQueryReq;
import com.belverel.datacenter.dataservice.client.domain.resp.ApiQueryResp;
import com.belverel.datacenter.dataservice.client.domain.resp.BaseApiQueryResp;
import com.belverel.datacenter.dataservice.client.domain.resp.BaseResp;
import com.belverel.datacenter.dataservice.client.exception.DsClientError;
import com.belverel.datacenter.dataservice.client.exception.DsClientException;
import com.belverel.datacenter.dataservice.client.factory.ClientApiFactory;
import com.belverel.datacenter.dataservice.client.factory.ClientFactory;
import com.belverel.datacenter.dataservice.client.factory.DsClient;
import com.belverel.datacenter.dataservice.client.util.YearOrMonthRatioUtil;
import com.belverel.platform.stub.PlatformApplication;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The schema script runs on every start and the database is created if missing, so fill finds its
 * tables.
 */
@SpringBootTest(classes = DsClientTest.Host.class, properties = {
        "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/dsclient_008?createDatabaseIfNotExist=true",
        "spring.datasource.username=root",
        "spring.sql.init.mode=always",
        "spring.sql.init.schema-locations=classpath:dsclient-schema.sql",
        "spring.redis.host=127.0.0.1"})
class DsClientTest {

    private static final String SUM = "008sum";
    private static final String DETAIL = "008detail";
    // Last four values of each API row: a field-to-label map, then amount, startDate and endDate;
    // the test expects getDimFields to be [region], the map's one key besides amount.
    private static final String FIELDS = "'{\"region\":\"地区\",\"amount\":\"金额\"}', 'amount', 'startDate', 'endDate'";

    @SpringBootApplication
    @Import(BeanFactoryUtils.class)
    static class Host {
        @Bean
        DsClientCacheUtil dsClientCacheUtil(StringRedisTemplate template) {
            return new DsClientCacheUtil(template);
        }
    }

    // Field names match those in FIELDS; YearOrMonthRatioUtil is handed these names and shifts the
    // values in place.
    public static class SalesParams extends ApiQueryParams {
        public String startDate;
        public String endDate;
    }

    public static class Sales extends ApiQueryResp {
        public String region;
        public BigDecimal amount;
    }

    private static ConfigurableApplicationContext platform;
    private static JdbcTemplate platformDb;

    @Autowired
    private JdbcTemplate hostDb;
    @Autowired
    private StringRedisTemplate redis;

    @BeforeAll
    static void startPlatform() {
        platform = PlatformApplication.start("--server.port=0", "--platform.database=platform_008");
        platformDb = platform.getBean(JdbcTemplate.class);
    }

    @AfterAll
    static void stopPlatform() {
        platform.close();
    }

    @BeforeEach
    void fill() {
        String url = "http://localhost:" + platform.getEnvironment().getProperty("local.server.port") + "/dataservice/api";
        hostDb.update("DELETE FROM ds_client_config");
        // c1 carries the key the platform knows; bad carries a key it lacks, so it builds but its
        // call fails; gone has is_del 1 and cannot be built until undeleted.
        hostDb.update("INSERT INTO ds_client_config VALUES ('c1','客户端','key-008',?,0),('bad','错key','no-key',?,0),('gone','已删除','key-008',?,1)", url, url, url);
        hostDb.update("DELETE FROM ds_client_api");
        // The two API rows differ only in id, name and the sixth value, 2 for SUM and 1 for
        // DETAIL; only SUM is expected to leave a Redis entry.
        hostDb.update("INSERT INTO ds_client_api VALUES ('" + SUM + "','汇总','',5000,10,2," + FIELDS + "),('" + DETAIL + "','明细','',5000,10,1," + FIELDS + ")");
        platformDb.update("DELETE FROM dataservice_client");
        platformDb.update("INSERT INTO dataservice_client VALUES ('c1','key-008')");
        platformDb.update("DELETE FROM dataservice_api");
        String sql = "SELECT region, SUM(amount) AS amount FROM ds_sales_008 WHERE sale_date BETWEEN :startDate AND :endDate GROUP BY region ORDER BY region";
        platformDb.update("INSERT INTO dataservice_api VALUES (?,?),(?,?)", SUM, sql, DETAIL, sql);
        platformDb.execute("CREATE TABLE IF NOT EXISTS ds_sales_008 (region VARCHAR(16), amount DECIMAL(10,2), sale_date DATE)");
        platformDb.update("DELETE FROM ds_sales_008");
        // January to March 2024 sums to east 150, west 50 and north 10. In January to March 2023
        // only east 120 and west 0 fall, since east 999 on April 1 lies outside.
        platformDb.update("INSERT INTO ds_sales_008 VALUES ('east',100,'2024-01-10'),('east',50,'2024-03-10'),('west',40,'2024-02-10'),"
                + "('west',10,'2024-03-10'),('north',10,'2024-03-15'),('east',120,'2023-02-01'),('west',0,'2023-03-01'),('east',999,'2023-04-01')");
        // Both API ids start with 008, so this clears every cache key of the suite.
        redis.delete(redis.keys("dc:sdk:cache:008*"));
        // Needed after the table changes, or the singletons keep what an earlier test loaded.
        ClientFactory.getInstance().rebuild();
        ClientApiFactory.getInstance().rebuild();
    }

    private static BaseApiQueryReq<SalesParams> req(String start, String end) {
        SalesParams params = new SalesParams();
        params.startDate = start;
        params.endDate = end;
        BaseApiQueryReq<SalesParams> req = new BaseApiQueryReq<>();
        req.setParams(params);
        return req;
    }

    // On failure the whole response becomes the message; DECIMAL(10,2) yields amounts such as
    // 150.00.
    private static String amounts(BaseResp<BaseApiQueryResp<Sales>> resp) {
        assertTrue(resp.isSuccess(), String.valueOf(resp));
        return resp.getData().getData().stream().map(s -> s.region + "=" + s.amount).collect(Collectors.joining(","));
    }

    private static void assertError(DsClientError error, Executable executable) {
        assertEquals(error.msg(), assertThrows(DsClientException.class, executable).getMessage());
    }

    @Test
    void factoriesBuildRebuildAndRefuse() {
        ClientFactory clients = ClientFactory.getInstance();
        ClientApiFactory apis = ClientApiFactory.getInstance();
        assertNotNull(clients.build("c1"));
        assertEquals(java.util.Collections.singletonList("region"), apis.build(SUM).getDimFields());
        // A one-space id counts as blank; a deleted client is not found.
        assertError(DsClientError.CLIENT_BUILD_ID_NOT_NULL, () -> clients.build(" "));
        assertError(DsClientError.CLIENT_NOT_FOUND, () -> clients.build("gone"));
        assertError(DsClientError.CLIENT_API_BUILD_ID_NOT_NULL, () -> apis.build(""));
        assertError(DsClientError.API_NOT_FOUND, () -> apis.build("008none"));

        hostDb.update("UPDATE ds_client_config SET is_del = 0 WHERE client_id = 'gone'");
        clients.rebuild();
        assertNotNull(clients.build("gone"));

        // Rebuilding from empty tables throws; fill restores the rows before the next test.
        hostDb.update("DELETE FROM ds_client_config");
        hostDb.update("DELETE FROM ds_client_api");
        assertError(DsClientError.CLIENT_CONFIG_EMPTY, clients::rebuild);
        assertError(DsClientError.API_CONFIG_EMPTY, apis::rebuild);
    }

    @Test
    void buildsWhileRebuilding() throws Exception {
        ClientApiFactory apis = ClientApiFactory.getInstance();
        // A second thread rebuilds both factories nonstop while this one builds 20000 times; every
        // build must stay non-null, so a rebuild may never expose an empty view. finally stops and
        // joins the thread even when an assert fails.
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        Thread rebuilder = new Thread(() -> {
            while (!done.get()) {
                ClientFactory.getInstance().rebuild();
                apis.rebuild();
            }
        });
        rebuilder.start();
        try {
            for (int i = 0; i < 20000; i++) {
                assertNotNull(ClientFactory.getInstance().build("c1"));
                assertNotNull(apis.build(SUM));
            }
        } finally {
            done.set(true);
            rebuilder.join();
        }
    }

    @Test
    void callReturnsTypedRowsAndCachesOnlySummaries() {
        DsClient client = ClientFactory.getInstance().build("c1");
        // With the cache flag on, SUM over January to March 2024 gives east 100+50, north 10 and
        // west 40+10.
        BaseResp<BaseApiQueryResp<Sales>> first = client.call(SUM, req("2024-01-01", "2024-03-31"), Sales.class, true);
        assertEquals("east=150.00,north=10.00,west=50.00", amounts(first));
        assertEquals("east=100.00,west=40.00", amounts(client.call(DETAIL, req("2024-01-01", "2024-02-29"), Sales.class, true)));

        // Doubling the amounts tells cached answers from fresh ones: the cached SUM call still
        // shows the old sums and has one key. An uncached call reads 300, 20 and 100, and DETAIL
        // stays fresh and leaves no key.
        platformDb.update("UPDATE ds_sales_008 SET amount = amount * 2");
        BaseResp<BaseApiQueryResp<Sales>> cached = client.call(SUM, req("2024-01-01", "2024-03-31"), Sales.class, true);
        assertEquals("east=150.00,north=10.00,west=50.00", amounts(cached));
        assertEquals(1, redis.keys("dc:sdk:cache:" + SUM + ":*").size());
        assertEquals("east=300.00,north=20.00,west=100.00", amounts(client.call(SUM, req("2024-01-01", "2024-03-31"), Sales.class)));
        assertEquals("east=200.00,west=80.00", amounts(client.call(DETAIL, req("2024-01-01", "2024-02-29"), Sales.class, true)));
        assertTrue(redis.keys("dc:sdk:cache:" + DETAIL + ":*").isEmpty());

        // bad's key is not in dataservice_client, and its call comes back unsuccessful.
        assertFalse(ClientFactory.getInstance().build("bad").call(SUM, req("2024-01-01", "2024-03-31"), Sales.class).isSuccess());
    }

    @Test
    void yearOnYearAndMonthOnMonthMatchByDimension() {
        // Region matches rows across periods; the cache is off and both ratios are on.
        // Year-on-year base is January to March 2023: east (150-120)/120 = 25.00; west's base of 0
        // gives - with data 0.00; north has no match, so - and null. Month-on-month base is
        // 2024-01-01 to 2024-02-29: east (150-100)/100 = 50.00, west (50-40)/40 = 25.00.
        BaseApiQueryReq<SalesParams> req = req("2024-01-01", "2024-03-31");
        List<Sales> rows = ClientFactory.getInstance().build("c1")
                .call(SUM, req, "region", Sales.class, false, true, true).getData().getData();
        String result = rows.stream().map(s -> s.region + ":" + s.getYearOnYear() + "/" + s.getYearOnYearData() + ":"
                + s.getMonthOnMonth() + "/" + s.getMonthOnMonthData()).collect(Collectors.joining(","));
        assertEquals("east:25.00/120.00:50.00/100.00,north:-/null:-/null,west:-/0.00:25.00/40.00", result);
        // The shifted dates must not be left in the caller's params.
        assertEquals("2024-01-01|2024-03-31", req.getParams().startDate + "|" + req.getParams().endDate);
    }

    @Test
    void calRatioAndPeriodShifts() {
        // Percent signs are dropped: (12-10)/10 gives 20.00; a zero base or a null value gives -,
        // and equal values give 0 without decimals.
        assertEquals("20.00", YearOrMonthRatioUtil.calRatio("12%", "10%"));
        assertEquals("-", YearOrMonthRatioUtil.calRatio("5%", "0%"));
        assertEquals("0", YearOrMonthRatioUtil.calRatio("3", "3"));
        assertEquals("-", YearOrMonthRatioUtil.calRatio(null, "3"));

        // Year-on-year moves both ends back a year, with 2024-02-29 becoming 2023-02-28;
        // month-on-month keeps the January start and moves the end back a month, from 03-31 to
        // 02-29.
        SalesParams p = req("2024-01-01", "2024-02-29").getParams();
        YearOrMonthRatioUtil.setYearOnYearTime(p, "startDate", "endDate");
        assertEquals("2023-01-01|2023-02-28", p.startDate + "|" + p.endDate);
        p = req("2024-01-01", "2024-03-31").getParams();
        YearOrMonthRatioUtil.setMonthOnMonthTime(p, "startDate", "endDate");
        assertEquals("2024-01-01|2024-02-29", p.startDate + "|" + p.endDate);

        // With null or empty dates, year-on-year spans last year's first day to a year ago today,
        // and month-on-month spans this year's first day to a month ago today.
        LocalDate today = LocalDate.now();
        p = req(null, "").getParams();
        YearOrMonthRatioUtil.setYearOnYearTime(p, "startDate", "endDate");
        assertEquals(today.minusYears(1).withDayOfYear(1) + "|" + today.minusYears(1), p.startDate + "|" + p.endDate);
        p = req(null, "").getParams();
        YearOrMonthRatioUtil.setMonthOnMonthTime(p, "startDate", "endDate");
        assertEquals(today.withDayOfYear(1) + "|" + today.minusMonths(1), p.startDate + "|" + p.endDate);
    }
}
