/*
 * Carries edited text in a public field, also readable through getEditContent.
 */
package com.zentezo.helppoor.event;

public class FundEditTextEvent {
    public String editContent;

    public FundEditTextEvent(String editContent) {
        this.editContent = editContent;
    }

    public String getEditContent() {
        return editContent;
    }
}
