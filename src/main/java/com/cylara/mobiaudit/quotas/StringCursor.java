/*
 * Wraps a single string as a one-row, one-column cursor named "value", for callers that expect a
 * Cursor.
 */
package com.cylara.mobiaudit.quotas;

import android.database.MatrixCursor;

/** A cursor of one row with one text column: a quota call's answer. */
public class StringCursor extends MatrixCursor {
    public StringCursor(String value) {
        super(new String[] {"value"}, 1);
        addRow(new Object[] {value});
    }
}
