/*
 * Unchecked exception that carries a numeric code beside its message, such as 404 for a missing
 * config.
 */
package com.af.v4.system.common.core.exception;

public class ServiceException extends RuntimeException {

    private final Integer code;

    public ServiceException(String message, Integer code) {
        super(message);
        this.code = code;
    }

    public Integer getCode () {
        return code;
    }
}
