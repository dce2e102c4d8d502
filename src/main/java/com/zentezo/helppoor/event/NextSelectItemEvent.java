/*
 * Carries one boolean, isNextMerber, taken straight from the constructor argument.
 */
package com.zentezo.helppoor.event;

public class NextSelectItemEvent {


    /**
     * 是否需要显示选择成员信息
     */
    public boolean isNextMerber;

    public NextSelectItemEvent(boolean isNextMerber) {
        this.isNextMerber=isNextMerber;
    }
}
