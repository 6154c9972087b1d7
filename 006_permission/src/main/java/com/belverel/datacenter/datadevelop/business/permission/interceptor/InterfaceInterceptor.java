/*
 * Checks that a request carries both a token and a userId header, and that the token appears in
 * the user's token list stored in Redis. If not, it rejects the request with
 * AuthenticationInterceptor's JSON error. On success it extends the user's Redis key when little
 * lifetime remains.
 */
package com.belverel.datacenter.datadevelop.business.permission.interceptor;

import com.belverel.datacenter.datadevelop.business.redis.util.RedisUtil;
import com.belverel.datacenter.datadevelop.business.util.constant.RedisConstant;
import com.belverel.datacenter.datadevelop.business.util.utils.BeanFactoryUtils;
import com.belverel.datacenter.datadevelop.business.util.utils.FastJsonUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;

public class InterfaceInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(InterfaceInterceptor.class);
    private final RedisUtil redisUtil = BeanFactoryUtils.getBean(RedisUtil.class);

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String token = request.getHeader("token");
        String userId = request.getHeader("userId");
        String cacheKey = RedisConstant.REDIS_TOKEN_FIX + userId;
        if (!StringUtils.hasLength(token) || !StringUtils.hasLength(userId)) {
            log.error("request error,request header missing,userID or token is null,url|{}", request.getServletPath());
            new AuthenticationInterceptor().returnJson(response);
            return false;
        }
        // A missing or empty token list means the user has no stored session, so the request is
        // rejected.
        String strTokenList = this.redisUtil.hashGet(cacheKey, RedisConstant.REDIS_TOKEN_LIST_KEY);
        if (!StringUtils.hasLength(strTokenList)) {
            log.error("request error,request token is not right,userId|{},url|{}", userId, request.getServletPath());
            new AuthenticationInterceptor().returnJson(response);
            return false;
        }
        // The field holds a JSON array of tokens, and the request's token is valid if it equals
        // any element, so a user may have several valid tokens at once.
        List list = FastJsonUtils.getJsonToBean(strTokenList, List.class);
        if (!list.contains(token)) {
            log.error("request error,request token is not right,userId|{},url|{}", userId, request.getServletPath());
            new AuthenticationInterceptor().returnJson(response);
            return false;
        }
        // 剩余有效期不足时续期
        Long expire = this.redisUtil.getExpire(cacheKey);
        long time = 300L;
        // Example: with 120 remaining, 120 < 300, so the key is reset to REDIS_TOKEN_EXPIRE_TIME
        // minutes; with 600 remaining nothing changes.
        if (expire != -1L && expire < time) {
            this.redisUtil.setWithExpire(cacheKey, RedisConstant.REDIS_TOKEN_EXPIRE_TIME.intValue(), TimeUnit.MINUTES);
        }
        return true;

    }
}
