/*
 * Keeps one trace id per thread and creates it on first read when none is stored or the stored one
 * is blank. Callers should call remove when a thread's work ends, because a ThreadLocal value
 * otherwise stays with a reused thread.
 */
package com.belverel.datacenter.datadevelop.business.util.utils;

public class GlobalTraceLog {

    private static final ThreadLocal<String> TRACE_LOG = new ThreadLocal();


    public static void setTraceId(){
        setTraceId(null);
    }

    public static void setTraceId(String traceId){
        if (StringUtils.isBlank(traceId)){
            // A null or blank argument is replaced with a newly built id, so callers can pass null
            // to ask for a new one.
            traceId = getTrace();
        }
        TRACE_LOG.set(traceId);
    }
    public static String getTraceId(){
        String traceId = TRACE_LOG.get();
        if (StringUtils.isBlank(traceId)){
            setTraceId();
            return TRACE_LOG.get();
        }
        return traceId;
    }
    
    public static void remove(){
        TRACE_LOG.remove();
    }

    public static String getTrace() {
        StringBuilder sequence = new StringBuilder();
        // The id is the current time in the yyyyMMddHHmmss pattern, followed by three
        // random-number strings each requested at length 6.
        sequence.append(DateUtils.getNowTimeString("yyyyMMddHHmmss"));
        sequence.append(StringUtils.getRandomNumberString(6));
        sequence.append(StringUtils.getRandomNumberString(6));
        sequence.append(StringUtils.getRandomNumberString(6));
        return sequence.toString();
    }
}
