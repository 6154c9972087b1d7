package com.belverel.datacenter.datadevelop.business.collection.collector.enums;

/**
 * 执行类型标记接口，各数据源按自身的执行方式实现（如 Elasticsearch 的 PUT、POST、DELETE）
 */
public interface IExecuteTypeEnum {
}
