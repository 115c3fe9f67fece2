/*
 * Holds one survey job as the server sends it, plus what the device adds while it is worked on:
 * answers in parsedXML and skipped, active and total timers, image and suspend counts, discards
 * and screen-outs. Server flags are strings read as true only when exactly "1". Date strings are
 * parsed anew on every call through parse, in the device zone or in UTC. Transient fields, among
 * them profile and the timer starts, are left out when the object is serialized, so profile must
 * be set again before getKey or deleteSurveyFiles work. On sync, UpdateWithRemoteOnSync refreshes
 * the server-owned fields of the stored copy.
 */
package com.cylara.mobiaudit.dao;

import android.text.Html;

import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.model.SurveyFileStore;
import com.google.android.gms.maps.model.LatLng;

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
    /**
     * Device-side id of the survey; getServerID falls back to it while serverID is null, and it
     * names the survey in getKey, getIdForLogs and deleteSurveyFiles.
     */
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
    /**
     * Server flag read by isTemplate: the survey is a template only when this is exactly "1"; null
     * or any other text means it is not.
     */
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
    /**
     * Comma-separated certification ids; it is private, so it is read only through getCertIDsCount
     * and isCertificationRequired.
     */
    private String certIDsCSV;
    public String serverID;
    public String versionid;
    public String generationVersion;
    public String clientID;
    public String familyID;
    public String familyName;
    public String mystLocationID;
    public String geography;
    public String accuracy;
    public String headDate;
    public String headTime;
    public String headTimeOut;
    public String closed;
    public String practice;
    public boolean sync;
    public boolean grayed;
    public boolean hasAttachments;
    /**
     * Starts true, so attachments are allowed unless a setter or loaded data turns them off.
     */
    public boolean allowAttachments = true;
    public boolean temp;
    public boolean wasTemp;
    public String templeteSurveyId;
    public Date timestamp;
    /**
     * Both start as empty strings rather than null, so a survey never answered gives "" from
     * getParsedXML and getSkipped.
     */
    public String parsedXML = "";
    public String skipped = "";
    public String localShopperNote;
    /**
     * Accumulated milliseconds, added to by activeTimeStop and totalTimeStop.
     */
    public long activeTime;
    public long totalTime;
    public int warnings;
    public int suspendCount;
    public boolean loadPredefinedOnly;
    /**
     * One Date per discard or screen-out event; removeDiscard and removeScreenOut drop the first
     * entry equal to the given Date.
     */
    public ArrayList<Date> discards = new ArrayList<>();
    public ArrayList<Date> screenOuts = new ArrayList<>();
    public ArrayList<InstanceCustomProperty> instanceCustomProperties = new ArrayList<>();
    public ArrayList<CustomPropertyMapping> customPropertyMapping = new ArrayList<>();
    /**
     * Start, in milliseconds, of the running timed interval; 0 means none is running, which is
     * what the Stop methods check.
     */
    private transient long activeSince;
    private transient long totalSince;

    /**
     * Owning profile; it is transient, so it must be set with setProfile after the survey is read
     * back, or getKey and deleteSurveyFiles lose it.
     */
    private transient Profile profile;
    private transient boolean moreVisible;
    /** Set while the survey is being sent. */
    public transient boolean submitting;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The id of the instance on the server: the survey id, unless the survey was made offline. */
    public String getServerID() {
        return serverID != null ? serverID : id;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    /**
     * Id for log lines: id 12 with serverID 34 gives "12/34"; when serverID is null or equal to
     * id, the result is just "12".
     */
    public String getIdForLogs() {
        return id + (serverID != null && !serverID.equals(id) ? "/" + serverID : "");
    }

    public String getProtoId() {
        return protoId;
    }

    public String getGenerationVersion() {
        return generationVersion;
    }

    public void setGenerationVersion(String generation) {
        this.generationVersion = generation;
    }

    public void setVersionid(String versionid) {
        this.versionid = versionid;
    }

    public String getClientID() {
        return clientID;
    }

    public String getFamilyID() {
        return familyID;
    }

    public String getFamilyNameUnescaped() {
        return familyName == null ? null : Html.fromHtml(familyName).toString();
    }

    public String getMystLocationID() {
        return mystLocationID;
    }

    public void setMystLocationID(String id) {
        this.mystLocationID = id;
    }

    /** geography is "POINT (lon lat)". */
    public void setGeography(String geography) {
        this.geography = geography;
    }

    /**
     * Reads a WKT point, longitude first: "POINT (10.5 59.9)" gives latitude 59.9 and longitude
     * 10.5. Null or any other prefix gives null, while non-numeric coordinates make parseDouble
     * throw.
     */
    public LatLng getLatLng() {
        if (geography == null || !geography.startsWith("POINT (")) {
            return null;
        }
        // Drops the seven-character "POINT (" prefix and the last character, the closing
        // parenthesis, then splits on any run of whitespace.
        String[] lonLat = geography.substring(7, geography.length() - 1).trim().split("\\s+");
        return new LatLng(Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0]));
    }

    /** How the location was geocoded ("G" when it is accurate). */
    public String getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public String getHeadDate() {
        return headDate;
    }

    public String getHeadTime() {
        return headTime;
    }

    public String getHeadTimeOut() {
        return headTimeOut;
    }

    public String getParsedXML() {
        return parsedXML;
    }

    public void setParsedXML(String parsedXML) {
        this.parsedXML = parsedXML;
    }

    public String getSkipped() {
        return skipped;
    }

    public String getLocalShopperNote() {
        return localShopperNote;
    }

    public void setLocalShopperNote(String note) {
        this.localShopperNote = note;
    }

    public void clearLocalShopperNote() {
        localShopperNote = null;
    }

    public long getActiveTime() {
        return activeTime;
    }

    public void setActiveTime(long time) {
        this.activeTime = time;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long time) {
        this.totalTime = time;
    }

    /**
     * Marks the start of an active interval; calling it again before activeTimeStop restarts the
     * interval and drops the time since the earlier start.
     */
    public void activeTimeStart() {
        activeSince = System.currentTimeMillis();
    }

    public void activeTimeStop() {
        // A stop with no running interval adds nothing, and resetting activeSince to 0 keeps a
        // second stop from counting the same time twice.
        if (activeSince > 0) {
            activeTime += System.currentTimeMillis() - activeSince;
            activeSince = 0;
        }
    }

    public void totalTimeStart() {
        totalSince = System.currentTimeMillis();
    }

    public void totalTimeStop() {
        // Same rule as activeTimeStop, applied to the total time.
        if (totalSince > 0) {
            totalTime += System.currentTimeMillis() - totalSince;
            totalSince = 0;
        }
    }

    public boolean isClosed() {
        // Closed only when the server sends exactly "1"; UpdateWithRemoteOnSync refreshes this
        // flag.
        return "1".equals(closed);
    }

    public boolean isTemp() {
        return temp;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }

    /** Made offline from a template, and since created on the server. */
    public boolean wasTemp() {
        return wasTemp;
    }

    public String getTempleteSurveyId() {
        return templeteSurveyId;
    }

    /**
     * Carries over the offline-made state from the device copy, including the id, so this survey
     * keeps the local id, and with it its key, even when the server's copy had another.
     */
    public void copyWasTempAtributesFrom(Survey local) {
        wasTemp = local.wasTemp;
        templeteSurveyId = local.templeteSurveyId;
        id = local.id;
    }

    public boolean isPractice() {
        return "1".equals(practice);
    }

    public boolean isLoadPredefinedOnly() {
        return loadPredefinedOnly;
    }

    public void setLoadPredefinedOnly(boolean only) {
        this.loadPredefinedOnly = only;
    }

    public void setStat(String stat) {
        this.stat = stat;
    }

    public void setWork(String work) {
        this.work = work;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public void setShouldSubmitOnCompleted(boolean submit) {
        this.shouldSubmitOnCompleted = submit;
    }

    public void setImageCount(int count) {
        this.imageCount = count;
    }

    public void addToImageCount(int n) {
        imageCount += n;
    }

    public boolean isHasAttachments() {
        return hasAttachments;
    }

    public void setHasAttachments(boolean has) {
        this.hasAttachments = has;
    }

    public boolean isAllowAttachments() {
        return allowAttachments;
    }

    public void setAllowAttachments(boolean allow) {
        this.allowAttachments = allow;
    }

    public String getLocationLogo() {
        return locationLogo;
    }

    public void setLocationLogo(String logo) {
        this.locationLogo = logo;
    }

    /** The logo's local copy is found by its URL (SurveyAdapter.loadLogo); nothing to keep here. */
    public void initLocationLogoLocalURL() {
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public int getWarnings() {
        return warnings;
    }

    public void setWarnings(int warnings) {
        this.warnings = warnings;
    }

    public int getSuspendCount() {
        return suspendCount;
    }

    public void setSuspendCount(int count) {
        this.suspendCount = count;
    }

    public void incrementSuspendCount() {
        suspendCount++;
    }

    /** A copy: the discards can be removed while it is gone through. */
    public ArrayList<Date> getDiscards() {
        return new ArrayList<>(discards);
    }

    public void addDiscard() {
        discards.add(new Date());
    }

    public void removeDiscard(Date d) {
        discards.remove(d);
    }

    /** A copy: the screen-outs can be removed while it is gone through. */
    public ArrayList<Date> getScreenOuts() {
        return new ArrayList<>(screenOuts);
    }

    /**
     * Records the current time; getScreenOuts returns a copy, so entries are removed through
     * removeScreenOut.
     */
    public void addScreenOut() {
        screenOuts.add(new Date());
    }

    public void removeScreenOut(Date d) {
        screenOuts.remove(d);
    }

    public void setCustomProperties(List<CustomProperty> properties) {
        // Copies the given list, so later changes to the caller's list do not reach this survey.
        customProperties = new ArrayList<>(properties);
    }

    public List<InstanceCustomProperty> getInstanceCustomProperties() {
        return instanceCustomProperties;
    }

    public void setInstanceCustomProperties(List<InstanceCustomProperty> properties) {
        instanceCustomProperties = new ArrayList<>(properties);
    }

    public List<CustomPropertyMapping> getCustomPropertyMapping() {
        return customPropertyMapping;
    }

    /** Takes the server's description of the survey, keeping what was answered on the device. */
    public void UpdateWithRemoteOnSync(Survey remote) {
        // Copies only the server-owned fields; id, serverID, protoId, location fields, answers,
        // timers, counts and local flags stay as they are. The custom property lists are taken as
        // the remote object's own lists, not copies.
        name = remote.name;
        clientName = remote.clientName;
        payRate = remote.payRate;
        payCurrency = remote.payCurrency;
        payReimbursement = remote.payReimbursement;
        dueLocal = remote.dueLocal;
        dueUtc = remote.dueUtc;
        dueInMinutes = remote.dueInMinutes;
        startLocal = remote.startLocal;
        startUtc = remote.startUtc;
        plannedDate = remote.plannedDate;
        packageID = remote.packageID;
        isNotDecline = remote.isNotDecline;
        isReturnedToShopper = remote.isReturnedToShopper;
        acceptanceRequired = remote.acceptanceRequired;
        allowSendIncomplete = remote.allowSendIncomplete;
        inboxVisibility = remote.inboxVisibility;
        certIDsCSV = remote.certIDsCSV;
        customProperties = remote.customProperties;
        customPropertyMapping = remote.customPropertyMapping;
        stat = remote.stat;
        closed = remote.closed;
    }

    /** Deletes the survey's files and its place in the inbox's local data. */
    public void deleteSurveyFiles() {
        // Without a profile nothing is deleted; the files go first, then the inbox's data for the
        // survey.
        if (profile != null) {
            SurveyFileStore.deleteSurvey(profile.getId(), id);
            InboxStore.getInstance().clearSurveyData(profile.getId(), id);
        }
    }

    public boolean isPlannedDatePassed() {
        Date planned = getPlannedDate();
        // A missing or unparsable planned date counts as not passed.
        return planned != null && planned.before(new Date());
    }

    /** Unique over all profiles. */
    public String getKey() {
        // A null profile gives the id alone, so surveys of different profiles only get distinct
        // keys once profile is set.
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
        // Joins the non-empty parts with ", ": name "Shop", no address and city "Oslo" give "Shop,
        // Oslo"; with no name, the first part gets no leading comma.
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
        // Returns lastSaved as sent, or "" when it is null.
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
            // Each property becomes "<b>name:</b> value" with both parts HTML-escaped, and every
            // later one is preceded by "<br>". Two properties A=1 and B=2 give "<b>A:</b>
            // 1<br><b>B:</b> 2"; an empty list gives "".
            b.append(b.length() > 0 ? "<br>" : "").append("<b>").append(HtmlText.escape(p.name)).append(":</b> ")
                    .append(HtmlText.escape(p.value));
        }
        return b.toString();
    }

    public Date getPlannedDate() {
        // The planned date has no zone, so it is read in the device's local time; the result is
        // null when the date is absent or does not parse.
        return parse(plannedDate, null);
    }

    public String getPlannedForInbox() {
        Date planned = getPlannedDate();
        // Shows the planned day as yyyy-MM-dd, or "-" when it is missing or does not parse.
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
        // Counts comma-separated parts: "a,b,c" and "a,,b" both give 3. A trailing comma adds
        // nothing, since split drops trailing empty parts ("a,b," gives 2), and null or blank text
        // gives 0.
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
        // A start equal to now already counts as passed, as does a missing or unparsable start.
        return start == null || !start.after(new Date());
    }

    /**
     * Same format as parse, read as UTC; used for the Utc fields.
     */
    static Date parseUtc(String text) {
        return parse(text, TimeZone.getTimeZone("UTC"));
    }

    /** Reads a date of the server; without a time zone, a local one. */
    static Date parse(String text, TimeZone zone) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        // A new formatter is made on every call, since SimpleDateFormat is not thread-safe. The
        // milliseconds are required, so text without them fails to parse.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        if (zone != null) {
            f.setTimeZone(zone);
        }
        try {
            // DateFormat.parse may stop before the end of the text, so characters after the
            // milliseconds are ignored; a ParseException gives null, as empty input does.
            return f.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
