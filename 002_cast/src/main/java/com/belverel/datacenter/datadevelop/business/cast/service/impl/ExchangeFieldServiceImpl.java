/*
 * Fills display fields on result objects by translating coded field values through dictionaries,
 * changing the object in place. dataCast walks the object graph by reflection: list elements, a
 * PageInfo's page list, and each class level up the superclass chain. At each class level, fields
 * annotated with StaticFieldBind or TableFieldBind become FieldBindDto entries keyed by field
 * name, and exchange writes the translated value into each binding's target field. Static bindings
 * load a key/value list through the portal client and match it in memory. Table bindings build a
 * one-row SELECT for each field value and send it to the remote client chosen by the binding's
 * ServerType code.
 */
package com.belverel.datacenter.datadevelop.business.cast.service.impl;

import com.belverel.datacenter.datadevelop.business.cast.annotation.StaticFieldBind;
import com.belverel.datacenter.datadevelop.business.cast.annotation.TableFieldBind;
import com.belverel.datacenter.datadevelop.business.cast.config.ServerType;
import com.belverel.datacenter.datadevelop.business.cast.feign.DataServerCast;
import com.belverel.datacenter.datadevelop.business.cast.feign.DataTaskCast;
import com.belverel.datacenter.datadevelop.business.cast.feign.MetaDataCast;
import com.belverel.datacenter.datadevelop.business.cast.feign.PlanCast;
import com.belverel.datacenter.datadevelop.business.cast.feign.PortalCast;
import com.belverel.datacenter.datadevelop.business.cast.feign.TargetCast;
import com.belverel.datacenter.datadevelop.business.cast.model.FieldBindDto;
import com.belverel.datacenter.datadevelop.business.cast.model.FieldDictDto;
import com.belverel.datacenter.datadevelop.business.cast.service.IExchangeFieldService;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.datacenter.datadevelop.business.util.utils.ReflectUtil;
import com.belverel.entity.common.config.ConfigQueryDto;
import com.github.pagehelper.PageInfo;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class ExchangeFieldServiceImpl implements IExchangeFieldService {
    private static final Logger log = LoggerFactory.getLogger(ExchangeFieldServiceImpl.class);

    /**
     * portalCast serves both the static dictionary lookups and the "dcPortal" table queries; the
     * other five clients are reached only through the ServerType code switch in setTableField.
     */
    @Autowired
    private PortalCast portalCast;
    @Autowired
    private PlanCast planCast;
    @Autowired
    private DataServerCast dataServerCast;
    @Autowired
    private MetaDataCast metaDataCast;
    @Autowired
    private TargetCast targetCast;
    @Autowired
    private DataTaskCast dataTaskCast;

    /**
     * do field handle,source filed is itsValue,target filed is exchange field
     *
     * @param object
     * @param map
     */
    @Override
    public void exchange(Object object, Map<String, FieldBindDto> map) {
        // Each entry maps a source field name to its binding. Types other than "STATIC" or "TABLE"
        // are skipped, and a null object makes every entry a no-op.
        map.forEach((columnName, fieldBindDto) -> {
            if (object != null) {
                if (fieldBindDto.getType().equals("STATIC")) {
                    setStaticField(object, columnName, fieldBindDto);
                } else if (fieldBindDto.getType().equals("TABLE")) {
                    setTableField(object, columnName, fieldBindDto);
                }
            }
        });
    }

    /**
     * 查询静态字典配置值
     *
     * @param ds
     * @param configId
     * @return
     */
    @Override
    public List<FieldDictDto> queryStaticFiled(ServerType ds, String configId) {
        ConfigQueryDto configDto = new ConfigQueryDto();
        configDto.setConfigId(configId);
        try {
            // The response's data is returned without checking its status; only a thrown exception
            // falls back to the empty list.
            ResultVO<List<FieldDictDto>> listResultVO = portalCast.queryConfigValueByKey(configDto);
            return listResultVO.getData();
        } catch (Exception e) {
            log.error("query config error,configId|{},e|{}", configId, e);
            return Collections.emptyList();
        }
    }

    /**
     * 查询表字段
     *
     * @param exchangeSql
     * @return
     */
    @Override
    public List<FieldDictDto> queryTableFiled(String exchangeSql) {
        return null;
    }

    /**
     * do data cast by field type
     * do dict params cast(static config type);
     * prepare to do table param cast(table type);
     *
     * @param obj
     * @return
     */
    @Override
    public Object dataCast(Object obj) {
        // A null input yields null; otherwise the same instance is returned after being changed in
        // place.
        if (obj == null) {
            return null;
        }
        reflectCastValue(obj);
        return obj;
    }


    // =========================== private method start =================================

    /**
     * @param obj void
     * @Description: 递归设置对象值
     * @method: reflectCastValue
     * @return: void
     */
    private void reflectCastValue(Object obj) {
        if (null == obj) {
            return;
        }
        /* ============ list type ============ */
        if (obj instanceof List) {
            ((List) obj).forEach(o -> reflectCastValue(o));
            // A list is not inspected for fields of its own; only its elements are processed.
            return;
        }
        /* ============ pageInfo ============ */
        if (obj instanceof PageInfo) {
            // With no return here, the PageInfo's own fields are also walked below, after its page
            // list has been processed.
            reflectCastValue(((PageInfo) obj).getList());
        }

        Class<?> clazz = obj.getClass();

        // Climbing the superclass chain lets inherited annotated fields be handled too; the loop
        // stops once it reaches Object.
        while (clazz != Object.class) {
            Field[] fields = clazz.getDeclaredFields();
            // Bindings at this class level are applied before nested objects are recursed into, so
            // a parent's values are translated before its children's.
            dataExchange(obj, fields);
            for (Field field : fields) {
                Class<?> type = field.getType();
                // Fields that ReflectUtil treats as simple are leaves; every other field is handed
                // on for recursion.
                boolean simpleField = ReflectUtil.isSimpleField(type);  // 当前属性是否是基本类型
                if (simpleField) {
                    continue;
                } else {
                    objectFieldHandle(obj, field, clazz);
                }
            }
            clazz = clazz.getSuperclass();
        }

    }

    /**
     * @param fields void
     * @Description: 数据转换处理
     * @method: dataExchange
     * @return: void
     */
    private void dataExchange(Object obj, Field[] fields) {
        // Bindings are rebuilt on every call, so each object and each class level with a static
        // binding costs one portal request for its dictionary.
        Map<String, FieldBindDto> allBindField = getAllBindField(fields);
        allBindField.forEach((key, value) -> {
            if (value.getType().equals("STATIC")) {
                value.setList(queryStaticFiled(value.getDs(), value.getKey()));
            }
        });

        if (obj instanceof List) {
            for (Object object : (List<Object>) obj) {
                exchange(object, allBindField);
            }
        }
        // Map instances are never exchanged; any other object is.
        if (!(obj instanceof Map)) {
            exchange(obj, allBindField);
        }
    }

    /**
     * @param obj
     * @param field
     * @param clazz void
     * @Description: 处理对象属性类型
     * @method: objectFieldHandle
     * @return: void
     */
    private void objectFieldHandle(Object obj, Field field, Class<?> clazz) {
        Class<?> type = field.getType();

        /* ============ list type ============ */
        if (type.getTypeName().equalsIgnoreCase("java.util.List")) {
            List fieldValue = (List) ReflectUtil.getFieldValue(obj, field.getName());
            // A null or empty list field is skipped.
            if (!CollectionUtils.isEmpty(fieldValue)) {
                for (Object o : fieldValue) {
                    reflectCastValue(o);
                }
            }
        } else {
            /* ============ object type ============ */
            PropertyDescriptor descriptor;
            try {
                // The descriptor needs a getter and setter that match the field name; when they
                // are missing, the error is logged and that field is not descended into.
                descriptor = new PropertyDescriptor(field.getName(), clazz);
            } catch (IntrospectionException e) {
                log.error("get clazz descriptor error,fieldName|{}", field.getName());
                return;
            }
            Method method = descriptor.getReadMethod();
            Object fieldValue = null;
            try {
                // If the getter fails, the error is logged and fieldValue stays null, so the
                // recursive call below returns immediately.
                fieldValue = method.invoke(obj);
            } catch (IllegalAccessException | InvocationTargetException e) {
                log.error("get clazz read method invoke error,fieldName|{}", field.getName());
            }
            reflectCastValue(fieldValue);
        }
    }


    /**
     * setTableField 根据表字段绑定 设置值
     *
     * @param object
     * @param columnName
     * @param fieldBindDto
     */
    private void setTableField(Object object, String columnName, FieldBindDto fieldBindDto) {
        // A null source value leaves the target field unchanged and skips the remote query.
        Object fieldValue = ReflectUtil.getFieldValue(object, columnName);
        if (fieldValue == null) {
            return;
        }

        // The value is compared as text. For example, id "dept_code", name "dept_name", table
        // "t_dept" and value "A1" give "select dept_code as configKey, dept_name as configValue
        // From t_dept Where dept_code='A1'". A condition "status=1" adds " AND status=1" verbatim.
        String columnValue = fieldValue.toString();
        StringBuffer sb = new StringBuffer();
        // 单引号转义，防止字段值破坏SQL字面量
        sb.append("select ").append(fieldBindDto.getId()).append(" as configKey, ").append(fieldBindDto.getName()).append(" as configValue ")
                .append(" From ").append(fieldBindDto.getTable())
                .append(" Where ").append(fieldBindDto.getId()).append("='").append(columnValue.replace("'", "''")).append("'");
        // 根据配置查询
        if (null != fieldBindDto.getCondition() && !fieldBindDto.getCondition().isEmpty()) {
            sb.append(" AND ").append(fieldBindDto.getCondition());
        }
        log.debug("table filed query sql is:{}", sb.toString());

        List<FieldDictDto> lists = new ArrayList<>();
        ConfigQueryDto configQueryDto = new ConfigQueryDto();
        configQueryDto.setSql(sb.toString());

        ServerType ds = fieldBindDto.getDs();
        String code = ds.getCode();
        // An unmatched code only logs, so lists stays empty and the target field is left
        // untouched.
        switch (code) {
            case "dcPortal":
                lists = portalCast.queryConfigValueList(configQueryDto).getData();
                break;
            case "dcDataplan":
                lists = planCast.queryConfigValueList(configQueryDto).getData();
                break;
            case "dcDataserver":
                lists = dataServerCast.queryConfigValueList(configQueryDto).getData();
                break;
            case "dcMetadata":
                lists = metaDataCast.queryConfigValueList(configQueryDto).getData();
                break;
            case "dcTarget":
                lists = targetCast.queryConfigValueList(configQueryDto).getData();
                break;
            case "dcDataTask":
                lists = dataTaskCast.queryConfigValueList(configQueryDto).getData();
                break;
            default:
                log.info("config error,server type not match,code|{}", code);
                break;
        }
        // Only the first returned row is used; any further rows are ignored. isEmpty also treats
        // null data as empty.
        if (!CollectionUtils.isEmpty(lists)) {
            FieldDictDto fieldDict = lists.get(0);
            ReflectUtil.setFieldValue(object, fieldBindDto.getTarget(), fieldDict.getConfigValue());
        }
    }


    /**
     * setStaticField 根据静态字典绑定字段，转换配置
     *
     * @param object
     * @param columnName
     * @param fieldBindDto
     */
    private void setStaticField(Object object, String columnName, FieldBindDto fieldBindDto) {
        Object fieldValue = ReflectUtil.getFieldValue(object, columnName);
        if (fieldValue == null) {
            return;
        }

        // Matching uses toString, so an Integer value 1 matches the config key "1".
        String columnValue = fieldValue.toString();
        List<FieldDictDto> configDtos = fieldBindDto.getList();
        if (null == configDtos || configDtos.isEmpty()) {
            return;
        }
        // Every matching entry writes the target field, so with duplicate keys the last match in
        // the list wins.
        configDtos.stream().forEach(config -> {
            String configKey = config.getConfigKey();
            if (null != configKey && configKey.equals(columnValue)) {
                ReflectUtil.setFieldValue(object, fieldBindDto.getTarget(), config.getConfigValue());
            }
        });

    }

    /**
     * 将字段绑定信息放入列表中
     *
     * @param allFields
     * @return
     */
    private Map<String, FieldBindDto> getAllBindField(Field[] allFields) {
        // Entries are keyed by field name. A field carrying both annotations is treated as static
        // only, because the static check comes first.
        Map<String, FieldBindDto> fieldMap = new HashMap<>();
        for (Field field : allFields) {
            if (field.isAnnotationPresent(StaticFieldBind.class)) {
                StaticFieldBind staticFieldBind = field.getAnnotation(StaticFieldBind.class);
                FieldBindDto dto = new FieldBindDto();
                dto
                        .setTarget(staticFieldBind.target())
                        .setType("STATIC")
                        .setKey(staticFieldBind.key())
                        .setDs(staticFieldBind.ds());
                fieldMap.put(field.getName(), dto);
            } else if (field.isAnnotationPresent(TableFieldBind.class)) {
                TableFieldBind tableFieldBind = field.getAnnotation(TableFieldBind.class);
                FieldBindDto dto = new FieldBindDto();
                dto.setTarget(tableFieldBind.target())
                        .setType("TABLE")
                        .setId(tableFieldBind.id())
                        .setTable(tableFieldBind.table())
                        .setName(tableFieldBind.name())
                        .setDs(tableFieldBind.ds());
                // An empty condition leaves the condition unset, which setTableField treats as no
                // extra filter.
                if (!tableFieldBind.condition().isEmpty()) {
                    dto.setCondition(tableFieldBind.condition());
                }
                fieldMap.put(field.getName(), dto);
            }
            log.debug("all field infos:{}", fieldMap);
        }
        return fieldMap;
    }

    // =========================== private method end =================================
}
