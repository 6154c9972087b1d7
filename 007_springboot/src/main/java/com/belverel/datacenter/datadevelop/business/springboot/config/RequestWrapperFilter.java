/*
 * Servlet filter that hands most requests down the chain wrapped in a RequestWrapper, while
 * requests whose path is in a fixed set pass through unwrapped. The path is the request URI minus
 * the context path and any trailing slashes, and it is then looked up in that set. Most of the
 * listed paths are upload, import, download or export endpoints.
 */
package com.belverel.datacenter.datadevelop.business.springboot.config;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.GenericFilterBean;

/**
 * @description: 自定义的过滤器filter，是让数据可以重复读取
 */
public class RequestWrapperFilter extends GenericFilterBean {
    private static final Logger log = LoggerFactory.getLogger(RequestWrapperFilter.class);

    /**
     * Matching is by exact string, relative to the context path and without a trailing slash, with
     * no prefix or pattern matching, so a sub-path such as /minio/upload/x is still wrapped.
     */
    private static final Set<String> ALLOWED_PATHS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "/dim/importExcel",
            "/minio/upload",
            "/minio/download",
            "/minio/delete",
            "/resource/apply",
            "/resource/demandApply",
            "/application/upload",
            "/msg/downloadPackage",
            "/flinkJob/addJob",
            "/flinkJob/updateJob",
            "/flinkJob/test",
            "/flink/upload",
            "/systemTarget/systemTargetBatchImport",
            "/datastandard/document/insert",
            "/datastandard/document/update",
            "/documentinspect/insertDocument",
            "/documentinspect/insertDocumentStandard",
            "/sensitive/batchInsert",
            "/openApi/importParam",
            "/configCenter/webNode/initConfig",
            "/configCenter/webNode/initInnerApp",
            "/standard/config/importStandardConfigs",
            "/standard/config/exportDataStandards",
            "/shareServiceTopic/add",
            "/shareServiceTopic/update",
            "/dataSecurity/classify/batchImport",
            "/dataservice/accessLog/export",
            "/pdf/download",
            "/qualityReportManage/generateReport",
            "/codeTable/batchInsert",
            "/dolphin/addJarFile",
            "/dolphin/updateJarFile",
            "/dataplan/codeTable/export"
    )));

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        // Example: URI /app/minio/upload// with context path /app gives /minio/upload, since the
        // regex strips any run of trailing slashes. A request for /app/ becomes the empty string,
        // which is not in the set and so is wrapped.
        String path = httpServletRequest.getRequestURI().substring(httpServletRequest.getContextPath().length()).replaceAll("[/]+$", "");
        boolean allowedPath = ALLOWED_PATHS.contains(path);
        if (allowedPath) {
            chain.doFilter(request, response);
        } else {
            // From here on, the wrapper takes the place of the original request for every later
            // filter and for the handler.
            RequestWrapper requestWrapper = null;
            if (request instanceof HttpServletRequest) {
                requestWrapper = new RequestWrapper((HttpServletRequest) request);
            }
            if (requestWrapper == null) {
                chain.doFilter(request, response);
            } else {
                chain.doFilter(requestWrapper, response);
            }
        }

    }


}
