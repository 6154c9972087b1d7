/*
 * Declares a Spring Cloud OpenFeign client for the datadevelop-business-dataservice service.
 * Calling its method sends the ConfigQueryDto as a JSON POST body and decodes the reply into a
 * ResultVO holding a FieldDictDto list.
 */
package com.belverel.datacenter.datadevelop.business.cast.feign;

import com.belverel.datacenter.datadevelop.business.cast.model.FieldDictDto;
import com.belverel.datacenter.datadevelop.business.permission.config.InitializePermissionsFeignConfig;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.entity.common.config.ConfigQueryDto;

import java.util.List;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The path prefix is joined to the mapping, so requests go to
 * /dataservice/cast/queryConfigValueList, with InitializePermissionsFeignConfig as this client's
 * Feign configuration.
 */
@ResponseBody
@FeignClient(value = "datadevelop-business-dataservice", path = "/dataservice", configuration = InitializePermissionsFeignConfig.class)
public interface DataServerCast {

    /**
     * 公共配置-查询字段对应的取值范围
     * @param dto 配置查询dto
     * @return 查询结果列表
     */
    @PostMapping("/cast/queryConfigValueList")
    ResultVO<List<FieldDictDto>> queryConfigValueList(@RequestBody ConfigQueryDto dto);

}
