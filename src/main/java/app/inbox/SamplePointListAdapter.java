/*
 * List adapter for sample points, read from the shared survey store, with the adapter registered
 * as the store's model listener. Creating it clears the selected sample point and script but
 * leaves the project selection as it is. Each refresh updates the inbox badge with the sample
 * point count, and when no sample points remain the fragment shows its empty state.
 */
package app.inbox;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.dao.SamplePoint;
import com.cylara.mobiaudit.model.SurveyStore;
import com.cylara.mobiaudit.model.SurveyStore.ModelListener;

import java.util.ArrayList;

public class SamplePointListAdapter extends BaseListAdapter implements ModelListener {
	ArrayList<SamplePoint> samplePoints;
	
	private LayoutInflater inflater;
	private InboxFragment fragment;
	
	public SamplePointListAdapter(InboxFragment fragment) {
		SurveyStore.getInstance().setSelectedSamplePoint(null);
		SurveyStore.getInstance().setSelectedScript(null);

		this.inflater = LayoutInflater.from(fragment.getActivity());
		this.fragment = fragment;

		this.samplePoints = SurveyStore.getInstance().getSamplePoints();
		SurveyStore.getInstance().setListener(this);
		
		((MobiAudit) this.fragment.getActivity()).setInboxBadge (this.samplePoints.size ());
	}
	
	@Override
	public void onModelChanged() {
		this.samplePoints = SurveyStore.getInstance().getSamplePoints();
		FragmentActivity activity = this.fragment.getActivity ();
		// Without an activity the fragment is detached, so the badge update and redraw are
		// skipped. The empty check below still runs.
		if (activity != null) {
			((MobiAudit) activity).setInboxBadge (this.samplePoints.size());
			notifyDataSetChanged ();
		}		
		if(getCount() == 0) this.fragment.updateEmptyState();
	}

	
	@Override
	public SamplePoint getItem (int position) { return this.samplePoints.get (position); }
	
	@Override
	public int getCount () { return this.samplePoints.size(); }

	@Override
	public long getItemId (int position) { return position; }

	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		// Reuses the two-line row layout: line one gets the location id and line two the location
		// text, both parsed as HTML.
		View view = this.inflater.inflate (R.layout.survey_item, null);
		TextView idTextview = (TextView) view.findViewById (R.id.line1);
		TextView locationTextview = (TextView) view.findViewById (R.id.line2);
		
		SamplePoint samplePoint = getItem(position);
		
		idTextview.setText(Html.fromHtml (samplePoint.getLocID()));
		locationTextview.setText(Html.fromHtml (samplePoint.getLocationUnescaped()));
		
		return (view);
	}
	
}
