package com.belverel.datacenter.datadevelop.business.cast.mapper;

import com.belverel.datacenter.datadevelop.business.cast.model.FieldDictDto;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * @ClassName: AnnotationCommonMapper
 * @Description: 执行自定义的指定SQL语句
 */
public interface AnnotationCommonMapper {

    /**
     * 根据配置ID查询
     *
     * @param configId
     * @return
     */
    List<FieldDictDto> listByDto(@Param("configId") String configId);

    /**
     * 根据动态sql查询
     *
     * @param sql
     * @return
     */
    List<FieldDictDto> listBySQL(@Param("exchangeSql") String sql);
}
