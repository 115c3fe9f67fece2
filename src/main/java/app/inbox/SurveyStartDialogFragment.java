/*
 * Dialog shown before a survey starts, listing its client, name, location and id and offering
 * start, practice and cancel. The host fragment and survey must be set through the setters before
 * it is shown. Start calls the host's launchSurvey with practice off. Practice first asks for
 * confirmation and then launches with practice on. A template whose start date has not passed gets
 * a disabled start button and a warning naming the start date.
 */
package app.inbox;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.DialogFragment;

import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.dao.Survey;

import app.ui.ConfirmDialog;
import app.ui.MessageDialog;
import localization.Localizer;
import util.DateDiffHelper;
import util.HtmlText;

public class SurveyStartDialogFragment extends DialogFragment {
    private InboxFragment host;
    private Survey survey;

    private String getMyString(String key){
    	return Localizer.getInstance().getString(key);
    }

    private void setupLayoutStrings( View v ) {
        Button btnStart = (Button) v.findViewById(R.id.startButton);
        btnStart.setText(getMyString("R.string.button_start"));

        Button btnPractice = (Button) v.findViewById(R.id.practiceButton);
        btnPractice.setText(getMyString("R.string.button_practice"));

        Button btnCancel = (Button) v.findViewById(R.id.cancelButton);
        btnCancel.setText(getMyString("R.string.button_cancel"));
    }

    public void setHost(InboxFragment host) {
        this.host = host;
    }

    public void setSurvey(Survey survey) {
        this.survey = survey;
    }

    protected void showPracticeWarning() {
        ConfirmDialog confirmDialog = ConfirmDialog.newInstance();
        confirmDialog.setTitle(getMyString("R.string.title_warning"));
        confirmDialog.setMessage(getMyString("R.string.message_enter_practice"));
        confirmDialog.setPositiveText(getMyString("R.string.button_ok"));
        confirmDialog.setNegativeText(getMyString("R.string.button_cancel"));
        // The listener ignores which button was pressed and always continues into practice mode.
        ConfirmDialog.setListener( new DialogInterface.OnClickListener () {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finishSurvey( true );
			}
		});
        confirmDialog.show( getFragmentManager() , "CONFIRM_PRACTICE" );
    }

    protected void finishSurvey(boolean isPractice) {
        // Launches through the host before dismissing, so host must already be set. The last
        // argument is passed as null.
        this.host.launchSurvey(survey, isPractice, null);
        dismiss();
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState) {
        // Opening the dialog counts as user activity for the app.
        AppContext.noteUserActivity();
        Dialog dialog = new AppCompatDialog(getActivity(), R.style.Theme_BlackLight_Dialog_Dark_NoTitleBar);

        int maxWidth = getResources().getDimensionPixelSize(R.dimen.dialog_max_width_dp);
        // Width is 90% of the activity's decor width, capped at the maximum dimension: a 1080 px
        // decor gives 972 px, or the cap if that is smaller.
        int preferredWidth = (int)((double)getActivity().getWindow().getDecorView().getWidth() * 0.9d);
        int actualWidth = (preferredWidth <= maxWidth ? preferredWidth : maxWidth);
        dialog.getWindow().setLayout (actualWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

        // A logo view, if the dialog has one, is hidden.
        View titleImageView = dialog.findViewById (R.id.logo);
        if (titleImageView != null) {
        	titleImageView.setVisibility (View.GONE);
        }

        return dialog;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The survey arrives only through setSurvey, so an instance without one closes itself and
        // returns no view.
        if (survey == null){
            dismiss();
            return null;
        }

        View v = inflater.inflate(R.layout.survey_start_dialog, container, false);
        
        setupLayoutStrings( v );

        TextView clientNameTextView =(TextView) v.findViewById(R.id.line1);
        TextView surveyNameTextView =(TextView) v.findViewById(R.id.surveyNameTextView);
        TextView locationTextView =(TextView) v.findViewById(R.id.locationTextView);
        TextView idTextView =(TextView) v.findViewById(R.id.idTextView);

        // The client name is escaped before HTML parsing so any markup characters show literally.
        // Name and location come already escaped from the survey, and the id is set as plain text.
        clientNameTextView.setText(Html.fromHtml(HtmlText.escape(survey.getClientName())));
        surveyNameTextView.setText(Html.fromHtml(survey.getEscapedName()));
        locationTextView.setText(Html.fromHtml(survey.getLocid() +" - "+survey.getEscapedLocation()));
        idTextView.setText(survey.getIdForInbox());

        Button startBtn = (Button) v.findViewById(R.id.startButton);
        Button practiceBtn = (Button) v.findViewById(R.id.practiceButton);
        
        // Starting is blocked while a template's start date lies ahead. Practice stays available
        // if the survey allows it.
        if (survey.isTemplate() && !survey.isStartDatePassed()) {
        	startBtn.setEnabled(false);
        	
			MessageDialog messageBox = MessageDialog.newInstance();
			messageBox.setTitle(getMyString("R.string.title_warning"));
			// The localized message is a format string that receives the formatted start date.
			messageBox.setMessage(String.format(getMyString("R.string.message_future_start_date"),
					DateDiffHelper.formatDate( survey.getStartUtcDate() ) ) );
			messageBox.setButtonText(getMyString("R.string.button_ok"));
			messageBox.show( getActivity().getSupportFragmentManager(), "SURVEY_START_DATE_FUTURE" );
		}
        
        // With work flag 1 the start button is relabelled resume; it still launches the same way.
        if ("1".equals(survey.getWork())){
        	startBtn.setText(getMyString("R.string.button_resume"));
        }

        if (!survey.isAllowPracticeMode()) {
	        // INVISIBLE rather than GONE keeps the space of the practice button in the row.
	        practiceBtn.setVisibility( View.INVISIBLE );
        }

        startBtn.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishSurvey(false);
                }
            }
                                   );
        practiceBtn.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPracticeWarning();
                }
            }
                                      );

        Button cancelBtn = (Button) v.findViewById(R.id.cancelButton);
        cancelBtn.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            }
                                    );

        return v;
    }
}
