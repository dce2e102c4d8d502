/*
 * Wraps a single isClear boolean passed to the constructor; no other state.
 */
package com.zentezo.helppoor.event;

public class CleanTextEvent {
    public boolean isClear;
    public CleanTextEvent(boolean isClear) {
        this.isClear=isClear;
    }
}
