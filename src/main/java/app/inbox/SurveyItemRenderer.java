/*
 * Base for list adapters whose rows show a survey: it fills a row's title, timestamp, status line,
 * custom properties and button area from one survey. Submit and accept buttons get the inbox
 * fragment as click listener and the survey as tag, so the fragment can tell which survey was
 * tapped. Button captions come from setButtonLabels, while the binding sets visibility.
 */
package app.inbox;

import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.dao.CustomProperty;
import com.cylara.mobiaudit.dao.Survey;

import localization.Localizer;

import java.util.List;

public abstract class SurveyItemRenderer extends BaseListAdapter {
	private String localize(String key){        
		return Localizer.getInstance().getString(key);
	}
	
	/**
	 * wrapperTitle is put in front of the inbox id unchanged and the whole string is parsed as
	 * HTML, so the prefix may carry markup.
	 */
	protected void bindSurveyView(final View view, Survey survey, InboxFragment listener, String wrapperTitle){
    	TextView titleTextview = (TextView) view.findViewById(R.id.line1);
    	TextView dateTextview = (TextView) view.findViewById(R.id.line2);
		TextView customPropertiesTextview = (TextView) view.findViewById(R.id.customPropertiesTextView);
		
    	titleTextview.setText(Html.fromHtml(wrapperTitle + survey.getIdForInbox()));
		dateTextview.setText(Html.fromHtml(survey.getTimestampString()));
		    	
       	Button submitBtn = (Button)view.findViewById(R.id.submitButton);
        Button acceptBtn = (Button)view.findViewById(R.id.acceptButton);
    	View buttonPane = view.findViewById(R.id.surveyButtonPane);
    	View submitPane = view.findViewById(R.id.submitPane);
    	
    	boolean showButtonPane = false;
    	// Submit shows when the status is complete, or when sending incomplete surveys is allowed
    	// (flag 1) and the status is non-empty, and never while submitting. A status of partial
    	// with the flag gets a button; an empty status does not.
    	if ((survey.getStat() != null && 
    	    (survey.getStat().equals("complete") || 
    	    ("1".equals(survey.getAllowSendIncomplete()) && !"".equals(survey.getStat()))) && !survey.submitting)) {
    		submitBtn.setVisibility(View.VISIBLE);
    		submitBtn.setOnClickListener(listener);
        	submitBtn.setTag(survey);
        	showButtonPane = true;
    	} else {    		
    		submitBtn.setVisibility(View.GONE);
    	}
    	
        final TextView returnedToShopperTextbox = (TextView) view.findViewById(R.id.surveyReturnedTextView);
        if (survey.isReturnedToShopper()){
            returnedToShopperTextbox.setVisibility(View.VISIBLE);
            returnedToShopperTextbox.setText(localize("message_returned_to_shopper"));
        }
        else returnedToShopperTextbox.setVisibility(View.GONE);

    	// The submit pane replaces the submit button while a submission is in progress, since the
    	// button is hidden in that state.
    	if (survey.submitting){
    		submitPane.setVisibility(View.VISIBLE);
        } else {
        	submitPane.setVisibility(View.GONE);
        }
        
        if (survey.isAcceptanceRequired()){        	
        	acceptBtn.setVisibility(View.VISIBLE);  
        	acceptBtn.setOnClickListener(listener);
        	acceptBtn.setTag(survey); 
        	showButtonPane = true;
        } else {        
        	acceptBtn.setVisibility(View.GONE);        
        }	    	    
    
    	// The pane appears only if submit or accept, or both, were made visible above.
    	if (showButtonPane){        		
    	    buttonPane.setVisibility(View.VISIBLE);
        }
    	else {        		
    	    buttonPane.setVisibility(View.GONE);
        }
    	
    	
    	TextView textViewStatus =(TextView)view.findViewById(R.id.tvStatus);
    	
    	// The status line shows only for work flag 1. A saved survey set to submit on completion
    	// reads completed not uploaded, any other saved survey reads suspended not uploaded, and
    	// an unsaved one reads suspended uploaded.
    	if ( "1".equals(survey.getWork())){
    		if (survey.getSaved()) {    			
    			if (survey.isShouldSubmitOnCompleted()) {
    				textViewStatus.setText(localize("R.string.label_status_completed_not_uploaded"));	    										
    			} else{
    				textViewStatus.setText(localize("R.string.label_status_suspended_not_uploaded"));	    										
    			}    		
    		} else {    			
    			textViewStatus.setText(localize("R.string.label_status_suspended_uploaded"));   	    									    			
    		}
        	textViewStatus.setVisibility(View.VISIBLE);
        }
    	else {
        	textViewStatus.setVisibility(View.GONE);
        }
        
        List<CustomProperty> customProperties = survey.getCustomProperties();
        // Hidden unless the property list is non-empty and its rendered string is non-null.
        if(customProperties != null && customProperties.size() > 0) {
        	String customPropertiesString = survey.getCustomPropertiesString();
        	if(customPropertiesString != null) {
        		customPropertiesTextview.setVisibility(View.VISIBLE);
        		customPropertiesTextview.setText(Html.fromHtml(customPropertiesString));
        	} else {
        		customPropertiesTextview.setVisibility(View.GONE);
        	}
        } else {
        	customPropertiesTextview.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Each button lookup is used without a null check, so the row must contain the submit, accept
	 * and cancel-submit buttons.
	 */
	protected void setButtonLabels(View view) {
        Button btnSubmit = (Button) view.findViewById(R.id.submitButton);
		btnSubmit.setText(localize("R.string.button_submit"));
		
		Button btnAccept = (Button)view.findViewById(R.id.acceptButton);
		btnAccept.setText(localize("R.string.button_accept"));
		
		Button btnCancelSubmit = (Button) view.findViewById(R.id.cancelSubmit);
	    btnCancelSubmit.setText(localize("R.string.button_cancel"));	  
	}
}
