/*
 * Byte job-status codes: 1 running, 2 success, 3 failure.
 */
package com.belverel.datacenter.datadevelop.business.util.constant;

public class JobLogConstant {

    /**
     * Private constructor prevents instantiating this constants holder.
     */
    private JobLogConstant() {
    }

    /**
     * 任务状态:运行中
     */
    public static final Byte RUNNING = 1;
    /**
     * 任务状态:成功
     */
    public static final Byte FINISH = 2;
    /**
     * 任务状态:失败
     */
    public static final Byte FAIL = 3;
}
