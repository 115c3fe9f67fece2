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
}
