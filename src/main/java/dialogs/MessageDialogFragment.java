/*
 * Shows a confirm/cancel alert whose Confirm button stays disabled until its checkbox is ticked.
 * newInstance packs the five texts into the fragment's arguments, and onCreateDialog reads them
 * back, so a recreated fragment rebuilds the same dialog. Each button reports to the target
 * fragment if it implements MessageDialogListener; otherwise a press only closes the dialog.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * A confirmation with a checkbox that must be ticked before Confirm can be pressed. The answer
 * goes to the target fragment, a MessageDialogListener.
 */
public class MessageDialogFragment extends DialogFragment {

    public interface MessageDialogListener {
        void onConfirmed(MessageDialogFragment dialog);

        void onCancelled(MessageDialogFragment dialog);
    }

    /**
     * The texts go in a Bundle rather than in fields because the framework recreates fragments
     * through the no-argument constructor and restores only the arguments.
     */
    public static MessageDialogFragment newInstance(String title, String message, String confirmText,
                                                    String cancelText, String checkboxText) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("confirm", confirmText);
        args.putString("cancel", cancelText);
        args.putString("checkbox", checkboxText);
        MessageDialogFragment f = new MessageDialogFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * The target is looked up on every press rather than cached, so a target set after creation is
     * still found; a target of another type gives null.
     */
    private MessageDialogListener listener() {
        Fragment target = getTargetFragment();
        return target instanceof MessageDialogListener ? (MessageDialogListener) target : null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle a = getArguments();
        final CheckBox check = new CheckBox(requireContext());
        check.setText(a.getString("checkbox"));
        check.setTag("confirm");
        final AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(a.getString("title"))
                .setMessage(a.getString("message"))
                .setView(check)
                .setPositiveButton(a.getString("confirm"), (d, w) -> {
                    // The alert dismisses itself after either button, so the listener is only told
                    // which one was pressed.
                    if (listener() != null) {
                        listener().onConfirmed(this);
                    }
                })
                .setNegativeButton(a.getString("cancel"), (d, w) -> {
                    if (listener() != null) {
                        listener().onCancelled(this);
                    }
                })
                .create();
        // The buttons exist only once the dialog is shown, so Confirm is disabled and the checkbox
        // wired here; unticking the box disables Confirm again.
        dialog.setOnShowListener(d -> {
            Button confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            confirm.setEnabled(false);
            check.setOnCheckedChangeListener((b, checked) -> confirm.setEnabled(checked));
        });
        return dialog;
    }
}
