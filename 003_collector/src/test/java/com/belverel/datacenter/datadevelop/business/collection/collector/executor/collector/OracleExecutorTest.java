package com.belverel.datacenter.datadevelop.business.collection.collector.executor.collector;

import com.belverel.datacenter.datadevelop.business.collection.collector.operation.ICollector;
import com.belverel.entity.metadata.collection.SampleDataCollectionVO;

import java.util.Collections;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Oracle 11g/19c 执行器：本机无 Oracle，采集器用 mock 代替，只看连接是否关闭
 */
class OracleExecutorTest {

    @Test
    void closesTheConnectionAfterSampleCountAndWhenAQueryFails() {
        SampleDataCollectionVO vo = new SampleDataCollectionVO().setTableName("EMP");
        Function<ICollector, AbstractExecutor> oracle11g = operation -> {
            Oracle11gExecutor executor = new Oracle11gExecutor();
            executor.setOperation(operation);
            return executor;
        };
        Function<ICollector, AbstractExecutor> oracle19c = operation -> {
            Oracle19cExecutor executor = new Oracle19cExecutor();
            executor.setOperation(operation);
            return executor;
        };
        check(oracle11g, vo);
        check(oracle19c, vo);
    }

    private static void check(Function<ICollector, AbstractExecutor> build, SampleDataCollectionVO vo) {
        ICollector operation = mock(ICollector.class);
        when(operation.createConnection()).thenReturn(true);
        when(operation.querySampleCount(vo)).thenReturn(Collections.singletonList(Collections.singletonMap("TOTALROWS", 3)));
        when(operation.querySampleData(vo)).thenThrow(new RuntimeException("ORA-00942: table or view does not exist"));
        when(operation.updateTableCName("EMP", "员工")).thenThrow(new RuntimeException("ORA-01031: insufficient privileges"));
        AbstractExecutor executor = build.apply(operation);

        assertThat(executor.sampleCountExecutor(vo)).hasSize(1);
        assertThatThrownBy(() -> executor.sampleExecutor(vo)).hasMessageStartingWith("ORA-00942");
        assertThatThrownBy(() -> executor.updateTableCName("EMP", "员工")).hasMessageStartingWith("ORA-01031");
        verify(operation, times(3)).closeConnection();
    }
}
