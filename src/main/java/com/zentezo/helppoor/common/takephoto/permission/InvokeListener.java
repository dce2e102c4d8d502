/*
 * Callback that takes an InvokeParam and returns a PermissionManager.TPermissionType.
 */
package com.zentezo.helppoor.common.takephoto.permission;

import com.zentezo.helppoor.common.takephoto.model.InvokeParam;

/**
 * 动态权限申请回调
 */

public interface InvokeListener {
    PermissionManager.TPermissionType invoke(InvokeParam invokeParam);
}
