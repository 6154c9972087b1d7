/*
 * Holds the map from request route to permission code, which it fetches from the management
 * service through ManagerClient, and asks that service to refresh its cache for this application.
 * init parses the data list in the JSON response into a shared static map, and getPermissionCode
 * reads that map; both lock on the same object. Both init and initCache return without any remote
 * call when the application name equals the portal service name.
 */
package com.belverel.datacenter.datadevelop.business.permission.cache;

import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.datacenter.datadevelop.business.util.utils.FastJsonUtils;
import com.belverel.entity.permission.cache.ApplicationNameDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AuthenticationCache {
    private static final Logger log = LoggerFactory.getLogger(AuthenticationCache.class);
    @Value("${spring.application.name:''}")
    private String applicationName;
    @Resource
    private ManagerClient managerClient;
    /**
     * Static, so every instance and every request thread reads the same map.
     */
    private static final Map<String, String> MAP = new HashMap<>();
    // 保护 MAP 的锁
    private static final Object LOCK = new Object();

    private AuthenticationCache() {
    }

    public void init() {
        //如果是业务管理服务,不需要请求权限接口
        if ("datadevelop-business-portal".equals(applicationName)) {
            return;
        }
        //请求权限接口获取权限列表
        //发送Get 请求
        String responseJson = managerClient.initializePermissions(applicationName);
        log.info("init response|{}", responseJson);
        //把返回json 字符串转换为对象
        ResultVO resultVO = FastJsonUtils.getJsonToBean(responseJson, ResultVO.class);
        // A response with no data leaves the map unchanged, so a failed reload keeps the codes
        // loaded earlier.
        if (resultVO.getData() == null) {
            log.error("权限初始化失败: {}", resultVO.getMsg());
            return;
        }

        //解析json 串获取对应code uri
        List<ApplicationNameDto> list =
                FastJsonUtils.getJsonToList(resultVO.getData().toString(), ApplicationNameDto.class);
        //数据 放入map
        synchronized (LOCK) {
            // Clearing and refilling under the lock means a concurrent getPermissionCode sees
            // either the old map or the fully loaded one, never a partial one. Routes missing from
            // the new list are dropped.
            MAP.clear();
            for (ApplicationNameDto pathDto : list) {
                // If two entries share a route, the later one in the list wins.
                MAP.put(pathDto.getProjectRoute(), pathDto.getPermissionCode());
            }
        }
        log.info("权限初始化: {}", MAP);
    }

    public String getPermissionCode(String route) {
        synchronized (LOCK) {
            return MAP.get(route);
        }
    }

    public void initCache() {
        //如果是业务管理服务,不需要请求权限接口
        if ("datadevelop-business-portal".equals(applicationName)) {
            return;
        }
        // Returns nothing to the caller; the outcome is only logged.
        ResultVO resultVO = managerClient.initializeCache(applicationName);
        log.info("缓存更新: {}", resultVO.getMsg());
    }

}
