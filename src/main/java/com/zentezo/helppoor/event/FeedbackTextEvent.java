/*
 * Wraps one String, text, stored exactly as the constructor receives it.
 */
package com.zentezo.helppoor.event;

public class FeedbackTextEvent {
    public String text;
    public FeedbackTextEvent(String text) {
        this.text=text;
    }
}
