/*
 * ANTLR listener that turns the first parser error into a ParseCancellationException, so checking
 * stops at once instead of recovering.
 */
package com.belverel.datacenter.datadevelop.business.parsing.handle;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.misc.ParseCancellationException;

/**
 * 语法错误监听：出现语法错误时直接抛出异常，使语法校验失败
 */
public class SyntaxErrorListener extends BaseErrorListener {

    /**
     * 单例
     */
    private static final SyntaxErrorListener INSTANCE = new SyntaxErrorListener();

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
                            String msg, RecognitionException e) {
        throw new ParseCancellationException("syntax error line " + line + ":" + charPositionInLine + " " + msg, e);
    }

    public static SyntaxErrorListener getInstance() {
        return INSTANCE;
    }

    /**
     * The listener holds no state, so the single INSTANCE can serve any parser.
     */
    private SyntaxErrorListener() {

    }
}
