/*
 * Value object that a sync passes to its progress dialog, built with chained setters that each
 * return this, e.g. new ProgressUpdate(profiles).setTitle(t).setCurrent(3).setTotal(10). Fields
 * that are never set stay null or 0. When both the local and the server survey are set, it
 * describes a version conflict rather than a step.
 */
package app.sync;

import com.cylara.mobiaudit.dao.Survey;

/** A step of a running sync, for the progress dialog; with two surveys, a version conflict. */
public class ProgressUpdate {
    /**
     * Set only through the constructor; the no-argument form leaves it null.
     */
    private String profiles;
    private String title;
    private String detail;
    private long current;
    private long total;
    private Survey localSurvey;
    private Survey serverSurvey;

    public ProgressUpdate() {
    }

    public ProgressUpdate(String profiles) {
        this.profiles = profiles;
    }

    public ProgressUpdate setTitle(String title) {
        this.title = title;
        return this;
    }

    public ProgressUpdate setDetail(String detail) {
        this.detail = detail;
        return this;
    }

    /**
     * current and total are plain counts that nothing checks against each other, so current may
     * exceed total.
     */
    public ProgressUpdate setCurrent(long current) {
        this.current = current;
        return this;
    }

    public ProgressUpdate setTotal(long total) {
        this.total = total;
        return this;
    }

    public ProgressUpdate setLocalSurvey(Survey survey) {
        this.localSurvey = survey;
        return this;
    }

    public ProgressUpdate setServerSurvey(Survey survey) {
        this.serverSurvey = survey;
        return this;
    }

    public String getProfiles() {
        return profiles;
    }

    public String getTitle() {
        return title;
    }

    public String getDetail() {
        return detail;
    }

    public long getCurrent() {
        return current;
    }

    public long getTotal() {
        return total;
    }

    public Survey getLocalSurvey() {
        return localSurvey;
    }

    public Survey getServerSurvey() {
        return serverSurvey;
    }
}
