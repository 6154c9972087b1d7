/*
 * Outcome of parsing SQL text: a code and a message, plus the where-clause columns, which can only
 * be filled through the live list that getColumnList returns.
 */
package com.belverel.datacenter.datadevelop.business.util.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * <B>主类名称：</B>ParserResult.java<br>
 * <B>类描述：</B>sql解析结果，code 为 0 表示成功<br>
 */
public class ParserResult {

    private int code;

    private String msg;

    /**
     * where条件中的字段
     */
    private final List<String> columnList = new ArrayList<>();

    /**
     * The no-arg form leaves code at 0, which isSuccess treats as success.
     */
    public ParserResult() {
    }

    public ParserResult(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<String> getColumnList() {
        return columnList;
    }
}
