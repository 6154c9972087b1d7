/*
 * Translates field values in JSON responses from controller methods marked with FieldCast. Spring
 * passes each handler's return value here before the message converter serializes it. A successful
 * ResultVO's data goes through IExchangeFieldService.dataCast, and any other body is written
 * unchanged.
 */
package com.belverel.datacenter.datadevelop.business.cast.config;

import com.belverel.datacenter.datadevelop.business.cast.annotation.FieldCast;
import com.belverel.datacenter.datadevelop.business.cast.service.IExchangeFieldService;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.datacenter.datadevelop.business.util.utils.ResultVOUtil;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@ControllerAdvice
@ResponseBody
public class FieldCastWriter implements ResponseBodyAdvice {

    private static final Logger log = LoggerFactory.getLogger(FieldCastWriter.class);

    @Autowired
    private IExchangeFieldService exchangeFieldService;

    /**
     * Returning true for every return type and converter makes Spring call beforeBodyWrite on all
     * responses, so the FieldCast check is done there instead.
     */
    @Override
    public boolean supports(MethodParameter returnType, Class converterType) {
        //return请求方法是否需要转换
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType,
                                  Class selectedConverterType, ServerHttpRequest request, ServerHttpResponse response) {

        // A null body has nothing to translate, and the early return also skips the log line
        // below.
        if(null == body){
            return body;
        }

        //在通过converter写入流之前回调
        log.info("interface request end before body write");

        Method method = returnType.getMethod();

        //判断是否有转换注解
        if (method.isAnnotationPresent(FieldCast.class)
                && body instanceof ResultVO
                && ((ResultVO) body).isSuccess()
                && null != ((ResultVO) body).getData()) {

            Object data = exchangeFieldService.dataCast(((ResultVO) body).getData());
            // The response is rebuilt from the converted data alone through ResultVOUtil.success
            // rather than by updating the original ResultVO.
            return ResultVOUtil.success(data);
        }
        return body;
    }
}
