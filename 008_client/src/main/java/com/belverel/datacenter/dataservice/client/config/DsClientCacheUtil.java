package com.belverel.datacenter.dataservice.client.config;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ZSetOperations;

/**
 * @Description redis工具类，整理使用的方法
 **/
public class DsClientCacheUtil {

    /**
     * Raw RedisTemplate: key and value encoding depend entirely on the serializers of the template
     * passed in. Every method here shares that one template.
     */
    private RedisTemplate dsClientCacheTemplate;

    public DsClientCacheUtil(RedisTemplate dsClientCacheTemplate) {
        this.dsClientCacheTemplate = dsClientCacheTemplate;
    }

    /**
     * 指定字符串key设置值
     *
     * @param key
     * @param value
     */
    public void set(String key, String value) {
        dsClientCacheTemplate.opsForValue().set(key, value);
    }

    /**
     * 指定字符串key获取对应的值
     *
     * @param key
     * @return
     */
    public String get(String key) {
        // The cast requires the template's value serializer to yield a String for this key, or it
        // throws ClassCastException. A missing key returns null.
        return (String) dsClientCacheTemplate.opsForValue().get(key);
    }

    /**
     * 判断缓存中是否含有key的数据
     *
     * @param key
     * @return
     */
    public Boolean hasKey(String key) {
        return dsClientCacheTemplate.hasKey(key);
    }

    /**
     * 指定key的数据的过期时间
     *
     * @param key
     * @param time
     * @param type
     */
    public void setWithExpire(String key, long time, TimeUnit type) {
        // Changes only the time-to-live of an existing key and stores no value. On a missing key
        // nothing is created.
        dsClientCacheTemplate.boundValueOps(key).expire(time, type);
    }

    /**
     * 指定key的数据和过期时间执行设置
     *
     * @param key   缓存key
     * @param value 缓存值
     * @param time  过期时间
     * @param type  时间单位
     */
    public void setWithExpire(String key, String value, long time, TimeUnit type) {
        // Value and expiry go out in one SET command, so the key never exists without its
        // time-to-live.
        dsClientCacheTemplate.opsForValue().set(key,value,time,type);
    }

    /**
     * 批量设置字符串key和value值
     *
     * @param keyAndValue
     */
    public void batchSet(Map<String, String> keyAndValue) {
        dsClientCacheTemplate.opsForValue().multiSet(keyAndValue);
    }

    /**
     * 批量设置字符串key和value值，仅当key不存在时执行
     *
     * @param keyAndValue
     */
    public void batchSetIfAbsent(Map<String, String> keyAndValue) {
        // MSETNX writes all pairs, or none if any key already exists. The returned flag is
        // dropped, so callers cannot tell which happened.
        dsClientCacheTemplate.opsForValue().multiSetIfAbsent(keyAndValue);
    }

    /**
     * 在原有的值基础上新增
     *
     * @param key
     * @param number
     * @return
     */
    public Long increment(String key, long number) {
        // A missing key starts from 0, so increment("k", 5) on an absent key returns 5. A stored
        // value that is not an integer makes Redis reject the call.
        return dsClientCacheTemplate.opsForValue().increment(key, number);
    }

    /**
     * 移除指定key的过期时间，数据会持久化
     *
     * @param key
     * @return
     */
    public boolean persist(String key) {
        return dsClientCacheTemplate.boundValueOps(key).persist();
    }

    /**
     * 根据指定的key获取过期时间（以秒为单位）
     *
     * @param key
     * @return
     */
    public Long getExpire(String key) {
        // Redis reports -1 for a key with no expiry and -2 for a missing key.
        return dsClientCacheTemplate.boundValueOps(key).getExpire();
    }

    /**
     * 删除单个字符串key
     *
     * @param key
     */
    public void delete(String key) {
        dsClientCacheTemplate.delete(key);
    }

    /**
     * 批量删除字符串key
     *
     * @param keys
     */
    public void delete(Set<String> keys) {
        dsClientCacheTemplate.delete(keys);
    }

    /**
     * 对hash类型的数据进行set操作
     *
     * @param key
     * @param hashKey
     * @param value
     */
    public void hashSet(String key, String hashKey, String value) {
        dsClientCacheTemplate.opsForHash().put(key, hashKey, value);
    }

    /**
     * 获取hash类型指定hashKey的值
     *
     * @param key
     * @param hashKey
     * @return
     */
    public String hashGet(String key, String hashKey) {
        Object result = dsClientCacheTemplate.opsForHash().get(key, hashKey);
        // An absent key or field comes back as "", so callers cannot tell it from a stored empty
        // string.
        return null == result ? "" : result.toString();
    }

    /**
     * 批量设置对hash类型的数据进行set操作
     *
     * @param key
     * @param map
     */
    public void putAll(String key, Map<String, String> map) {
        dsClientCacheTemplate.opsForHash().putAll(key, map);
    }

    /**
     * 仅当hashKey不存在时才设置
     *
     * @param key
     * @param hashKey
     * @param value
     */
    public boolean putIfAbsent(String key, String hashKey, String value) {
        return dsClientCacheTemplate.opsForHash().putIfAbsent(key, hashKey, value);
    }

    /**
     * 用于删除哈希表中一个或多个域
     *
     * @param key
     * @param hashKeys
     */
    public Long delete(String key, String... hashKeys) {
        // A call with only a key, delete("k"), binds to delete(String) and removes the whole key,
        // not zero fields of a hash.
        return dsClientCacheTemplate.opsForHash().delete(key, hashKeys);
    }

    /**
     * 对hash类型指定hashKey的值进行自增操作
     *
     * @param key
     * @param hashKey
     * @param number
     * @return
     */
    public Long increment(String key, String hashKey, long number) {
        return dsClientCacheTemplate.opsForHash().increment(key, hashKey, number);
    }

    /**
     * 根据指定的key返回缓存中所有的数据
     *
     * @param key
     * @return
     */
    public Map<Object, Object> getHashEntries(String key) {
        return dsClientCacheTemplate.opsForHash().entries(key);
    }

    /**
     * 查看缓存key中是否存在指定的hashkey
     *
     * @param key
     * @param hashKey
     * @return
     */
    public boolean exsistHkey(String key, String hashKey) {
        return dsClientCacheTemplate.opsForHash().hasKey(key, hashKey);
    }

    /**
     * hash类型数据的数据量
     *
     * @param key
     * @return
     */
    public Long hashSize(String key) {
        return dsClientCacheTemplate.opsForHash().size(key);
    }

    /**
     * 将一个元素添加到列表的左侧（头部）
     *
     * @param key   缓存key
     * @param value 缓存数据
     * @return 数据量
     */
    public Long leftPush(String key, String value) {
        return dsClientCacheTemplate.opsForList().leftPush(key, value);
    }

    /**
     * 移除列表的第一个元素，并删除它
     *
     * @param key 缓存key
     * @return 列表的第一个元素
     */
    public Object leftPop(String key) {
        return dsClientCacheTemplate.opsForList().leftPop(key);
    }

    /**
     * 将元素添加到列表的左侧（头部）
     *
     * @param key    缓存key
     * @param values 缓存数据，整体作为一个元素添加
     * @return 数据量
     */
    public Long leftPushAll(String key, String values) {
        return dsClientCacheTemplate.opsForList().leftPushAll(key, values);
    }

    /**
     * 将一个元素添加到列表的右侧（尾部）
     *
     * @param key   缓存key
     * @param value 缓存数据
     * @return 数据量
     */
    public Long rightPush(String key, String value) {
        return dsClientCacheTemplate.opsForList().rightPush(key, value);
    }

    /**
     * 删除并获取列表中的最后一个元素
     *
     * @param key 缓存key
     * @return 最后一个元素
     */
    public Object rightPop(String key) {
        return dsClientCacheTemplate.opsForList().rightPop(key);
    }

    /**
     * 将元素添加到列表的右侧（尾部）
     *
     * @param key    缓存key
     * @param values 缓存数据，整体作为一个元素添加
     * @return 数据量
     */
    public Long rightPushAll(String key, String values) {
        return dsClientCacheTemplate.opsForList().rightPushAll(key, values);
    }

    /**
     * 获取指定索引的元素
     *
     * @param key   缓存key
     * @param index 索引
     * @return 指定索引的元素
     */
    public Object popIndex(String key, long index) {
        // Reads without removing the element. Negative indexes count from the tail, so -1 is the
        // last element. An out-of-range index gives null.
        return dsClientCacheTemplate.opsForList().index(key, index);
    }

    /**
     * 获取列表的长度
     *
     * @param key 缓存key
     * @return 列表最大长度
     */
    public Long listSize(String key) {
        return dsClientCacheTemplate.opsForList().size(key);
    }

    /**
     * 返回列表中指定区间的元素
     *
     * @param key   缓存key
     * @param start 起始索引
     * @param end   结束索引
     * @return 返回对应索引的 元素
     */
    public List<String> listRange(String key, long start, long end) {
        // Both ends are inclusive and may be negative: range(key, 0, -1) returns the whole list,
        // and range(key, 0, 9) returns the first ten elements.
        return dsClientCacheTemplate.opsForList().range(key, start, end);
    }

    /**
     * 移除列表中与参数 VALUE 相等的元素
     *
     * @param key   缓存key
     * @param count count>0: 从头到尾删除值为VALUE的元素。
     *              count<0: 从尾到头删除值为VALUE的元素。
     *              count=0: 删除列表中所有值等于value的元素。
     * @param value 需要移除的元素值
     * @return 移除列表数量
     */
    public Long listRemove(String key, long count, Object value) {
        return dsClientCacheTemplate.opsForList().remove(key, count, value);
    }

    /**
     * 在指定的列表中，保留start-end中的部分。其余部分均删除
     *
     * @param key      缓存key
     * @param start    开始索引
     * @param end      结束索引
     */
    public void listTrim(String key, long start, long end) {
        // Bounds are inclusive as in listRange: trim(key, 0, 99) keeps the first 100 elements and
        // removes the rest.
        dsClientCacheTemplate.opsForList().trim(key,start,end);
    }


    /**
     * 在指定的集合中加入元素，若元素已经存在则该元素不会添加到集合中
     * @param key 缓存Key
     * @param values 缓存数据
     * @return 添加的数量
     */
    public Long add(String key, String... values) {
        return dsClientCacheTemplate.opsForSet().add(key,values);
    }

    /**
     * 求集合key与otherKey的差集
     * @param key
     * @param otherkey
     * @return
     */
    public Set<String> difference(String key, String otherkey) {
        // Returns the members of key that are absent from otherkey. A missing key counts as an
        // empty set.
        return dsClientCacheTemplate.opsForSet().difference(key,otherkey);
    }

    /**
     * 将元素从当前集合转移到另一个
     * @param key
     * @param value 需要从集合中删除的元素
     * @param destKey 需要加入的集合key
     * @return
     */
    public boolean moveSet(String key, String value, String destKey) {
        // SMOVE is atomic. It returns false and changes nothing when value is not in key.
        return dsClientCacheTemplate.opsForSet().move(key,value,destKey);
    }

    /**
     * 返回指定集合的数量
     * @param key 需要检验的集合key
     * @return 集合中元素的数量
     */
    public Long setSize(String key) {
        return dsClientCacheTemplate.opsForSet().size(key);
    }

    /**
     * 判断元素是否在指定集合中
     * @param key 缓存key
     *  @param value 需要判断的数据
     * @return 是否在集合中的结果；true表示在集合中；false表示不在集合中。
     */
    public boolean isMember(String key, Object value) {
        return dsClientCacheTemplate.opsForSet().isMember(key,value);
    }

    /**
     * 获取指定集合中的所有元素
     * @param key 需要获取的集合key
     * @return 缓存集合中的数据
     */
    public Set<String> members(String key) {
        return dsClientCacheTemplate.opsForSet().members(key);
    }

    /**
     * 将指定元素和指定的分数放置到指定key的集合中
     * @param key 缓存key
     * @param value 元素值
     * @param score 分数
     * @return
     */
    public boolean add(String key, String value, double score) {
        // Returns false when the member already existed, but its score is still replaced with the
        // given one.
        return dsClientCacheTemplate.opsForZSet().add(key,value,score);
    }

    /**
     * 批量将指定元素和指定的分数放置到指定key的集合中
     * 返回ZSet集合中成功添加的元组数，不包括已经存的元组
     *
     * @param key ZSet 缓存key
     * @param tuples 元组 通过DefaultTypedTuple 创建
     * @return 返回ZSet集合中成功添加的元组数，不包括已经存的元组
     */
    public Long batchAddZset(String key, Set<ZSetOperations.TypedTuple<String>> tuples) {
        return dsClientCacheTemplate.opsForZSet().add(key,tuples);
    }

    /**
     * 移除指定集合中的元素
     * @param key zset缓存key
     * @param values 移除的数据
     * @return 返回移除元素的count
     */
    public Long removeZset(String key, String... values) {
        return dsClientCacheTemplate.opsForZSet().remove(key,values);
    }

    /**
     * 返回有序集中指定成员的排名。
     * 有序集成员按分数值递增(从小到大)顺序排列
     * @param key zset缓存key
     * @param value 需要查询排名的成员
     * @return 返回值如下：
     *          如果成员是有序集 key 的成员，返回 member 的排名。
     *          如果成员不是有序集 key 的成员，返回 nil 。
     */
    public Long rank(String key, Object value) {
        // Ranks are 0-based: with scores 10, 20, 30, the member scored 30 has rank 2 here and
        // reverse rank 0.
        return dsClientCacheTemplate.opsForZSet().rank(key,value);
    }

    /**
     * 返回有序集中指定成员的排名。
     * 有序集成员按分数值递减(从大到小)顺序排列
     * @param key zset缓存key
     * @param value 需要查询排名的成员
     * @return 返回值如下：
     *          如果成员是有序集 key 的成员，返回 member 的排名。
     *          如果成员不是有序集 key 的成员，返回 nil 。
     */
    public Long reverseRank(String key, Object value) {
        return dsClientCacheTemplate.opsForZSet().reverseRank(key,value);
    }


    /**
     * 根据指定的匹配模式，返回符合条件的Redis-key集合
     * @param pattern 匹配模式
     * @return 符合条件的Redis-key集合
     */
    public Set<String> keys(String pattern) {
        // KEYS walks the whole keyspace in one blocking server call. Its cost grows with database
        // size, not with the number of matches.
        return dsClientCacheTemplate.keys(pattern);
    }

    /**
     * 获取指定集合的基数
     * @param key zset缓存key
     * @return 集合中成员的数量
     */
    public long sizeZset(String key) {
        return dsClientCacheTemplate.opsForZSet().size(key);
    }

    /**
     * 判断key是否存在
     * @param key 缓存key
     * @return 是否存在
     */
    public Object exists(final String key) {
        return dsClientCacheTemplate.execute(
                new RedisCallback() {
                    @Override
                    public Boolean doInRedis(RedisConnection connection) throws DataAccessException {
                        // The key reaches the connection as key.getBytes() in the platform default
                        // charset, not through the template's key serializer. It finds only keys
                        // whose stored form is exactly those bytes.
                        return connection.exists(key.getBytes());
                    }
                }
        );
    }

    /**
     * 清空库所有的数据
     */
    public void flushDB() {
        dsClientCacheTemplate.execute(new RedisCallback<String>() {
            @Override
            public String doInRedis(RedisConnection connection) throws DataAccessException {
                // Removes every key of the connection's current database, whatever its prefix, not
                // only keys written through this class.
                connection.flushDb();
                return "ok";
            }
        });
    }

    public RedisTemplate getDsClientCacheTemplate() {
        // Exposes the shared template; operations on it skip the String casts and the empty-string
        // default of these helpers.
        return dsClientCacheTemplate;
    }


}
