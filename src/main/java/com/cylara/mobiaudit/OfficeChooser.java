/*
 * Lists the offices held in AppSettings, each with a name and a flag image, and stores the one the
 * user taps as the current office before opening AppConfig.NEXT_ACTIVITY in its place.
 */
package com.cylara.mobiaudit;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylara.mobiaudit.dao.Office;
import com.cylara.mobiaudit.model.AppSettings;

import java.util.ArrayList;

public class OfficeChooser extends BaseActivity {

	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.office_chooser_view);
		getToolbar().setTitle(getString(R.string.app_name));
		getToolbar().setSubtitle(localize("R.string.title_office_chooser"));

		listView = (ListView)findViewById(android.R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {

				// The tapped Office is saved in AppSettings before the next screen starts, and
				// finish removes the chooser from the back stack.
				Office office = (Office)listView.getAdapter().getItem(index);
				AppSettings.getInstance().setOffice(office);
				Intent intent = new Intent(OfficeChooser.this, AppConfig.NEXT_ACTIVITY);
				startActivityForResult(intent, 8668);
				finish();
			}
		});
		listView.setDividerHeight(0);
		ArrayList<Office> l = AppSettings.getInstance().getOffices();
		listView.setAdapter(new ArrayAdapter<Office>(this, R.layout.office_view, R.id.office_text, l) {
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView == null) {
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.office_view, parent, false);
				}
				TextView txtName = (TextView)convertView.findViewById(R.id.office_name);			
				ImageView iv = (ImageView)convertView.findViewById(R.id.imageview_office_image);
				Office office = getItem(position);
				txtName.setText(office.getName());
				// The flag drawable is looked up by the name "flag_" plus the office's image
				// value; getIdentifier returns 0 when no drawable of that name exists.
				iv.setImageResource(
						getContext().getResources().getIdentifier(
								"flag_" + office.getImage(), "drawable", getPackageName()));
				// The view already filled in above is passed to ArrayAdapter, which reuses it and
				// also sets R.id.office_text from the Office's toString.
				return super.getView(position, convertView, parent);
			}
		});
	}
}
