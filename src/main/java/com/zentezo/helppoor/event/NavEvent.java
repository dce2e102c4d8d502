/*
 * Carries one int type from the constructor; its values aren't constrained here.
 */
package com.zentezo.helppoor.event;

public class NavEvent {

    public int type;

    public NavEvent(int type){
        this.type = type;
    }
}
