/*
 * Sets up a URL chooser inside a given view. When UrlListModel holds multiple URLs, a spinner
 * replaces the URL text field, and the chosen item's URL is copied into that hidden field.
 * Otherwise the field stays in use and is prefilled. A localized prompt is placed first in the
 * spinner, and a matching selectedValue preselects its entry.
 */
package app.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.dao.URLListItem;
import com.cylara.mobiaudit.model.UrlListModel;

import java.util.ArrayList;

import localization.Localizer;

public class UrlSpinnerHelper {
	
    private String lookupString(String s) {
        return Localizer.getInstance().getString(s);
    }
	
	/**
	 * v must contain both urlSpinner and profileUrl; f supplies the activity used as adapter
	 * context.
	 */
	public void setupUrlSpinner(View v, Fragment f, String selectedValue) {
		UrlListModel urls = UrlListModel.getInstance();
		final Spinner urlSpinner = (Spinner)v.findViewById(R.id.urlSpinner);
		final EditText urlText =((EditText)v.findViewById( R.id.profileUrl ));
		// If just one URL, then no spinner
		if(urls.hasMultiple()) {
			// show spinner & remove text
			urlSpinner.setVisibility(View.VISIBLE);
			urlText.setVisibility(View.GONE);
			
			// Create proper list including prompt
			ArrayList<URLListItem> list = new ArrayList<URLListItem>(urls.getUrls());
			// The prompt is a new item with only its name set, inserted at index 0, so the real
			// URLs start at index 1.
			URLListItem prompt = new URLListItem();
			prompt.setName(lookupString("R.string.label_select_url"));
			list.add(0, prompt);
			
			// add elements to adapter
			ArrayAdapter<URLListItem> adapter = new ArrayAdapter<URLListItem>(f.getActivity(), R.layout.spinner_item, R.id.spinner_text_view 
					, list
					) {
					
					@Override
					public android.view.View getDropDownView(int position, android.view.View convertView, ViewGroup parent) {
					// Drop-down rows reuse the same rendering as the closed spinner.
					return getView(position, convertView, parent);
					}
					
					@Override
					public android.view.View getView(int position, android.view.View convertView, ViewGroup parent) {
						View v = convertView;
						if (v==null) {
							LayoutInflater  inf = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							 v = inf.inflate(R.layout.spinner_item, parent, false);
						}
						TextView tv = (TextView)v.findViewById(R.id.spinner_text);
						URLListItem item = getItem(position);
						tv.setText(item.getName());
						// ArrayAdapter.getView reuses v as given and then sets
						// R.id.spinner_text_view in it from the item's toString().
						return super.getView(position, v, parent);
					}
				};
				urlSpinner.setAdapter(adapter);

			// Select appropriate prompt
			if(selectedValue != null) {
				// The first item whose URL is non-null and equals selectedValue, by URL or by
				// name, wins. For example, if the second real URL matches, idx is 2 and the
				// spinner selects 2. No match leaves 0, and the spinner stays on its default.
				int position = 0;
				for(int idx=0; idx<list.size(); ++idx) {
					URLListItem item = list.get(idx);
					if ( item.getUrl() != null )
						if ( item.getUrl().equals(selectedValue) || item.getName().equals(selectedValue) ) {
							position = idx;
							break;
						}
				}
				
				if (position!=0) {
					urlSpinner.setSelection(position);
				}
			}
			
			urlSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// bind item value to text
					URLListItem item = (URLListItem)parent.getAdapter().getItem(position);
					String selectedUrl = item.getUrl();
					// The text field stays hidden but carries the selected URL, including whatever
					// URL the prompt item returns when it is chosen.
					urlText.setText(selectedUrl);
					
					int count = parent.getAdapter().getCount();
					urlText.setVisibility(View.GONE);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {										
					// Clearing the text means no stale URL remains once the spinner has no
					// selection.
					urlText.setText("");
				}
			});
		} else {
			// show text & remove spinner
			urlSpinner.setVisibility(View.GONE);
			// A null selectedValue leaves the field's existing text untouched; the field keeps
			// whatever visibility it already has.
			if(selectedValue!=null) {
				urlText.setText(selectedValue);
			}		    	
		}
	}

}
