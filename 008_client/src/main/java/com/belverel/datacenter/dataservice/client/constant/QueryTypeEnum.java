/*
 * Query types keyed by integer code: MX is 1 and HZ is 2, read through getType.
 */
package com.belverel.datacenter.dataservice.client.constant;

/**
 * 接口查询类型
 */
public enum QueryTypeEnum {
    /**
     * 明细
     */
    MX(1),
    /**
     * 汇总
     */
    HZ(2);

    private final Integer type;

    QueryTypeEnum(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }
}
