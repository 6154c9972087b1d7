/*
 * Wraps a XiaoFeiTianConnection obtained from the connection factory and implements only the
 * connection lifecycle, row counting and file download, each by passing the call to that
 * connection. The parameter check always succeeds and buildConnectionParams returns the given DTO
 * unchanged, so no URL is built here.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.operation.collector;

import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionFactory;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.ConnectionType;
import com.belverel.datacenter.datadevelop.business.collection.collector.connection.XiaoFeiTianConnection;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.datacenter.datadevelop.business.util.utils.ResultVOUtil;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;
import com.belverel.entity.metadata.collection.TableRowsCountDto;

import java.util.Optional;

import javax.servlet.http.HttpServletResponse;

public class XiaoFeiTianQueryImpl extends AbstractCollector {
    /**
     * Null when the no-argument constructor is used; closeConnection allows for that, while
     * createConnection and the other delegating methods do not.
     */
    private XiaoFeiTianConnection connection;
    private DatasourceDto datasourceDto;

    /**
     * 构造方法
     * <p>
     * 根据传入的数据源创建连接
     *
     * @param datasourceDto 数据源信息类
     */
    public XiaoFeiTianQueryImpl(DatasourceDto datasourceDto) {
        connection = (XiaoFeiTianConnection) ConnectionFactory.build(ConnectionType.XiaoFeiTian, datasourceDto);
        this.datasourceDto = datasourceDto;
    }

    /**
     * 默认构造方法
     */
    public XiaoFeiTianQueryImpl() {
    }

    @Override
    public boolean createConnection() {
        return this.connection.createConnection();
    }

    @Override
    public boolean closeConnection() {
        // With no connection there is nothing to close, so true is returned.
        if (Optional.ofNullable(this.connection).isPresent()) {
            return this.connection.closeConnection();
        }
        return true;
    }

    @Override
    public ResultVO datasourceAddParamCheck(DatasourceDto datasourceDto) {
        return ResultVOUtil.success();
    }

    @Override
    public DatasourceDto buildConnectionParams(DatasourceDto datasourceDto) {
        return datasourceDto;
    }

    @Override
    public Integer tableTotalRowsCount(TableRowsCountDto tableRowsCountDto) {
        return this.connection.tableTotalRowsCount(tableRowsCountDto);
    }

    @Override
    public boolean downloadFile(String bucketName, String filePath, String fileName, HttpServletResponse response, String protocol) {
        // Bucket, path, file name and protocol are passed through unchanged, and the connection
        // writes the file to the servlet response.
        return this.connection.downloadFile(bucketName, filePath, fileName, response, protocol);
    }
}
