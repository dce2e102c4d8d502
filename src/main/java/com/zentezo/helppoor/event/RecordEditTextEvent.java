/*
 * Holds one string of edited content, set by the constructor and read via getEditContent.
 */
package com.zentezo.helppoor.event;

public class RecordEditTextEvent {
    public String editContent;

    public RecordEditTextEvent(String editContent) {
        this.editContent = editContent;
    }

    public String getEditContent() {
        return editContent;
    }
}
