/*
 * One dictionary key/value pair, as held in FieldBindDto's static list, with plain getters and
 * setters.
 */
package com.belverel.datacenter.datadevelop.business.cast.model;

/**
 * 字典键值
 */
public class FieldDictDto {

    /**
     * 字典键
     */
    private String configKey;

    /**
     * 字典值
     */
    private String configValue;

    public String getConfigKey() {
        return configKey;
    }

    public void setConfigKey(String configKey) {
        this.configKey = configKey;
    }

    public String getConfigValue() {
        return configValue;
    }

    public void setConfigValue(String configValue) {
        this.configValue = configValue;
    }
}
