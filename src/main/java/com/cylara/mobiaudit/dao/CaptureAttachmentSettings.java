/*
 * Each setting is a nullable Boolean with three states. merge lays another object's set values
 * over this one's, so merging defaults first and overrides last leaves the last set value of each
 * field. The is-getters turn the result into plain booleans.
 */
package com.cylara.mobiaudit.dao;

/**
 * How an attachment may be captured. A null setting is not set: merge takes only the set ones, so
 * defaults, the page's settings and forced settings can be laid over each other.
 */
public class CaptureAttachmentSettings {
    public Boolean captureToInternal;
    public Boolean allow3rdPartyImageCapture;
    public Boolean allow3rdPartyAudioRecorders;
    public Boolean allow3rdPartyVideoRecorders;
    public Boolean allowPickingVideo;
    public Boolean allowRecordingAudio;
    public Boolean allowPickingAudio;
    public Boolean allowImage;
    public Boolean allowAudio;
    public Boolean allowVideo;

    public CaptureAttachmentSettings() {
    }

    /**
     * Merging into an object where every field is null copies every field of other. A null other
     * leaves nothing set.
     */
    public CaptureAttachmentSettings(CaptureAttachmentSettings other) {
        merge(other);
    }

    /** Every setting the other one sets replaces this one's. */
    public void merge(CaptureAttachmentSettings o) {
        // A null source changes nothing.
        if (o == null) {
            return;
        }
        captureToInternal = pick(o.captureToInternal, captureToInternal);
        allow3rdPartyImageCapture = pick(o.allow3rdPartyImageCapture, allow3rdPartyImageCapture);
        allow3rdPartyAudioRecorders = pick(o.allow3rdPartyAudioRecorders, allow3rdPartyAudioRecorders);
        allow3rdPartyVideoRecorders = pick(o.allow3rdPartyVideoRecorders, allow3rdPartyVideoRecorders);
        allowPickingVideo = pick(o.allowPickingVideo, allowPickingVideo);
        allowRecordingAudio = pick(o.allowRecordingAudio, allowRecordingAudio);
        allowPickingAudio = pick(o.allowPickingAudio, allowPickingAudio);
        allowImage = pick(o.allowImage, allowImage);
        allowAudio = pick(o.allowAudio, allowAudio);
        allowVideo = pick(o.allowVideo, allowVideo);
    }

    private static Boolean pick(Boolean set, Boolean current) {
        // A set FALSE over a current TRUE gives FALSE, while a null keeps TRUE. merge can
        // therefore replace a value but never clear one back to unset.
        return set != null ? set : current;
    }

    public boolean isAllowImage() {
        // Unset counts as not allowed: both null and FALSE give false. isAllowAudio and
        // isAllowVideo read their fields the same way.
        return Boolean.TRUE.equals(allowImage);
    }

    public boolean isAllowAudio() {
        return Boolean.TRUE.equals(allowAudio);
    }

    public boolean isAllowVideo() {
        return Boolean.TRUE.equals(allowVideo);
    }
}
