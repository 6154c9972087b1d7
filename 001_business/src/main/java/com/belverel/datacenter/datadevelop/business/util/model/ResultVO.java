/*
 * Generic response envelope holding a result code, message and payload, filled by ResultVOUtil;
 * success is judged only by the code, never by msg or data.
 */
package com.belverel.datacenter.datadevelop.business.util.model;

import com.belverel.datacenter.datadevelop.business.util.utils.ResultVOUtil;

/**
 * @Description : 接口统一返回结果
 */
public class ResultVO<T> {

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

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * Calls equals on the constant rather than comparing with ==, so a null code gives false and
     * two equal boxed Integers always compare equal.
     */
    public boolean isSuccess() {
        return ResultVOUtil.SUCCESS_CODE.equals(code);
    }
}
