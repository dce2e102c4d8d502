/*
 * Carries one boolean; the constructor's isShow argument becomes the showBack field.
 */
package com.zentezo.helppoor.event;

/**
 * 更新返回按钮显示和隐藏
 */
public class UpdateBackEvent {

    /**
     * 是否显示
     */
    public boolean showBack;

    public  UpdateBackEvent(boolean isShow){
        this.showBack=isShow;
    }

}
