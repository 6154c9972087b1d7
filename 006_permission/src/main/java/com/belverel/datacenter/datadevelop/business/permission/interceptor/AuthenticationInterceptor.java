/*
 * Decides for each request whether to let it through, based on the user's record in Redis and the
 * route's permission code. preHandle looks up the user by the userId header and admits the request
 * if its source type is enabled. Otherwise it admits the request only when the URI has no
 * permission code. Admitted requests get userId, userName and token stored in ThreadLocalUtil, and
 * afterCompletion clears them. Rejected requests receive a JSON error body written by returnJson,
 * which InterfaceInterceptor also uses.
 */
package com.belverel.datacenter.datadevelop.business.permission.interceptor;

import com.alibaba.fastjson.JSONObject;
import com.belverel.datacenter.datadevelop.business.permission.cache.AuthenticationCache;
import com.belverel.datacenter.datadevelop.business.redis.util.RedisUtil;
import com.belverel.datacenter.datadevelop.business.util.constant.RedisConstant;
import com.belverel.datacenter.datadevelop.business.util.enums.CommonError;
import com.belverel.datacenter.datadevelop.business.util.enums.RequestSourceEnum;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.datacenter.datadevelop.business.util.utils.BeanFactoryUtils;
import com.belverel.datacenter.datadevelop.business.util.utils.FastJsonUtils;
import com.belverel.datacenter.datadevelop.business.util.utils.ThreadLocalUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;

public class AuthenticationInterceptor implements HandlerInterceptor {
    private static final Logger log = LoggerFactory.getLogger(AuthenticationInterceptor.class);
    private RedisUtil redisUtil;
    private AuthenticationCache authenticationCache;

    /**
     * Beans come from BeanFactoryUtils, so every construction, including InterfaceInterceptor's
     * new AuthenticationInterceptor() on each rejection, needs the Spring context already running.
     */
    public AuthenticationInterceptor() {
        redisUtil = BeanFactoryUtils.getBean(RedisUtil.class);
        authenticationCache = BeanFactoryUtils.getBean(AuthenticationCache.class);
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        //从请求头获取userId 和token
        String userId = request.getHeader("userId");
        String token = request.getHeader("token");
        log.info("get header userID|{}", userId);
        //从缓存获取用户信息
        String userBase = redisUtil.hashGet(RedisConstant.REDIS_TOKEN_FIX + userId, RedisConstant.REDIS_TOKEN_USER_BASE_KEY);
        JSONObject user = FastJsonUtils.getJsonToBean(userBase, JSONObject.class);
        String requestSource = user.getString(RedisConstant.REDIS_TOKEN_REQUEST_SOURCE);
        String name = user.getString("name");
        //根据请求来源 配置 控制
        if (requestSourceControl(requestSource)) {
            ThreadLocalUtil.set("userId", userId);
            ThreadLocalUtil.set("userName", name);
            ThreadLocalUtil.set("token", token);
            return true;
        }
        //如果无对应授权码，放开，有对应授权码，要拦截
        String uri = request.getRequestURI();
        // The full request URI, context path included, is matched exactly against the cached
        // routes.
        String permissionCode = authenticationCache.getPermissionCode(uri);
        // A route with no code, or an empty one, is open. Any route with a code is refused at this
        // point, whoever the user is.
        if (StringUtils.isEmpty(permissionCode)) {
            ThreadLocalUtil.set("userId", userId);
            ThreadLocalUtil.set("userName", name);
            ThreadLocalUtil.set("token", token);
            return true;
        }
        returnJson(response);
        return false;
    }

    private boolean requestSourceControl(String requestSource) {
        // A source counts as enabled when it matches an enum constant whose value equals 1.
        // Example: a MICRO_SERVICE source is admitted only if MICRO_SERVICE's value is 1, while a
        // null or unknown source gives false.
        return RequestSourceEnum.MICRO_SERVICE.getCode().equals(requestSource) ?
                RequestSourceEnum.MICRO_SERVICE.getValue() == 1 :
                RequestSourceEnum.LOGIN_ACCESS.getCode().equals(requestSource) ?
                        RequestSourceEnum.LOGIN_ACCESS.getValue() == 1 :
                        RequestSourceEnum.EXTERNAL_APPLICATION.getCode().equals(requestSource) ?
                                RequestSourceEnum.EXTERNAL_APPLICATION.getValue() == 1 :
                                false;
    }

    public void returnJson(HttpServletResponse response) {
        ResultVO resultVO = new ResultVO();
        resultVO.setCode(CommonError.NO_SUPPORT_REQUEST.getCode());
        resultVO.setMsg(CommonError.NO_SUPPORT_REQUEST.getMessage());
        returnResponse(response, FastJsonUtils.getBeanToJson(resultVO));
    }

    private void returnResponse(HttpServletResponse response, String json) {
        PrintWriter writer = null;
        // Encoding and content type are set before getWriter, so the writer encodes the body as
        // UTF-8.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json;charset=UTF-8");
        try {
            writer = response.getWriter();
            writer.print(json);
        } catch (IOException e) {
            log.error("returnResponse error", e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        // Clears the thread values after each request, because request threads are reused and
        // would otherwise carry them into the next request.
        ThreadLocalUtil.remove("userId");
        ThreadLocalUtil.remove("userName");
        ThreadLocalUtil.remove("token");
    }
}
