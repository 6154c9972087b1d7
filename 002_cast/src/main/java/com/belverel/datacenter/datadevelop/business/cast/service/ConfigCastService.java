/*
 * Declares the service contract for running a query carried in a ConfigQueryDto and returning its
 * rows as key/value dictionary entries wrapped in a ResultVO.
 */
package com.belverel.datacenter.datadevelop.business.cast.service;

import com.belverel.datacenter.datadevelop.business.cast.model.FieldDictDto;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.entity.common.config.ConfigQueryDto;

import java.util.List;

public interface ConfigCastService {

    /**
     * 查询配置值
     *
     * @param configQueryDto
     * @return
     */
    ResultVO<List<FieldDictDto>> queryConfigValueList(ConfigQueryDto configQueryDto);

}
