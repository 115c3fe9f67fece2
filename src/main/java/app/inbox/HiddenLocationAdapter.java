/*
 * Inbox adapter that behaves like SurveyAdapter except that the location line is set to GONE, so
 * it shows no text and takes no space in the row.
 */
package app.inbox;

import android.view.LayoutInflater;
import android.view.View;

import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.SurveyList;

import app.actions.SurveyActions;

public class HiddenLocationAdapter extends SurveyAdapter
{
	public HiddenLocationAdapter(LayoutInflater inflater, SurveyList surveyList, SurveyActions listener)
	{
		super(inflater, surveyList, listener);
	}

	@Override
	protected void bindLocation(View v, ViewHolder holder, Survey survey)
	{
		holder.locationText.setVisibility(View.GONE);
	}
}
