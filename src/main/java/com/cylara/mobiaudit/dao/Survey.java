package com.cylara.mobiaudit.dao;

import android.text.Html;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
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
    public String payReimbursement;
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
    public String city;
    public String locationLogo;
    public String lastSaved;
    public int imageCount;
    public boolean saved;
    public boolean shouldSubmitOnCompleted;
    public ArrayList<CustomProperty> customProperties = new ArrayList<>();
    public String country;
    public String address;
    public String address2;
    public String zip;
    public String stat;
    public String work;
    private String certIDsCSV;

    private transient Profile profile;
    private transient boolean moreVisible;
    /** Set while the survey is being sent. */
    public transient boolean submitting;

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

    public String getName() {
        return name;
    }

    public String getLocationName() {
        return locationName;
    }

    /** The location as one line: name, address and city, as far as known. */
    public String getLocation() {
        StringBuilder b = new StringBuilder(locationName == null ? "" : locationName);
        for (String part : new String[] {address, city}) {
            if (part != null && !part.isEmpty()) {
                b.append(b.length() > 0 ? ", " : "").append(part);
            }
        }
        return b.toString();
    }

    public String getEscapedLocation() {
        return HtmlText.escape(getLocation());
    }

    public String getCity() {
        return city;
    }

    public String getUnescapedCity() {
        return city == null ? "" : Html.fromHtml(city).toString();
    }

    public String getStat() {
        return stat;
    }

    public String getAllowSendIncomplete() {
        return allowSendIncomplete;
    }

    public boolean isReturnedToShopper() {
        return "1".equals(isReturnedToShopper);
    }

    public boolean getSaved() {
        return saved;
    }

    public boolean isShouldSubmitOnCompleted() {
        return shouldSubmitOnCompleted;
    }

    public String getTimestampString() {
        return lastSaved == null ? "" : lastSaved;
    }

    public String getLocationLogoUnescaped() {
        return locationLogo == null ? null : Html.fromHtml(locationLogo).toString();
    }

    public String getPayRate() {
        return payRate;
    }

    public String getPayReimbursement() {
        return payReimbursement;
    }

    public String getPackageID() {
        return packageID;
    }

    public int getImageCount() {
        return imageCount;
    }

    public boolean isMoreVisible() {
        return moreVisible;
    }

    public void setMoreVisible(boolean visible) {
        this.moreVisible = visible;
    }

    public List<CustomProperty> getCustomProperties() {
        return customProperties;
    }

    /** The custom properties as HTML lines: name in bold, then the value. */
    public String getCustomPropertiesString() {
        StringBuilder b = new StringBuilder();
        for (CustomProperty p : customProperties) {
            b.append(b.length() > 0 ? "<br>" : "").append("<b>").append(HtmlText.escape(p.name)).append(":</b> ")
                    .append(HtmlText.escape(p.value));
        }
        return b.toString();
    }

    public Date getPlannedDate() {
        return parse(plannedDate, null);
    }

    public String getPlannedForInbox() {
        Date planned = getPlannedDate();
        return planned == null ? "-" : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(planned);
    }

    public Date getDueUtcDate() {
        return parseUtc(dueUtc);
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
        return parse(text, TimeZone.getTimeZone("UTC"));
    }

    /** Reads a date of the server; without a time zone, a local one. */
    static Date parse(String text, TimeZone zone) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        if (zone != null) {
            f.setTimeZone(zone);
        }
        try {
            return f.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
