/*
 * Names used when reading and writing Redis data: the Token: key prefix, names for user base data
 * and token lists, paired Deploy_ and Service_ names for menu, data and role lists, request
 * source, court level, unit code and a DS_AUTH_API_ prefix, plus a numeric token lifetime.
 */
package com.belverel.datacenter.datadevelop.business.util.constant;

public class RedisConstant {
    /**
     * token键前缀
     */
    public static final String REDIS_TOKEN_FIX = "Token:";

    public static final String COURT = "COURT";

    public static final String REDIS_TOKEN_USER_BASE_KEY = "UserBase";

    public static final String REDIS_TOKEN_LIST_KEY = "TokenList";

    public static final String REDIS_DEPLOY_MENU_KEY = "Deploy_MenuList";

    public static final String REDIS_SERVICE_MENU_KEY = "Service_MenuList";

    public static final String REDIS_DEPLOY_DATA_KEY = "Deploy_DataList";

    public static final String REDIS_SERVICE_DATA_KEY = "Service_DataList";

    public static final String REDIS_DEPLOY_ROLE_KEY = "Deploy_RoleList";

    public static final String REDIS_SERVICE_ROLE_KEY = "Service_RoleList";

    public static final String REDIS_TOKEN_REQUEST_SOURCE = "requestSource";

    public static final String REDIS_COURT_LEVEL = "courtLevel";

    /**
     * A plain number with no unit given here; the unit comes from the call that sets the expiry.
     */
    public static final Integer REDIS_TOKEN_EXPIRE_TIME = 240;

    public static final String REDIS_DS_AUTH_API_FIX = "DS_AUTH_API_";

    public static final String REDIS_USER_BASE_UNITCODE = "unitCode";

}
