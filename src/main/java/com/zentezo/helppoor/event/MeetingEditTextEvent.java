/*
 * Holds one string of edited content, set at construction and returned by getEditContent.
 */
package com.zentezo.helppoor.event;

public class MeetingEditTextEvent {
    public String editContent;

    public MeetingEditTextEvent(String editContent) {
        this.editContent = editContent;
    }

    public String getEditContent() {
        return editContent;
    }
}
