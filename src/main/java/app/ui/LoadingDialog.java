/*
 * Shows an indeterminate ProgressDialog in two ways, both through spinner. showProgressDialog
 * builds and shows one at once for the caller to dismiss. The fragment form builds the same
 * spinner from its message when the fragment manager asks for it.
 */
package app.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/** A spinner with a message while work runs. */
public class LoadingDialog extends DialogFragment {
    private String message;

    /**
     * Must be set before the dialog is created, because onCreateDialog reads it once.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /** Shows a spinner with the message over the activity at once. */
    public static ProgressDialog showProgressDialog(android.app.Activity activity, String message) {
        ProgressDialog d = spinner(activity, message);
        d.show();
        return d;
    }

    private static ProgressDialog spinner(android.content.Context context, String message) {
        ProgressDialog d = new ProgressDialog(context);
        d.setIndeterminate(true);
        d.setMessage(message);
        return d;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return spinner(requireActivity(), message);
    }
}
