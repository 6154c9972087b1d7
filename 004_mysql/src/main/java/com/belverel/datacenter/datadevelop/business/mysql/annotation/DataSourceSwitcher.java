/*
 * Marks a class or method whose calls should run against the database chosen by dbType.
 */
package com.belverel.datacenter.datadevelop.business.mysql.annotation;

import com.belverel.datacenter.datadevelop.business.mysql.constant.DbType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 动态切换DB自定义注解
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Documented
public @interface DataSourceSwitcher {

    // When true, the aspect clears the chosen database after the call returns or throws.
    boolean clear() default true;

    DbType dbType();
}
