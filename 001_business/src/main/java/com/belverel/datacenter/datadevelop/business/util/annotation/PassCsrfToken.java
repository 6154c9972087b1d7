/*
 * Runtime-retained marker annotation; with no @Target it can be placed on any kind of declaration.
 */
package com.belverel.datacenter.datadevelop.business.util.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * @Description : 跳过Init方法中设置csrftoken, 返回字段中不包含csrftoken
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PassCsrfToken {

    boolean required() default true;
}
