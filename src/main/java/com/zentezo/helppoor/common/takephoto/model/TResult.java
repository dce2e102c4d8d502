/*
 * Wraps a list made through of; getImages returns that very list, not a copy, so changes through
 * it reach every holder, and a null list stays null.
 */
package com.zentezo.helppoor.common.takephoto.model;

import java.util.ArrayList;

/**
 * 选图结果
 * The pictures picked in one go, handed to the compressor together.
 */

public class TResult {

    private ArrayList<TImage> images;

    private TResult(ArrayList<TImage> images) {
        this.images = images;
    }

    public static TResult of(ArrayList<TImage> images) {
        return new TResult(images);
    }

    public ArrayList<TImage> getImages() {
        return images;
    }
}
