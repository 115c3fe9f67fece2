package com.cylara.mobiaudit.dao;

import java.util.ArrayList;

/**
 * A profile's inbox as the server sends it: account details, survey jobs and, for inboxes shown
 * as a drill-down, its projects (blocks).
 */
public class Inbox {
    public InboxDetails inboxDetails;
    public ArrayList<Survey> surveys = new ArrayList<>();
    public ArrayList<Project> blocks = new ArrayList<>();

    public InboxDetails getInboxDetails() {
        return inboxDetails;
    }

    public ArrayList<Survey> getSurveys() {
        return surveys;
    }

    public Survey getSurveyById(String id) {
        for (Survey s : surveys) {
            if (s.getId().equals(id)) {
                return s;
            }
        }
        return null;
    }
}
