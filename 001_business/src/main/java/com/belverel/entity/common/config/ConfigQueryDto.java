/*
 * A plain carrier for the two criteria of a common configuration lookup, with bean getters and
 * setters.
 */
package com.belverel.entity.common.config;

/**
 * 公共配置查询条件
 */
public class ConfigQueryDto {

    /**
     * 字典配置ID
     */
    private String configId;

    /**
     * 查询 configKey、configValue 的 SQL
     */
    private String sql;

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }
}
