/*
 * Holds the settings the client uses for one data-service API: its identity, request and cache
 * time-outs, query type, response field JSON, measure and dimension fields, and the names of the
 * start and end time fields. Values go in through the setters and come back out through the
 * getters. equals, hashCode and toString read through the getters, not the fields, so the
 * empty-list default that getDimFields applies also holds when models are compared, hashed or
 * printed. The class keeps no other state and checks none of its values.
 */
package com.belverel.datacenter.dataservice.client.domain.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collections;
import java.util.List;

import org.springframework.util.CollectionUtils;

/**
 * The Swagger annotations only describe the model in generated API docs. None of the documented
 * ranges, such as the query type codes, is enforced here.
 */
@ApiModel(value = "ClientApiModel", description = "客户端API访问")
public class ClientApiModel {
    @ApiModelProperty(value = "apiID")
    private String apiId;
    @ApiModelProperty(value = "api名称")
    private String apiName;
    @ApiModelProperty(value = "api描述")
    private String apiDesc;
    /**
     * Both time-outs are boxed Integers that stay null until set. This class fixes no unit for
     * them.
     */
    @ApiModelProperty(value = "请求超时时间")
    private Integer reqTimeOut;
    @ApiModelProperty(value = "缓存超时时间")
    private Integer cacheTimeOut;
    /**
     * Stored as given. Nothing here limits it to the 1 or 2 that the description lists, and it may
     * stay null.
     */
    @ApiModelProperty(value = "查询类型 1:明细 2:汇总")
    private Integer queryType;
    @ApiModelProperty(value = "响应字段JSON")
    private String respFields;
    @ApiModelProperty(value = "度量字段")
    private String measureField;
    /**
     * May be set to null or to an empty list. The getter shows both as the same empty list.
     */
    @ApiModelProperty(value = "维度字段")
    private List<String> dimFields;
    @ApiModelProperty(value = "开始时间字段")
    private String startTimeField;
    @ApiModelProperty(value = "结束时间字段")
    private String endTimeField;

    public String getMeasureField() {
        return measureField;
    }

    /**
     * Returns an immutable empty list when the stored list is null or empty, so callers can
     * iterate without a null check. In that case they must not add to the result, because doing so
     * throws UnsupportedOperationException. A non-empty list comes back as the same instance that
     * was set, so a caller's changes to it show up in this model.
     */
    public List<String> getDimFields() {
        return CollectionUtils.isEmpty(dimFields) ? Collections.emptyList() : dimFields;
    }

    public String getStartTimeField() {
        return startTimeField;
    }

    public String getEndTimeField() {
        return endTimeField;
    }

    public String getApiId() {
        return apiId;
    }

    public String getApiName() {
        return apiName;
    }

    public String getApiDesc() {
        return apiDesc;
    }

    public Integer getReqTimeOut() {
        return reqTimeOut;
    }

    public Integer getCacheTimeOut() {
        return cacheTimeOut;
    }

    public Integer getQueryType() {
        return queryType;
    }

    public String getRespFields() {
        return respFields;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public void setApiDesc(String apiDesc) {
        this.apiDesc = apiDesc;
    }

    public void setReqTimeOut(Integer reqTimeOut) {
        this.reqTimeOut = reqTimeOut;
    }

    public void setCacheTimeOut(Integer cacheTimeOut) {
        this.cacheTimeOut = cacheTimeOut;
    }

    public void setQueryType(Integer queryType) {
        this.queryType = queryType;
    }

    public void setRespFields(String respFields) {
        this.respFields = respFields;
    }

    public void setMeasureField(String measureField) {
        this.measureField = measureField;
    }

    /**
     * Keeps the caller's list reference as is, so later edits to that list are seen by
     * getDimFields.
     */
    public void setDimFields(List<String> dimFields) {
        this.dimFields = dimFields;
    }

    public void setStartTimeField(String startTimeField) {
        this.startTimeField = startTimeField;
    }

    public void setEndTimeField(String endTimeField) {
        this.endTimeField = endTimeField;
    }

    @Override
    public boolean equals(Object o) {
        // Compares every field in declaration order and returns false at the first mismatch. Two
        // null values count as equal.
        if (o == this) return true;
        if (!(o instanceof ClientApiModel)) return false;
        final ClientApiModel other = (ClientApiModel) o;
        // Asking the other object's canEqual keeps equals symmetric if a subclass overrides
        // canEqual to reject plain ClientApiModel instances.
        if (!other.canEqual(this)) return false;
        final Object this$apiId = this.getApiId();
        final Object other$apiId = other.getApiId();
        if (this$apiId == null ? other$apiId != null : !this$apiId.equals(other$apiId)) return false;
        final Object this$apiName = this.getApiName();
        final Object other$apiName = other.getApiName();
        if (this$apiName == null ? other$apiName != null : !this$apiName.equals(other$apiName)) return false;
        final Object this$apiDesc = this.getApiDesc();
        final Object other$apiDesc = other.getApiDesc();
        if (this$apiDesc == null ? other$apiDesc != null : !this$apiDesc.equals(other$apiDesc)) return false;
        final Object this$reqTimeOut = this.getReqTimeOut();
        final Object other$reqTimeOut = other.getReqTimeOut();
        if (this$reqTimeOut == null ? other$reqTimeOut != null : !this$reqTimeOut.equals(other$reqTimeOut))
            return false;
        final Object this$cacheTimeOut = this.getCacheTimeOut();
        final Object other$cacheTimeOut = other.getCacheTimeOut();
        if (this$cacheTimeOut == null ? other$cacheTimeOut != null : !this$cacheTimeOut.equals(other$cacheTimeOut))
            return false;
        final Object this$queryType = this.getQueryType();
        final Object other$queryType = other.getQueryType();
        if (this$queryType == null ? other$queryType != null : !this$queryType.equals(other$queryType)) return false;
        final Object this$respFields = this.getRespFields();
        final Object other$respFields = other.getRespFields();
        if (this$respFields == null ? other$respFields != null : !this$respFields.equals(other$respFields))
            return false;
        final Object this$measureField = this.getMeasureField();
        final Object other$measureField = other.getMeasureField();
        if (this$measureField == null ? other$measureField != null : !this$measureField.equals(other$measureField))
            return false;
        // Read through the getter, so a model with null dimFields equals one with an empty list,
        // since both yield the same empty list.
        final Object this$dimFields = this.getDimFields();
        final Object other$dimFields = other.getDimFields();
        if (this$dimFields == null ? other$dimFields != null : !this$dimFields.equals(other$dimFields)) return false;
        final Object this$startTimeField = this.getStartTimeField();
        final Object other$startTimeField = other.getStartTimeField();
        if (this$startTimeField == null ? other$startTimeField != null : !this$startTimeField.equals(other$startTimeField))
            return false;
        final Object this$endTimeField = this.getEndTimeField();
        final Object other$endTimeField = other.getEndTimeField();
        if (this$endTimeField == null ? other$endTimeField != null : !this$endTimeField.equals(other$endTimeField))
            return false;
        return true;
    }

    /**
     * Subclasses that add fields can override this to return false for plain instances, which
     * keeps equality one-sided checks from passing.
     */
    protected boolean canEqual(Object other) {
        return other instanceof ClientApiModel;
    }

    @Override
    public int hashCode() {
        // Folds the fields in the same order as equals: result = result * 59 + field hash, with 43
        // used for a null field. For example, a null apiId gives 1 * 59 + 43 = 102 before apiName
        // is mixed in. int overflow wraps silently.
        final int PRIME = 59;
        int result = 1;
        final Object $apiId = this.getApiId();
        result = result * PRIME + ($apiId == null ? 43 : $apiId.hashCode());
        final Object $apiName = this.getApiName();
        result = result * PRIME + ($apiName == null ? 43 : $apiName.hashCode());
        final Object $apiDesc = this.getApiDesc();
        result = result * PRIME + ($apiDesc == null ? 43 : $apiDesc.hashCode());
        final Object $reqTimeOut = this.getReqTimeOut();
        result = result * PRIME + ($reqTimeOut == null ? 43 : $reqTimeOut.hashCode());
        final Object $cacheTimeOut = this.getCacheTimeOut();
        result = result * PRIME + ($cacheTimeOut == null ? 43 : $cacheTimeOut.hashCode());
        final Object $queryType = this.getQueryType();
        result = result * PRIME + ($queryType == null ? 43 : $queryType.hashCode());
        final Object $respFields = this.getRespFields();
        result = result * PRIME + ($respFields == null ? 43 : $respFields.hashCode());
        final Object $measureField = this.getMeasureField();
        result = result * PRIME + ($measureField == null ? 43 : $measureField.hashCode());
        // Uses the getter so null and empty dimension lists hash alike (an empty list hashes to
        // 1), which matches equals.
        final Object $dimFields = this.getDimFields();
        result = result * PRIME + ($dimFields == null ? 43 : $dimFields.hashCode());
        final Object $startTimeField = this.getStartTimeField();
        result = result * PRIME + ($startTimeField == null ? 43 : $startTimeField.hashCode());
        final Object $endTimeField = this.getEndTimeField();
        result = result * PRIME + ($endTimeField == null ? 43 : $endTimeField.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Prints dimFields through the getter, so an unset list shows as [] rather than null.
        return "ClientApiModel(apiId=" + this.getApiId() + ", apiName=" + this.getApiName() + ", apiDesc=" + this.getApiDesc() + ", reqTimeOut=" + this.getReqTimeOut() + ", cacheTimeOut=" + this.getCacheTimeOut() + ", queryType=" + this.getQueryType() + ", respFields=" + this.getRespFields() + ", measureField=" + this.getMeasureField() + ", dimFields=" + this.getDimFields() + ", startTimeField=" + this.getStartTimeField() + ", endTimeField=" + this.getEndTimeField() + ")";
    }
}
