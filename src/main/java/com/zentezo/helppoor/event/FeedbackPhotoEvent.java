/*
 * Wraps one File reference given to the constructor, stored as passed.
 */
package com.zentezo.helppoor.event;

import java.io.File;

public class FeedbackPhotoEvent {
    public File file;
    public FeedbackPhotoEvent(File file) {
        this.file=file;
    }
}
