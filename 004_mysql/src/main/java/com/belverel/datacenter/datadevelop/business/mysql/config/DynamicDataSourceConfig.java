/*
 * Builds the application's primary DataSource as a router over two pools, master and slave, each
 * bound from its own property prefix, with master also serving as the default.
 */
package com.belverel.datacenter.datadevelop.business.mysql.config;

import com.belverel.datacenter.datadevelop.business.mysql.constant.DbType;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;

/**
 * 主从数据源配置：主库取 spring.datasource.master.*，从库取 spring.datasource.slave.*，
 * 由 DynamicDataSource 按 @DataSourceSwitcher 设置的类型路由，作为宿主的主数据源
 */
@Configuration
public class DynamicDataSourceConfig {

    @Bean
    @Primary
    public DataSource dataSource(Environment environment) {
        Binder binder = Binder.get(environment);
        DataSource master = build(binder, "spring.datasource.master");
        Map<Object, Object> targetDataSources = new HashMap<>();
        // Keys are DbType strings; a thread's key must equal one of them to reach that pool.
        targetDataSources.put(DbType.MYSQL_MASTER.getDbType(), master);
        targetDataSources.put(DbType.MYSQL_SLAVE.getDbType(), build(binder, "spring.datasource.slave"));
        DynamicDataSource dataSource = new DynamicDataSource();
        dataSource.setTargetDataSources(targetDataSources);
        // Threads with no key go to master, and so do unknown keys, through
        // AbstractRoutingDataSource's default lenient fallback.
        dataSource.setDefaultTargetDataSource(master);
        return dataSource;
    }

    private DataSource build(Binder binder, String prefix) {
        // bind(...).get() throws when nothing is bound under the prefix, so startup fails if
        // either prefix is absent.
        return binder.bind(prefix, DataSourceProperties.class).get().initializeDataSourceBuilder().build();
    }
}
