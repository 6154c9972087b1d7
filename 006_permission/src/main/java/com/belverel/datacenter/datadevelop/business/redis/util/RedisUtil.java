package com.belverel.datacenter.datadevelop.business.redis.util;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis 工具类
 */
@Component
public class RedisUtil {

    @Autowired
    private StringRedisTemplate redisTemplate;

    /**
     * 获取 hash 中某一项的值
     *
     * @param key  键
     * @param item 项
     * @return 值
     */
    public String hashGet(String key, String item) {
        Object value = redisTemplate.opsForHash().get(key, item);
        return value == null ? null : value.toString();
    }

    /**
     * 获取键的剩余有效期（秒），-1 为永久有效，-2 为键不存在
     *
     * @param key 键
     * @return 剩余秒数
     */
    public Long getExpire(String key) {
        return redisTemplate.getExpire(key, TimeUnit.SECONDS);
    }

    /**
     * 设置键的有效期
     *
     * @param key  键
     * @param time 时长
     * @param unit 时间单位
     * @return 是否设置成功
     */
    public Boolean setWithExpire(String key, long time, TimeUnit unit) {
        return redisTemplate.expire(key, time, unit);
    }
}
