/*
 * Carries a search key string passed in at construction, stored unchanged.
 */
package com.zentezo.helppoor.event;

public class SearchContactEvent {
    public String key;

    public SearchContactEvent(String key) {
        this.key = key;
    }
}
