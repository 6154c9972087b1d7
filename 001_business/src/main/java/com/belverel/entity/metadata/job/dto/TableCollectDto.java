package com.belverel.entity.metadata.job.dto;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 采集的表元数据
 */
@Data
@Accessors(chain = true)
public class TableCollectDto {

    /**
     * 数据源ID
     */
    private Long datasourceId;

    /**
     * 表名
     */
    private String tableName;

    /**
     * 库名（模式名）
     */
    private String databaseName;

    /**
     * 表中文名（表注释）
     */
    private String tableCname;

    /**
     * 表类型
     */
    private String tableType;

    /**
     * 表所有者
     */
    private String tableOwner;

    /**
     * 建表语句
     */
    private String ddl;

    /**
     * 主键字段，逗号分隔
     */
    private String keyColumns;

    /**
     * 字段数
     */
    private Integer columnNum;

    /**
     * 是否分区表，1 是 0 否
     */
    private Integer isPartition;

    /**
     * 分区键
     */
    private String partitionKey;

    /**
     * 存储引擎
     */
    private String engine;

    /**
     * 分布键
     */
    private String distributionKey;

    /**
     * 排序键
     */
    private String sortKey;

    /**
     * 副本数
     */
    private Integer replicationNum;

    /**
     * 存储策略
     */
    private String storagePolicy;

    /**
     * 数据量（字节）
     */
    private String totalBytes;

    /**
     * 数据行数
     */
    private String totalRows;

    /**
     * 数据大小
     */
    private String totalSize;

    /**
     * 行数
     */
    private String numRows;

    /**
     * 分桶数
     */
    private String bucketsNum;

    /**
     * 保留时间
     */
    private String retention;

    /**
     * 视图展开语句
     */
    private String viewExpandedText;

    /**
     * 视图原始语句
     */
    private String viewOriginalText;

    /**
     * 输入格式
     */
    private String inputFormat;

    /**
     * 输出格式
     */
    private String outputFormat;

    /**
     * 是否压缩
     */
    private String isCompressed;

    /**
     * HDFS 存储位置
     */
    private String hdfsLocation;

    /**
     * 最后访问时间
     */
    private LocalDateTime tableAccesstime;

    /**
     * 创建时间
     */
    private LocalDateTime creationDate;

    /**
     * ES 索引健康状态
     */
    private String health;

    /**
     * ES 索引状态
     */
    private String status;

    /**
     * ES 索引 UUID
     */
    private String indexId;

    /**
     * ES 主分片数
     */
    private String pri;

    /**
     * ES 副本数
     */
    private String rep;

    /**
     * ES 文档数
     */
    private String docsCount;

    /**
     * ES 存储大小
     */
    private String storeSize;
}
