/*
 * Names where a request comes from; each constant's code string equals its own constant name, and
 * only MICRO_SERVICE has value 1 while the other two have 0.
 */
package com.belverel.datacenter.datadevelop.business.util.enums;

/**
 * @Description : 请求来源，value 为 1 时该来源的请求不校验权限码
 */
public enum RequestSourceEnum {

    /**
     * 服务间调用
     */
    MICRO_SERVICE("MICRO_SERVICE", 1),

    /**
     * 登录访问
     */
    LOGIN_ACCESS("LOGIN_ACCESS", 0),

    /**
     * 外部应用
     */
    EXTERNAL_APPLICATION("EXTERNAL_APPLICATION", 0);

    private final String code;

    private final int value;

    RequestSourceEnum(String code, int value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public int getValue() {
        return value;
    }
}
