/*
 * Public string fields with no logic; even flags and counts such as quotasSupport and
 * dateShouldBeReasonablyPastDaysCount are text here, and Inbox has typed fields of its own for
 * some of them. onboarding is the one nested object, and Inbox.setInboxDetails keeps the old one
 * when new details arrive without it.
 */
package com.cylara.mobiaudit.dao;

/**
 * The account part of a profile's inbox: language and country, the company and its contact, and
 * how the inbox shows a survey's location ("city", "hidden", or in full).
 */
public class InboxDetails {
    public String language;
    public String country;
    public String company;
    public String mspPhone;
    public String mspEmail;
    public String locationDisplay;
    public String email;
    public String login;
    public String fName;
    public String lName;
    public String dateReasonablyPastCriteria;
    public String dateShouldBeReasonablyPastDaysCount;
    public String quotasSupport;
    public String shouldCheckIfAfterStartDate;
    /** The server's time, yyyy-MM-dd'T'HH:mm:ss in UTC. */
    public String currentTime;
    public String versionCheckResult;
    public String versionCheckMessage;
    public String versionAtSync;
    public OnboardingResponse onboarding;
}
