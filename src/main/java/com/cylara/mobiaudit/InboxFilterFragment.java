/*
 * Builds a checkable list of the distinct city, location and survey-name values found in the
 * store's surveys, grouped into three sorted sections under a pinned header, and hands the checked
 * states back to the store as filters. onCreateView gathers the values, pre-checks each row whose
 * value is already in the store's saved set for that section, and records where each section
 * starts in the flat items list. The anonymous adapter reads items and sections to draw rows and
 * headers, and row clicks flip FilterItem.checked. Apply and pause save from items, and apply and
 * clear both return to the inbox.
 */
package com.cylara.mobiaudit;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.cylara.mobiaudit.common.AmazingAdapter;
import com.cylara.mobiaudit.common.AmazingListView;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.SurveyStore;

import app.sync.AppState;
import app.ui.PageTab;
import app.ui.Loadable;

import localization.Localizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import util.HtmlText;

public class InboxFilterFragment extends ListFragment implements PageTab, Loadable {

    /**
     * Shared store instance: the surveys listed here, the saved filters and the save and clear
     * calls all go through it.
     */
    SurveyStore store = SurveyStore.getInstance();

    /**
     * Kept from onCreateView so the adapter can inflate rows later, after that method has
     * returned.
     */
    LayoutInflater inflater;
    /**
     * Flat list of every row in display order: sorted cities, then sorted locations, then sorted
     * names. Adapter positions index straight into it.
     */
    ArrayList<FilterItem> items;
    /**
     * The three sections in the same order as their rows in items. A section's index here is what
     * getSectionForPosition returns.
     */
    ArrayList<FilterSection> sections;
    float density;
    // set when the filters were cleared, so onPause does not save them again
    private boolean cleared;

    /**
     * Looks text up through Localizer by the key string given, not through Android resources.
     */
    private String getMyString(String key) {
        return Localizer.getInstance().getString(key);
    }

    private void localizeMenu(Menu menu) {
        menu.findItem(R.id.action_filter_clear).setTitle(getMyString("R.string.button_clear"));
        menu.findItem(R.id.action_filter_apply).setTitle(getMyString("R.string.button_apply_filter"));
    }

    /**
     * A selected row gets the selected background and a visible, ticked check box. markUnselected
     * undoes both and hides the box with GONE, so it takes no space.
     */
    private void markSelected(ViewGroup container) {
        container.setBackgroundDrawable(getResources().getDrawable(R.drawable.filter_row_selected));
        CheckBox checkBox = (CheckBox) container.findViewById(R.id.filter_checkbox);
        checkBox.setChecked(true);
        checkBox.setVisibility(View.VISIBLE);
    }

    private void markUnselected(ViewGroup container) {
        container.setBackgroundColor(getResources().getColor(R.color.filter_row_unselected));
        CheckBox checkBox = (CheckBox) container.findViewById(R.id.filter_checkbox);
        checkBox.setChecked(false);
        checkBox.setVisibility(View.GONE);
    }

    @Override
    public String getTitle() {
        return getMyString("R.string.title_inbox_filter");
    }

    @Override
    public int getPageId() {
        return 50;
    }

    /**
     * Flips the model flag first and restyles only the tapped row. getAmazingView styles rows from
     * the same flag, so a row drawn later still shows the toggled state.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        FilterItem item = items.get(position);
        item.checked = !item.checked;
        // The click target is the whole row, and the styled container is a child found inside it.
        ViewGroup container = (ViewGroup) view.findViewById(R.id.filter_row_container);
        if (item.checked) {
            markSelected(container);
        } else {
            markUnselected(container);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.inbox_filter, menu);
        localizeMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Called before anything is read from the store below.
        AppState.getInstance().update();
        // Without this call onCreateOptionsMenu is not invoked, and the clear and apply actions
        // would not appear.
        setHasOptionsMenu(true);
        density = getActivity().getResources().getDisplayMetrics().density;
        View view = inflater.inflate(R.layout.fragment_inbox_filter, container, false);
        this.inflater = inflater;
        items = new ArrayList<>();
        ArrayList<FilterItem> cityItems = new ArrayList<>();
        sections = new ArrayList<>();
        ArrayList<Survey> surveys = store.getSurveys();
        // Hash sets drop repeats, so ten surveys in one city give a single city row. Their
        // iteration order is arbitrary, which is why each group is sorted afterwards.
        HashSet<String> cities = new HashSet<>();
        HashSet<String> locations = new HashSet<>();
        HashSet<String> names = new HashSet<>();
        for (Survey survey : surveys) {
            cities.add(survey.getCity());
            locations.add(survey.getLocation());
            names.add(survey.getName());
        }
        FilterItemComparator comparator = new FilterItemComparator();
        // A missing entry for a section key means nothing in that section is pre-checked, hence
        // the empty-set fallbacks.
        HashMap<String, HashSet<String>> filters = store.getFilters();
        HashSet<String> selectedCities = filters.get("CITY");
        if (selectedCities == null) {
            selectedCities = new HashSet<>();
        }
        // This lookup uses the same string, trailing space included, that is stored as
        // locationSection.key below.
        HashSet<String> selectedLocations = filters.get("LOCATION ");
        if (selectedLocations == null) {
            selectedLocations = new HashSet<>();
        }
        HashSet<String> selectedNames = filters.get("SURVEY");
        if (selectedNames == null) {
            selectedNames = new HashSet<>();
        }

        FilterSection citySection = new FilterSection();
        citySection.title = getMyString("R.string.title_filter_city");
        citySection.key = "CITY";
        // Each row keeps the raw value, plus a label built by passing it through HtmlText.escape
        // and then Html.fromHtml; the label is used for display and sorting.
        for (String city : cities.toArray(new String[0])) {
            FilterItem item = new FilterItem();
            item.label = Html.fromHtml(HtmlText.escape(city));
            item.value = city;
            item.section = citySection;
            item.checked = selectedCities.contains(city);
            cityItems.add(item);
        }
        Collections.sort(cityItems, comparator);
        items.addAll(cityItems);
        ArrayList<FilterItem> locationItems = new ArrayList<>();
        citySection.count = cities.size();
        citySection.startPosition = 0;
        // position holds the offset of the next section. With 3 cities, 2 locations and 4 names,
        // the start positions come out as 0, 3 and 5, and items holds 9 rows.
        int position = cities.size();
        sections.add(citySection);

        FilterSection locationSection = new FilterSection();
        locationSection.title = getMyString("R.string.title_filter_location");
        locationSection.key = "LOCATION ";
        for (String location : locations.toArray(new String[0])) {
            FilterItem item = new FilterItem();
            item.label = Html.fromHtml(HtmlText.escape(location));
            item.value = location;
            item.section = locationSection;
            item.checked = selectedLocations.contains(location);
            locationItems.add(item);
        }
        Collections.sort(locationItems, comparator);
        items.addAll(locationItems);
        ArrayList<FilterItem> nameItems = new ArrayList<>();
        locationSection.count = locations.size();
        locationSection.startPosition = position;
        position += locations.size();
        sections.add(locationSection);

        FilterSection nameSection = new FilterSection();
        nameSection.title = getMyString("R.string.title_filter_name");
        nameSection.key = "SURVEY";
        for (String name : names.toArray(new String[0])) {
            FilterItem item = new FilterItem();
            item.label = Html.fromHtml(HtmlText.escape(name));
            item.value = name;
            item.section = nameSection;
            item.checked = selectedNames.contains(name);
            nameItems.add(item);
        }
        Collections.sort(nameItems, comparator);
        items.addAll(nameItems);
        nameSection.count = names.size();
        nameSection.startPosition = position;
        position += names.size();
        sections.add(nameSection);

        AmazingListView listView = (AmazingListView) view.findViewById(android.R.id.list);
        // The pinned header is a separate view drawn over the top of the list;
        // configurePinnedHeader fills it for the section at the top.
        listView.setPinnedHeaderView(inflater.inflate(R.layout.filter_pinned_header, listView, false));
        setListAdapter(new AmazingAdapter() {
            @Override
            protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
                if (displaySectionHeader) {
                    view.findViewById(R.id.filter_header).setVisibility(View.VISIBLE);
                    TextView header = (TextView) view.findViewById(R.id.filter_header_text);
                    header.setVisibility(View.VISIBLE);
                    FilterSection section = InboxFilterFragment.this.sections.get(getSectionForPosition(position));
                    header.setTextColor(Color.WHITE);
                    header.setText(section.title);
                } else {
                    view.findViewById(R.id.filter_header).setVisibility(View.GONE);
                }
            }

            @Override
            public void configurePinnedHeader(View header, int position, int alpha) {
                TextView title = (TextView) header.findViewById(R.id.filter_header_text);
                title.setText(InboxFilterFragment.this.sections.get(getSectionForPosition(position)).title);
                // alpha goes into the top byte of the colour
                int alphaMask = alpha << 24;
                // Text is white at the given alpha: 255 gives 0xFFFFFFFF and 128 gives 0x80FFFFFF.
                title.setTextColor(alphaMask | 0xffffff);
                // & binds tighter than |, so the resource colour keeps only its red, green and
                // blue bytes and its top byte is replaced by alpha. For example, 0xFF336699 with
                // alpha 128 becomes 0x80336699.
                header.setBackgroundColor(alphaMask | 0xffffff & InboxFilterFragment.this.getResources().getColor(R.color.filter_header_background));
            }

            @Override
            public View getAmazingView(int position, View convertView, ViewGroup parent) {
                // Every call inflates a fresh row and styles it from item.checked, so the row's
                // look follows the model whenever it is drawn.
                FilterItem item = InboxFilterFragment.this.items.get(position);
                View row = (ViewGroup) InboxFilterFragment.this.inflater.inflate(R.layout.filter_row, null);
                TextView label = (TextView) row.findViewById(R.id.filter_label);
                ViewGroup container = (ViewGroup) row.findViewById(R.id.filter_row_container);
                label.setText(item.label);
                if (item.checked) {
                    InboxFilterFragment.this.markSelected(container);
                } else {
                    InboxFilterFragment.this.markUnselected(container);
                }
                return row;
            }

            @Override
            protected void onNextPageRequested(int page) {}

            @Override
            public int getCount() {
                return InboxFilterFragment.this.items.size();
            }

            @Override
            public Object getItem(int position) {
                return InboxFilterFragment.this.items.get(position);
            }

            @Override
            public int getPositionForSection(int section) {
                // Asking for a section index past the three built here returns -1 instead of
                // throwing.
                if (InboxFilterFragment.this.sections.size() <= section) {
                    return -1;
                }
                return InboxFilterFragment.this.sections.get(section).startPosition;
            }

            @Override
            public int getSectionForPosition(int position) {
                // indexOf matches by identity because FilterSection does not override equals, so
                // each item maps to the exact section object it was built with.
                InboxFilterFragment fragment = InboxFilterFragment.this;
                return fragment.sections.indexOf(fragment.items.get(position).section);
            }

            @Override
            public Object[] getSections() {
                return InboxFilterFragment.this.sections.toArray();
            }

            // Row ids are simply positions; items carries no other id.
            @Override
            public long getItemId(int position) {
                return position;
            }
        });
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter_clear) {
            // Set before clearFilters and showInbox so the flag is already true whenever the next
            // onPause runs.
            cleared = true;
            store.clearFilters();
            ((MobiAudit) getActivity()).showInbox(true);
        } else if (item.getItemId() == R.id.action_filter_apply) {
            applyFilter();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // After a clear, this pause consumes the flag and skips saving once. The reset lets any
        // later pause save as usual.
        if (!cleared) {
            store.saveFilters(items);
        } else {
            cleared = false;
        }
        super.onPause();
    }

    /**
     * Registers this fragment as the activity's current one each time it comes to the front.
     */
    @Override
    public void onResume() {
        ((MobiAudit) getActivity()).currentFragment = this;
        super.onResume();
    }

    /**
     * Saves the current checked states, then shows the inbox. Since cleared stays false here, a
     * later onPause saves items as well.
     */
    void applyFilter() {
        store.saveFilters(items);
        ((MobiAudit) getActivity()).showInbox(true);
    }

    /**
     * Orders rows by label text using String.compareTo, which is case-sensitive and compares
     * UTF-16 code units, so "Zurich" sorts before "amsterdam".
     */
    public class FilterItemComparator implements Comparator<FilterItem> {
        @Override
        public int compare(FilterItem first, FilterItem second) {
            return first.label.toString().compareTo(second.label.toString());
        }
    }

    /**
     * startPosition is the index in items of the section's first row, and count is its number of
     * rows. key matches the string used to look up the section's saved values.
     */
    public class FilterSection {
        public int startPosition;
        public int count;
        public String title;
        public String key;
    }

    /**
     * value holds the raw survey string and label its display form. section points back to the
     * owning FilterSection, which getSectionForPosition relies on.
     */
    public class FilterItem {
        public FilterSection section;
        public Spanned label;
        public String value;
        public boolean checked = false;
    }
}
