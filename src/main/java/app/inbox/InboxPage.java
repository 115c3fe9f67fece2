/*
 * Inbox page fragment that picks its list adapter from SurveyStore's current selection each time
 * its view is created: the deepest selection decides the drill-down level, and with no projects a
 * survey adapter chosen by locationDisplay is used. List clicks store the next selection and call
 * the activity's showInbox(false); navigateUp clears one level the same way. Tile buttons reach
 * onClick with the Survey as the view tag and are routed to MobiAudit's accept, submit and decline
 * actions or to onSurveySelected.
 */
package app.inbox;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.R;
import com.cylara.mobiaudit.dao.InboxDetails;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.dao.SamplePoint;
import com.cylara.mobiaudit.dao.Script;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SurveyStore;

import app.actions.SurveyActions;
import app.ui.ConfirmDialog;
import localization.Localizer;

/**
 * The inbox page of the main screen. An inbox with projects is shown as a drill-down (projects,
 * sample points, scripts, then a script's surveys); any other as survey tiles, with the location
 * shown as the first active profile's inbox asks ("city", "hidden" or in full).
 */
public class InboxPage extends InboxFragment implements SurveyActions {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment framework adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_inbox, container, false);
        setEmptyTexts(root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is chosen only here, once the view exists; isStale tells when that choice no
        // longer fits the store.
        setListAdapter(createAdapter());
    }

    /** Whether the inbox turned into projects, or back, since this page chose its adapter. */
    public boolean isStale() {
        // True when the two sides disagree: projects appearing while a SurveyAdapter, City or
        // Hidden variant included, is shown gives false != true; no projects under a drill-down
        // adapter gives true != false.
        return SurveyStore.getInstance().getProjects().isEmpty() != getListAdapter() instanceof SurveyAdapter;
    }

    private ListAdapter createAdapter() {
        SurveyStore store = SurveyStore.getInstance();
        // Checked deepest first, so the first non-null of getGroup, getLocation and getProfile
        // picks the level; with none set the project list shows.
        if (!store.getProjects().isEmpty()) {
            if (store.getGroup() != null) {
                return new TemplateAdapter(this);
            }
            if (store.getLocation() != null) {
                return new ScriptListAdapter(this);
            }
            if (store.getProfile() != null) {
                return new SamplePointListAdapter(this);
            }
            return new ProjectListAdapter(this);
        }
        // Survey mode: the adapter class follows locationDisplay; null or any value other than
        // "city" or "hidden" gives the plain SurveyAdapter.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        String display = locationDisplay();
        SurveyAdapter adapter;
        if ("city".equals(display)) {
            adapter = new CityAdapter(inflater, store.getSurveyList(), this);
        } else if ("hidden".equals(display)) {
            adapter = new HiddenLocationAdapter(inflater, store.getSurveyList(), this);
        } else {
            adapter = new SurveyAdapter(inflater, store.getSurveyList(), this);
        }
        // Only survey-mode adapters are added as store listeners; the host must be a MobiAudit,
        // and its badge takes the survey count at creation time.
        store.addListener(adapter);
        ((MobiAudit) getActivity()).setInboxBadge(adapter.getCount());
        return adapter;
    }

    private static String locationDisplay() {
        // Takes the first profile, in ProfileManager order, whose inbox has details; getInbox is
        // dereferenced unchecked, so every profile needs an inbox in InboxStore.
        for (Profile p : ProfileManager.getInstance().getProfiles()) {
            InboxDetails details = InboxStore.getInstance().getInbox(p.getId()).getInboxDetails();
            if (details != null) {
                return details.locationDisplay;
            }
        }
        return null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The item's type gives the level: each branch stores the next selection before
        // showInbox(false), while surveys open directly and return early.
        Object item = getListAdapter().getItem(position);
        SurveyStore store = SurveyStore.getInstance();
        if (item instanceof Project) {
            // A closed project is ignored: nothing is selected and the list is not rebuilt.
            if (((Project) item).isClosed()) {
                return;
            }
            store.setSelectedProject((Project) item);
        } else if (item instanceof SamplePoint) {
            store.setSelectedSamplePoint((SamplePoint) item);
        } else if (item instanceof Script) {
            Script script = (Script) item;
            // A script with a single non-template instance opens that survey straight away,
            // skipping the surveys level.
            if (script.isWithOneInstanceThatIsNotTemplate()) {
                onSurveySelected(script.getFirstInstance());
                return;
            }
            store.setSelectedScript(script);
        } else if (item instanceof Survey) {
            onSurveySelected((Survey) item);
            return;
        }
        ((MobiAudit) getActivity()).showInbox(false);
    }

    /** Goes one drill-down level up; false at the top. */
    public boolean navigateUp() {
        // Same order as createAdapter: the deepest set selection is cleared, so each call moves up
        // exactly one level.
        SurveyStore store = SurveyStore.getInstance();
        if (store.getGroup() != null) {
            store.setSelectedScript(null);
        } else if (store.getLocation() != null) {
            store.setSelectedSamplePoint(null);
        } else if (store.getProfile() != null) {
            store.setSelectedProject(null);
        } else {
            // Nothing changes at the top; false tells the caller the step was not taken.
            return false;
        }
        ((MobiAudit) getActivity()).showInbox(false);
        return true;
    }

    @Override
    public void onClick(View v) {
        // Views without a Survey tag stop here and never reach super.onClick.
        if (!(v.getTag() instanceof Survey)) {
            return;
        }
        Survey survey = (Survey) v.getTag();
        MobiAudit host = (MobiAudit) getActivity();
        int id = v.getId();
        // Accept and submit each have two ids routed the same way; anything unmatched goes to the
        // superclass handler.
        if (id == R.id.interview_list_accept || id == R.id.acceptButton) {
            host.acceptSurvey(survey);
        } else if (id == R.id.interview_list_submit || id == R.id.submitButton) {
            host.submitSurveyAction(survey);
        } else if (id == R.id.interview_list_action_decline) {
            // Declining asks for confirmation first; accept and submit go to the activity at once.
            confirmDecline(survey);
        } else if (id == R.id.interview_list_certification_button || id == R.id.interview_list_create_survey
                || id == R.id.interview_list_returned || id == R.id.interview_list_resume || id == R.id.detailsBtn) {
            onSurveySelected(survey);
        } else {
            super.onClick(v);
        }
    }

    private void confirmDecline(final Survey survey) {
        Localizer l = Localizer.getInstance();
        // Tag and listener go through ConfirmDialog's static methods, not the instance; confirming
        // calls declineSurvey on the current host activity with the survey captured here.
        ConfirmDialog.setTag("CONFIRM_DECLINE");
        ConfirmDialog dialog = ConfirmDialog.newInstance();
        dialog.setTitle(l.getString("title_warning"));
        dialog.setMessage(l.getString("message_confirm_decline"));
        dialog.setPositiveText(l.getString("button_decline"));
        dialog.setNegativeText(l.getString("button_cancel"));
        ConfirmDialog.setListener((d, which) -> ((MobiAudit) getActivity()).declineSurvey(survey));
        dialog.show(getParentFragmentManager(), "CONFIRM_DECLINE");
    }

    @Override
    public void callPhone(String number) {
        // ACTION_DIAL only fills in the dialer, so no call permission is needed; with no dialer
        // app startActivity throws ActivityNotFoundException.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    @Override
    public void sendEmail(String to, String subject, String body) {
        // ACTION_SENDTO with a mailto URI offers only e-mail apps; subject and body ride along as
        // extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(intent);
    }
}
