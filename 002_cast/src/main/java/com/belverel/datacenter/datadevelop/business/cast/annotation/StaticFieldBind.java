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
 *   # 用于固定字典转换，id 转换为 name
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface StaticFieldBind {

    //数据服务器服务
    ServerType ds() default ServerType.DC_PORTAL;

    //当配置类型为固定字典，key配置字典KEY
    String key();

    //转换的值，填写需要转换的字段名称
    String target();

}
