/*
 * Unchecked exception whose message is the msg() of the given Error.
 */
package com.belverel.datacenter.dataservice.client.exception;

/**
 * 数据服务客户端异常
 */
public class DsClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DsClientException(Error error) {
        super(error.msg());
    }
}
