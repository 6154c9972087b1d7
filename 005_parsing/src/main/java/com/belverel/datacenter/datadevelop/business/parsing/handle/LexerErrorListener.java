/*
 * ANTLR listener that turns the first lexer error into a ParseCancellationException, so checking
 * stops at once instead of recovering.
 */
package com.belverel.datacenter.datadevelop.business.parsing.handle;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.misc.ParseCancellationException;

/**
 * 词法错误监听：出现无法识别的字符时直接抛出异常，使语法校验失败
 */
public class LexerErrorListener extends BaseErrorListener {

    /**
     * 单例
     */
    private static final LexerErrorListener INSTANCE = new LexerErrorListener();

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
                            String msg, RecognitionException e) {
        throw new ParseCancellationException("lexer error line " + line + ":" + charPositionInLine + " " + msg, e);
    }

    public static LexerErrorListener getInstance() {
        return INSTANCE;
    }

    /**
     * The listener holds no state, so the single INSTANCE can serve any lexer.
     */
    private LexerErrorListener() {

    }
}
