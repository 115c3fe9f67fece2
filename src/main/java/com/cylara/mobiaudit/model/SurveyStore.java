package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.dao.SamplePoint;
import com.cylara.mobiaudit.dao.Script;
import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;

/** The surveys of the active profiles' inboxes, and the drill-down selection over them. */
public class SurveyStore {
    private static final SurveyStore INSTANCE = new SurveyStore();

    private Project selectedProject;
    private SamplePoint selectedSamplePoint;
    private Script selectedScript;

    public static SurveyStore getInstance() {
        return INSTANCE;
    }

    public ArrayList<Survey> getSurveys() {
        ArrayList<Survey> all = new ArrayList<>();
        for (Profile p : ProfileManager.getInstance().getProfiles()) {
            Inbox inbox = InboxStore.getInstance().getInbox(p.getId());
            if (inbox != null) {
                all.addAll(inbox.getSurveys());
            }
        }
        return all;
    }

    public int getCount() {
        return getSurveys().size();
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
}
