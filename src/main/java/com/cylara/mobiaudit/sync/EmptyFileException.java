/*
 * An IOException for an attachment file that has no content.
 */
package com.cylara.mobiaudit.sync;

/** An attachment file with no content. */
public class EmptyFileException extends java.io.IOException {
    public EmptyFileException(String message) {
        super(message);
    }
}
