/*
 * Computes year-on-year and month-on-month change for rows that an earlier query already returned.
 * yearOnYear and monthOnMonth first check the original response and the measure field. They then
 * copy the request, shift the time fields on the copy's cloned params, and run the query again
 * through DsClient with the same api and config. setRatioData pairs the original and comparison
 * rows by a key built from their dimension fields. It then writes the percent change and the
 * comparison measure into the original rows in place, through reflection.
 */
package com.belverel.datacenter.dataservice.client.util;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.NumberUtil;

import com.belverel.datacenter.dataservice.client.constant.CommonConstants;
import com.belverel.datacenter.dataservice.client.domain.model.ClientApiModel;
import com.belverel.datacenter.dataservice.client.domain.req.ApiQueryParams;
import com.belverel.datacenter.dataservice.client.domain.req.BaseApiQueryReq;
import com.belverel.datacenter.dataservice.client.domain.resp.ApiQueryResp;
import com.belverel.datacenter.dataservice.client.domain.resp.BaseApiQueryResp;
import com.belverel.datacenter.dataservice.client.domain.resp.BaseResp;
import com.belverel.datacenter.dataservice.client.factory.DsClient;
import com.belverel.datacenter.datadevelop.business.util.utils.ReflectUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 同环比计算和设置工具类
 *
 */
public class YearOrMonthRatioUtil {

    private static final Logger log = LoggerFactory.getLogger(YearOrMonthRatioUtil.class);

    /**
     * Logs and returns without changing anything when the original response failed, has no data,
     * or the config has no measure field. Otherwise it writes the year-on-year ratio into the
     * default year-on-year fields of each row in resp.
     */
    public static <T extends ApiQueryResp,R extends ApiQueryParams> void yearOnYear(BaseResp<BaseApiQueryResp<T>> resp,
         String apiId, BaseApiQueryReq<R> req, String dimStr, Class<T> resultType, ClientApiModel clientApi, DsClient client) {
        if(null == resp || !resp.isSuccess() || null == resp.getData() || null == resp.getData().getData()) {
            log.error("can't cal year on year data,resp error or data is null,api|{},req|{},resp|{},dimstr|{}", apiId, req, resp,  dimStr);
            return;
        }
        if(StringUtils.isBlank(clientApi.getMeasureField())) {
            log.error("can't cal year on year data, measure field or dim fields config is empty,api|{},req|{},clientApi|{},dimstr|{}", apiId, req, clientApi, dimStr);
            return;
        }
        //拷贝新的实体请求服务
        BaseApiQueryReq<R> copyReq = copyReq(req);

        //设置同比的开始时间和结束时间，取去年的；
        setYearOnYearTime(copyReq.getParams(), clientApi.getStartTimeField(), clientApi.getEndTimeField());
        // Only the two time fields differ from the original request, so both result sets cover the
        // same dimensions over different periods.
        BaseResp<BaseApiQueryResp<T>> yearOnYearResp = client.buildParamAndExecute(apiId, copyReq, resultType, clientApi);

        if(null == yearOnYearResp || !yearOnYearResp.isSuccess() || null == yearOnYearResp.getData() || null == yearOnYearResp.getData().getData()) {
            log.error("get year on year resp error or data is null,api|{},req|{},resp|{}", apiId, copyReq, yearOnYearResp);
            return;
        }
        List<T> dataList = resp.getData().getData();
        List<T> yearOnYearDataList = yearOnYearResp.getData().getData();
        // An empty dimStr gives an empty list, which makes setRatioData set the empty placeholder
        // on every row.
        List<String> dimList = changeDimStrToList(dimStr);
        setRatioData(dataList, yearOnYearDataList, dimList, clientApi.getMeasureField(), CommonConstants.DEFAULT_YEAR_ON_YEAR_FIELD, CommonConstants.DEFAULT_YEAR_ON_YEAR_DATA_FIELD);
    }

    /**
     * Same flow as yearOnYear. The comparison window keeps the original start, or the beginning of
     * the current year when it is blank, and moves only the end time back a month.
     */
    public static <T extends ApiQueryResp,R extends ApiQueryParams> void monthOnMonth(BaseResp<BaseApiQueryResp<T>> resp, String apiId,
        BaseApiQueryReq<R> req, String dimStr, Class<T> resultType, ClientApiModel clientApi, DsClient client) {
        if(null == resp || !resp.isSuccess() || null == resp.getData() || null == resp.getData().getData()) {
            log.error("can't cal month on month data,resp error or data is null,api|{},req|{},resp|{}", apiId, req, resp);
            return;
        }
        if(StringUtils.isBlank(clientApi.getMeasureField())) {
            log.error("can't cal month on month data, measure field or dim fields config is empty,api|{},req|{},clientApi|{}", apiId, req, clientApi);
            return;
        }

        //拷贝新的实体请求服务
        BaseApiQueryReq<R> copyReq = copyReq(req);

        //设置环比的开始时间和结束时间，结束时间取上个月的；
        setMonthOnMonthTime(copyReq.getParams(), clientApi.getStartTimeField(), clientApi.getEndTimeField());
        BaseResp<BaseApiQueryResp<T>> monthOnMonthResp = client.buildParamAndExecute(apiId, copyReq, resultType, clientApi);

        if(null == monthOnMonthResp || !monthOnMonthResp.isSuccess() || null == monthOnMonthResp.getData() || null == monthOnMonthResp.getData().getData()) {
            log.error("get month on month resp error or data is null,api|{},req|{},resp|{}", apiId, copyReq, monthOnMonthResp);
            return;
        }
        List<T> dataList = resp.getData().getData();
        List<T> monthOnMonthDataList = monthOnMonthResp.getData().getData();
        List<String> dimList = changeDimStrToList(dimStr);
        setRatioData(dataList, monthOnMonthDataList, dimList, clientApi.getMeasureField(), CommonConstants.DEFAULT_MONTH_ON_MONTH_FIELD, CommonConstants.DEFAULT_MONTH_ON_MONTH_DATA_FIELD);
    }

    /**
     * 封装同比/环比数据
     */
    public static  <T> void setRatioData(List<T> dataList, List<T> compareDataList, List<String> dimFields, String measureField, String ratioField, String dataField) {
        // With no rows, or no field to write the ratio into, there is nothing to fill.
        if(CollectionUtils.isEmpty(dataList) || StringUtils.isBlank(ratioField)) {
            return;
        }

        // Without comparison rows or dimension fields, rows cannot be matched, so each one is
        // marked with the empty placeholder.
        if(CollectionUtils.isEmpty(compareDataList) || CollectionUtils.isEmpty(dimFields)) {
            dataList.forEach(data -> ReflectUtil.setFieldValue(data, ratioField, CommonConstants.EMPTY_DATA_SHOW));
            return;
        }

        // Builds a key-to-row lookup from the comparison rows. If two comparison rows share a key,
        // the later one overwrites the earlier.
        Map<String, T> dimMapData = new HashMap<>();
        for(T data : compareDataList) {
            String dimValue = getDimValue(dimFields, data);
            dimMapData.put(dimValue, data);
        }
        for(T data : dataList) {
            String dimValue = getDimValue(dimFields, data);
            T compareData = dimMapData.get(dimValue);
            // An unmatched row gets only the placeholder ratio, and its dataField is left as it
            // was.
            if(null == compareData) {
                ReflectUtil.setFieldValue(data, ratioField, CommonConstants.EMPTY_DATA_SHOW);
            } else {
                Object v1 = ReflectUtil.getFieldValue(data, measureField);
                Object v2 = ReflectUtil.getFieldValue(compareData, measureField);
                // The comparison measure is stored as text whenever it is non-null, even if
                // calRatio then returns the placeholder.
                if(null != v2 && StringUtils.isNotBlank(dataField)) {
                    ReflectUtil.setFieldValue(data, dataField, String.valueOf(v2));
                }
                String ratio = calRatio(v1, v2);
                ReflectUtil.setFieldValue(data, ratioField, ratio);
            }
        }
    }

    /**
     * Returns (v1 - v2) / v2 as a percentage with two decimals. The division is rounded to 4
     * places and the result is scaled with HALF_UP. Example: v1=120, v2=100 gives sub 20, div
     * 0.2000, times 100 = 20.0000, so the result is "20.00".
     */
    public static String calRatio(Object v1, Object v2) {
        if(null == v1 || null == v2) {
            return CommonConstants.EMPTY_DATA_SHOW;
        }

        String v1Temp = String.valueOf(v1);
        String v2Temp = String.valueOf(v2);

        // When v2 is a percentage, both values lose their "%" and are divided by 100, even if v1
        // had no sign. Example: "12.5%" vs "10%" becomes 0.1250 vs 0.1000, sub 0.0250, div 0.2500,
        // so the result is "25.00".
        if(v2Temp.endsWith("%")) {
            v1Temp = v1Temp.replace("%", "");
            v2Temp = v2Temp.replace("%", "");
            // A zero base would make the division fail, so it yields the placeholder instead.
            if("0".equals(NumberUtil.toStr(new BigDecimal(v2Temp)))) {
                return CommonConstants.EMPTY_DATA_SHOW;
            }
            //如果后一个数字有百分号，则先转化成小数再做计算
            v1 = NumberUtil.div(v1Temp, "100", 4);
            v2 = NumberUtil.div(v2Temp, "100", 4);
        }
        // Repeats the zero check for values that never had a "%". A v2 that is not numeric makes
        // the BigDecimal constructor throw NumberFormatException.
        if("0".equals(NumberUtil.toStr(new BigDecimal(String.valueOf(v2))))) {
            return CommonConstants.EMPTY_DATA_SHOW;
        }
        String sub = NumberUtil.sub(new String[]{String.valueOf(v1), String.valueOf(v2)}).toString();
        // The check compares text, so only an unscaled zero difference returns "0". A zero
        // difference that keeps decimal places falls through to the division.
        if("0".equals(sub)) {
            return "0";
        }
        String div = NumberUtil.div(sub, String.valueOf(v2), 4).toString();
        return NumberUtil.mul(div, "100").setScale(2, RoundingMode.HALF_UP).toString();
    }

    /**
     * Joins the dimension values into one key, each preceded by "_", with null replaced by
     * EMPTY_DATA_CHAR. Example: region "east" and type "A" give "_east_A". A null value and a
     * value equal to that placeholder produce the same key.
     */
    public static <T> String getDimValue(List<String> dimFields, T t) {
        StringBuilder dimValue = new StringBuilder();
        for(String dimField : dimFields) {
            Object fieldValue = ReflectUtil.getFieldValue(t, dimField);
            dimValue.append("_");
            dimValue.append(null == fieldValue ? CommonConstants.EMPTY_DATA_CHAR : fieldValue);
        }
        return dimValue.toString();
    }

    /**
     * Copies the top-level request properties, then replaces params with a clone. The time setters
     * change that clone rather than the params object the caller holds. A clone failure is
     * rethrown unchecked.
     */
    public static <R extends ApiQueryParams> BaseApiQueryReq<R> copyReq(BaseApiQueryReq<R> req) {
        BaseApiQueryReq<R> copy = new BaseApiQueryReq<>();
        BeanUtil.copyProperties(req, copy);
        R params = req.getParams();
        try {
            // The unchecked cast relies on the clone having the same runtime type as the original
            // params.
            R clone = (R) params.clone();
            copy.setParams(clone);
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
        return copy;
    }

    /**
     * Moves both bounds back one year through DateUtils.lastYear. A blank start falls back to
     * getBeginOfYear(-1), and a blank end falls back to lastYear(-1). Field values are read as
     * text with String.valueOf before the shift.
     */
    public static <R> void setYearOnYearTime(R params, String startTimeField, String endTimeField) {
        Object startFieldValue = ReflectUtil.getFieldValue(params, startTimeField);
        Object endFieldValue = ReflectUtil.getFieldValue(params, endTimeField);
        String startDate = null == startFieldValue ? null : String.valueOf(startFieldValue);
        String endDate = null == endFieldValue ? null : String.valueOf(endFieldValue);
        String startTime = StringUtils.isBlank(startDate) ? DateUtils.getBeginOfYear(-1) : DateUtils.lastYear(startDate);
        ReflectUtil.setFieldValue(params, startTimeField, startTime);
        String endTime = StringUtils.isBlank(endDate) ? DateUtils.lastYear(-1) : DateUtils.lastYear(endDate);
        ReflectUtil.setFieldValue(params, endTimeField, endTime);
    }

    /**
     * Unlike the year-on-year shift, a start value that is present is written back unchanged. Only
     * the end is moved, through DateUtils.lastMonth, with the no-argument form used when it is
     * blank.
     */
    public static <R> void setMonthOnMonthTime(R params, String startTimeField, String endTimeField) {
        Object startFieldValue = ReflectUtil.getFieldValue(params, startTimeField);
        Object endFieldValue = ReflectUtil.getFieldValue(params, endTimeField);
        String startDate = null == startFieldValue ? null : String.valueOf(startFieldValue);
        String endDate = null == endFieldValue ? null : String.valueOf(endFieldValue);
        String startTime = StringUtils.isBlank(startDate) ? DateUtils.getBeginOfYear(0) : startDate;
        ReflectUtil.setFieldValue(params, startTimeField, startTime);
        String endTime = StringUtils.isBlank(endDate) ? DateUtils.lastMonth() : DateUtils.lastMonth(endDate);
        ReflectUtil.setFieldValue(params, endTimeField, endTime);
    }


    /**
     * Splits on commas without trimming, so "a, b" yields the field name " b". A null or empty
     * string gives a new empty list. Otherwise the list is fixed-size, because it comes from
     * Arrays.asList.
     */
    public static List<String> changeDimStrToList(String dimStr) {
        if(StringUtils.isEmpty(dimStr)) {
            return new ArrayList<>();
        }
        return Arrays.asList(dimStr.split(","));
    }
}
