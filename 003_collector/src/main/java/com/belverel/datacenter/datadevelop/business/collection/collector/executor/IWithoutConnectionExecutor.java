package com.belverel.datacenter.datadevelop.business.collection.collector.executor;

import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.entity.datasourcemanager.dto.DatasourceDto;

/**
 * 无需连接数据源的执行器：添加数据源时的参数校验与连接参数构建
 */
public interface IWithoutConnectionExecutor {

    /**
     * 数据源添加参数校验
     *
     * @param datasourceDto 数据源
     * @return 校验结果
     */
    ResultVO datasourceAddParamCheck(DatasourceDto datasourceDto);

    /**
     * 构建连接参数（URL）
     *
     * @param datasourceDto 数据源
     * @return 补全连接参数的数据源
     */
    DatasourceDto buildConnectionParams(DatasourceDto datasourceDto);
}
