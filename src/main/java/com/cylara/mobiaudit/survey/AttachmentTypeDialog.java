/*
 * Shows a dialog offering audio, image and video attachment rows, hiding each row whose allow flag
 * in the configured settings is false. configure() stores the click and cancel listeners, three
 * labels and the settings. onCreateView then inflates the layout and wires every visible row to
 * the stored click listener. When exactly one type is allowed, it calls that listener at once with
 * a throwaway view carrying that row's id. Cancelling runs the fragment's own cancel handling and
 * then the stored cancel listener; the three labels are not displayed here and are read back
 * through the getters.
 */
package com.cylara.mobiaudit.survey;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.dao.CaptureAttachmentSettings;

import localization.Localizer;

/**
 * Lets the user pick an audio, image or video attachment. configure() must run before the view is
 * created; a dialog the system recreates without it closes at once.
 */
public class AttachmentTypeDialog
extends DialogFragment implements View.OnClickListener {
    /**
     * Null until configure() runs; onCreateView takes null to mean the fragment was recreated
     * without configuration and dismisses itself.
     */
    private CaptureAttachmentSettings settings;
    /**
     * Shared by all three rows and by the one-type shortcut, so it must tell the choice apart by
     * the view id: attachment_audio, attachment_image or attachment_video.
     */
    View.OnClickListener clickListener;
    DialogInterface.OnCancelListener cancelListener;
    String primaryLabel;
    String secondaryLabel;
    String tertiaryLabel;

    private String getMyString(String key) {
        return Localizer.getInstance().getString(key);
    }

    /**
     * Sets the row captions from localized keys; the view must come from dialog_attachment_type,
     * since a missing id makes findViewById return null and the setText call throws.
     */
    private void setupLayoutStrings(View view) {
        ((TextView)view.findViewById(R.id.attachment_image_label)).setText(this.getMyString("filetype_image"));
        ((TextView)view.findViewById(R.id.attachment_audio_label)).setText(this.getMyString("filetype_audio"));
        ((TextView)view.findViewById(R.id.attachment_video_label)).setText(this.getMyString("filetype_video"));
    }

    public String getTertiaryLabel() {
        return this.tertiaryLabel;
    }

    public String getSecondaryLabel() {
        return this.secondaryLabel;
    }

    public String getPrimaryLabel() {
        return this.primaryLabel;
    }

    /**
     * Must run before the dialog is shown; onSaveInstanceState stores none of these values, so
     * after the system recreates the fragment they are all null.
     */
    public void configure(View.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener, String primaryLabel, String secondaryLabel, String tertiaryLabel, CaptureAttachmentSettings settings) {
        this.clickListener = listener;
        this.cancelListener = onCancelListener;
        this.primaryLabel = primaryLabel;
        this.secondaryLabel = secondaryLabel;
        this.tertiaryLabel = tertiaryLabel;
        this.settings = settings;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppContext.noteUserActivity();
        AppCompatDialog dialog = new AppCompatDialog(this.getActivity(), R.style.AttachmentDialogTheme);
        // The title view is hidden only when the themed dialog has one; a null lookup is skipped.
        View titleBar = dialog.findViewById(R.id.title);
        if (titleBar != null) {
            titleBar.setVisibility(View.GONE);
        }
        return dialog;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The fragment's own cancel handling runs before the caller's listener; a null listener is
        // simply not called.
        super.onCancel(dialog);
        if (this.cancelListener != null) {
            this.cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppContext.noteUserActivity();
        if (this.settings == null) {
            // Dismisses even if the host's state is already saved; the null view leaves the dialog
            // empty until it closes.
            this.dismissAllowingStateLoss();
            return null;
        }
        this.setCancelable(true);
        View view = inflater.inflate(R.layout.dialog_attachment_type, container, false);
        this.setupLayoutStrings(view);
        LinearLayout audio = (LinearLayout)view.findViewById(R.id.attachment_audio);
        audio.setOnClickListener(this.clickListener);
        LinearLayout image = (LinearLayout)view.findViewById(R.id.attachment_image);
        image.setOnClickListener(this.clickListener);
        LinearLayout video = (LinearLayout)view.findViewById(R.id.attachment_video);
        video.setOnClickListener(this.clickListener);
        // Each false flag hides its row, so with all three false the dialog shows no choices.
        boolean allowAudio = this.settings.isAllowAudio();
        boolean allowImage = this.settings.isAllowImage();
        boolean allowVideo = this.settings.isAllowVideo();
        if (!allowAudio) {
            audio.setVisibility(View.GONE);
        }
        if (!allowImage) {
            image.setVisibility(View.GONE);
        }
        if (!allowVideo) {
            video.setVisibility(View.GONE);
        }
        // when only one type is allowed, pick it right away
        View v = new View(this.getActivity());
        // Example: audio false, image true, video false matches only the second test, so the
        // listener receives a view with id attachment_image, as if that row had been tapped. With
        // two, three or no types allowed, no test matches and the user chooses.
        if (allowAudio && !allowImage && !allowVideo) {
            v.setId(R.id.attachment_audio);
            this.clickListener.onClick(v);
        }
        if (!allowAudio && allowImage && !allowVideo) {
            v.setId(R.id.attachment_image);
            this.clickListener.onClick(v);
        }
        if (!allowAudio && !allowImage && allowVideo) {
            v.setId(R.id.attachment_video);
            this.clickListener.onClick(v);
        }
        // The title comes from the localizer, like the row captions.
        this.getDialog().setTitle(this.getMyString("R.string.title_attachment_type"));
        return view;
    }
}
