/*
 * Generic response holding a code, a message and data; Lombok supplies the accessors.
 */
package com.belverel.datacenter.dataservice.client.domain.resp;

import lombok.Data;

/**
 * 数据服务统一响应
 *
 * @param <T> 数据类型
 */
@Data
public class BaseResp<T> {
    /**
     * 成功返回码
     */
    private static final Integer SUCCESS_CODE = 200;
    /**
     * 返回码
     */
    private Integer code;
    /**
     * 返回信息
     */
    private String msg;
    /**
     * 返回数据
     */
    private T data;

    /**
     * Only code 200 counts as success; a null code gives false.
     */
    public boolean isSuccess() {
        return SUCCESS_CODE.equals(code);
    }
}
