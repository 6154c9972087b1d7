/*
 * Computes an expression's value from a pool of target values. The expression is first checked
 * with GrammarParsing, and a failed check throws BusinessException with GRAMMAR_ERROR. The
 * resulting tree is then evaluated by a CalculateVisitor built on atomicTargetPool, and its
 * decimal string is returned.
 */
package com.belverel.datacenter.datadevelop.business.parsing.target;

import com.belverel.datacenter.datadevelop.business.parsing.GrammarParsing;
import com.belverel.datacenter.datadevelop.business.springboot.exception.BusinessException;
import com.belverel.datacenter.datadevelop.business.util.enums.CommonError;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;

import java.util.Map;

import org.antlr.v4.runtime.tree.ParseTree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TargetCalculate {

    private static final Logger log = LoggerFactory.getLogger(TargetCalculate.class);

    /**
     * 指标计算
     */
    public static String targetCalculate(String express,Map<String,String> atomicTargetPool){

        //表达式语法校验
        ResultVO<ParseTree> result = GrammarParsing.grammarCheck(express);
        if(!result.isSuccess()){
            throw new BusinessException(CommonError.GRAMMAR_ERROR);
        }

        ParseTree tree = result.getData();

        // A new visitor is built per call, so variables assigned in one expression are not seen by
        // the next.
        CalculateVisitor visitor=new CalculateVisitor(atomicTargetPool);
        return visitor.visit(tree);
    }
}
