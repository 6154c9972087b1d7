/*
 * Turns exceptions thrown while handling a request into ResultVO bodies built by ResultVOUtil, and
 * logs each exception first. Spring picks the handler whose exception type is closest to the
 * thrown one, so the Exception handler only gets what no narrower handler matches. Four handlers
 * also set the HTTP status (400, 403, 405, 415); the others leave the status unset here.
 */
package com.belverel.datacenter.datadevelop.business.springboot.exception;

import com.belverel.datacenter.datadevelop.business.util.model.ResultVO;
import com.belverel.datacenter.datadevelop.business.util.utils.ResultVOUtil;

import feign.RetryableException;

import java.nio.file.AccessDeniedException;
import java.sql.SQLException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.validation.ObjectError;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * @description: 默认全局异常处理
 */
@ResponseBody
@ControllerAdvice
public class DefaultExceptionAdvice {

    private static final Logger log = LoggerFactory.getLogger(DefaultExceptionAdvice.class);

    /**
     * 400 - Bad Request
     */
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ExceptionHandler(IllegalArgumentException.class)
    public ResultVO badRequestException(IllegalArgumentException e) {
        log.error("400:参数解析失败", e);
        return ResultVOUtil.error("参数解析失败");
    }

    /**
     * 403 - Access Denied
     */
    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ExceptionHandler(AccessDeniedException.class)
    public ResultVO badMethodExpressException(AccessDeniedException e) {
        // This catches java.nio.file.AccessDeniedException, a file-system error, as the import
        // shows; it does not match access-denied types of the same simple name from other
        // packages.
        log.error("403:访问被拒绝", e);
        return ResultVOUtil.error("访问被拒绝");
    }

    /**
     * 405 - Method Not Allowed
     */
    @ResponseStatus(HttpStatus.METHOD_NOT_ALLOWED)
    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public ResultVO handleHttpRequestMethodNotSupportedException(HttpRequestMethodNotSupportedException e) {
        log.error("405:不支持的请求类型", e);
        return ResultVOUtil.error("不支持的请求类型");
    }

    /**
     * 415 - Unsupported Media Type
     */
    @ResponseStatus(HttpStatus.UNSUPPORTED_MEDIA_TYPE)
    @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
    public ResultVO handleHttpMediaTypeNotSupportedException(HttpMediaTypeNotSupportedException e) {
        log.error("415:不支持当前媒体类型", e);
        return ResultVOUtil.error("不支持当前媒体类型");
    }

    /**
     * 处理sql语句异常
     */
    @ExceptionHandler(SQLException.class)
    public ResultVO handleSQLException(SQLException e) {
        // The SQL detail goes only to the log, and the client gets a fixed text.
        log.error("SQL语句执行异常", e);
        return ResultVOUtil.error("SQL语句执行异常");
    }

    /**
     * 处理参数绑定异常
     */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResultVO handleMethodArgumentException(MethodArgumentNotValidException e) {
        // Only the message is logged here, without the stack trace.
        log.error("参数绑定异常,e|{}", e.getMessage());
        // Each field or object error's default message is joined with semicolons; for example, the
        // failed constraints "name empty" and "age too small" give "name empty;age too small". A
        // null default message is joined as the text "null".
        String message = e.getBindingResult().getAllErrors().stream().map(ObjectError::getDefaultMessage).collect(Collectors.joining(";"));
        return ResultVOUtil.error(message);
    }


    /**
     * 处理自定义业务异常
     */
    @ExceptionHandler(BusinessException.class)
    public ResultVO handleException(BusinessException e) {
        log.error("业务操作异常", e);
        // isEmpty covers both a null and an empty message. Those cases get the generic text
        // through the one-argument error call, while a non-empty message goes out with code 333.
        if (StringUtils.isEmpty(e.getMessage())) {
            String message = "业务操作异常";
            return ResultVOUtil.error(message);
        }
        return ResultVOUtil.error(333, e.getMessage());
    }

    /**
     * 处理服务器访问异常
     */
    @ExceptionHandler(RetryableException.class)
    public ResultVO handleException(RetryableException e) {
        // Feign raises RetryableException for failed remote calls such as connection errors. The
        // client gets a fixed hint to check the target address, not the cause.
        log.error("服务器业务异常,访问error", e);
        String message = "请求访问地址异常,请检查访问地址";
        return ResultVOUtil.error(message);
    }


    /**
     * 处理全局异常
     */
    @ExceptionHandler(Exception.class)
    public ResultVO handleException(Exception e) {
        // Fallback for any exception not matched above, including other runtime exceptions; the
        // client sees only a fixed message and the details stay in the log.
        log.error("服务器业务异常", e);
        String message = "服务器业务异常";
        return ResultVOUtil.error(message);
    }
}
