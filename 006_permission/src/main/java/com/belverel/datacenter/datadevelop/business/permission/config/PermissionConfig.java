/*
 * Adds an InitializeProject bean and registers two interceptors for every path. The interceptors
 * are created with new rather than injected, so they are not Spring beans.
 */
package com.belverel.datacenter.datadevelop.business.permission.config;

import com.belverel.datacenter.datadevelop.business.permission.InitializeProject;
import com.belverel.datacenter.datadevelop.business.permission.interceptor.AuthenticationInterceptor;
import com.belverel.datacenter.datadevelop.business.permission.interceptor.InterfaceInterceptor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 注册启动时的权限初始化与 token、权限拦截器。
 * 拦截器在构造时通过 BeanFactoryUtils 取 bean，所以依赖 beanFactoryUtils 先拿到上下文
 */
@Configuration
@DependsOn("beanFactoryUtils")
public class PermissionConfig implements WebMvcConfigurer {

    @Bean
    public InitializeProject initializeProject() {
        return new InitializeProject();
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Registration order is run order: InterfaceInterceptor's preHandle runs before
        // AuthenticationInterceptor's, and a false from it stops the chain there.
        registry.addInterceptor(new InterfaceInterceptor()).addPathPatterns("/**");
        registry.addInterceptor(new AuthenticationInterceptor()).addPathPatterns("/**");
    }
}
