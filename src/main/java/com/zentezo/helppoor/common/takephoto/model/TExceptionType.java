/*
 * Each constant passes its message text to the constructor, which keeps it for getStringValue; the
 * non-private field can also be read in this package.
 */
package com.zentezo.helppoor.common.takephoto.model;

/**
 * takephoto 错误类型
 * Each type carries the text that TException uses as its message. No type is named anywhere in
 * the app yet.
 */

public enum TExceptionType {
    ;

    String stringValue;

    TExceptionType(String stringValue) {
        this.stringValue = stringValue;
    }

    public String getStringValue() {
        return stringValue;
    }
}
