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
                        // The click writes the negated stored value itself, rather than going
                        // through the base class's checked state.
                        boolean b = getSharedPreferences().getBoolean(getKey(), false);

                        // commit() writes synchronously, so the read in syncCheckedState sees the
                        // new value.
                        getSharedPreferences().edit().putBoolean(getKey(), !b).commit();

                        syncCheckedState();
                    }
                }
                                );
        return v;
    }
}
