/*
 * Serializable pair of a picture type and the number of pictures of that type. It is used as the
 * list element of pictures_count in both family entities.
 */
package com.zentezo.helppoor.entity;

import java.io.Serializable;

public class PicturesCountEntity implements Serializable{
    private int count;
    private int pictureType;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getPictureType() {
        return pictureType;
    }

    public void setPictureType(int pictureType) {
        this.pictureType = pictureType;
    }
}
