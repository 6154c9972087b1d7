/*
 * Pairs an application's interface route with its permission code, as a plain bean with getters
 * and setters.
 */
package com.belverel.entity.permission.cache;

/**
 * 应用的接口路由与权限码
 */
public class ApplicationNameDto {

    /**
     * 接口路由
     */
    private String projectRoute;

    /**
     * 权限码
     */
    private String permissionCode;

    public String getProjectRoute() {
        return projectRoute;
    }

    public void setProjectRoute(String projectRoute) {
        this.projectRoute = projectRoute;
    }

    public String getPermissionCode() {
        return permissionCode;
    }

    public void setPermissionCode(String permissionCode) {
        this.permissionCode = permissionCode;
    }
}
