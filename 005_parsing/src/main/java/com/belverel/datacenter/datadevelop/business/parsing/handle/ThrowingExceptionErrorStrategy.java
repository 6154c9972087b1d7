/*
 * Makes the parser stop at its first syntax error instead of recovering. Both recover and
 * recoverInline throw, and sync does nothing, so the exception reaches the caller. One shared
 * instance comes from getInstance.
 */
package com.belverel.datacenter.datadevelop.business.parsing.handle;

import org.antlr.v4.runtime.DefaultErrorStrategy;
import org.antlr.v4.runtime.InputMismatchException;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Token;

public class ThrowingExceptionErrorStrategy extends DefaultErrorStrategy {

    /**
     * 单例
     */
    private static final ThrowingExceptionErrorStrategy INSTANCE = new ThrowingExceptionErrorStrategy();

    @Override
    public void recover(Parser recognizer, RecognitionException e) {
        throw e;
    }

    /**
     * 改成错误就退出
     */
    @Override
    public Token recoverInline(Parser recognizer) {
        throw new InputMismatchException(recognizer);
    }

    /**
     * Left empty so the parser skips the default resynchronisation step.
     */
    @Override
    public void sync(Parser recognizer) {

    }

    public static ThrowingExceptionErrorStrategy getInstance() {
        return INSTANCE;
    }

    private ThrowingExceptionErrorStrategy() {

    }
}
