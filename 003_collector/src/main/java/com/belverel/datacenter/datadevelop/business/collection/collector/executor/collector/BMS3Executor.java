/*
 * Supplies ObjectStoreExecutor with a BMS3QueryImpl operation and the name "BMS3". The
 * one-argument constructor builds that operation from the given datasource, and the no-argument
 * constructor builds it without one.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector.BMS3QueryImpl;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;

/**
 * 北明 S3 执行器
 */
public class BMS3Executor extends ObjectStoreExecutor {

    public BMS3Executor(DatasourceDto datasourceDto) {
        super(new BMS3QueryImpl(datasourceDto), "BMS3");
    }

    public BMS3Executor() {
        super(new BMS3QueryImpl(), "BMS3");
    }
}
