package com.zentezo.helppoor.common.takephoto.app;

/**
 * 拍照/选图入口
 * The gathering and feedback screens hold a TakePhoto only as a type: picking and taking photos
 * runs through PhotoPickerActivity, so no operation is declared here.
 */

public interface TakePhoto {
}
