/*
 * Factory methods for ResultVO: success sets code 200, the message "success" and the payload,
 * while the error forms set only a code and a message and leave data null, with the code
 * defaulting to 500 or taken from a CommonError.
 */
package com.belverel.datacenter.datadevelop.business.util.utils;

import com.belverel.datacenter.datadevelop.business.util.enums.CommonError;
import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;

/**
 * @Description : 接口统一返回结果工具类
 */
public class ResultVOUtil {

    /**
     * 成功返回码
     */
    public static final Integer SUCCESS_CODE = 200;

    /**
     * 失败返回码
     */
    public static final Integer ERROR_CODE = 500;

    public static <T> ResultVO<T> success(T data) {
        ResultVO<T> resultVO = new ResultVO<>();
        resultVO.setCode(SUCCESS_CODE);
        resultVO.setMsg("success");
        resultVO.setData(data);
        return resultVO;
    }

    public static <T> ResultVO<T> success() {
        return success(null);
    }

    public static <T> ResultVO<T> error(Integer code, String msg) {
        ResultVO<T> resultVO = new ResultVO<>();
        resultVO.setCode(code);
        resultVO.setMsg(msg);
        return resultVO;
    }

    public static <T> ResultVO<T> error(String msg) {
        return error(ERROR_CODE, msg);
    }

    /**
     * E.g. GRAMMAR_ERROR yields code 1001 with its message, and isSuccess reports it as failed
     * because it is not 200.
     */
    public static <T> ResultVO<T> error(CommonError commonError) {
        return error(commonError.getCode(), commonError.getMessage());
    }
}
