/*
 * Holds the inbox's lists in public fields and derives views from them. The map and set getters
 * build a fresh copy on every call, keyed by survey id, server id, proto id or resource guid.
 * setSurveys and setProtos replace a list with the values of such a map, so a caller's edits to a
 * map reach the inbox only when the map is passed back.
 */
package com.cylara.mobiaudit.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * A profile's inbox as the server sends it: account details, survey jobs and, for inboxes shown
 * as a drill-down, its projects (blocks).
 */
public class Inbox {
    public InboxDetails inboxDetails;
    public ArrayList<Survey> surveys = new ArrayList<>();
    public ArrayList<Project> blocks = new ArrayList<>();
    public ArrayList<Proto> protos = new ArrayList<>();
    public ArrayList<Resource> resources = new ArrayList<>();
    private boolean quotasSupport;
    private boolean shouldCheckIfAfterStartDate;
    private String dateShouldBeReasonablyPastDaysCount;

    public InboxDetails getInboxDetails() {
        return inboxDetails;
    }

    /** The server's details; the onboarding answer the sync keeps with them stays. */
    public void setInboxDetails(InboxDetails details) {
        // Only a missing onboarding is filled in, from the old details; an incoming onboarding
        // replaces the old one. Null details clear the stored details entirely.
        if (details != null && details.onboarding == null && inboxDetails != null) {
            details.onboarding = inboxDetails.onboarding;
        }
        this.inboxDetails = details;
    }

    public HashMap<String, Survey> getSurveysById() {
        HashMap<String, Survey> map = new HashMap<>();
        for (Survey s : surveys) {
            // A later survey with the same id overwrites an earlier one, so duplicates appear once
            // in the map.
            map.put(s.getId(), s);
        }
        return map;
    }

    public HashMap<String, Survey> getSurveysByServerSurveyId() {
        HashMap<String, Survey> map = new HashMap<>();
        for (Survey s : surveys) {
            // The same overwrite applies to server ids, and a null server id becomes a null key.
            map.put(s.getServerID(), s);
        }
        return map;
    }

    public void setSurveys(HashMap<String, Survey> byServerId) {
        // The list takes the HashMap's iteration order, not the order the surveys had before.
        surveys = new ArrayList<>(byServerId.values());
    }

    public Set<String> getSurveyIds() {
        Set<String> ids = new HashSet<>();
        for (Survey s : surveys) {
            ids.add(s.getId());
        }
        return ids;
    }

    /**
     * Derived from the server-id map, so duplicate server ids collapse into one element.
     */
    public Set<String> getSurveyServerIds() {
        return new HashSet<>(getSurveysByServerSurveyId().keySet());
    }

    public void removeSurvey(Survey survey) {
        // Removes only the first entry equal to survey; nothing happens if there is none.
        surveys.remove(survey);
    }

    public HashMap<String, Proto> getProtoById() {
        HashMap<String, Proto> map = new HashMap<>();
        for (Proto p : protos) {
            // Null protos are left out of the map.
            if (p != null) {
                map.put(p.getProtoSurveyID(), p);
            }
        }
        return map;
    }

    public Set<String> getProtoIds() {
        return new HashSet<>(getProtoById().keySet());
    }

    public void setProtos(HashMap<String, Proto> byId) {
        protos = new ArrayList<>(byId.values());
    }

    public ArrayList<Resource> getResources() {
        return resources;
    }

    /** The resource with this name (its original file name), or null. */
    public Resource getResource(String name) {
        // Resources are checked in list order against the original file name, then name, then
        // guid. The first that matches any of these is returned, so a name equal to another
        // resource's guid can return that resource. name must not be null.
        for (Resource r : resources) {
            if (name.equals(r.getOriginalFilename()) || name.equals(r.getName()) || name.equals(r.getGuid())) {
                return r;
            }
        }
        return null;
    }

    public HashMap<String, Resource> getResourcesKeysWithDate() {
        HashMap<String, Resource> map = new HashMap<>();
        for (Resource r : resources) {
            // Keyed by guid only: a later resource with the same guid replaces an earlier one.
            map.put(r.getGuid(), r);
        }
        return map;
    }

    public void addResource(Resource r) {
        resources.add(r);
    }

    public void removeResource(Resource r) {
        resources.remove(r);
    }

    public boolean isQuotasSupport() {
        return quotasSupport;
    }

    public void setQuotasSupport(boolean support) {
        this.quotasSupport = support;
    }

    public boolean getShouldCheckIfAfterStartDate() {
        return shouldCheckIfAfterStartDate;
    }

    public void setShouldCheckIfAfterStartDate(boolean check) {
        this.shouldCheckIfAfterStartDate = check;
    }

    public String getDateShouldBeReasonablyPastDaysCount() {
        return dateShouldBeReasonablyPastDaysCount;
    }

    public void setDateShouldBeReasonablyPastDaysCount(String days) {
        this.dateShouldBeReasonablyPastDaysCount = days;
    }

    public ArrayList<Survey> getSurveys() {
        return surveys;
    }

    public Survey getSurveyById(String id) {
        for (Survey s : surveys) {
            // The first survey whose id equals the argument is returned. A null argument matches
            // nothing and yields null.
            if (s.getId().equals(id)) {
                return s;
            }
        }
        return null;
    }
}
