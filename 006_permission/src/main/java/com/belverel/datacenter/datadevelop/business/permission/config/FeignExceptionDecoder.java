/*
 * Turns Feign error responses into exceptions. For status 500 or 417 with a body, it reads the
 * body as JSON and wraps its message field in a BusinessException. Any other status, or a body
 * that fails to read or parse, falls back to Feign's default decoder.
 */
package com.belverel.datacenter.datadevelop.business.permission.config;

import com.alibaba.fastjson.JSONObject;
import com.belverel.datacenter.datadevelop.business.springboot.exception.BusinessException;

import feign.Response;
import feign.Util;
import feign.codec.ErrorDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
@Primary
public class FeignExceptionDecoder implements ErrorDecoder {
    private static final Logger log = LoggerFactory.getLogger(FeignExceptionDecoder.class);

    @Override
    public Exception decode(String methodKey, Response response) {
        if ((response.status() == 500 || response.status()==417) && response.body() != null) {
            try {
                String body = Util.toString(response.body().asReader());
                JSONObject responseBody = JSONObject.parseObject(body);
                // A body without a message field gives a BusinessException with a null message.
                String message = responseBody.getString("message");
                return new BusinessException(message);
            } catch (Exception e) {
                // Failures are only logged, so control falls through and the default decoder still
                // produces an exception.
                log.error("error for FeignExceptionDecoder:" + e);
            }
        }
        return new ErrorDecoder.Default().decode(methodKey, response);
    }
}
