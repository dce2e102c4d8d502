/*
 * Carries one int type from the constructor, with no range checks.
 */
package com.zentezo.helppoor.event;

public class SendMessageToAllEvent {

    public int type;

    public SendMessageToAllEvent(int type){
        this.type = type;
    }
}
