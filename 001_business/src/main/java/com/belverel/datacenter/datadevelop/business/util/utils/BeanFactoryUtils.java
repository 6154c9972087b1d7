/*
 * Spring passes its ApplicationContext to this component at startup, and it is kept in a static
 * field so that static callers outside the container can look up beans by type or by name.
 */
package com.belverel.datacenter.datadevelop.business.util.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 持有 Spring 上下文，供非 Spring 管理的对象获取 bean
 */
@Component
public class BeanFactoryUtils implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    /**
     * Works only after Spring has called setApplicationContext; before that the static field is
     * still null.
     */
    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }

    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }
}
