/*
 * Builds a one-button AlertDialog from strings stored in the fragment's arguments, so they survive
 * recreation. The setters need the Bundle that newInstance installs.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/** A message with one button; an exception, when given, adds its message below the text. */
public class MessageDialog extends DialogFragment {

    public static MessageDialog newInstance() {
        MessageDialog d = new MessageDialog();
        d.setArguments(new Bundle());
        return d;
    }

    public void setTitle(String title) {
        getArguments().putString("title", title);
    }

    public void setMessage(String message) {
        getArguments().putString("message", message);
    }

    public void setButtonText(String text) {
        getArguments().putString("button", text);
    }

    public void setException(Exception e) {
        // Stores only the exception's message text; an exception without a message adds nothing.
        if (e != null && e.getMessage() != null) {
            getArguments().putString("detail", e.getMessage());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle a = getArguments();
        String message = a.getString("message");
        if (a.getString("detail") != null) {
            // The detail follows after a blank line: the message Sync failed with the detail
            // timeout shows as Sync failed, a blank line, then timeout.
            message = message + "\n\n" + a.getString("detail");
        }
        // Missing button text falls back to OK; the button only dismisses.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(a.getString("title"))
                .setMessage(message)
                .setPositiveButton(a.getString("button", "OK"), null)
                .create();
    }
}
