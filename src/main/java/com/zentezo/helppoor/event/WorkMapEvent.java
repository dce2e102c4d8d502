/*
 * Carries one boolean; the constructor's isSwitch argument is stored as isSwitch2Map.
 */
package com.zentezo.helppoor.event;

public class WorkMapEvent {

    public boolean isSwitch2Map;

    public WorkMapEvent(boolean isSwitch) {
        this.isSwitch2Map=isSwitch;
    }
}
