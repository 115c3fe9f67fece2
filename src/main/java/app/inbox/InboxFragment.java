/*
 * Abstract list screen for inbox surveys, with a header for the current profile, location and
 * group, an empty-state panel and sync status bars. When the view is created it fills the header,
 * registers itself, its refresh layout and its sync views on the host activity, and wires buttons
 * that forward to activity methods. The options menu later hooks up the filter button and the
 * badge. Row clicks go through onClick, while selecting a survey runs onSurveySelected, which
 * checks that the survey still exists and what it requires before showing the start dialog. All
 * visible text comes from Localizer lookups keyed by string names.
 */
package app.inbox;

import androidx.core.view.MenuItemCompat;

import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SurveyStore;
import app.ui.MessageDialog;
import localization.Localizer;
import app.sync.AppState;

public abstract class InboxFragment extends ListFragment implements View.OnClickListener {

    /**
     * Page position, defaulting to 0; this class only stores and returns it through its getter and
     * setter.
     */
    private int pageIndex = 0;

    // Translate text

    private String getMyString(String text) {
        return Localizer.getInstance().getString(text);
    }

    /**
     * Must run after the menu is inflated: findItem returns null for an id that is not in the
     * menu, and setTitle would then throw.
     */
    private void setMenuTitles(Menu menu) {
        menu.findItem(R.id.menu_item_sync).setTitle(getMyString("R.string.title_sync"));
        menu.findItem(R.id.action_filters).setTitle(getMyString("R.string.title_filtes"));
    }

    /**
     * Shows the start dialog through the activity's fragment manager under a fixed tag, giving it
     * the survey and this fragment as its host.
     */
    private void startSurveyDialog(Survey survey) {

        SurveyStartDialogFragment dialog = new SurveyStartDialogFragment();
        dialog.setSurvey(survey);
        dialog.setHost(this);

        dialog.show(getActivity().getSupportFragmentManager(), "START_SURVEY_DIALOG");
    }


    /**
     * Handles clicks from row views whose tag holds a Survey; views without one are ignored. The
     * view id picks the action: report submits, start accepts, and the location bar's map opens
     * the map.
     */
    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (!(tag instanceof Survey)) {
            return;
        }
        Survey survey = (Survey) tag;

        // A survey without a profile is skipped for every action.
        if (survey.getProfile() == null) {
            return;
        }

        if (v.getId() == R.id.txt_action_report) {
            ((MobiAudit) getActivity()).submitSurveyAction(survey);
        } else if (v.getId() == R.id.txt_action_start) {
            ((MobiAudit) getActivity()).acceptSurvey(survey);
        } else if (v.getId() == R.id.list_item_location_bar_map) {
            ((MobiAudit) getActivity()).openMap(survey);
        }
    }



    /**
     * Inflates the inbox menu and localizes its titles, then binds the filter action view: its pin
     * button forwards to the activity's filter handler, and its badge TextView is stored on the
     * activity.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.inbox, menu);

        setMenuTitles(menu);

        MenuItem syncItem = menu.findItem(R.id.menu_item_sync);

        SurveyStore surveyStore = SurveyStore.getInstance();

        MenuItem filtersItem = menu.findItem(R.id.action_filters);
        View filtersView = MenuItemCompat.getActionView(filtersItem);

        final MobiAudit activity = (MobiAudit) getActivity();
        ImageButton filtButton = (ImageButton) filtersView.findViewById(R.id.button_pin_container);
        filtButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                MobiAudit activity = (MobiAudit) getActivity();
                activity.buttonClickFilters(v);
            }
        });

        // The badge view is stored on the activity before the badge is set from the survey store's
        // count and the inbox badge is refreshed.
        activity.profileBadgeView = (TextView) filtersView.findViewById(R.id.text_badge);
        activity.setProfileBadge(surveyStore.getCount());
        activity.refreshInboxBadge();

    }

    /**
     * Redraws the rows from current data each time the page resumes; the adapter is null if none
     * has been set yet.
     */
    @Override
    public void onResume() {
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        AppContext.noteUserActivity();
        SurveyStore store = SurveyStore.getInstance();

        // Counts how many of profile, location and group are set; the count decides whether the
        // header and each divider are shown.
        int headerCount = 0;

        TextView currentProfileView = (TextView) view.findViewById(R.id.text_current_profile);
        if (store.getProfile() != null) {
            // Shown in bold through Html.fromHtml; the line is hidden when there is no profile.
            currentProfileView.setText(Html.fromHtml("<b>" + store.getProfile().getNameUnescaped() + "</b>"));
            currentProfileView.setVisibility(View.VISIBLE);
            headerCount++;
        } else {
            currentProfileView.setVisibility(View.GONE);
        }

        TextView currentLocationView = (TextView) view.findViewById(R.id.text_current_location);
        if (store.getLocation() != null) {
            // The location line is the bold location id, a dash, then the location text; for
            // example, id 7 with text North gives "7 - North" with 7 in bold.
            currentLocationView.setText(Html.fromHtml("<b>" + store.getLocation().getLocID() + "</b> - " +
                    store.getLocation().getLocationUnescaped()));
            currentLocationView.setVisibility(View.VISIBLE);
            headerCount++;
        } else {
            currentLocationView.setVisibility(View.GONE);
        }

        TextView currentGroupView = (TextView) view.findViewById(R.id.text_current_group);
        if (store.getGroup() != null) {
            currentGroupView.setText(Html.fromHtml("<b>" + store.getGroup().getNameUnescaped() + "</b>"));
            currentGroupView.setVisibility(View.VISIBLE);
            headerCount++;
        } else {
            currentGroupView.setVisibility(View.GONE);
        }

        // Example: with only a profile and a group set, headerCount is 2, so the header and
        // divider1 show and divider2 stays hidden. With all three set, both dividers show.
        if (headerCount == 0) {
            view.findViewById(R.id.list_header).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.list_header).setVisibility(View.VISIBLE);
        }

        if (headerCount > 1) {
            view.findViewById(R.id.divider1).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.divider1).setVisibility(View.GONE);
        }

        if (headerCount > 2) {
            view.findViewById(R.id.divider2).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.divider2).setVisibility(View.GONE);
        }

        MobiAudit activity = (MobiAudit) getActivity();
        // Registers this page as the activity's current page before the empty state and sync UI
        // are set up.
        activity.currentPage = this;

        // Fills the empty-state panel now that the view exists; updateEmptyState returns early if
        // the activity or root view is missing.
        updateEmptyState();

        // Pull-to-refresh starts a manual sync on the activity. The layout is stored on the
        // activity together with the three sync containers, and updateSyncUi is called only after
        // all four have been assigned.
        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        refreshLayout.setColorSchemeColors(getResources().getIntArray(R.array.progressBar));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                MobiAudit activity = (MobiAudit) getActivity();

                activity.startManualSync();
            }
        });
        activity.refreshLayout = refreshLayout;

        activity.syncErrorsView = view.findViewById(R.id.sync_errors_container);
        activity.syncIdleView = view.findViewById(R.id.sync_idle_container);
        activity.submitAllView = view.findViewById(R.id.submit_all_container);

        activity.updateSyncUi();

        // Each status button looks up the activity again at click time instead of capturing it.
        Button showSyncButton = (Button) view.findViewById(R.id.button_show_sync_errors);
        showSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobiAudit activity = (MobiAudit) getActivity();
                activity.showSyncErrorsIfAny();
            }
        });

        Button showSubmitAllBtn = (Button) view.findViewById(R.id.button_show_submit_all);
        showSubmitAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobiAudit activity = (MobiAudit) getActivity();
                activity.showSubmitAllDialog();
            }
        });

        Button hideSyncButton = (Button) view.findViewById(R.id.button_close_sync_status);
        hideSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobiAudit activity = (MobiAudit) getActivity();
                activity.resetSyncState();
            }
        });

        Button resolveSyncButton = (Button) view.findViewById(R.id.button_resolve_sync);
        resolveSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobiAudit activity = (MobiAudit) getActivity();
                activity.onSyncRequested();
            }
        });

        // The superclass call comes last, after the header, sync views and listeners are set up.
        super.onViewCreated(view, savedInstanceState);
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Does nothing if the survey is already the current one in AppState, or if its profile's
     * inbox, or the survey id within that inbox, no longer exists. A certification requirement and
     * an acceptance requirement each show their own warning, so both can appear. Only a survey
     * needing neither gets the start dialog.
     */
    public void onSurveySelected(Survey survey) {
        AppState state = AppState.getInstance();
        // getKey must be non-null, since equals is called on it; a null currentSurveyKey simply
        // never matches.
        if (survey.getKey().equals(state.currentSurveyKey)) {
            // already the current survey
            return;
        }

        // Here survey.getProfile() must be non-null, because it is dereferenced without the check
        // that onClick makes.
        Inbox inbox = InboxStore.getInstance().getInbox(survey.getProfile().getId());
        if (inbox == null) {
            // invalid survey.. no longer exists;
            return;
        }

        if (inbox.getSurveyById(survey.getId()) == null) {
            // invalid survey.. no longer exists;
            return;
        }

        if (survey.isCertificationRequired()) {
            MessageDialog dialog = MessageDialog.newInstance();
            dialog.setTitle(getMyString("R.string.title_warning"));
            dialog.setMessage(getMyString("R.string.message_certification_required"));

            dialog.setButtonText(getMyString("R.string.button_ok"));
            dialog.show(getActivity().getSupportFragmentManager(), "SURVEY_CERTIFICATION_WARNING");
        }

        if (survey.isAcceptanceRequired()) {
            MessageDialog dialog = MessageDialog.newInstance();
            dialog.setTitle(getMyString("R.string.title_warning"));
            dialog.setMessage(getMyString("R.string.message_accept_required"));

            dialog.setButtonText(getMyString("R.string.button_ok"));
            dialog.show(getActivity().getSupportFragmentManager(), "SURVEY_ACCEPT_WARNING");
        }
        if (!survey.isCertificationRequired() && !survey.isAcceptanceRequired()) {
            startSurveyDialog(survey);
        }
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /**
     * Sets localized labels on the empty panel and the sync bars found under rootView. Every id
     * must exist there, because each lookup is cast and used directly.
     */
    protected void setEmptyTexts(View rootView){
        ((TextView) rootView.findViewById(R.id.list_empty_text)).setText(getMyString("message_inbox_empty"));
        ((Button) rootView.findViewById(R.id.button_add_profile)).setText(getMyString("title_add_profile"));
        ((Button) rootView.findViewById(R.id.button_edit_profiles)).setText(getMyString("title_edit_profiles"));
        ((Button) rootView.findViewById(R.id.button_tour_mode)).setText(getMyString("title_take_a_tour"));


        ((TextView) rootView.findViewById(R.id.text_sync_version_error)).setText(getMyString("title_version_conflict"));
        ((TextView) rootView.findViewById(R.id.text_sync_message)).setText(getMyString("message_sync_error"));

        ((Button) rootView.findViewById(R.id.button_resolve_sync)).setText(getMyString("button_resolve"));
        ((Button) rootView.findViewById(R.id.button_show_sync_errors)).setText(getMyString("button_show"));
        ((Button) rootView.findViewById(R.id.button_close_sync_status)).setText(getMyString("button_hide"));
        ((Button) rootView.findViewById(R.id.button_show_submit_all)).setText(getMyString("button_show"));
    }


    /**
     * Opens with no conflict ids. launchSurvey passes the survey, readOnly and the ids on to the
     * activity, with the third argument fixed to false.
     */
    public void openSurvey(Survey survey, boolean readOnly) {
        launchSurvey(survey, readOnly, null);
    }

    public void launchSurvey(Survey survey, boolean readOnly, String conflictIds) {
        ((MobiAudit) getActivity()).openSurvey(survey, readOnly, false, conflictIds);
    }

    /**
     * Chooses the empty-state message and buttons from profile and sync state, checked in this
     * order: a profile count of zero, an empty getProfiles list, a sync in progress, and otherwise
     * a plain empty inbox.
     */
    public void updateEmptyState() {
        ProfileManager manager = ProfileManager.getInstance();

        final MobiAudit a = (MobiAudit) getActivity();
        View root = getView();
        if (a == null || root == null) {
            return;
        }
        TextView emptyTextView = (TextView) root.findViewById(R.id.list_empty_text);
        Button editProfilesButton = (Button) root.findViewById(R.id.button_edit_profiles);
        Button addButton = (Button) root.findViewById(R.id.button_add_profile);
        Button tourModeButton = (Button) root.findViewById(R.id.button_tour_mode);

        // Views are found in this page's own view, as an old page's may still be attached. If the
        // edit-profiles button isn't found, nothing is changed.
        if (editProfilesButton == null) {
            return;
        }

        // Listeners are reattached on each call, replacing earlier ones; each captures the
        // activity found at the start of this call.
        editProfilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                a.openInboxList();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                a.openProfileList();
            }
        });

        tourModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                a.confirmTourMode();
            }
        });

        // The tour button starts out visible and is hidden only in the syncing branch.
        tourModeButton.setVisibility(View.VISIBLE);

        // With a count of 0, only the add-profile button shows, and the early return skips the
        // later checks.
        if (manager.getCount() == 0) {

            emptyTextView.setText(getMyString("R.string.message_inbox_no_profile"));
            addButton.setVisibility(View.VISIBLE);
            editProfilesButton.setVisibility(View.GONE);
            return;
        }

        // The count is nonzero but getProfiles is empty, so the panel offers editing profiles
        // instead of adding one.
        if (manager.getProfiles().size() == 0) {

            emptyTextView.setText(getMyString("R.string.message_active_profile"));

            addButton.setVisibility(View.GONE);
            editProfilesButton.setVisibility(View.VISIBLE);
            return;
        }

        // While AppState reports a sync in progress, all three buttons are hidden.
        if (AppState.getInstance().syncing) {
            emptyTextView.setText(getMyString("R.string.message_syncronizing"));
            addButton.setVisibility(View.GONE);
            editProfilesButton.setVisibility(View.GONE);
            tourModeButton.setVisibility(View.GONE);
        } else {
            emptyTextView.setText(getMyString("R.string.message_inbox_empty"));
            addButton.setVisibility(View.GONE);
            editProfilesButton.setVisibility(View.GONE);
        }
    }
}
