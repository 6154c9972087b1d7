/*
 * Tests CommonICollectFilter.tableNameFilter, which decides whether a table name is collected from
 * a list of filter configurations, each holding a filter type and a #-separated expression. The
 * cases show that, within one configuration, a name must satisfy every #-separated part. They also
 * show that across configurations a name passing any one of them is taken. An empty configuration
 * list takes any non-blank name, and a null or blank name is rejected.
 */
package com.belverel.datacenter.datadevelop.business.collection.collector.filter;

import com.belverel.entity.metadata.job.dto.CollectConfigDto;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class CommonICollectFilterTest {

    /**
     * Arguments come in pairs of (Integer type, String expression); a trailing unpaired argument
     * is dropped by the integer division.
     */
    private static CommonICollectFilter filter(Object... typeAndExpression) {
        CollectConfigDto[] configs = new CollectConfigDto[typeAndExpression.length / 2];
        for (int i = 0; i < configs.length; i++) {
            configs[i] = new CollectConfigDto().setFilterType((Integer) typeAndExpression[2 * i])
                                               .setFilterExpression((String) typeAndExpression[2 * i + 1]);
        }
        return new CommonICollectFilter(Arrays.asList(configs));
    }

    @Test
    void sixFilterTypesWithAndConjunctions() {
        // 1 包含
        assertThat(filter(1, "ods").tableNameFilter("ods_user")).isTrue();
        // With ods#user, ods_order contains ods but not user, so it is rejected: every part must
        // match.
        assertThat(filter(1, "ods#user").tableNameFilter("ods_order")).isFalse();
        assertThat(filter(1, "ods#user").tableNameFilter("ods_user")).isTrue();
        // 2 不等于
        assertThat(filter(2, "t1").tableNameFilter("t1")).isFalse();
        // Type 2 rejects a name equal to any part; t3 differs from both parts and passes.
        assertThat(filter(2, "t1#t2").tableNameFilter("t2")).isFalse();
        assertThat(filter(2, "t1#t2").tableNameFilter("t3")).isTrue();
        // 3 不包含
        assertThat(filter(3, "tmp").tableNameFilter("ods_tmp")).isFalse();
        assertThat(filter(3, "tmp#bak").tableNameFilter("ods_bak")).isFalse();
        assertThat(filter(3, "tmp#bak").tableNameFilter("ods_user")).isTrue();
        // 4 开头是
        assertThat(filter(4, "ods_").tableNameFilter("dwd_ods_user")).isFalse();
        // ods_user starts with both ods and ods_u, so it passes.
        assertThat(filter(4, "ods#ods_u").tableNameFilter("ods_user")).isTrue();
        // 5 结尾是
        assertThat(filter(5, "_di").tableNameFilter("ods_user_di")).isTrue();
        // ods_order_di ends with _di but not with user_di, so it is rejected.
        assertThat(filter(5, "_di#user_di").tableNameFilter("ods_order_di")).isFalse();
        // 6 开头不是
        assertThat(filter(6, "tmp_").tableNameFilter("tmp_user")).isFalse();
        assertThat(filter(6, "tmp_#bak_").tableNameFilter("ods_user")).isTrue();
        // 多条配置任一命中即采集
        assertThat(filter(4, "ods_", 5, "_di").tableNameFilter("dwd_user_di")).isTrue();
        assertThat(filter(4, "ods_", 5, "_di").tableNameFilter("dwd_user")).isFalse();
    }

    @Test
    void emptyConfigTakesEveryNamedTable() {
        CommonICollectFilter filter = new CommonICollectFilter(Collections.emptyList());
        assertThat(filter.tableNameFilter("any_table")).isTrue();
        // A blank name is rejected even with no configuration.
        assertThat(filter.tableNameFilter(" ")).isFalse();
        // A null configuration list together with a null name yields false, not an exception.
        assertThat(new CommonICollectFilter(null).tableNameFilter(null)).isFalse();
    }
}
