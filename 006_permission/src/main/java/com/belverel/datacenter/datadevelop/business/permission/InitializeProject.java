/*
 * Runs once at application startup: it first loads the route-to-permission-code map, then asks the
 * remote management service to refresh its cache for this application.
 */
package com.belverel.datacenter.datadevelop.business.permission;

import com.belverel.datacenter.datadevelop.business.permission.cache.AuthenticationCache;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;

public class InitializeProject implements ApplicationRunner {
    @Autowired
    private AuthenticationCache authenticationCache;

    @Override
    public void run(ApplicationArguments args) {
        // 权限初始化
        authenticationCache.init();
        //缓存
        authenticationCache.initCache();
    }
}
