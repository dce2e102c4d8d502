package com.zentezo.helppoor.event;

/**
 * 结束采集界面事件
 */
public class FinishFactoryEvent {

    /**
     * 是否需要结束采集界面
     */
    public boolean isFinish;

}
