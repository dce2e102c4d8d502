/*
 * Carries one public boolean flag, isClear, set by the constructor.
 */
package com.zentezo.helppoor.event;

public class CleanPhotoEvent {
    public boolean isClear;
    public CleanPhotoEvent(boolean isClear) {
        this.isClear=isClear;
    }
}
