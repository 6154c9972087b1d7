/*
 * Lists the supported data source kinds, each with the code string that DatasourceDto.dataType
 * must contain to select it. forCode resolves such a string back to a constant, which
 * ConnectionFactory then maps to a connection class.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.connection;

/**
 * @description: 连接类型
 */
public enum ConnectionType {
    Mysql("Mysql"),
    Clickhouse("Clickhouse"),
    HiveJDBC("HiveJDBC"),
    HiveMetaStore("HiveMetaStore"),
    ElasticsearchRestClient("ElasticsearchRestClient"),
    ElasticsearchHighClient("ElasticsearchHighClient"),
    /**
     * The code differs from the constant name, so data types arrive as "StarRocks", not
     * "StartRocksJDBCClient".
     */
    StartRocksJDBCClient("StarRocks"),
    FtpClient("FTP"),
    PostgresSql("PostgresSql"),
    AdsForMysql("AdsForMysql"),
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
    SFTP_CLIENT("SFTP"),
    MINIO("minio"),
    HDFS("HDFS")
    ;

    private final String code;

    ConnectionType(String code) {
        this.code = code;
    }

    /**
     * Linear scan over all constants with case-insensitive comparison, so "clickhouse" resolves to
     * Clickhouse; a null or unmatched code returns null, because equalsIgnoreCase(null) is false.
     */
    public static ConnectionType forCode(String code) {
        for (ConnectionType op : values()) {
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
