/*
 * Builds a confirm/cancel AlertDialog from strings stored in the fragment's arguments, so they are
 * kept when the fragment is recreated. The click listener and tag are static, so the last
 * setListener or setTag call applies to every confirm dialog shown afterwards. Cancel only
 * dismisses.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A question with a confirm and a cancel button. The listener and the tag are shared by all
 * confirm dialogs; the listener is called for the confirm button only.
 */
public class ConfirmDialog extends DialogFragment {
    /**
     * Static, so it outlives the fragment and is replaced by the next setListener call.
     */
    private static DialogInterface.OnClickListener listener;
    private static String currentTag;

    public static ConfirmDialog newInstance() {
        ConfirmDialog d = new ConfirmDialog();
        d.setArguments(new Bundle());
        return d;
    }

    public static void setListener(DialogInterface.OnClickListener l) {
        listener = l;
    }

    public static void setTag(String tag) {
        currentTag = tag;
    }

    public static String getCurrentTag() {
        return currentTag;
    }

    public void setTitle(String title) {
        // getArguments() is null unless the dialog came from newInstance, so these setters need
        // that factory.
        getArguments().putString("title", title);
    }

    public void setMessage(String message) {
        getArguments().putString("message", message);
    }

    public void setPositiveText(String text) {
        getArguments().putString("positive", text);
    }

    public void setNegativeText(String text) {
        getArguments().putString("negative", text);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle a = getArguments();
        return new AlertDialog.Builder(requireActivity())
                .setTitle(a.getString("title"))
                .setMessage(a.getString("message"))
                .setPositiveButton(a.getString("positive", "OK"), (dialog, which) -> {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                })
                .setNegativeButton(a.getString("negative", "Cancel"), null)
                .create();
    }
}
