/*
 * Keeps a list preference's summary equal to the label of its chosen entry, refreshing it each
 * time the row view is bound and each time a value is set, so changes made in code also show.
 */
package com.cylara.mobiaudit.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

public class ListPreferenceWithValueForSummary extends ListPreference {

    public ListPreferenceWithValueForSummary(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListPreferenceWithValueForSummary(Context context) {
        super(context);
    }

    /**
     * getEntry is null when the value matches no entry, and the summary is then cleared.
     */
    private void updateSummary() {
        setSummary(getEntry());
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        updateSummary();
    }

    @Override
    public void setValue(String entryValue) {
        super.setValue(entryValue);

        updateSummary();
    }
}
