/*
 * Inbox adapter that fills each row's location line with the survey's unescaped city, parsed as
 * HTML, instead of the full location; SurveyAdapter binds everything else.
 */
package app.inbox;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;

import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.SurveyList;

import app.actions.SurveyActions;

public class CityAdapter extends SurveyAdapter
{
	public CityAdapter(LayoutInflater inflater, SurveyList surveyList, SurveyActions listener)
	{
		super(inflater, surveyList, listener);
	}

	@Override
	protected void bindLocation(View v, ViewHolder holder, Survey survey)
	{
		holder.locationText.setText(Html.fromHtml(survey.getUnescapedCity()));
	}
}
