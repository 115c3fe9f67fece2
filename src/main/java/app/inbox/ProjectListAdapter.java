/*
 * List adapter for the project level of the inbox. It reads projects from the shared survey store,
 * registers as the store's model listener and redraws when the model changes. Creating it clears
 * the selected project, sample point and script. Each refresh also pushes the project count to the
 * activity's inbox badge. Closed projects are drawn dimmed, disabled and labelled as closed.
 */
package app.inbox;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.model.SurveyStore;
import com.cylara.mobiaudit.model.SurveyStore.ModelListener;

import localization.Localizer;

import java.util.ArrayList;

public class ProjectListAdapter extends BaseListAdapter implements ModelListener {	

		ArrayList<Project> projects;

		protected AlphaAnimation fadeAnimation;

		private LayoutInflater inflater;
		private InboxFragment fragment;
		
		public ProjectListAdapter(InboxFragment fragment) {
			// Alpha from 0.5 to 0.5 with zero duration and fill-after dims a row to half opacity
			// at once and keeps it that way.
			this.fadeAnimation = new AlphaAnimation (.5f, .5f);
			this.fadeAnimation.setDuration (0);
			this.fadeAnimation.setFillAfter (true);
			
			SurveyStore.getInstance().setSelectedProject(null);
			SurveyStore.getInstance().setSelectedSamplePoint(null);
			SurveyStore.getInstance().setSelectedScript(null);
			
			this.inflater = LayoutInflater.from(fragment.getActivity());
			this.fragment = fragment;

			this.projects = SurveyStore.getInstance().getProjects();
			SurveyStore.getInstance().setListener(this);
			
			((MobiAudit) this.fragment.getActivity()).setInboxBadge (this.projects.size ());
		}
		private String localize(String key){        
			return Localizer.getInstance().getString(key);
		}
		@Override
		public void onModelChanged() {
			this.projects = SurveyStore.getInstance().getProjects();
			FragmentActivity activity = this.fragment.getActivity ();
			// The fragment has no activity while detached, so the badge and redraw are skipped
			// then. The empty-state check below still runs.
			if (activity != null){
				((MobiAudit) activity).setInboxBadge (this.projects.size());
				notifyDataSetChanged();
			}
			if(getCount() == 0) this.fragment.updateEmptyState();
		}

		
		@Override
		public Project getItem (int position) { return this.projects.get (position); }
		
		@Override
		public int getCount () { return this.projects.size(); }

		@Override
		public long getItemId (int position) { return position; }

		@Override
		public View getView (int position, View convertView, ViewGroup parent) {
			View view = this.inflater.inflate (R.layout.survey_item, null);
			TextView line1Textview = (TextView) view.findViewById (R.id.line1);
			TextView line2Textview = (TextView) view.findViewById (R.id.line2);
			
			Project project = getItem(position);
			
			line1Textview.setText(Html.fromHtml(project.getNameUnescaped()));
			// Localized label followed by the count: a label of Sample points with 4 points gives
			// Sample points 4. Closed projects overwrite this text below.
			line2Textview.setText(String.format(localize("R.string.label_sample_points")+" %d", project.getSamplePoints()));
			
			if(project.isClosed()){
				view.setEnabled(false);
				line2Textview.setText(Html.fromHtml("<font color='red'>"+localize("R.string.lable_closed_project")+"</font>"));
				view.startAnimation (this.fadeAnimation);
			}
			else {
				view.setEnabled(true);
				view.clearAnimation ();
			}
			
			return (view);
		}
		
	}
