/*
 * Spring component that turns a DatasourceDto into a concrete executor: it maps the DTO's dataType
 * code to an ExecutorType and constructs the matching class. buildWithConnection first copies the
 * DTO and replaces the password with its RSA-decrypted form. It then binds the executor to that
 * copy, or returns null for an unrecognised type. buildWithoutConnection skips decryption, uses
 * each executor's no-argument constructor, and throws a RuntimeException for an unrecognised type.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.belverel.datacenter.datadevelop.business.collection.collector.executor.IWithConnectionExecutor;
import com.belverel.datacenter.datadevelop.business.collection.collector.executor.IWithoutConnectionExecutor;
import com.belverel.datacenter.datadevelop.business.util.utils.RsaUtil;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * @Description 执行器工厂
 */
@Component
public class ExecutorFactory {

    /**
     * The key is read from the rsa.datasource.private_key property when the bean is created;
     * transToConfig is its only user here.
     */
    @Value("${rsa.datasource.private_key}")
    private String rsaPrivateKey;

    /**
     * Decryption runs before the type lookup, so the password is decrypted even when the type is
     * unsupported and null comes back. Exceptions from an executor constructor, which the
     * constructors shown here rethrow as RuntimeException, pass straight through.
     */
    public IWithConnectionExecutor buildWithConnection(DatasourceDto datasourceDto) {
        // 解密处理
        DatasourceDto datasourceConfigDto = this.transToConfig(datasourceDto);

        ExecutorType type = this.getExecutorType(datasourceConfigDto);
        if (type == null) {
            return null;
        }
        // Every ExecutorType constant has a case, so default is reached only if a constant is
        // added to the enum without a matching case here.
        switch (type) {
            case Mysql:
                return new MysqlExecutor(datasourceConfigDto);
            case Hive:
                return new HiveExecutor(datasourceConfigDto);
            case Clickhouse:
                return new ClickHouseExecutor(datasourceConfigDto);
            case Elasticsearch:
                return new ElasticsearchExecutor(datasourceConfigDto);
            case StarRocks:
                return new StarRocksExecutor(datasourceConfigDto);
            case FTP:
                return new FtpExecutor(datasourceConfigDto);
            case SFTP:
                return new SFtpExecutor(datasourceConfigDto);
            case MINIO:
                return new MinioExecutor(datasourceConfigDto);
            case HDFS:
                return new HDFSExecutor(datasourceConfigDto);
            case POSTGRES_SQL:
                return new PostgresSqlExecutor(datasourceConfigDto);
            case ADSFORMYSQL:
                return new AdsMysqlExecutor(datasourceConfigDto);
            case AnalyticDBPostgreSQL:
                return new AnalyticDBPostgreSQLExecutor(datasourceConfigDto);
            case XiaoFeiTian:
                return new XiaoFeiTianExecutor(datasourceConfigDto);
            case AliyunOSS:
                return new AliyunOSSExecutor(datasourceConfigDto);
            case BM_S3:
                return new BMS3Executor(datasourceConfigDto);
            case Sybase:
                return new SybaseExecutor(datasourceConfigDto);
            case KING_BASE:
                return new KingBaseExecutor(datasourceConfigDto);
            case DM:
                return new DMExecutor(datasourceConfigDto);
            case MARIA_DB:
                return new MariadbExecutor(datasourceConfigDto);
            case DB2:
                return new DB2Executor(datasourceConfigDto);
            case ORACLE_11G:
                return new Oracle11gExecutor(datasourceConfigDto);
            case ORACLE_19C:
                return new Oracle19cExecutor(datasourceConfigDto);
            default:
                return null;
        }
    }

    /**
     * This path needs no password, so the DTO is used as given without copying or decrypting; only
     * its dataType is read.
     */
    public IWithoutConnectionExecutor buildWithoutConnection(DatasourceDto datasourceDto) {
        ExecutorType type = this.getExecutorType(datasourceDto);
        if (type == null) {
            throw new RuntimeException("数据源类型暂不支持");
        }
        // Case coverage matches buildWithConnection, but here default throws instead of returning
        // null.
        switch (type) {
            case Mysql:
                return new MysqlExecutor();
            case Hive:
                return new HiveExecutor();
            case Clickhouse:
                return new ClickHouseExecutor();
            case Elasticsearch:
                return new ElasticsearchExecutor();
            case StarRocks:
                return new StarRocksExecutor();
            case FTP:
                return new FtpExecutor();
            case SFTP:
                return new SFtpExecutor();
            case MINIO:
                return new MinioExecutor();
            case HDFS:
                return new HDFSExecutor();
            case POSTGRES_SQL:
                return new PostgresSqlExecutor();
            case ADSFORMYSQL:
                return new AdsMysqlExecutor();
            case AnalyticDBPostgreSQL:
                return new AnalyticDBPostgreSQLExecutor();
            case XiaoFeiTian:
                return new XiaoFeiTianExecutor();
            case AliyunOSS:
                return new AliyunOSSExecutor();
            case BM_S3:
                return new BMS3Executor();
            case Sybase:
                return new SybaseExecutor();
            case KING_BASE:
                return new KingBaseExecutor();
            case DM:
                return new DMExecutor();
            case MARIA_DB:
                return new MariadbExecutor();
            case DB2:
                return new DB2Executor();
            case ORACLE_11G:
                return new Oracle11gExecutor();
            case ORACLE_19C:
                return new Oracle19cExecutor();
            default:
                throw new RuntimeException("数据源类型暂不支持");
        }
    }

    /**
     * A dataType that is null or matches no code gives null, and a null DTO throws
     * NullPointerException.
     */
    public ExecutorType getExecutorType(DatasourceDto datasourceDto) {

        return ExecutorType.forCode(datasourceDto.getDataType());
    }

    /**
     * Spring's copyProperties fills a fresh DTO, so the caller's object keeps its encrypted
     * password and only the copy holds the decrypted one.
     */
    private DatasourceDto transToConfig(DatasourceDto datasourceDto) {

        DatasourceDto datasourceConfigDto = new DatasourceDto();
        BeanUtils.copyProperties(datasourceDto, datasourceConfigDto);
        String decryptResult = RsaUtil.privateDecrypt(datasourceDto.getDatasourcePassword(), rsaPrivateKey);
        datasourceConfigDto.setDatasourcePassword(decryptResult);
        return datasourceConfigDto;
    }
}
