/*
 * 指标计算表达式文法。
 * 由它生成 grammar 包下的 TargetCalcLexer、TargetCalcParser（已提交，构建时不再生成）：
 *   java -cp antlr4-4.13.2.jar 及其依赖 org.antlr.v4.Tool -visitor -no-listener \
 *        -package com.belverel.datacenter.datadevelop.business.parsing.grammar TargetCalc.g4
 * 生成的 TargetCalcVisitor、TargetCalcBaseVisitor 与已提交的相同，不覆盖。
 * CalculateVisitor 以 TargetCalcParser.ADD、TargetCalcParser.DIV 区分加减、乘除运算符。
 */
grammar TargetCalc;

prog : stat+ ;

stat : expr NEWLINE?                # printExpr
     | ID '=' expr NEWLINE?         # assign
     | NEWLINE                      # blank
     ;

expr : '(' expr ')'                 # parens
     | '{' expr '}'                 # tar
     | expr op=(MUL|DIV) expr       # mulDiv
     | expr op=(ADD|SUB) expr       # addSub
     | ID                           # id
     | FLOAT                        # float
     | INT                          # int
     | TARGET                       # target
     ;

// 变量名
ID      : [a-zA-Z_] [a-zA-Z_0-9]* ;
INT     : [0-9]+ ;
FLOAT   : [0-9]+ '.' [0-9]+ ;
// 指标，如 [ATOM_001]，整段文本（含方括号）即指标池中的键
TARGET  : '[' ~[\]\r\n]+ ']' ;
NEWLINE : '\r'? '\n' ;
ADD     : '+' ;
SUB     : '-' ;
MUL     : '*' ;
DIV     : '/' ;
WS      : [ \t]+ -> skip ;
