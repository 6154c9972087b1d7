package com.belverel.datacenter.datadevelop.business.cast.service.impl;

import com.belverel.datacenter.datadevelop.business.cast.mapper.AnnotationCommonMapper;
import com.belverel.datacenter.datadevelop.business.cast.model.FieldDictDto;
import com.belverel.datacenter.datadevelop.business.cast.service.ConfigCastService;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.datacenter.datadevelop.business.util.utils.ResultVOUtil;
import com.belverel.entity.common.config.ConfigQueryDto;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class ConfigCastServiceImpl implements ConfigCastService {
    @Resource
    private AnnotationCommonMapper annotationCommonMapper;

    @Override
    public ResultVO<List<FieldDictDto>> queryConfigValueList(ConfigQueryDto configQueryDto) {
        List<FieldDictDto> fieldDictDtoList = annotationCommonMapper.listBySQL(configQueryDto.getSql());
        return ResultVOUtil.success(fieldDictDtoList);
    }
}
