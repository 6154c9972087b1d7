/*
 * Registers a Feign log level bean set to FULL, so Feign logs the headers, body and metadata of
 * each request and response.
 */
package com.belverel.datacenter.datadevelop.business.springboot.config;

import feign.Logger;

import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/***
 * @description: feign日志配置
 */
@Component
public class FeignAutoConfigure {
    @Bean
    Logger.Level feignLoggerLevel() {
        return Logger.Level.FULL;
    }
}
