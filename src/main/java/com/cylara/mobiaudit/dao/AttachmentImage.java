/*
 * Holds an attachment's fields behind plain getters and setters. Only getAttachmentMimeType
 * computes anything: it builds a MIME type from type and the extension of originalName, so both
 * must be set for a correct result.
 */
package com.cylara.mobiaudit.dao;

import java.util.Locale;

/**
 * A file attached to a survey: a photo, audio or video, stored in the survey's folder and synced
 * with the server. type is "image", "audio", "video" or "nosupported".
 */
public class AttachmentImage {
    private String id;
    private String password;
    private String qid;
    private String attachmentPosition;
    private String originalName;
    private long timeCreated;
    private long fileSizeInBytes;
    private int surveyImageWidth;
    private int surveyImageHeight;
    /**
     * Only "video" and "audio" are told apart by getAttachmentMimeType; any other value, null
     * included, is reported as an image type there.
     */
    private String type;
    private boolean synced;
    private boolean deleted;
    private String filename;
    private boolean internalFile;
    private String thumbnailFilePath;
    private String mataFilePath;
    private String onlineURL;
    private boolean silentAudioRecording;
    private String urlForSurveyWebView;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getQid() {
        return qid;
    }

    public void setQid(String qid) {
        this.qid = qid;
    }

    public String getAttachmentPosition() {
        return attachmentPosition;
    }

    public void setAttachmentPosition(String attachmentPosition) {
        this.attachmentPosition = attachmentPosition;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        // The extension of this name drives getAttachmentMimeType, so changing the name can change
        // the MIME type reported.
        this.originalName = originalName;
    }

    public long getTimeCreated() {
        return timeCreated;
    }

    public void setTimeCreated(long timeCreated) {
        this.timeCreated = timeCreated;
    }

    public long getFileSizeInBytes() {
        return fileSizeInBytes;
    }

    public void setFileSizeInBytes(long fileSizeInBytes) {
        this.fileSizeInBytes = fileSizeInBytes;
    }

    public int getSurveyImageWidth() {
        return surveyImageWidth;
    }

    public void setSurveyImageWidth(int surveyImageWidth) {
        this.surveyImageWidth = surveyImageWidth;
    }

    public int getSurveyImageHeight() {
        return surveyImageHeight;
    }

    public void setSurveyImageHeight(int surveyImageHeight) {
        this.surveyImageHeight = surveyImageHeight;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public boolean isInternalFile() {
        return internalFile;
    }

    public void setInternalFile(boolean internalFile) {
        this.internalFile = internalFile;
    }

    public String getThumbnailFilePath() {
        return thumbnailFilePath;
    }

    public void setThumbnailFilePath(String thumbnailFilePath) {
        this.thumbnailFilePath = thumbnailFilePath;
    }

    public String getMataFilePath() {
        return mataFilePath;
    }

    public void setMataFilePath(String mataFilePath) {
        this.mataFilePath = mataFilePath;
    }

    public String getOnlineURL() {
        return onlineURL;
    }

    public void setOnlineURL(String onlineURL) {
        this.onlineURL = onlineURL;
    }

    public boolean isSilentAudioRecording() {
        return silentAudioRecording;
    }

    public void setSilentAudioRecording(boolean silentAudioRecording) {
        this.silentAudioRecording = silentAudioRecording;
    }

    public String getUrlForSurveyWebView() {
        return urlForSurveyWebView;
    }

    public void setUrlForSurveyWebView(String urlForSurveyWebView) {
        this.urlForSurveyWebView = urlForSurveyWebView;
    }

    /** The MIME type, from the type and the original name's extension. */
    public String getAttachmentMimeType() {
        // A null name counts as having no extension. Lower-casing with Locale.US makes "PHOTO.JPG"
        // match "jpg" whatever the device language is.
        String name = originalName == null ? "" : originalName.toLowerCase(Locale.US);
        // The extension is what follows the last dot, so "clip.final.MOV" gives "mov". A name with
        // no dot gives an empty extension, and so does a name ending in a dot.
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        if ("video".equals(type)) {
            // A video with no extension falls back to mp4: a video named "clip" gives "video/mp4",
            // and "clip.webm" gives "video/webm".
            return "video/" + (ext.isEmpty() ? "mp4" : ext);
        }
        if ("audio".equals(type)) {
            // mp3 becomes "audio/mpeg" and no extension becomes "audio/mp4". Any other extension
            // is used as it is, so "note.m4a" gives "audio/m4a".
            return "audio/" + (ext.equals("mp3") ? "mpeg" : ext.isEmpty() ? "mp4" : ext);
        }
        // jpg and no extension both give "image/jpeg"; others pass through, so "scan.png" gives
        // "image/png" and a "nosupported" file named "doc.pdf" gives "image/pdf".
        return "image/" + (ext.equals("jpg") || ext.isEmpty() ? "jpeg" : ext);
    }
}
