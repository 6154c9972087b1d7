/*
 * Reuses the MariaDB metadata behaviour and overrides only createConnection, which opens a JDBC
 * connection from the data source's URL, username and password and reports success as a Boolean.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.connection;

import com.belverel.entity.datasourcemanager.dto.DatasourceDto;

import java.sql.DriverManager;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MySQL 连接：与 MariaDB 同为 MySQL 协议，元数据查询相同，驱动为 MySQL Connector/J
 */
public class MysqlConnection extends MariadbConnection {

    private static final Logger log = LoggerFactory.getLogger(MysqlConnection.class);

    private static final String DRIVER_NAME = "com.mysql.cj.jdbc.Driver";

    private final DatasourceDto datasourceDto;

    public MysqlConnection(DatasourceDto connectionConfig) {
        super(connectionConfig);
        this.datasourceDto = connectionConfig;
    }

    @Override
    public Boolean createConnection() {
        try {
            // Class.forName registers the driver with DriverManager before getConnection looks up
            // a driver for the URL.
            Class.forName(DRIVER_NAME);
            // This sets process-wide DriverManager state to 5 seconds, not a per-connection value.
            DriverManager.setLoginTimeout(5);
            connection = DriverManager.getConnection(datasourceDto.getDatasourceUrl(),
                                                     datasourceDto.getDatasourceUsername(),
                                                     datasourceDto.getDatasourcePassword());
            // The result is assigned to the inherited field before the null check, so a null
            // result leaves that field null and returns false.
            boolean present = Optional.ofNullable(connection).isPresent();
            if (!present) {
                log.error("Mysql create connection failed!");
            }
            return present;
        } catch (Exception e) {
            log.error("Mysql create connection error!{}", e);
            return false;
        }
    }
}
