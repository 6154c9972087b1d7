/*
 * Unchecked business exception whose message is either given directly or taken from a
 * CommonError's getMessage.
 */
package com.belverel.datacenter.datadevelop.business.springboot.exception;

import com.belverel.datacenter.datadevelop.business.util.enums.CommonError;

/**
 * @description: 业务异常
 */
public class BusinessException extends RuntimeException {

    public BusinessException(String message) {
        super(message);
    }

    public BusinessException(CommonError commonError) {
        super(commonError.getMessage());
    }
}
