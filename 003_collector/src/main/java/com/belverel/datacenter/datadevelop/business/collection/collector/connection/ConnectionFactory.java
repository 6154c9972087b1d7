/*
 * Maps a ConnectionType to the matching IConnection implementation, each built from the same
 * DatasourceDto, and also resolves the type from the DTO's dataType code. A null type, or a code
 * that matches no constant, yields null rather than an exception, so callers must check the
 * result. Building only constructs the object; connecting is a separate step on the returned
 * connection.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.connection;

import com.belverel.entity.datasourcemanager.dto.DatasourceDto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 连接工厂类
 */
public class ConnectionFactory {

    private static final Logger log = LoggerFactory.getLogger(ConnectionFactory.class);


    /**
     * 通过类型 获取连接对象
     *
     * @param type
     * @return
     */
    public static IConnection build(ConnectionType type, DatasourceDto datasourceDto) {
        // Checked before the switch, because switching on a null enum throws NullPointerException.
        if (type == null) {
            return null;
        }
        switch (type) {
            case Mysql:
                return new MysqlConnection(datasourceDto);
            case HiveJDBC:
                return new HiveJdbcConnection(datasourceDto);
            case HiveMetaStore:
                return new HiveMetaStoreConnection(datasourceDto);
            case ElasticsearchRestClient:
                return new ElasticsearchRestConnection(datasourceDto);
            case ElasticsearchHighClient:
                return new ElasticsearchHighLevelConnection(datasourceDto);
            case Clickhouse:
                return new ClickhouseConnection(datasourceDto);
            case StartRocksJDBCClient:
                return new StarRocksConnection(datasourceDto);
            case FtpClient:
                return new FtpConnection(datasourceDto);
            case PostgresSql:
                return new PostgresSqlConnection(datasourceDto);
            case AdsForMysql:
                return new AdsMysqlConnection(datasourceDto);
            case AnalyticDBPostgreSQL:
                return new AnalyticDBPostgreSQLConnection(datasourceDto);
            case XiaoFeiTian:
                return new XiaoFeiTianConnection(datasourceDto);
            case AliyunOSS:
                return new AliyunOSSConnection(datasourceDto);
            case BM_S3:
                return new BMS3Connection(datasourceDto);
            case Sybase:
                return new SybaseConnection(datasourceDto);
            case KING_BASE:
                return new KingBaseConnection(datasourceDto);
            case DM:
                return new DMConnection(datasourceDto);
            case MARIA_DB:
                return new MariadbConnection(datasourceDto);
            case DB2:
                return new Db2Connection(datasourceDto);
            case ORACLE_11G:
                return new Oracle11gConnection(datasourceDto);
            case ORACLE_19C:
                return new Oracle19cConnection(datasourceDto);
            case SFTP_CLIENT:
                return new SFtpConnection(datasourceDto);
            case HDFS:
                return new HDFSConnection(datasourceDto);
            case MINIO:
                return new MinioConnection(datasourceDto);
            // Reached by any constant without a case above; it returns null as well.
            default:
                return null;
        }
    }

    /**
     * 通过 datasourceDto 获取连接对象
     *
     * @return
     */
    public static IConnection build(DatasourceDto datasourceDto) {
        // The dataType string is matched case-insensitively through ConnectionType.forCode; an
        // unknown code gives a null type and so a null result, while a null datasourceDto throws
        // NullPointerException here.
        return build(ConnectionType.forCode(datasourceDto.getDataType()), datasourceDto);
    }
}
