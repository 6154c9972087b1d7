/*
 * Shared string constants: the trace-id header name, the STATIC and TABLE markers for parameter
 * field types, and the name of the open API token.
 */
package com.belverel.datacenter.datadevelop.business.util.constant;

public class CommonConstants {
    /**
     * 日志链路追踪id信息头
     */
    public static final String TRACE_ID = "traceId";

    /**
     * 参数静态字段标识
     */
    public static final String STATIC_FIELD_TYPE = "STATIC";

    /**
     * 参数表字段标识
     */
    public static final String TABLE_FIELD_TYPE = "TABLE";

    /**
     *  OpenApi Token
     */
    public static final String OPEN_API_TOKEN = "OPEN_API_TOKEN";
}
