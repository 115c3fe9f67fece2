/*
 * Gathers the surveys of every active profile's inbox, or only the instances of a selected script,
 * and narrows them by the inbox filters kept in SharedPreferences. The drill-down pages set the
 * project, sample point and script in turn; these setters only store the choice and notify no one.
 * getProjects rebuilds each script's instances from its survey ids, so it has to run before a
 * script's surveys are read. changed refreshes the shared SurveyList and then calls both callbacks
 * on every registered listener and on the single drill-down listener.
 */
package com.cylara.mobiaudit.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.InboxFilterFragment;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.dao.SamplePoint;
import com.cylara.mobiaudit.dao.Script;
import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The surveys of the active profiles' inboxes, the drill-down selection over them (project,
 * sample point, script) and the inbox filters (keys "CITY", "LOCATION ", "SURVEY"). Every
 * listener hears of each change through both callbacks.
 */
public class SurveyStore {

    /** Told when the surveys or the selection change; each listener overrides the one it needs. */
    public interface ModelListener {
        default void onModelChanged() {
        }

        default void onSurveysChanged() {
        }
    }

    /**
     * These are both the SharedPreferences keys and the FilterItem section keys, and they must
     * match the lookups in getSurveyList.
     */
    private static final String[] FILTER_KEYS = {"CITY", "LOCATION ", "SURVEY"};
    private static final SurveyStore INSTANCE = new SurveyStore();

    /**
     * One list object serves the inbox and is refilled in place, so a view holding it sees each
     * refresh.
     */
    private final SurveyList surveyList = new SurveyList();
    private final List<ModelListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Kept apart from listeners; changed adds it to the calls unless it is also registered there.
     */
    private ModelListener listener;
    private Project selectedProject;
    private SamplePoint selectedSamplePoint;
    private Script selectedScript;

    public static SurveyStore getInstance() {
        return INSTANCE;
    }

    private ArrayList<Inbox> inboxes() {
        ArrayList<Inbox> result = new ArrayList<>();
        for (Profile p : ProfileManager.getInstance().getProfiles()) {
            result.add(InboxStore.getInstance().getInbox(p.getId()));
        }
        return result;
    }

    /** The surveys of the selected script, or of all active profiles; filters do not apply. */
    public ArrayList<Survey> getSurveys() {
        if (selectedScript != null) {
            // Returns a copy, so changing the result leaves the script's instances alone.
            return new ArrayList<>(selectedScript.instances);
        }
        ArrayList<Survey> all = new ArrayList<>();
        for (Inbox inbox : inboxes()) {
            all.addAll(inbox.getSurveys());
        }
        return all;
    }

    /** The surveys that pass the filters, kept up to date for the inbox list. */
    public SurveyList getSurveyList() {
        surveyList.clear();
        HashMap<String, HashSet<String>> filters = getFilters();
        for (Survey s : getSurveys()) {
            // A survey passes when, for each key, either no value is chosen or its own value is
            // among the chosen ones. With CITY set to {Paris} and no other filters, only surveys
            // whose getCity is Paris stay.
            if (passes(filters.get("CITY"), s.getCity()) && passes(filters.get("LOCATION "), s.getLocation())
                    && passes(filters.get("SURVEY"), s.getName())) {
                surveyList.add(s);
            }
        }
        return surveyList;
    }

    private static boolean passes(HashSet<String> chosen, String value) {
        return chosen == null || chosen.isEmpty() || chosen.contains(value);
    }

    public int getCount() {
        // Filters again on every call, which also refreshes the list that getSurveyList handed
        // out.
        return getSurveyList().size();
    }

    private SharedPreferences prefs() {
        return AppContext.getContext().getSharedPreferences("inbox_filters", Context.MODE_PRIVATE);
    }

    public HashMap<String, HashSet<String>> getFilters() {
        HashMap<String, HashSet<String>> filters = new HashMap<>();
        for (String key : FILTER_KEYS) {
            // The set is copied, so the map never holds the set SharedPreferences returned. Keys
            // with no stored values are left out of the map.
            HashSet<String> values = new HashSet<>(prefs().getStringSet(key, new HashSet<>()));
            if (!values.isEmpty()) {
                filters.put(key, values);
            }
        }
        return filters;
    }

    public void saveFilters(ArrayList<InboxFilterFragment.FilterItem> items) {
        HashMap<String, HashSet<String>> chosen = new HashMap<>();
        for (String key : FILTER_KEYS) {
            // Every key starts empty, so a section with nothing checked is stored empty and its
            // earlier choice is cleared.
            chosen.put(key, new HashSet<>());
        }
        for (InboxFilterFragment.FilterItem item : items) {
            if (item.checked) {
                // A section key other than the three filter keys finds no set and throws
                // NullPointerException.
                chosen.get(item.section.key).add(item.value);
            }
        }
        SharedPreferences.Editor e = prefs().edit();
        for (String key : FILTER_KEYS) {
            e.putStringSet(key, chosen.get(key));
        }
        // apply updates the in-memory values at once, so changed below already filters with the
        // new choice.
        e.apply();
        changed();
    }

    public void clearFilters() {
        prefs().edit().clear().apply();
        changed();
    }

    /** The projects of all active profiles' inboxes, with the scripts' instances found. */
    public ArrayList<Project> getProjects() {
        ArrayList<Project> projects = new ArrayList<>();
        for (Inbox inbox : inboxes()) {
            for (Project project : inbox.blocks) {
                for (SamplePoint point : project.points) {
                    for (Script script : point.scripts) {
                        // Rebuilt on each call from surveyIds. Ids missing from the same inbox are
                        // skipped, so instances hold only surveys present now.
                        script.instances = new ArrayList<>();
                        for (String id : script.surveyIds) {
                            Survey s = inbox.getSurveyById(id);
                            if (s != null) {
                                script.instances.add(s);
                            }
                        }
                    }
                }
                projects.add(project);
            }
        }
        return projects;
    }

    public ArrayList<SamplePoint> getSamplePoints() {
        // Returns the project's own list, not a copy; with no project selected the result is an
        // empty list.
        return selectedProject == null ? new ArrayList<>() : selectedProject.points;
    }

    public ArrayList<Script> getScripts() {
        return selectedSamplePoint == null ? new ArrayList<>() : selectedSamplePoint.scripts;
    }

    /**
     * Setting a project does not clear a sample point or script chosen under an earlier project.
     */
    public void setSelectedProject(Project project) {
        selectedProject = project;
    }

    public void setSelectedSamplePoint(SamplePoint point) {
        selectedSamplePoint = point;
    }

    public void setSelectedScript(Script script) {
        selectedScript = script;
    }

    public Project getProfile() {
        return selectedProject;
    }

    public SamplePoint getLocation() {
        return selectedSamplePoint;
    }

    public Script getGroup() {
        return selectedScript;
    }

    /** The one listener of the drill-down page. */
    public void setListener(ModelListener l) {
        listener = l;
    }

    public void addListener(ModelListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    /** Tells every listener that the surveys changed. */
    public void changed() {
        // The list is filtered again first, so listeners that read it see the current filters.
        getSurveyList();
        ArrayList<ModelListener> all = new ArrayList<>(listeners);
        if (listener != null && !all.contains(listener)) {
            all.add(listener);
        }
        for (ModelListener l : all) {
            // Each listener gets onModelChanged and then onSurveysChanged, in registration order,
            // with the single listener last.
            l.onModelChanged();
            l.onSurveysChanged();
        }
    }
}
