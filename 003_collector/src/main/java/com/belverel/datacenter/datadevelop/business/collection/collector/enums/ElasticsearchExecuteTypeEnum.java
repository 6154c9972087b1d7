/*
 * HTTP method names for Elasticsearch execution, passed wherever an IExecuteTypeEnum is expected.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.enums;

/**
 * Elasticsearch 接口的执行类型
 */
public enum ElasticsearchExecuteTypeEnum implements IExecuteTypeEnum {
    PUT,
    POST,
    DELETE
}
