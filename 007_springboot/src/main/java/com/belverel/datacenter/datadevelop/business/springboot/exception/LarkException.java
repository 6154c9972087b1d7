/*
 * Unchecked exception holding just a message; the global advice handles it through its generic
 * Exception handler.
 */
package com.belverel.datacenter.datadevelop.business.springboot.exception;

public class LarkException extends RuntimeException {
    public LarkException(String message) {
        super(message);
    }
}
