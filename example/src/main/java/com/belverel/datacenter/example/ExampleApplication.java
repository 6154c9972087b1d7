/*
 * Boots a Spring application that scans com.belverel.datacenter for components and Feign clients,
 * and two packages for MyBatis mappers.
 */
package com.belverel.datacenter.example;

import com.belverel.datacenter.dataservice.client.config.DsClientCacheUtil;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 示例宿主：做平台服务加载这些模块时的那部分工作——扫描 com.belverel.datacenter、启用各模块的 Feign 客户端与 mapper，
 * 并提供 DsClient 查找的 dsClientCacheUtil
 */
@SpringBootApplication(scanBasePackages = "com.belverel.datacenter")
@EnableFeignClients(basePackages = "com.belverel.datacenter")
@MapperScan({"com.belverel.datacenter.datadevelop.business.cast.mapper", "com.belverel.datacenter.dataservice.client.mapper"})
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public DsClientCacheUtil dsClientCacheUtil(StringRedisTemplate stringRedisTemplate) {
        return new DsClientCacheUtil(stringRedisTemplate);
    }
}
