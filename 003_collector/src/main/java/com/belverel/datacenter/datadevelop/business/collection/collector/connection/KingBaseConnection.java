/*
 * Inherits the metadata queries from PostgresSqlConnection and replaces only connection setup,
 * which loads the driver class and opens a JDBC connection from the data source's URL and
 * credentials.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.connection;

import com.belverel.entity.datasourcemanager.dto.DatasourceDto;

import java.sql.DriverManager;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 人大金仓 KingbaseES 连接：兼容 PostgreSQL 的系统表，表列表与表详情同 PostgreSQL，驱动为 kingbase8
 */
public class KingBaseConnection extends PostgresSqlConnection {

    private static final Logger log = LoggerFactory.getLogger(KingBaseConnection.class);

    private static final String DRIVER_NAME = "com.kingbase8.Driver";

    private final DatasourceDto datasourceDto;

    /**
     * Keeps its own reference to the config, since connecting needs the URL, username and
     * password.
     */
    public KingBaseConnection(DatasourceDto connectionConfig) {
        super(connectionConfig);
        this.datasourceDto = connectionConfig;
    }

    @Override
    public Boolean createConnection() {
        try {
            Class.forName(DRIVER_NAME);
            // The DriverManager login timeout is static, JVM-wide state, so these 5 seconds also
            // apply to every later connection opened through DriverManager.
            DriverManager.setLoginTimeout(5);
            // Assigns the inherited connection field that this class works through.
            connection = DriverManager.getConnection(datasourceDto.getDatasourceUrl(),
                                                     datasourceDto.getDatasourceUsername(),
                                                     datasourceDto.getDatasourcePassword());
            // Returns false either for a null connection or, via the catch, for any driver-loading
            // or connect error.
            boolean present = Optional.ofNullable(connection).isPresent();
            if (!present) {
                log.error("KingBase create connection failed!");
            }
            return present;
        } catch (Exception e) {
            log.error("KingBase create connection error", e);
            return false;
        }
    }
}
