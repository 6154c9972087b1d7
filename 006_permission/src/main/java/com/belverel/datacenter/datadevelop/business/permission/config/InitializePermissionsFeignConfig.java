/*
 * Adds identity and tracing headers to each outgoing ManagerClient request. token and userId come
 * from the current thread's ThreadLocalUtil values, which AuthenticationInterceptor sets. Example:
 * during the startup calls no such values exist, so both headers carry spring.application.name
 * instead.
 */
package com.belverel.datacenter.datadevelop.business.permission.config;

import com.belverel.datacenter.datadevelop.business.util.utils.GlobalTraceLog;
import com.belverel.datacenter.datadevelop.business.util.utils.ThreadLocalUtil;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.springframework.beans.factory.annotation.Value;

public class InitializePermissionsFeignConfig implements RequestInterceptor {
    @Value("${spring.application.name:''}")
    private String applicationName;

    @Override
    public void apply(RequestTemplate template) {
        String token = null != ThreadLocalUtil.get("token") ? ThreadLocalUtil.get("token").toString() :
                applicationName;
        String userId = null != ThreadLocalUtil.get("userId") ? ThreadLocalUtil.get("userId").toString() :
                applicationName;
        template.header("token", token);
        template.header("userId", userId);
        template.header("traceId", GlobalTraceLog.getTraceId());
        template.header("Accept", "application/json");
    }
}
