/*
 * Checks that an expression fits the calculation grammar and returns its parse tree. The text
 * becomes a byte stream, then a character stream, then a token stream, and the parser's top rule
 * builds the tree from it. Blank input is rejected early. A parse that throws, or that does not
 * consume the whole text as one statement, yields a GRAMMAR_ERROR result instead of a tree.
 */
package com.belverel.datacenter.datadevelop.business.parsing;

import com.belverel.datacenter.datadevelop.business.parsing.grammar.TargetCalcLexer;
import com.belverel.datacenter.datadevelop.business.parsing.grammar.TargetCalcParser;
import com.belverel.datacenter.datadevelop.business.parsing.handle.LexerErrorListener;
import com.belverel.datacenter.datadevelop.business.parsing.handle.SyntaxErrorListener;
import com.belverel.datacenter.datadevelop.business.parsing.handle.ThrowingExceptionErrorStrategy;
import com.belverel.datacenter.datadevelop.business.util.enums.CommonError;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.datacenter.datadevelop.business.util.utils.ResultVOUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrammarParsing {

    private static final Logger log = LoggerFactory.getLogger(GrammarParsing.class);

    /**
     * 参数: express为实际需要解析的表达式
     * 返回 : ParseTree为语法树
     * 校验语法的正确性
     */
    public static ResultVO<ParseTree> grammarCheck(String express) {
        // A null, empty or whitespace-only express gives a null stream here, so express.length()
        // further down is reached only for non-blank text.
        InputStream stringStream = getStringStream(express);

        if(null == stringStream) {
            log.error("get string stream error,express|{}",express);
            return ResultVOUtil.error(CommonError.GRAMMAR_ERROR);
        }
        // step 1
        CharStream in = null;
        try {
            in = CharStreams.fromStream(stringStream);
            TargetCalcLexer lexer = new TargetCalcLexer(in);
            // The lexer's default listeners are cleared first, so only the listener added next
            // receives lexer errors.
            lexer.removeErrorListeners();
            lexer.addErrorListener(LexerErrorListener.getInstance());

            CommonTokenStream tokens = new CommonTokenStream(lexer);
            // step 2
            TargetCalcParser parser = new TargetCalcParser(tokens);
            // This strategy throws on a mismatch instead of repairing the input, so a bad
            // expression ends in the catch below rather than yielding a patched tree.
            parser.setErrorHandler(ThrowingExceptionErrorStrategy.getInstance());
            parser.removeErrorListeners();
            parser.addErrorListener(SyntaxErrorListener.getInstance());
            /**
             * 语法分析树
             */
            ParseTree tree = parser.prog();
            //增加对句子表达不完整的判断。
            //语法树的孩子数量达到2个或未解析到表达式末尾时视为语法错误
            if(tree.getChildCount() >= 2 || ((TargetCalcParser.ProgContext)tree).getStop().getStopIndex() !=  express.length() -1) {
                // Reached when the tree has two or more children, or when the last matched token
                // does not end on the final character; for "a+b" (length 3) the stop index must be
                // 2.
                return ResultVOUtil.error(CommonError.GRAMMAR_ERROR);
            }
            return ResultVOUtil.success(tree);
        } catch (Exception e) {
            // Any exception from lexing or parsing is logged and falls through to the
            // GRAMMAR_ERROR return.
            log.error("grammar check error",e);
        }
        return ResultVOUtil.error(CommonError.GRAMMAR_ERROR);
    }

    /**
     * getBytes() uses the platform default charset; null is returned for blank input or when the
     * conversion fails.
     */
    public static InputStream getStringStream(String sInputString) {
        ByteArrayInputStream tInputStringStream = null;
        if (StringUtils.isNotBlank(sInputString)) {
            try {
                tInputStringStream = new ByteArrayInputStream(sInputString.getBytes());
            } catch (Exception ex) {
                log.error("string cast stream error",ex);
                return null;
            }
        } else {
            return null;
        }
        return tInputStringStream;
    }
}
