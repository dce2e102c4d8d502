/*
 * Serializable options holder whose fixed serialVersionUID keeps stored instances readable across
 * compatible class changes.
 */
package com.zentezo.helppoor.common.takephoto.model;

import java.io.Serializable;

/**
 * LUBan 压缩配置类
 */

public class LuBanOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    public LuBanOptions() {
    }
}
