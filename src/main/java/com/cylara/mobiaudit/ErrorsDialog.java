package com.cylara.mobiaudit;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;

import app.sync.ErrorEntry;
import localization.Localizer;

/** Lists sync errors, grouped by the profile they happened for. */
public class ErrorsDialog extends DialogFragment {

    public static ErrorsDialog newInstance(HashMap<String, ArrayList<ErrorEntry>> errors, String title) {
        // The messages are HTML; SyncTask heads each profile's errors with the profile's name.
        StringBuilder text = new StringBuilder();
        for (ArrayList<ErrorEntry> entries : errors.values()) {
            for (ErrorEntry entry : entries) {
                text.append(entry.getMessage()).append("<br>");
            }
            text.append("<br>");
        }
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("text", text.toString());
        ErrorsDialog d = new ErrorsDialog();
        d.setArguments(args);
        return d;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(Html.fromHtml(getArguments().getString("text")))
                .setPositiveButton(Localizer.getInstance().getString("button_ok"), null)
                .create();
    }
}
