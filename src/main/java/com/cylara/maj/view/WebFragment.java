/*
 * Fragment whose view is just the map-panel layout. attachToRoot is false because the fragment
 * manager adds the view to its container itself.
 */
package com.cylara.maj.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.cylara.mobiaudit.R;

/** The native layer over a page: the map panel with its banners and action buttons. */
public class WebFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.web_fragment_map, container, false);
    }
}
