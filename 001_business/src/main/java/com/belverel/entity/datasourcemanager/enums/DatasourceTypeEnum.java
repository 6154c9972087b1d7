/*
 * Each constant's code is a display-style string that is spelled or cased differently from the
 * constant name, e.g. MYSQL has "Mysql" and ADS_FOR_MYSQL has "ADS", so the code and the name are
 * not interchangeable.
 */
package com.belverel.entity.datasourcemanager.enums;

/**
 * 数据源类型，code 来自数据源管理的键值对
 */
public enum DatasourceTypeEnum {

    MYSQL("Mysql"),
    CLICKHOUSE("Clickhouse"),
    HIVE("Hive"),
    ELASTICSEARCH("Elasticsearch"),
    STAR_ROCKS("StarRocks"),
    FTP("FTP"),
    POSTGRES_SQL("PostgresSql"),
    ADS_FOR_MYSQL("ADS"),
    ANALYTIC_DB_POSTGRESQL("AnalyticDB PostgreSQL"),
    XIAO_FEI_TIAN("小飞天"),
    ALIYUN_OSS("AliyunOSS"),
    BM_S3("北明S3"),
    SYBASE("Sybase"),
    KING_BASE("KingBase"),
    DM("DM"),
    MARIA_DB("MariaDB"),
    DB2("DB2"),
    ORACLE_11G("Oracle11g"),
    ORACLE_19C("Oracle19c"),
    SFTP("SFTP"),
    MINIO("minio"),
    HDFS("HDFS");

    private final String code;

    DatasourceTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
