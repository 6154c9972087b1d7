package com.belverel.datacenter.datadevelop.business.cast.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *      字段转换注解
 *  # 使用FieldCast之后，才会触发键值转换
 *
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldCast {

}
