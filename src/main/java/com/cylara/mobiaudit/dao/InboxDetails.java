package com.cylara.mobiaudit.dao;

/** The account part of a profile's inbox. */
public class InboxDetails {
    public String language;
    public String country;
}
