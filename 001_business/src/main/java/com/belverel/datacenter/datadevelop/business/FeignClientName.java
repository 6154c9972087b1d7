package com.belverel.datacenter.datadevelop.business;

/**
 * @Description : Feign接口名称常量类
 */
public class FeignClientName {

    /**
     * DATADEVELOP_BUSINESS_PORTAL
     */
    public static final String BUSINESS = "datadevelop-business-portal";

    /**
     * DATADEVELOP_BUSINESS_DATAPLAN
     */
    public static final String DATAPLAN = "datadevelop-business-dataplan";

    /**
     * DATADEVELOP_BUSINESS_METADATA
     */
    public static final String METADATA = "datadevelop-business-metadata";

    /**
     * DATADEVELOP_BUSINESS_TARGET
     */
    public static final String TARGET = "datadevelop-business-target";

    /**
     * DATADEVELOP_BUSINESS_DATA_SERVER
     */
    public static final String DATASERVER = "datadevelop-business-dataservice";

    /**
     * DATADEVELOP_GATEWAY
     */
    public static final String GATEWAY = "datadevelop-gateway";

    /**
     * DATADEVELOP_BUSINESS_DATATASK
     */
    public static final String TASK = "datadevelop-business-datatask";

}
