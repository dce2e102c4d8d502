/*
 * Carries one boolean; the constructor's isNextMerber argument is stored in isLastMerber.
 */
package com.zentezo.helppoor.event;

/**
 * 下一步包含家庭成员的事件
 */
public class NextMemberEvent {


    /**
     * 是否需要显示选择成员信息
     */
    public boolean isLastMerber;

    public NextMemberEvent(boolean isNextMerber) {
        this.isLastMerber=isNextMerber;
    }
}
