package com.cylara.mobiaudit.survey;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.R;

import localization.Localizer;

/**
 * Two-option source dialog. Both buttons share one listener that switches on the view id, so the
 * listener must be set before the view is created.
 */
public class AudioSourceDialogFragment extends DialogFragment {

    View.OnClickListener clickListener;
    private boolean showIcons;

    private String getMyString(String key) {
        return Localizer.getInstance().getString(key);
    }


    private void applyIcons(View dialogView) {

        if (showIcons) {

            ImageView imageLeft = (ImageView) dialogView.findViewById(R.id.id_alt);
            imageLeft.setImageDrawable(getResources().getDrawable(R.drawable.patterns));

            ImageView imageRight = (ImageView) dialogView.findViewById(R.id.id_beta);
            imageRight.setImageDrawable(getResources().getDrawable(R.drawable.legacy_icon_camera));
        }
    }

    private void setupLayoutStrings(View dialogView) {

        TextView checkRight = (TextView) dialogView.findViewById(R.id.lbl_capture);
        checkRight.setText(getMyString("source_type_new"));

        TextView checkLeft = (TextView) dialogView.findViewById(R.id.lbl_choose);

        checkLeft.setText(getMyString("source_type_existing"));

    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setShowIcons(boolean showIcons) {
        this.showIcons = showIcons;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // The Localizer and resources are used afterwards, so the app is initialized in both
        // callbacks.
        AppContext.noteUserActivity();

        Dialog dialog = new AppCompatDialog(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
        View container = dialog.findViewById(R.id.title);
        // The dialog's own title view is hidden when present.
        if (container != null) {
            container.setVisibility(View.GONE);
        }

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AppContext.noteUserActivity();
        setCancelable(true);

        final View dialogView = inflater.inflate(R.layout.audio_source_dialog, container, false);


        LinearLayout choice = (LinearLayout) dialogView.findViewById(
                R.id.btn_capture
        );
        // This is the capture button, R.id.btn_capture.
        choice.setOnClickListener(clickListener);

        LinearLayout capture = (LinearLayout) dialogView.findViewById(
                R.id.btn_choose
        );
        capture.setOnClickListener(clickListener);

        setupLayoutStrings(dialogView);

        applyIcons(dialogView);

        getDialog().setTitle(getMyString("title_source_type"));

        return dialogView;
    }

    /**
     * The click listener is not saved, and it exists only on the instance it was set on.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
