/*
 * List adapter for scripts from the shared survey store. Like the project and sample point lists,
 * it refreshes through the store's model listener. Creating it clears only the selected script. A
 * script with exactly one non-template instance is drawn as a full survey row with submit and
 * accept buttons through the inherited survey binding. Any other script gets a plain one-line row.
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
import com.cylara.mobiaudit.dao.Script;
import com.cylara.mobiaudit.model.SurveyStore;
import com.cylara.mobiaudit.model.SurveyStore.ModelListener;

import java.util.ArrayList;

public class ScriptListAdapter extends SurveyItemRenderer implements ModelListener {
	ArrayList<Script> scripts;
	
	private LayoutInflater inflater;
	private InboxFragment fragment;
	
	public ScriptListAdapter(InboxFragment fragment) {
		SurveyStore.getInstance().setSelectedScript(null);
		this.inflater = LayoutInflater.from(fragment.getActivity());
		this.fragment = fragment;
		
		this.scripts = SurveyStore.getInstance().getScripts();
		SurveyStore.getInstance().setListener(this);
		
		((MobiAudit) this.fragment.getActivity()).setInboxBadge (this.scripts.size ());
	}
	
	@Override
	public void onModelChanged() {
		this.scripts = SurveyStore.getInstance().getScripts();
		FragmentActivity activity = this.fragment.getActivity ();
		if (activity != null){
			((MobiAudit) activity).setInboxBadge (this.scripts.size ());
			notifyDataSetChanged ();
		}
		if(getCount() == 0) this.fragment.updateEmptyState();
	}
	
	@Override
	public Script getItem (int position) { return this.scripts.get (position); }
	
	@Override
	public int getCount () { return this.scripts.size(); }
	
	@Override
	public long getItemId (int position) { return position; }

	@Override
	public View getView (final int position, View convertView, ViewGroup parent) {
		View view;
		Script script = getItem( position );

		// A script named Store check with one such instance gets the title Store check - followed
		// by that survey's inbox id.
		if (script.isWithOneInstanceThatIsNotTemplate()) {
			view = this.inflater.inflate(R.layout.survey_client_item, null);			
			// Captions are set first; the binding afterwards decides only visibility, listeners
			// and tags.
			setButtonLabels(view);
			bindSurveyView(view, script.getFirstInstance(), this.fragment, script.getNameUnescaped() + " - ");
		} else {
			view = this.inflater.inflate (R.layout.survey_item, null);
			TextView nameTextview = (TextView) view.findViewById (R.id.line1);
			TextView bottomTextview = (TextView) view.findViewById (R.id.line2);
			nameTextview.setText(Html.fromHtml (script.getNameUnescaped()));
			// The second line is hidden because a plain script row shows only the name.
			bottomTextview.setVisibility (View.GONE);			
		}
		return (view);
	}	
}
