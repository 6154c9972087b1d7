package com.belverel.datacenter.datadevelop.business.cast.annotation;

import com.belverel.datacenter.datadevelop.business.cast.config.ServerType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *      字典绑定注解
 *   # 动态翻译，id -> name
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TableFieldBind {

    //数据服务器服务
    ServerType ds();

    //当配置类型为表，表名
    String table();

    //当配置类型为表，对应id主键字段
    String id();

    //当配置类型为表，对应name字段
    String name();

    //当配置类型为表，表的查询条件
    String condition() default "";

    //转换的值，填写需要转换的字段名称
    String target();


}
