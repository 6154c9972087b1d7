/*
 * Supplies ObjectStoreExecutor with an AliyunOSSImpl operation and the name "AliyunOSS". The
 * one-argument constructor builds that operation from the given datasource, and the no-argument
 * constructor builds it without one.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector.AliyunOSSImpl;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;

/**
 * 阿里云 OSS 执行器
 */
public class AliyunOSSExecutor extends ObjectStoreExecutor {

    public AliyunOSSExecutor(DatasourceDto datasourceDto) {
        super(new AliyunOSSImpl(datasourceDto), "AliyunOSS");
    }

    public AliyunOSSExecutor() {
        super(new AliyunOSSImpl(), "AliyunOSS");
    }
}
