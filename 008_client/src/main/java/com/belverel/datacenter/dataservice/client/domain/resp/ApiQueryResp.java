package com.belverel.datacenter.dataservice.client.domain.resp;

import lombok.Data;

/**
 * 数据接口响应基类
 */
@Data
public class ApiQueryResp {
    /**
     * 同比
     */
    private String yearOnYear;
    /**
     * 环比
     */
    private String monthOnMonth;
    /**
     * 同比数据
     */
    private String yearOnYearData;
    /**
     * 环比数据
     */
    private String monthOnMonthData;
}
