package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.belverel.datacenter.datadevelop.business.collection.collector.operation.ICollector;
import com.belverel.entity.metadata.collection.SampleDataCollectionVO;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * DB2、DM、Sybase 执行器的样例查询无论成功还是抛错都关闭连接（这些数据库此处无服务，用替身采集实现）
 */
class SampleExecutorCloseTest {

    @Test
    void sampleQueriesCloseTheConnectionAlsoWhenTheQueryFails() throws Exception {
        for (AbstractExecutor executor : new AbstractExecutor[]{new DB2Executor(), new DMExecutor(), new SybaseExecutor()}) {
            AtomicInteger opened = new AtomicInteger();
            AtomicInteger closed = new AtomicInteger();
            ICollector operation = (ICollector) Proxy.newProxyInstance(ICollector.class.getClassLoader(),
                    new Class<?>[]{ICollector.class}, (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "createConnection":
                                opened.incrementAndGet();
                                return true;
                            case "closeConnection":
                                closed.incrementAndGet();
                                return true;
                            case "querySampleCount":
                                return Collections.singletonList(Collections.singletonMap("totalRows", 3));
                            case "querySampleData":
                                throw new RuntimeException("table not found");
                            default:
                                return null;
                        }
                    });
            Field field = executor.getClass().getDeclaredField("operation");
            field.setAccessible(true);
            field.set(executor, operation);
            SampleDataCollectionVO vo = new SampleDataCollectionVO();
            vo.setTableName("T1");

            assertThat(executor.sampleCountExecutor(vo)).hasSize(1);
            assertThatThrownBy(() -> executor.sampleExecutor(vo)).hasMessage("table not found");
            assertThat(closed.get()).as(executor.getClass().getSimpleName()).isEqualTo(opened.get()).isEqualTo(2);
        }
    }
}
