/*
 * Registers RequestWrapperFilter on all URLs through a FilterRegistrationBean, and
 * ServerContextInterceptor on every handler path.
 */
package com.belverel.datacenter.datadevelop.business.springboot.config;

import com.belverel.datacenter.datadevelop.business.springboot.interceptor.ServerContextInterceptor;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * @description: 注册可重复读请求体的过滤器与链路追踪拦截器
 */
@Configuration
public class WebMvcConfig implements WebMvcConfigurer {

    @Bean
    public FilterRegistrationBean<RequestWrapperFilter> requestWrapperFilter() {
        FilterRegistrationBean<RequestWrapperFilter> registration = new FilterRegistrationBean<>(new RequestWrapperFilter());
        registration.addUrlPatterns("/*");
        return registration;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new ServerContextInterceptor()).addPathPatterns("/**");
    }
}
