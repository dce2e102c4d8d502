/*
 * Checked exception built from a TExceptionType, whose string value becomes both the standard
 * exception message and the detailMessage returned by getDetailMessage.
 */
package com.zentezo.helppoor.common.takephoto.model;

/***
 * 错误类支持
 * 用于takephoto发生错误时，提供的错误分类
 */

public class TException extends Exception {

    String detailMessage;

    public TException(TExceptionType exceptionType) {
        super(exceptionType.getStringValue());
        detailMessage = exceptionType.getStringValue();
    }

    public String getDetailMessage() {
        return detailMessage;
    }
}
