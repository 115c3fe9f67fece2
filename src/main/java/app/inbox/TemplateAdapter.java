/*
 * Lists every survey from the shared SurveyStore for the inbox fragment, rendering template
 * surveys as a fixed new-interview row and all others through the inherited SurveyItemRenderer
 * helpers. The constructor takes a snapshot of the store's list, registers for change callbacks
 * and sets the hosting activity's inbox badge to the count. onSurveysChanged refreshes the
 * snapshot, badge and list, and asks the fragment for its empty state when no surveys remain.
 */
package app.inbox;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.SurveyStore;

import java.util.ArrayList;

import localization.Localizer;

public class TemplateAdapter
extends SurveyItemRenderer
implements SurveyStore.ModelListener
{
    
    private LayoutInflater inflater;
    InboxFragment fragment;
    ArrayList<Survey> surveys;
    
    /**
     * The fragment must already be attached: the inflater and the badge both use getActivity()
     * right away.
     */
    public TemplateAdapter(InboxFragment fragment)
    {
        this.inflater = LayoutInflater.from(fragment.getActivity());
        this.fragment = fragment;
        surveys = SurveyStore.getInstance().getSurveys();
        SurveyStore.getInstance().addListener(this);
        ((MobiAudit)this.fragment.getActivity()).setInboxBadge(surveys.size());
    }
    
    private String localize(String key)
    {
        return Localizer.getInstance().getString(key);
    }
    
    
    @Override
    public void onSurveysChanged()
    {
        surveys = SurveyStore.getInstance().getSurveys();
        
        FragmentActivity a = fragment.getActivity();
        // The fragment may be detached when the store notifies; badge and refresh are skipped
        // then, but the snapshot and the empty-state check still run.
        if (a != null)
        {
            ((MobiAudit)a).setInboxBadge(surveys.size());
            
            notifyDataSetChanged();
        }
        
        if (getCount() == 0)
        {
            fragment.updateEmptyState();
        }
    }
    
    @Override
    public Survey getItem(int index)
    {
        return surveys.get(index);
    }
    
    @Override
    public int getCount()
    {
        return surveys.size();
    }
    
    @Override
    public long getItemId(int index)
    {
        return index;
    }
    
    @Override
    public View getView(int index,View convertView,ViewGroup parent)
    {
        Survey survey = getItem(index);
        
        if (survey == null)
        {
            return null;
        }
        
        if (survey.isTemplate())
        {
            // A new row is inflated on every call and convertView is never reused, so each row is
            // built fresh for its survey.
            convertView = inflater.inflate(R.layout.interview_list_template, null);
            Button createSurveyButton = (Button)convertView.findViewById(R.id.button_new_interview);
            createSurveyButton.setText(localize("R.string.button_new_interview"));
            // Not clickable, so the button itself does not handle taps.
            createSurveyButton.setClickable(false);
        }
        else
        {
            convertView = inflater.inflate(R.layout.survey_client_item, null);
            
            setButtonLabels(convertView);
            
            // Labels and survey fields are filled by the inherited renderer, with the fragment
            // passed in.
            bindSurveyView(convertView, survey, fragment, "");
        }
        
        return convertView;
    }
}
