package com.cylara.mobiaudit;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.sync.ErrorEntry;
import localization.Localizer;

/** Lists sync errors, grouped by the profile they happened for. */
public class ErrorsDialog extends DialogFragment {

    public static ErrorsDialog newInstance(HashMap<String, ArrayList<ErrorEntry>> errors, String title) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, ArrayList<ErrorEntry>> e : errors.entrySet()) {
            text.append(e.getKey()).append('\n');
            for (ErrorEntry entry : e.getValue()) {
                text.append(" - ").append(entry.getMessage()).append('\n');
            }
        }
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("text", text.toString().trim());
        ErrorsDialog d = new ErrorsDialog();
        d.setArguments(args);
        return d;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("text"))
                .setPositiveButton(Localizer.getInstance().getString("button_ok"), null)
                .create();
    }
}
