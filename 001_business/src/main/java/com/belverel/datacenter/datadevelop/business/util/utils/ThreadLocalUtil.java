/*
 * A per-thread key/value store: each thread lazily gets its own HashMap, so values set on one
 * thread are invisible to others, and remove drops a single key while leaving the map in place.
 */
package com.belverel.datacenter.datadevelop.business.util.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程内共享的键值
 */
public class ThreadLocalUtil {

    private static final ThreadLocal<Map<String, Object>> THREAD_LOCAL = ThreadLocal.withInitial(HashMap::new);

    public static void set(String key, Object value) {
        THREAD_LOCAL.get().put(key, value);
    }

    public static Object get(String key) {
        return THREAD_LOCAL.get().get(key);
    }

    public static void remove(String key) {
        THREAD_LOCAL.get().remove(key);
    }
}
