/*
 * Spring MVC interceptor that sets a trace id for each request and logs the request body before
 * the handler runs, then clears the id when the request completes. preHandle takes the traceId
 * header, or GlobalTraceLog's current id when the header is blank, stores it and names the thread
 * after it; afterCompletion reads the id and then removes it.
 */
package com.belverel.datacenter.datadevelop.business.springboot.interceptor;

import com.belverel.datacenter.datadevelop.business.springboot.config.RequestWrapper;
import com.belverel.datacenter.datadevelop.business.util.utils.GlobalTraceLog;
import com.belverel.datacenter.datadevelop.business.util.utils.StringUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.HandlerInterceptor;

public class ServerContextInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(ServerContextInterceptor.class);

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        //服务端从requset中获取到代表线程
        String traceId = request.getHeader("traceId");
        if(StringUtils.isBlank(traceId)) {
            traceId = GlobalTraceLog.getTraceId();
        }
        GlobalTraceLog.setTraceId(traceId);
        Thread.currentThread().setName(traceId);
        // A fresh RequestWrapper is built to read the body for the log line. preHandle always
        // returns true, so no request is stopped here.
        RequestWrapper requestWrapper = new RequestWrapper(request);
        String requestJson = requestWrapper.getBodyString();
        log.info("received request traceId|{},url|{},params|{}", traceId, request.getServletPath(), requestJson);
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        // The id is read before remove so that it can still be used for the thread name and the
        // final log line.
        String traceId = GlobalTraceLog.getTraceId();
        GlobalTraceLog.remove();
        Thread.currentThread().setName(traceId);
        log.info("handle request end traceId|{}", traceId);
    }
}
