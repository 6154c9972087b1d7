/*
 * Lists each datasource type the executors support, paired with the code string held in a
 * DatasourceDto's dataType; forCode maps a code back to its constant. Codes need not match
 * constant names; for example, ADSFORMYSQL uses "ADS".
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

/**
 * @Description 支持的执行器类型
 */
public enum ExecutorType {

    Mysql("Mysql"),
    Clickhouse("Clickhouse"),
    Hive("Hive"),
    Elasticsearch("Elasticsearch"),
    StarRocks("StarRocks"),
    FTP("FTP"),
    POSTGRES_SQL("PostgresSql"),
    ADSFORMYSQL("ADS"),
    AnalyticDBPostgreSQL("AnalyticDB PostgreSQL"),
    XiaoFeiTian("小飞天"),
    AliyunOSS("AliyunOSS"),
    BM_S3("北明S3"),
    Sybase("Sybase"),
    KING_BASE("KingBase"),
    DM("DM"),
    MARIA_DB("MariaDB"),
    DB2("DB2"),
    ORACLE_11G("Oracle11g"),
    ORACLE_19C("Oracle19c"),
    SFTP("SFTP"),
    MINIO("minio"),
    HDFS("HDFS");

    /**
     * 此code来自于数据源管理的键值对
     */
    private final String code;

    ExecutorType(String code) {
        this.code = code;
    }

    /**
     * Scans the constants in order, ignoring case, and returns the first match. For example,
     * "mysql" or "MYSQL" gives Mysql, while null or an unknown code gives null.
     */
    public static ExecutorType forCode(String code) {

        for (ExecutorType op : ExecutorType.values()) {
            if (op.code().equalsIgnoreCase(code)) {
                return op;
            }
        }
        return null;
    }

    public String code() {
        return this.code;
    }


}
