/*
 * Fixed error codes with their messages; ResultVOUtil.error(CommonError) copies both into a
 * ResultVO, so the code becomes the response code the caller sees.
 */
package com.belverel.datacenter.datadevelop.business.util.enums;

/**
 * @Description : 公共错误码
 */
public enum CommonError {

    GRAMMAR_ERROR(1001, "表达式语法错误"),

    NO_SUPPORT_REQUEST(1002, "无权限访问或登录已失效");

    private final Integer code;

    private final String message;

    CommonError(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
