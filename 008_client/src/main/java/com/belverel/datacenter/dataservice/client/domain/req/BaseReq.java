/*
 * Fieldless serializable base for request types, with a fixed serialVersionUID.
 */
package com.belverel.datacenter.dataservice.client.domain.req;

import java.io.Serializable;

/**
 * 数据服务请求基类
 */
public class BaseReq implements Serializable {
    private static final long serialVersionUID = 1L;
}
