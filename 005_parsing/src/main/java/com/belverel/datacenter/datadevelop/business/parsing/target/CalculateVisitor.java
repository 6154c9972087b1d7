/*
 * Evaluates a parse tree to a number held as a decimal string. Every visit method returns a
 * numeric string, and arithmetic nodes parse their operands with BigDecimal. Target tokens are
 * looked up in the supplied map, and IDs are looked up in variableMap, which assignments fill in
 * visiting order. That state stays on the instance across visit calls.
 */
package com.belverel.datacenter.datadevelop.business.parsing.target;

import com.belverel.datacenter.datadevelop.business.parsing.grammar.TargetCalcBaseVisitor;
import com.belverel.datacenter.datadevelop.business.parsing.grammar.TargetCalcParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class CalculateVisitor extends TargetCalcBaseVisitor<String> {

    private Map<String,String> targetMap;
    private Map<String, String> variableMap = new HashMap<>();

    public CalculateVisitor(Map<String,String> targetMap){
        // A null or empty map becomes the immutable empty map, so the lookup in visitTarget never
        // runs on a null map.
        this.targetMap = CollectionUtils.isEmpty(targetMap) ? Collections.EMPTY_MAP : targetMap;
    }

    @Override
    public String visitParens(TargetCalcParser.ParensContext ctx) {
        // The value inside the parentheses is returned unchanged.
        return super.visit(ctx.expr());
    }

    @Override
    public String visitTar(TargetCalcParser.TarContext ctx) {
        return super.visit(ctx.expr());
    }

    @Override
    public String visitBlank(TargetCalcParser.BlankContext ctx) {
        return super.visitBlank(ctx);
    }

    @Override
    public String visitAddSub(TargetCalcParser.AddSubContext ctx) {
            // The left operand is evaluated before the right. A non-numeric string from either one
            // makes new BigDecimal throw NumberFormatException.
            String left = visit(ctx.expr(0));
            String right = visit(ctx.expr(1));

            // 加号
            if(ctx.op.getType() == TargetCalcParser.ADD) {
                // The sum is exact, at the larger operand scale: "1.5" and "2" give "3.5".
                return new BigDecimal(left).add(new BigDecimal(right)).toString();
            } else {
                return new BigDecimal(left).subtract(new BigDecimal(right)).toString();
            }
    }

    @Override
    public String visitMulDiv(TargetCalcParser.MulDivContext ctx) {

            String left = visit(ctx.expr(0));
            String right = visit(ctx.expr(1));

            // 除号，除数为0时结果记为0
            if(ctx.op.getType() == TargetCalcParser.DIV) {
                // Any zero divisor, including "0.00", yields "0". Otherwise the quotient is
                // rounded half-up to 4 places: 2/3 gives "0.6667".
                return new BigDecimal(right).doubleValue() == 0 ? "0" : new BigDecimal(left).divide(new BigDecimal(right),4,RoundingMode.HALF_UP).toString();
            } else {
                // The product is rounded half-up to 2 places: "2" times "3" gives "6.00", and
                // "1.005" times "1" gives "1.01".
                return new BigDecimal(left).multiply(new BigDecimal(right)).setScale( 2, RoundingMode.HALF_UP).toString();
            }

    }

    @Override
    public String visitId(TargetCalcParser.IdContext ctx) {

            String key = ctx.ID().getText();

            // Only values assigned earlier by this same visitor are seen; an unknown ID counts as
            // "0".
            if(variableMap.containsKey(key)) {
                return variableMap.get(key);
            } else {
                return "0";
            }

    }

    @Override
    public String visitTarget(TargetCalcParser.TargetContext ctx) {
        String targetValue = targetMap.get(ctx.TARGET().getText());

        // An absent, empty or whitespace-only target value counts as "0".
        return StringUtils.isBlank(targetValue) ? "0" : targetValue;
    }

    @Override
    public String visitInt(TargetCalcParser.IntContext ctx) {
        // The literal text is passed through unchanged for the arithmetic above to parse.
        return ctx.INT().getText();
    }

    @Override
    public String visitFloat(TargetCalcParser.FloatContext ctx) {
        return ctx.FLOAT().getText();
    }

    @Override
    public String visitPrintExpr(TargetCalcParser.PrintExprContext ctx) {
            return visit(ctx.expr());
    }

    @Override
    public String visitAssign(TargetCalcParser.AssignContext ctx) {
            String key = ctx.ID().getText();
            // The right side is evaluated before storing, so "a = a + 1" reads the previous a, or
            // "0" if none.
            String value = visit(ctx.expr());
            variableMap.put(key, value);
            return value;
    }
}
