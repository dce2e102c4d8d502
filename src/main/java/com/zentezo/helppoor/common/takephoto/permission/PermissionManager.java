package com.zentezo.helppoor.common.takephoto.permission;

/**
 * 权限管理
 * Holds the permission outcome type that InvokeListener returns.
 */

public class PermissionManager {

    /**
     * Outcome of a permission request. No outcome is named anywhere in the app yet.
     */
    public enum TPermissionType {
    }
}
