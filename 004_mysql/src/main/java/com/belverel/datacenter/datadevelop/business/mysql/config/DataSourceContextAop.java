/*
 * Wraps every call to a method or class annotated with DataSourceSwitcher, sets the database key
 * from the annotation before the call and, if the annotation asks, clears it afterwards. A
 * method-level annotation takes precedence over the class-level one.
 */
package com.belverel.datacenter.datadevelop.business.mysql.config;

import com.belverel.datacenter.datadevelop.business.mysql.annotation.DataSourceSwitcher;
import com.belverel.datacenter.datadevelop.business.mysql.constant.DbType;

import java.lang.reflect.Method;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Aspect
@Order(1)
@Component
public class DataSourceContextAop {

    private static final Logger log = LoggerFactory.getLogger(DataSourceContextAop.class);

    @Around("@within(com.belverel.datacenter.datadevelop.business.mysql.annotation.DataSourceSwitcher) || " +
            "@annotation(com.belverel.datacenter.datadevelop.business.mysql.annotation.DataSourceSwitcher)")
    public Object setDynamicDataSource(ProceedingJoinPoint pjp) throws Throwable {
        // Starts false so that if reading the annotation fails, the finally block leaves the
        // current key untouched.
        boolean clear = false;
        try {
            Method method = getMethod(pjp);
            DataSourceSwitcher dataSourceSwitcher = method.getAnnotation(DataSourceSwitcher.class);
            if (null == dataSourceSwitcher){
                log.info("未获取到方法注解，尝试获取类注解");
                // Looked up on the runtime target class, which covers the @within case where only
                // the class is annotated.
                dataSourceSwitcher = pjp.getTarget().getClass().getAnnotation(DataSourceSwitcher.class);
            }
            // Read before proceed so the finally block knows whether to reset, even if the call
            // throws.
            clear = dataSourceSwitcher.clear();
            // A null dbType falls back to the MYSQL_MASTER key.
            String dbType = null != dataSourceSwitcher.dbType() ? dataSourceSwitcher.dbType().getDbType() : DbType.MYSQL_MASTER.getDbType();
            DataSourceContextHolder.setDbType(dbType);
            log.info("数据源切换至|{}", dbType);
            return pjp.proceed();
        } finally {
            if (clear) {
                DataSourceContextHolder.clearDbType();
            }
            log.info("数据源恢复正常：{}", clear);
        }
    }

    private Method getMethod(JoinPoint pjp) {
        MethodSignature signature = (MethodSignature) pjp.getSignature();
        return signature.getMethod();
    }

}
