/*
 * Built only through of with the source path, which never changes afterwards; the compressed path
 * is filled in later through setCompressPath, and both paths are written when the object is
 * serialized.
 */
package com.zentezo.helppoor.common.takephoto.model;

import java.io.Serializable;

/**
 * 图片
 * One picked picture: the path it was picked from and, once compressed, the path of the
 * compressed copy.
 */

public class TImage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String originalPath;
    private String compressPath;

    private TImage(String path) {
        this.originalPath = path;
    }

    public static TImage of(String path) {
        return new TImage(path);
    }

    public String getOriginalPath() {
        return originalPath;
    }

    /**
     * Null until the picture has been compressed.
     */
    public String getCompressPath() {
        return compressPath;
    }

    /**
     * Null is accepted and makes getCompressPath return null again.
     */
    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }
}
