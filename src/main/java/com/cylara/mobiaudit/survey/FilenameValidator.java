/*
 * Rejects filenames containing characters that are not allowed here and defers the error message.
 * validateFilename marks a pending error and throws InvalidFilenameException. A later
 * showPendingError call shows one localized message dialog and clears the mark, using the given
 * activity's fragment manager.
 */
package com.cylara.mobiaudit.survey;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.MessageDialog;
import localization.Localizer;

public class FilenameValidator {
    private final AppCompatActivity activity;
    private boolean hasPendingError;

    public FilenameValidator(AppCompatActivity activity) {
        this.activity = activity;
    }

    private String localize(String key) {
        return Localizer.getInstance().getString(key);
    }

    /**
     * Null counts as valid. Example: " a.jpg" fails for its leading space, "a:b.jpg" fails for the
     * colon, while "a b.jpg" passes.
     */
    public static boolean isInvalidFilename(String filename) {
        if (filename == null) {
            return false;
        }
        return filename.startsWith(" ")
                || filename.contains("\\")
                || filename.contains("/")
                || filename.contains(":")
                || filename.contains("?")
                || filename.contains("'")
                || filename.contains("\"")
                || filename.contains("<")
                || filename.contains(">")
                || filename.contains("|")
                || filename.contains("*");
    }

    private void showInvalidFilenameDialog() {
        MessageDialog dialog = MessageDialog.newInstance();
        dialog.setTitle(localize("R.string.title_error"));
        dialog.setMessage(localize("ma_attachment_invalid_filename"));
        dialog.setButtonText(localize("ma_button_ok"));
        dialog.show(activity.getSupportFragmentManager(), "InvalidFilename");
    }

    /**
     * Shows the dialog at most once for each flagged failure; further calls with no new failure do
     * nothing.
     */
    public void showPendingError() {
        if (hasPendingError) {
            hasPendingError = false;
            showInvalidFilenameDialog();
        }
    }

    /**
     * The flag is set before the throw, so a caller that catches the exception can show the
     * message later through showPendingError.
     */
    public void validateFilename(String filename) {
        if (isInvalidFilename(filename)) {
            hasPendingError = true;
            throw new InvalidFilenameException();
        }
    }
}
