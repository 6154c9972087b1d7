/*
 * Request carrying typed params; the Lombok equals and hashCode compare only params and ignore
 * anything inherited from BaseReq.
 */
package com.belverel.datacenter.dataservice.client.domain.req;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 数据接口查询请求
 *
 * @param <R> 请求参数类型
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class BaseApiQueryReq<R extends ApiQueryParams> extends BaseReq {
    private static final long serialVersionUID = 1L;
    /**
     * 请求参数
     */
    private R params;
}
