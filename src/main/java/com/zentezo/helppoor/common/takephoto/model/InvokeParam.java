package com.zentezo.helppoor.common.takephoto.model;

/**
 * 动态权限申请参数
 * Passed to InvokeListener.invoke; the app reads nothing from it.
 */

public class InvokeParam {
}
