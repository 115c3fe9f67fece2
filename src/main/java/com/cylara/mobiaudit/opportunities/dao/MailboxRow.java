/*
 * Holds one opportunity row read by Gson from JSON, with each serialized field taken from the JSON
 * key named in its annotation, plus app-side state that Gson skips because it is transient. Most
 * members are plain accessors. The derived ones parse strings on demand: the distance text as a
 * Double, the Geography text as a cached LatLng, and the pay-rate visibility text as a boolean.
 * The attached Profile supplies the profile id that the geofencing service uses to tell one
 * opportunity from another.
 */
package com.cylara.mobiaudit.opportunities.dao;

import com.google.android.gms.maps.model.LatLng;
import com.cylara.mobiaudit.dao.Profile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.annotations.SerializedName;

public class MailboxRow {



    //region Properties

    @SerializedName("DistanceInMiles")
    String distanceInMiles;

    @SerializedName("DistanceUnit")
    String distanceUnit;

    @SerializedName("Geography")
    String geography;

    @SerializedName("Currency")
    String currency;

    @SerializedName("MystLocationCity")
    String locationCity;

    @SerializedName("MystLocationName")
    String locationName;

    @SerializedName("Title")
    String title;

    @SerializedName("DueDateLocal")
    String dueDateLocal;

    @SerializedName("LocationLogo")
    String locationLogo;

    @SerializedName("PayRate")
    String payRate;

    @SerializedName("SurveyInstanceID")
    String surveyInstanceId;

    @SerializedName("IsShowAuditorPayRate")
    String isShowAuditorPayRate;

    @SerializedName("ProtoSurveyID")
    String ProtoSurveyID;

    /**
     * The transient fields live only in the app, and Gson leaves them out when reading or writing.
     * distanceCalced is not transient, so Gson includes it under its own field name.
     */
    private transient String applyComment = null;
    /**
     * Starts as false rather than null, so getApplyed returns false until setApplyed is called.
     */
    private transient Boolean applyed = false;
    /**
     * Cache filled by the first successful getLatLng call and never reset, so a later setGeography
     * does not change the returned position once it has been cached.
     */
    private transient LatLng latlng;
    private transient Profile profile;
    private Double distanceCalced = null;

    //endregion

    //region Getters & Setters

    public String getApplyComment() {
        return applyComment;
    }

    public Boolean getApplyed() {
        return applyed;
    }

    public String getCurrency() {
        return currency;
    }

    public Double getDistanceCalced() {
        return distanceCalced;
    }

    public String getDistanceInMiles() {
        return distanceInMiles;
    }

    /**
     * Parses the distance text, so "2.5" gives 2.5. A null or non-numeric value makes parseDouble
     * throw, and the catch turns that into null.
     */
    public Double getDistanceInMilesDouble() {
        try {
            return Double.parseDouble( distanceInMiles );
        }
        catch( Exception ex ) {
            return null;
        }
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public String getDueDateLocal() {
        return dueDateLocal;
    }

    public String getGeography() {
        return geography;
    }

    public LatLng getLatLng() {
        if( latlng != null ) return latlng;

        // Geography is given as "POINT (longitude latitude)"
        Pattern pattern = Pattern.compile( "POINT \\(([-+]?[0-9]+\\.?[0-9]*) ([-+]?[0-9]+\\.?[0-9]*)\\)" );
        // A null geography gives null without caching anything, so each later call tries again.
        if( getGeography( ) == null ) return null;

        Matcher matcher = pattern.matcher( getGeography() );

        // find() accepts the POINT text inside a longer string, and each number needs at least one
        // digit before an optional decimal point. For example, "POINT (-73.98 40.75)" gives group
        // 1 "-73.98" and group 2 "40.75". These are stored as LatLng(40.75, -73.98) because LatLng
        // takes latitude first.
        if( matcher.find() ) {

            String longval = matcher.group( 1 );
            String latval  = matcher.group( 2 );

            double longpart = Double.parseDouble( longval );
            double latpart  = Double.parseDouble( latval );

            latlng = new LatLng( latpart, longpart );
            return latlng;
        }

        // No match leaves the cache empty, so the string is parsed again on the next call.
        return null;
    }

    public String getLocationCity() {
        return locationCity;
    }

    public String getLocationLogo() {
        return locationLogo;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getPayRate() {
        return payRate;
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * Reads the id from the attached Profile, so setProfile must have been called first.
     * GeoFencingService compares this id to spot a repeat of the last announced opportunity.
     */
    public String getProfileId() {
        return profile.getId();
    }

    public String getProtoSurveyID() {
        return ProtoSurveyID;
    }

    public String getSurveyInstanceId() {
        return surveyInstanceId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Only the exact string "0" hides the pay rate; null, "1" or any other text shows it.
     */
    public boolean isShowAuditorPayRate() {
        return !"0".equals( isShowAuditorPayRate );
    }

    public void setApplyComment( String applyComment ) {
        this.applyComment = applyComment;
    }

    public void setApplyed( Boolean applyed ) {
        this.applyed = applyed;
    }

    public void setCurrency( String currency ) {
        this.currency   = currency;
    }

    public void setDistanceCalced( Double distanceCalced ) {
        this.distanceCalced = distanceCalced;
    }

    public void setDistanceInMiles( String distanceInMiles ) {
        this.distanceInMiles = distanceInMiles;
    }

    public void setDueDateLocal( String dueDateLocal ) {
        this.dueDateLocal    = dueDateLocal;
    }

    public void setGeography( String geography ) {
        this.geography = geography;
    }

    public void setLocationCity( String locationCity ) {
        this.locationCity = locationCity;
    }

    public void setLocationLogo( String locationLogo ) {
        this.locationLogo = locationLogo;
    }

    public void setLocationName( String locationName ) {
        this.locationName = locationName;
    }

    public void setPayRate( String payRate ) {
        this.payRate = payRate;
    }

    public void setProfile( Profile profile ) {
        this.profile = profile;
    }

    public void setProtoSurveyID( String protoSurveyID ) {
        ProtoSurveyID = protoSurveyID;
    }

    public void setSurveyInstanceId( String surveyInstanceId ) {
        this.surveyInstanceId = surveyInstanceId;
    }

    public void setTitle( String title ) {
        this.title = title;
    }


    //endregion
}
