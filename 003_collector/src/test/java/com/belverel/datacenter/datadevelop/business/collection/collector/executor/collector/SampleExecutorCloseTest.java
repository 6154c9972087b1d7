/*
 * Checks that five executors close their collector connection after a successful sample count, a
 * failing sample query and, except for Sybase, a failing comment update. A mocked ICollector is
 * put into each executor's private operation field by reflection. The mock is stubbed so that the
 * count returns one row while the sample and rename calls throw, and closeConnection calls are
 * then counted per executor.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.belverel.datacenter.datadevelop.business.collection.collector.operation.ICollector;
import com.belverel.entity.metadata.collection.SampleDataCollectionVO;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Oracle、DB2、DM、Sybase 执行器的样例查询与改表注释无论成功还是抛错都关闭连接（这些数据库此处无服务，采集实现用 mock 代替）
 */
class SampleExecutorCloseTest {

    @Test
    void closesTheConnectionAfterSampleCountAndWhenAQueryFails() throws Exception {
        // Each pass builds its own mock, so the close count verified at the end belongs to that
        // executor alone.
        for (AbstractExecutor executor : new AbstractExecutor[]{new Oracle11gExecutor(), new Oracle19cExecutor(),
                new DB2Executor(), new DMExecutor(), new SybaseExecutor()}) {
            SampleDataCollectionVO vo = new SampleDataCollectionVO().setTableName("EMP");
            ICollector operation = mock(ICollector.class);
            // Connecting reports success, so each executor goes on to the stubbed query instead of
            // stopping early.
            when(operation.createConnection()).thenReturn(true);
            when(operation.querySampleCount(vo)).thenReturn(Collections.singletonList(Collections.singletonMap("TOTALROWS", 3)));
            when(operation.querySampleData(vo)).thenThrow(new RuntimeException("table not found"));
            when(operation.updateTableCName("EMP", "员工")).thenThrow(new RuntimeException("insufficient privileges"));
            // getDeclaredField does not search superclasses, so each of these concrete classes
            // must declare its own operation field.
            Field field = executor.getClass().getDeclaredField("operation");
            field.setAccessible(true);
            field.set(executor, operation);

            assertThat(executor.sampleCountExecutor(vo)).hasSize(1);
            assertThatThrownBy(() -> executor.sampleExecutor(vo)).hasMessage("table not found");
            // Two closes: one after the successful count and one after the failing sample query.
            int closes = 2;
            // Sybase 不支持改表注释，不建连接
            if (!(executor instanceof SybaseExecutor)) {
                assertThatThrownBy(() -> executor.updateTableCName("EMP", "员工")).hasMessage("insufficient privileges");
                closes++;
            }
            // Exactly closes calls are required, for example 3 for the Oracle executors and 2 for
            // Sybase.
            verify(operation, times(closes)).closeConnection();
        }
    }
}
