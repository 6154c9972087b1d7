package com.belverel.entity.datasourcemanager.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 数据源信息
 */
@Data
@Accessors(chain = true)
public class DatasourceDto {

    /**
     * 数据源ID
     */
    private Long datasourceId;

    /**
     * 数据源名称
     */
    private String datasourceName;

    /**
     * 数据源中文名
     */
    private String datasourceCname;

    /**
     * 数据源类型（ExecutorType 的 code）
     */
    private String dataType;

    /**
     * 数据源来源
     */
    private String datasourceOrigin;

    /**
     * 主机地址
     */
    private String host;

    /**
     * 端口
     */
    private String port;

    /**
     * 数据库名
     */
    private String database;

    /**
     * 用户名
     */
    private String datasourceUsername;

    /**
     * 密码（RSA 加密，执行器工厂解密）
     */
    private String datasourcePassword;

    /**
     * 连接地址
     */
    private String datasourceUrl;

    /**
     * 连接地址的扩展参数，拼在 ? 之后
     */
    private String connectionParams;

    /**
     * 配置参数，形如 key=value;key=value
     */
    private String configParams;

    /**
     * Hive metastore 地址
     */
    private String thriftHost;

    /**
     * Hive metastore 端口
     */
    private String thriftPort;

    /**
     * Hive metastore 连接地址
     */
    private String thriftUrl;
}
