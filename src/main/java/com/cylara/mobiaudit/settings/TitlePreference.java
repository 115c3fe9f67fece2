/*
 * A preference shown as a section title, with its row inflated from the settings_activity_title
 * layout instead of the default view. When the view is created, the current title is read as a
 * key. Each of three known keys is swapped for its localized text, which Localizer looks up and
 * TextFormatter formats. The survey title also hides the view with id line.
 */
package com.cylara.mobiaudit.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cylara.mobiaudit.R;

import f4.TextFormatter;

import localization.Localizer;

public class TitlePreference extends Preference {

    public TitlePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TitlePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitlePreference(Context context) {
        super(context);
    }

    private String lookupText(String key)
    {
        return Localizer.getInstance().getString(key);
    }

    private String formatText(String key)
    {
        return TextFormatter.format(lookupText(key));
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {

        LayoutInflater li = LayoutInflater.from(getContext());
        // With a null root, the inflater ignores the layout params of the layout's root element.
        View view = li.inflate(R.layout.settings_activity_title, null);

        // A preference with no title would throw a NullPointerException here, since toString is
        // called on the result of getTitle.
        String key = this.getTitle().toString();

        // Both the key and the localized text match, as setTitle below swaps the key for that
        // text after the first call.
        if("title_settings_survey".equals(key) || formatText("title_settings_survey").equals(key))
        {
            view.findViewById(R.id.line).setVisibility(View.GONE);
        }

        // Known title keys are replaced by their localized text
        if("title_settings_survey".equals(key) || "title_setting_open_opportunities".equals(key) || "title_settings_inbox".equals(key))
        {
            setTitle(formatText(key));
        }


        return view;
    }

}
