/*
 * Enumerates the client-side error codes, 5001 to 5006, each paired with an English message. Both
 * are set once by the constructor and returned unchanged through the Error interface methods
 * code() and msg() and through the plain getters.
 */
package com.belverel.datacenter.dataservice.client.exception;

public enum DsClientError implements Error{
    /**
     * 创建client错误，client id为空
     */
    CLIENT_BUILD_ID_NOT_NULL(5001,"can not build service client,client id is empty"),

    CLIENT_CONFIG_EMPTY(5002,"client init error,client config is empty"),

    CLIENT_NOT_FOUND(5003,"client not found"),

    CLIENT_API_BUILD_ID_NOT_NULL(5004,"can not build client api,apiId is empty"),

    API_CONFIG_EMPTY(5005,"api init error,api config is empty"),

    API_NOT_FOUND(5006,"api not found");
    private Integer code;
    private String message;

    DsClientError(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public Integer code() {
        return this.code;
    }

    @Override
    public String msg() {
        return this.message;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
