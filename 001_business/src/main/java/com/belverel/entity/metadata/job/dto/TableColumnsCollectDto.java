package com.belverel.entity.metadata.job.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 采集的字段元数据
 */
@Data
@Accessors(chain = true)
public class TableColumnsCollectDto {

    /**
     * 数据源ID
     */
    private Long datasourceId;

    /**
     * 所属表名
     */
    private String metadataTableName;

    /**
     * 字段名
     */
    private String name;

    /**
     * 字段中文名（字段注释）
     */
    private String cname;

    /**
     * 数据类型
     */
    private String dataType;

    /**
     * 字段顺序
     */
    private Integer columnOrdinalPosition;

    /**
     * 是否主键，1 是 0 否
     */
    private Integer isPk;

    /**
     * 默认值
     */
    private String initialValue;

    /**
     * 是否可空，1 是 0 否
     */
    private Integer isNecessary;

    /**
     * 字段长度
     */
    private String columnLength;

    /**
     * 小数位数
     */
    private String decimalDigits;

    /**
     * 是否外键，1 是 0 否
     */
    private Integer isFk;

    /**
     * 是否分区字段，1 是 0 否
     */
    private Integer isPartition;

    /**
     * ES 多字段
     */
    private String fields;

    /**
     * ES 分词器
     */
    private String analyzer;

    /**
     * ES 权重
     */
    private String boost;

    /**
     * ES 动态映射
     */
    private String dynamic;

    /**
     * ES copy_to
     */
    private String copyTo;

    /**
     * ES 是否索引，1 是 0 否
     */
    private Integer index;

    /**
     * ES 是否开启 fielddata，1 是 0 否
     */
    private Integer fieldData;

    /**
     * ES 是否预加载全局序号，1 是 0 否
     */
    private Integer eagerGlobalOrdinals;

    /**
     * ES 日期格式
     */
    private String format;

    /**
     * ES 子属性
     */
    private String properties;

    /**
     * ES 规范器
     */
    private String normalizer;

    /**
     * ES 超长忽略长度
     */
    private String ignoreAbove;

    /**
     * ES 空值替代
     */
    private String nullValue;

    /**
     * ES 是否忽略格式错误，1 是 0 否
     */
    private Integer ignoreMalformed;

    /**
     * ES 位置增量间隔
     */
    private String positionIncrementGap;

    /**
     * ES 检索分词器
     */
    private String searchAnalyzer;

    /**
     * ES 是否单独存储，1 是 0 否
     */
    private Integer store;

    /**
     * ES 词向量
     */
    private String termVector;
}
