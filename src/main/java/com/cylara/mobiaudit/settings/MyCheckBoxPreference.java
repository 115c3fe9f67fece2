package com.cylara.mobiaudit.settings;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

public class MyCheckBoxPreference extends CheckBoxPreference {

    public MyCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyCheckBoxPreference(Context context) {
        super(context);
    }

    /**
     * Only assigned in onCreateView, so syncCheckedState must not run before a view exists.
     */
    private CheckBox checkBox;

    private void syncCheckedState() {
        // A key with nothing stored reads as unchecked.
        boolean b = getSharedPreferences().getBoolean(getKey(), false);
        checkBox.setChecked(b);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        View v = super.onCreateView(parent);

        checkBox = (CheckBox) v.findViewById(android.R.id.checkbox);
        syncCheckedState();

        v.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click negates the stored value through the base class, so its checked
                        // state, change listeners and dependents follow.
                        boolean b = getSharedPreferences().getBoolean(getKey(), false);

                        // setChecked stores the new value at once, so the read in syncCheckedState
                        // sees it.
                        if (callChangeListener(!b)) {
                            setChecked(!b);
                        }

                        syncCheckedState();
                    }
                }
                                );
        return v;
    }
}
