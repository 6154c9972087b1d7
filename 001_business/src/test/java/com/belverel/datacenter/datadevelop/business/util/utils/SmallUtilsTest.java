/*
 * Tests several small static helpers directly, with no Spring context: random codes, the
 * per-thread trace id, the CSRF-skip annotation, regex lookups and partition dates. Each test
 * feeds fixed inputs and checks the helper's output.
 */
package com.belverel.datacenter.datadevelop.business.util.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belverel.datacenter.datadevelop.business.util.annotation.PassCsrfToken;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class SmallUtilsTest {

    @Test
    void randomCodesHaveLengthADigitAndNoRepeats() {
        // The codes are random, so 200 draws are checked rather than one that could meet the digit
        // rule by chance.
        for (int i = 0; i < 200; i++) {
            String code = RandomUtil.randomCode(4);
            assertEquals(4, code.length());
            assertTrue(code.matches(".*\\d.*"), code);
        }
        List<String> codes = RandomUtil.randomCodeList(2, 300);
        assertEquals(300, codes.size());
        // A HashSet drops duplicates, so an equal size shows all 300 two-character codes are
        // distinct.
        assertEquals(300, new HashSet<>(codes).size());
    }

    @Test
    void traceIdIsKeptPerThreadUntilRemoved() {
        GlobalTraceLog.setTraceId("abc");
        assertEquals("abc", GlobalTraceLog.getTraceId());
        GlobalTraceLog.remove();
        String generated = GlobalTraceLog.getTraceId();
        // After remove, the next read is expected to generate a fresh 32-digit id and return that
        // same id on the next call.
        assertTrue(generated.matches("\\d{32}"), generated);
        assertEquals(generated, GlobalTraceLog.getTraceId());
        GlobalTraceLog.setTraceId(" ");
        // A blank id is expected not to be stored, and the final remove leaves the thread with no
        // id.
        assertNotEquals(" ", GlobalTraceLog.getTraceId());
        GlobalTraceLog.remove();
    }

    @PassCsrfToken
    @Test
    void passCsrfTokenIsSeenAtRunTime() throws NoSuchMethodException {
        // Reflection sees the annotation only if it is retained at run time, so this checks its
        // retention.
        assertTrue(SmallUtilsTest.class.getDeclaredMethod("passCsrfTokenIsSeenAtRunTime").isAnnotationPresent(PassCsrfToken.class));
    }

    @Test
    void regExp() {
        assertEquals(Arrays.asList("${a}", "${b}"), RegExpUtil.find("x ${a} y ${b}", "\\$\\{\\w+}"));
        assertTrue(RegExpUtil.isFound("select 1", "^select"));
        assertFalse(RegExpUtil.isFound("SELECT 1", "^select"));
        assertTrue(RegExpUtil.isFoundIgnorecase("SELECT 1", "^select"));
    }

    @Test
    void partitionDateByExecTime() {
        // Per these cases, a year alone gives 0101, a year and month give that month's first day,
        // a full date gives its month and day, and a ten-digit value falls back to 0101.
        assertEquals("0101", PartitionUtil.getDateByExecTime("2024"));
        assertEquals("0301", PartitionUtil.getDateByExecTime("202403"));
        assertEquals("0315", PartitionUtil.getDateByExecTime("20240315"));
        assertEquals("0101", PartitionUtil.getDateByExecTime("2024031512"));
    }
}
