/*
 * Numbered table-name filter modes for metadata collection, resolved from their integer type
 * through getByType.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.enums;

/**
 * 元数据采集的表名过滤类型，过滤表达式中可用 # 连接多个条件（须同时满足）
 */
public enum MetaCollectFilterTypeEnum {
    CONTAIN(1, "包含"),
    NOT_EQUAL(2, "不等于"),
    NOT_CONTAIN(3, "不包含"),
    START_WITH(4, "开头是"),
    END_WITH(5, "结尾是"),
    NOT_START_WITH(6, "开头不是");

    private final Integer type;

    private final String desc;

    MetaCollectFilterTypeEnum(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * 按类型取过滤方式
     *
     * @param type 过滤类型
     * @return 过滤方式，未知类型返回 null
     */
    public static MetaCollectFilterTypeEnum getByType(Integer type) {
        for (MetaCollectFilterTypeEnum value : values()) {
            // value.type is never null, so equals also accepts a null argument, which matches
            // nothing and yields null; e.g. 4 gives START_WITH and 7 gives null.
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
