package com.belverel.datacenter.dataservice.client.exception;

/**
 * @desc 错误接口
 */
public interface Error {
    /**
     * 获取错误code
     */
    Integer code();

    /**
     * 获取错误消息
     */
    String msg();
}
