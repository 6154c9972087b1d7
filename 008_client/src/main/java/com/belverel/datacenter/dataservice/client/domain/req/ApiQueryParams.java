/*
 * Base of parameter classes; clone makes a shallow copy, so nested objects stay shared with the
 * original.
 */
package com.belverel.datacenter.dataservice.client.domain.req;

/**
 * 数据接口请求参数基类，由各接口的参数类继承；同环比计算时克隆一份再改时间字段
 */
public class ApiQueryParams implements Cloneable {

    @Override
    public ApiQueryParams clone() throws CloneNotSupportedException {
        return (ApiQueryParams) super.clone();
    }
}
