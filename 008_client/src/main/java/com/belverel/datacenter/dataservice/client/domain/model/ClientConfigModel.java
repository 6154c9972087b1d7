/*
 * Carries one client's configuration: its id, name, app key, the root URL for data-service calls
 * and a deletion flag. It is a plain holder with getters and setters plus value-based equals,
 * hashCode and toString over all five fields. It does no checks of its own.
 */
package com.belverel.datacenter.dataservice.client.domain.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "ClientConfigModel", description = "客户端配置")
public class ClientConfigModel {

    @ApiModelProperty(value = "客户端ID")
    private String clientId;
    @ApiModelProperty(value = "客户端名称")
    private String clientName;
    /**
     * Included in toString, so the key appears wherever this model is printed or logged.
     */
    @ApiModelProperty(value = "APPkey")
    private String appKey;
    @ApiModelProperty(value = "数据服务调用接口根路径")
    private String serviceUrl;
    /**
     * A primitive int, so a model whose setIsDel was never called reads 0, which the description
     * lists as not deleted. Any other number is kept as given.
     */
    @ApiModelProperty(value = "是否删除 1是0否")
    private int isDel;

    public String getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public int getIsDel() {
        return isDel;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public void setIsDel(int isDel) {
        this.isDel = isDel;
    }

    @Override
    public boolean equals(Object o) {
        // String fields are compared with null-safe equals and isDel by value. As in
        // ClientApiModel, the other side's canEqual is consulted so a subclass can refuse
        // equality.
        if (o == this) return true;
        if (!(o instanceof ClientConfigModel)) return false;
        final ClientConfigModel other = (ClientConfigModel) o;
        if (!other.canEqual(this)) return false;
        final Object this$clientId = this.getClientId();
        final Object other$clientId = other.getClientId();
        if (this$clientId == null ? other$clientId != null : !this$clientId.equals(other$clientId)) return false;
        final Object this$clientName = this.getClientName();
        final Object other$clientName = other.getClientName();
        if (this$clientName == null ? other$clientName != null : !this$clientName.equals(other$clientName))
            return false;
        final Object this$appKey = this.getAppKey();
        final Object other$appKey = other.getAppKey();
        if (this$appKey == null ? other$appKey != null : !this$appKey.equals(other$appKey)) return false;
        final Object this$serviceUrl = this.getServiceUrl();
        final Object other$serviceUrl = other.getServiceUrl();
        if (this$serviceUrl == null ? other$serviceUrl != null : !this$serviceUrl.equals(other$serviceUrl))
            return false;
        // isDel is a primitive, so a plain != is enough and no null case arises.
        if (this.getIsDel() != other.getIsDel()) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof ClientConfigModel;
    }

    @Override
    public int hashCode() {
        // Uses the same 59-multiplier scheme as ClientApiModel, with 43 for a null string field.
        // isDel is added last without transformation, so two models differing only by isDel 0
        // versus 1 have hashes that differ by exactly 1.
        final int PRIME = 59;
        int result = 1;
        final Object $clientId = this.getClientId();
        result = result * PRIME + ($clientId == null ? 43 : $clientId.hashCode());
        final Object $clientName = this.getClientName();
        result = result * PRIME + ($clientName == null ? 43 : $clientName.hashCode());
        final Object $appKey = this.getAppKey();
        result = result * PRIME + ($appKey == null ? 43 : $appKey.hashCode());
        final Object $serviceUrl = this.getServiceUrl();
        result = result * PRIME + ($serviceUrl == null ? 43 : $serviceUrl.hashCode());
        result = result * PRIME + this.getIsDel();
        return result;
    }

    @Override
    public String toString() {
        // Shows every field, including isDel as its raw number.
        return "ClientConfigModel(clientId=" + this.getClientId() + ", clientName=" + this.getClientName() + ", appKey=" + this.getAppKey() + ", serviceUrl=" + this.getServiceUrl() + ", isDel=" + this.getIsDel() + ")";
    }
}
