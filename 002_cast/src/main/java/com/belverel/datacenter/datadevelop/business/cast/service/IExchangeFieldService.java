package com.belverel.datacenter.datadevelop.business.cast.service;

import com.belverel.datacenter.datadevelop.business.cast.config.ServerType;
import com.belverel.datacenter.datadevelop.business.cast.model.FieldBindDto;
import com.belverel.datacenter.datadevelop.business.cast.model.FieldDictDto;

import java.util.List;
import java.util.Map;

public interface IExchangeFieldService {

    /**
     * exchange field by field Bind
     *
     * @param object       需要被转换的对象
     * @param fieldBindMap 需要转换的字段
     */
    void exchange(Object object, Map<String, FieldBindDto> fieldBindMap);

    /**
     * 查询静态字典值列表
     *
     * @param ds
     * @param configId
     * @return
     */
    List<FieldDictDto> queryStaticFiled(ServerType ds, String configId);

    /**
     * 执行动态sql 转换
     *
     * @param exchangeSql
     * @return
     */
    List<FieldDictDto> queryTableFiled(String exchangeSql);

    /**
     * Fills bound target fields in place, descending into nested objects and lists, and returns
     * the same instance; null in gives null out.
     */
    Object dataCast(Object obj);
}
