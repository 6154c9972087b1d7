package com.belverel.datacenter.datadevelop.business.util.annotation;

/**
 * @Description : 跳过Init方法中设置csrftoken, 返回字段中不包含csrftoken
 */
public @interface PassCsrfToken {

    boolean required() default true;
}
