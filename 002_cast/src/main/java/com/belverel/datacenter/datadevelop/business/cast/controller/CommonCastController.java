/*
 * Exposes one REST endpoint, POST /cast/queryConfigValueList, which reads a ConfigQueryDto from
 * the JSON body and hands it to ConfigCastService. The Feign clients in this module post to this
 * same relative path under their own service prefixes.
 */
package com.belverel.datacenter.datadevelop.business.cast.controller;

import com.belverel.datacenter.datadevelop.business.cast.model.FieldDictDto;
import com.belverel.datacenter.datadevelop.business.cast.service.ConfigCastService;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.entity.common.config.ConfigQueryDto;

import io.swagger.annotations.Api;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 公共转换控制层
 */
@Api(tags = "公共转换控制层")
@RequestMapping("/cast")
@RestController
public class CommonCastController {

    @Autowired
    private ConfigCastService configCastService;

    /**
     * 公共配置-查询字段对应的取值范围
     * @param dto 配置查询dto
     * @return 查询结果列表
     */
    @PostMapping("/queryConfigValueList")
    public ResultVO<List<FieldDictDto>> queryConfigValueList(@RequestBody ConfigQueryDto dto) {
        // The service's ResultVO is returned as given, with no checks or wrapping in this layer.
        return this.configCastService.queryConfigValueList(dto);
    }

}
