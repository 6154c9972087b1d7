/*
 * Names the backend services a field binding can point to, each with a code string;
 * StaticFieldBind and TableFieldBind take one as their ds attribute.
 */
package com.belverel.datacenter.datadevelop.business.cast.config;

import com.belverel.entity.datasourcemanager.enums.DatasourceTypeEnum;

public enum ServerType {

    DC_DATAPLAN("dcDataplan"),
    DC_METADATA("dcMetadata"),
    DC_PORTAL("dcPortal"),
    DC_TARGET("dcTarget"),
    DC_DATASERVER("dcDataserver"),
    DC_DATATASK("dcDataTask");

    private final String code;

    ServerType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Matches the code case-insensitively and returns null when no constant matches.
     */
    public static DatasourceTypeEnum forCode(String code) {
        for (DatasourceTypeEnum op : DatasourceTypeEnum.values()) {
            if (op.getCode().equalsIgnoreCase(code)) {
                return op;
            }
        }
        return null;
    }

}
