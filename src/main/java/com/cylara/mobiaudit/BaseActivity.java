/*
 * Base activity for the app's screens: it localizes strings through the Localizer singleton and,
 * whenever content is set, records user activity and installs the layout's app_bar toolbar as the
 * action bar.
 */
package com.cylara.mobiaudit;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import localization.Localizer;

public class BaseActivity extends AppCompatActivity {

	protected String localize(String value) {
		return Localizer.getInstance().getString(value);
	}

	private Toolbar toolbar;

	public Toolbar getToolbar()	{
		return toolbar;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layout_id) {
		super.setContentView(layout_id);
		AppContext.noteUserActivity();
		toolbar = (Toolbar)findViewById(R.id.app_bar);
		if(toolbar != null) {
			setSupportActionBar(toolbar);
		}
	}
}
