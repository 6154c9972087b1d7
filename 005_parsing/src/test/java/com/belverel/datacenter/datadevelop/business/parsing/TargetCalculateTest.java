/*
 * Checks TargetCalculate results for expressions that mix bracketed targets from a pool with
 * numbers, and checks that GrammarParsing.grammarCheck reports GRAMMAR_ERROR for malformed input.
 */
package com.belverel.datacenter.datadevelop.business.parsing;

import com.belverel.datacenter.datadevelop.business.parsing.target.TargetCalculate;
import com.belverel.datacenter.datadevelop.business.springboot.exception.BusinessException;
import com.belverel.datacenter.datadevelop.business.util.enums.CommonError;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 指标表达式的语法检查与计算
 */
class TargetCalculateTest {

    @Test
    void calculatesExpressionWithTargetsAndNumbers() {
        Map<String, String> pool = new HashMap<>();
        pool.put("[A]", "10");
        pool.put("[B]", "4");
        // 乘除优先于加减，乘法保留2位
        assertEquals("18.00", TargetCalculate.targetCalculate("[A] + [B] * 2", pool));
        assertEquals("28.00", TargetCalculate.targetCalculate("([A]+[B])*2", pool));
        // 同级左结合
        assertEquals("3", TargetCalculate.targetCalculate("10-4-3", pool));
        // 除法保留4位，除数为0记为0
        assertEquals("3.3333", TargetCalculate.targetCalculate("[A]/3", pool));
        // [B]-4 is 0, so the division yields 0.
        assertEquals("0", TargetCalculate.targetCalculate("[A]/([B]-4)", pool));
        // 乘法四舍五入
        assertEquals("0.13", TargetCalculate.targetCalculate("[A]*0.0125", pool));
        // Braces group like parentheses: (10-4)/4 = 1.5, shown with four decimals.
        assertEquals("1.5000", TargetCalculate.targetCalculate("{[A]-[B]}/4", pool));
        // 指标池中没有的指标记为0
        assertEquals("10", TargetCalculate.targetCalculate("[A]-[C]", pool));
    }

    @Test
    void invalidExpressionIsGrammarError() {
        // Covers a dangling operator, unbalanced parentheses, two adjacent operands, consecutive
        // operators, an unknown character, an unclosed target and blank input; each expression
        // doubles as the failure message.
        for (String express : Arrays.asList("1+", "(1+2", "1+2)", "1 2", "[A]+*[B]", "1+#2", "[A", " ")) {
            assertEquals(CommonError.GRAMMAR_ERROR.getCode(), GrammarParsing.grammarCheck(express).getCode(), express);
        }
        assertThrows(BusinessException.class, () -> TargetCalculate.targetCalculate("[A]*", null));
        // 出错后单例的错误处理不影响下一次校验
        assertTrue(GrammarParsing.grammarCheck("1+2").isSuccess());
    }
}
