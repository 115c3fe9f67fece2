/*
 * A checked exception that wraps the cause that made a saved view state unreadable.
 */
package com.cylara.mobiaudit.sync.dao;

/** A survey whose saved view state cannot be read. */
public class CorruptedViewStateException extends Exception {
    public CorruptedViewStateException(Throwable cause) {
        super(cause);
    }
}
