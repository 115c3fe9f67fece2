/*
 * Asks the user to resolve a conflict between a local and a server copy of a survey by keeping one
 * of them or skipping. Both last-saved timestamps are converted from UTC to the device zone and
 * compared, and the newer copy is tagged. Skip is submitted at once; either keep choice first
 * opens a MessageDialogFragment, and its onConfirmed callback submits the stored selectedOption.
 * submitChoice hands the radio button id to AppContext, wakes all threads waiting on the
 * application context and dismisses the dialog. The surveys and the selection survive recreation
 * through Gson serialisation into the saved state.
 */
package app.sync;

import adapters.DateFormater;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.dao.Survey;

import dialogs.MessageDialogFragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import localization.Localizer;

import util.HtmlText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class VersionConflictDialog extends DialogFragment
        implements View.OnClickListener,
                   MessageDialogFragment.MessageDialogListener
{

    /**
     * Set by newInstance, or restored from saved state in onCreateView before any view is filled.
     */
    Survey            localSurvey;

    Survey            remoteSurvey;

    /**
     * It has no time zone of its own, so it formats in the device's default zone. isLocalNewer
     * also uses it to parse the already converted strings.
     */
    SimpleDateFormat  localDateFormat      = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    /**
     * formatTimestamp switches this to UTC before parsing, so both survey timestamps are read as
     * UTC.
     */
    SimpleDateFormat  utcDateFormat        = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    
    /**
     * The checked radio button id, or null before the first click; it is kept so onConfirmed can
     * submit it after the confirmation dialog.
     */
    private Integer   selectedOption;

    private boolean skipHidden = false;

    /**
     * Set in onCreateDialog and read in onCreateView to size the title, so it depends on the
     * dialog being created first.
     */
    private int dialogWidth;

    private String getMyString(String str)
    {
        return Localizer.getInstance().getString(str);
    }

    /**
     * Takes two strings already produced by formatTimestamp. An unreadable remote date makes the
     * local copy newer, and an unreadable local date, including when both are unreadable, returns
     * false. Equal times also return false, which tags the server copy as newer.
     */
    private boolean isLocalNewer(String localDate, String remoteDate)
    {
        try
        {
            Date dateL = localDateFormat.parse(localDate);

            Date dateR;
            try
            {
                dateR = localDateFormat.parse(remoteDate);
            }
            catch (ParseException e)
            {
                // invalid remote date
                return true;
            }

            return dateL.compareTo(dateR) > 0;
        }
        catch (ParseException e)
        {
            // invalid local date
            return false;
        }
    }

    private String formatTimestamp(String sdate)
    {
        // A value of the form yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd HH:mm: the T turns into a
        // space and everything from the last colon onward, the seconds, is dropped.
        int tPos = sdate.indexOf("T");


        if( tPos > 0  )
        {
            sdate = sdate.replace('T', ' ');
            sdate = sdate.substring(0, sdate.lastIndexOf(':'));
        }


        Date date = null;
        try
        {
            // The value is parsed as UTC and reformatted with localDateFormat, so the displayed
            // time is in the device zone; an unparseable value yields an empty string.
            utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            date = utcDateFormat.parse(sdate);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            return "";
        }

        if( date == null ) return "";

        return localDateFormat.format(date);
    }

    public static VersionConflictDialog newInstance(Survey localSurvey, Survey serverSurvey)
    {
        final VersionConflictDialog frag = new VersionConflictDialog();

        frag.localSurvey = localSurvey;
        frag.remoteSurvey = serverSurvey;

        return frag;
    }

    private void setupLayoutStrings(View pRootView)
    {

        TextView tvDialogTitle = (TextView) pRootView.findViewById(R.id.text_title);
        tvDialogTitle.setText(getMyString("R.string.ma_version_conflict"));

        TextView tvInstruction = (TextView) pRootView.findViewById(R.id.text_instruction);
        tvInstruction.setText(getMyString("R.string.message_version_conflict"));

    }


    @Override
    public void onCancelled(MessageDialogFragment dialog)
    {

    }

    @Override
    public void onConfirmed(MessageDialogFragment dialog)
    {
        final String tag = dialog.getTag();
        if ("TAG_CONFIRM_VERSION_CONFLICT".equals(tag))
        {
            // Reacts only to the version conflict confirmation, and only after a radio button was
            // chosen.
            if( selectedOption != null ) submitChoice(selectedOption);
        }
    }


    /**
     * Must be called before the view is created, because onCreateView reads the flag once.
     */
    public void hideSkipOption()
    {
        skipHidden = true;
    }


    @Override
    public void onClick(View view)
    {
        Dialog dialog = getDialog();
        RadioGroup mRadioGroup = (RadioGroup) dialog.findViewById(R.id.version_conflict_option);
        // getCheckedRadioButtonId returns -1 when nothing is checked; that matches neither branch
        // below, so a click without a selection does nothing.
        selectedOption = Integer.valueOf(mRadioGroup.getCheckedRadioButtonId());

        if( selectedOption == R.id.rb_skip )
        {
            submitChoice(selectedOption);
        }
        else if( selectedOption == R.id.rb_keep_local || selectedOption == R.id.rb_keep_remote )
        {
            // The confirmation text depends on the chosen option; %surveyId% and %surveyName% are
            // filled from the local survey.
            String institution = getMyString(selectedOption == R.id.rb_keep_local ?
                            "ma_message_conflict_confirm_local" : "ma_message_conflict_confirm_server")
                            .replace("%surveyId%", localSurvey.getId())
                            .replace("%surveyName%", localSurvey.getEscapedName());

            MessageDialogFragment dialogFragment = MessageDialogFragment.newInstance(
                    getMyString("R.string.title_warning"),
                    institution,
                    getMyString("R.string.button_confirm"),
                    getMyString("R.string.button_cancel"),
                    getMyString("ma_message_conflict_confirm_checkbox") );
            dialogFragment.setTargetFragment(this, 444);
            dialogFragment.show(getFragmentManager(), "TAG_CONFIRM_VERSION_CONFLICT");

            // We don't dismiss the dialog in here. This is done on submitChoice only.
            return;
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AppContext.noteUserActivity();
        Dialog dialog = new AppCompatDialog(getActivity(), R.style.MobiTheme_Dialog);

        int maxWidth = getResources().getDimensionPixelSize(R.dimen.ma_project_form_max_width);

        int screenWidth = (int)(0.90 * getActivity().getWindow().getDecorView().getWidth());
        int width = screenWidth <=maxWidth ? screenWidth : maxWidth;
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Kept for onCreateView, which sets the title width to match this window width.
        dialogWidth = width;

        View titleContainerView = dialog.findViewById(R.id.title_dialog_container);
        if (titleContainerView != null) {
            titleContainerView.setVisibility(View.GONE);
        }

        return dialog;
    }

    /**
     * In onCreateView we inmediatelly return this fragment's view
     *
     */
    @Override
    public View onCreateView(LayoutInflater localLayoutInflater, ViewGroup pViewGroup, Bundle pBundle)
    {
        // avoid dismissing the dialog
        setCancelable(false);

        // State is restored before the survey fields are read below; the keys mirror
        // onSaveInstanceState, and stateMapper is used in both directions.
        if( pBundle != null )
        {
            Gson m = stateMapper();
            localSurvey  = m.fromJson(pBundle.getString("BUNDLEKEY_SURVEY_LOCAL"),  Survey.class);
            remoteSurvey = m.fromJson(pBundle.getString("BUNDLEKEY_SURVEY_REMOTE"), Survey.class);
            if (pBundle.containsKey("BUNDLEKEY_SELECTED_OPTION")) selectedOption = pBundle.getInt("BUNDLEKEY_SELECTED_OPTION");
        }

        View pRootView = localLayoutInflater.inflate(R.layout.dialogfragment_version_conflict, pViewGroup, false);
        setupLayoutStrings(pRootView);

        RadioButton rbKeepLocal = (RadioButton) pRootView.findViewById(R.id.rb_keep_local);
        RadioButton rbKeepRemote = (RadioButton) pRootView.findViewById(R.id.rb_keep_remote);
        RadioButton rbSkip = (RadioButton) pRootView.findViewById(R.id.rb_skip);

        TextView tvSurveyLabel = (TextView) pRootView.findViewById(R.id.tv_survey_label_text);
        Button btnSelect = (Button) pRootView.findViewById(R.id.btn_select);
        btnSelect.setText(getMyString("button_select"));
        btnSelect.setOnClickListener(this);

        tvSurveyLabel.setText(Html.fromHtml(
            String.format("%s <br/>" +
                "<font color='#999999' size='14sp'>%s</font><br/><br/>" +
                "%s<br/>" +
                "<font color='#999999' size='14sp'>%s</font>",
                getMyString("survey"),
                HtmlText.escape(localSurvey.getName()),
                getMyString("location"),
                HtmlText.escape(localSurvey.getLocation()))));


        // Both timestamps go through the same UTC-to-local conversion, so isLocalNewer compares
        // them in one zone.
        String ld = formatTimestamp(localSurvey.lastSaved);
        String rd = formatTimestamp(remoteSurvey.lastSaved);

        boolean isLocalNewer = isLocalNewer(ld, rd);

        // Exactly one of the two options receives the newer tag.
        String localRecencyTag = isLocalNewer ? getMyString("R.string.version_conflict_newer") : "";
        String remoteRecencyTag = !isLocalNewer ? getMyString("R.string.version_conflict_newer") : "";

        rbKeepLocal.setText(Html.fromHtml(String.format("%s<br/> <font color='#9F9F9F' size='14sp'>%s %s </font>" +
            "<font color='#1793B9' size='14sp'> %s</font>",
            getMyString("R.string.version_conflict_keep_local_version"),
            getMyString("R.string.version_conflict_last_saved") , ld , localRecencyTag)));

        rbKeepRemote.setText(Html.fromHtml(String.format("%s <br/> <font color='#9F9F9F' size='14sp'>%s %s </font>" +
            "<font color='#1793B9' size='14sp'> %s</font>",
            getMyString("R.string.version_conflict_keep_server_version"),
            getMyString("R.string.version_conflict_last_saved"), rd, remoteRecencyTag)));

        rbSkip.setText(Html.fromHtml(getMyString("R.string.version_conflict_skip")));

        if( skipHidden )
            rbSkip.setVisibility(View.GONE);

        TextView titleDialog = (TextView) pRootView.findViewById(R.id.text_title);
        titleDialog.setWidth(dialogWidth);

        return pRootView;
    }

    /** The mapper the surveys are saved and restored with; DateFormater handles the Date fields. */
    private static Gson stateMapper()
    {
        GsonBuilder b = new GsonBuilder();
        b.registerTypeAdapter(java.util.Date.class, new DateFormater());
        return b.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Gson r = stateMapper();

        outState.putString("BUNDLEKEY_SURVEY_LOCAL",  r.toJson(localSurvey));
        outState.putString("BUNDLEKEY_SURVEY_REMOTE", r.toJson(remoteSurvey));
        // Written only once a choice exists, since a Bundle cannot hold a null int; onCreateView
        // checks containsKey for the same reason.
        if (selectedOption != null) outState.putInt("BUNDLEKEY_SELECTED_OPTION", selectedOption);

        super.onSaveInstanceState(outState);
    }

    public void submitChoice(int mOption)
    {
        Context appContext = AppContext.getContext();

        // A negative id means nothing was selected: the user sees a toast and the dialog stays
        // open.
        if (mOption < 0)
        {
            Toast.makeText(getActivity(),  getMyString("message_select_option"), Toast.LENGTH_SHORT).show();
        }
        else
        {
            // notifyAll must run while holding the context's monitor. Setting the choice inside
            // the same block lets a waiting thread see the value as soon as it wakes.
            synchronized (appContext)
            {
                AppContext.setVersionConflictChoice(mOption);
                appContext.notifyAll();
            }

            this.dismiss();
        }
    }
}
