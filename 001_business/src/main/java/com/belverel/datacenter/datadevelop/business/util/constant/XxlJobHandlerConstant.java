/*
 * Handler name strings for XXL-JOB tasks: data collection, datasource metadata collection and
 * datasource connection status checks, the last ending in Job rather than JobHandler.
 */
package com.belverel.datacenter.datadevelop.business.util.constant;

public class XxlJobHandlerConstant {

    /**
     * 采集工具
     */
    public static final String COLLECT = "collectJobHandler";

    /**
     * 数据源信息采集接口
     */
    public static final String DATASOURCE_META_COLLECT = "datasourceMetaCollectionJobHandler";

    /**
     * 数据源连接状态检测
     */
    public static final String DATASOURCE_CONNECTION_STATUS = "datasourceConnectionStatusJob";

}
