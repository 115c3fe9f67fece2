package com.cylara.mobiaudit.dao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import util.HtmlText;

/**
 * A survey job of a profile's inbox, as the server sends it. Flags are "1" or "0"; dates are
 * yyyy-MM-dd'T'HH:mm:ss.SSS, local or UTC as their names say.
 */
public class Survey {
    public String id;
    public String name;
    public String protoId;
    public String clientName;
    public String payRate;
    public String payCurrency;
    public String dueLocal;
    public String dueUtc;
    public String dueInMinutes;
    public String packageID;
    public String isNotDecline;
    public String isReturnedToShopper;
    public String acceptanceRequired;
    public String allowSendIncomplete;
    public String allowPracticeMode;
    public String inboxVisibility;
    public String startLocal;
    public String startUtc;
    public String plannedDate;
    public String isTemplateField;
    public String state;
    public String locationName;
    public String locid;
    public String country;
    public String address;
    public String address2;
    public String zip;
    public String stat;
    public String work;
    private String certIDsCSV;

    private transient Profile profile;

    public String getId() {
        return id;
    }

    /** Unique over all profiles. */
    public String getKey() {
        return (profile == null ? "" : profile.getId()) + id;
    }

    public String getIdForInbox() {
        return id;
    }

    public String getClientName() {
        return clientName;
    }

    public String getEscapedName() {
        return HtmlText.escape(name);
    }

    public String getEscapedLocation() {
        return HtmlText.escape(locationName);
    }

    public String getLocid() {
        return locid;
    }

    public String getWork() {
        return work;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public void setCertIDsCSV(String csv) {
        this.certIDsCSV = csv;
    }

    public int getCertIDsCount() {
        return certIDsCSV == null || certIDsCSV.trim().isEmpty() ? 0 : certIDsCSV.split(",").length;
    }

    public boolean isCertificationRequired() {
        return getCertIDsCount() > 0;
    }

    public boolean isAcceptanceRequired() {
        return "1".equals(acceptanceRequired);
    }

    public boolean isTemplate() {
        return "1".equals(isTemplateField);
    }

    public boolean isAllowPracticeMode() {
        return "1".equals(allowPracticeMode);
    }

    public Date getStartUtcDate() {
        return parseUtc(startUtc);
    }

    /** True when there is no start date or it has come. */
    public boolean isStartDatePassed() {
        Date start = getStartUtcDate();
        return start == null || !start.after(new Date());
    }

    static Date parseUtc(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
