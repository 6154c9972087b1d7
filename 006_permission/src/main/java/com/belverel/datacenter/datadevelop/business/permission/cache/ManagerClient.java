/*
 * Declares the Feign client for the datadevelop-business-portal service under the /business path.
 * InitializePermissionsFeignConfig adds identity and trace headers to its requests.
 */
package com.belverel.datacenter.datadevelop.business.permission.cache;

import com.belverel.datacenter.datadevelop.business.permission.config.InitializePermissionsFeignConfig;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@ResponseBody
@FeignClient(value = "datadevelop-business-portal", contextId = "permission", configuration = InitializePermissionsFeignConfig.class, path = "/business")
public interface ManagerClient {

    /**
     * Returns the raw JSON text, which AuthenticationCache.init parses into ResultVO itself.
     */
    @GetMapping("/initialize/permissions")
    String initializePermissions(@RequestParam("applicationName") String applicationName);

    /**
     * Feign decodes this response straight into ResultVO, and initCache only logs its message.
     */
    @GetMapping("/initialize/cache")
    ResultVO initializeCache(@RequestParam("applicationName") String applicationName);
}
