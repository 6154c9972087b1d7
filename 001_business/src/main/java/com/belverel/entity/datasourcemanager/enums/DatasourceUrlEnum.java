package com.belverel.entity.datasourcemanager.enums;

/**
 * 各类数据源连接地址（JDBC URL 等）的前缀，其后接 host:port/database
 */
public enum DatasourceUrlEnum {
    MYSQL("jdbc:mysql://"),
    MARIA_DB("jdbc:mariadb://"),
    POSTGRESQL("jdbc:postgresql://"),
    AdsForMysql("jdbc:mysql://"),
    CLICKHOUSE("jdbc:clickhouse://"),
    DB2("jdbc:db2://"),
    DM("jdbc:dm://"),
    KING_BASE("jdbc:kingbase8://"),
    ORACLE_11G("jdbc:oracle:thin:@"),
    /**
     * Differs from ORACLE_11G only by the trailing //, the thin-driver form that addresses a
     * service name.
     */
    ORACLE_19C("jdbc:oracle:thin:@//"),
    SYBASE("jdbc:jtds:sybase://"),
    STARROCKS("jdbc:mysql://"),
    HIVE("jdbc:hive2://"),
    THRIFT_METASTORE("thrift://"),
    ELASTICSEARCH("http://");

    private final String urlPrefix;

    DatasourceUrlEnum(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }
}
