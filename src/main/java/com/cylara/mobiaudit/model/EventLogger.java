/*
 * Collects input events and page actions as lines in one shared in-memory buffer and moves them
 * into the survey's session.log when saveSessionData runs. The methods lock the class, so a save
 * and an event never interleave.
 */
package com.cylara.mobiaudit.model;

import java.io.IOException;

import u3.FileStorage;

/**
 * The survey session log: what the user typed and did in a survey (keys, selections, page
 * actions), with times, saved to the survey's session.log when the page asks.
 */
public final class EventLogger {
    private static final StringBuilder session = new StringBuilder();

    private EventLogger() {}

    /** One input event: its type and data. */
    public static synchronized void log(String type, String data) {
        session.append(System.currentTimeMillis()).append('\u001e').append(type).append('\u001e').append(data).append('\n');
    }

    /** One action of the survey page. */
    public static void putSessionAction(String action, String info) {
        log("A:" + action, info);
    }

    /** Appends the events so far to the survey's session log and starts anew. */
    public static synchronized void saveSessionData(String profileId, String surveyId) throws IOException {
        FileStorage.writeText(true, profileId + "/" + surveyId + "/session.log", session.toString(), true);
        // The buffer is cleared only after the write returns; when writeText throws, the events
        // stay buffered for the next save.
        session.setLength(0);
    }
}
