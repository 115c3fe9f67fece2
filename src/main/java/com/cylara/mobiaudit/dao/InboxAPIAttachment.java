/*
 * A plain bean: private fields with one-line getters and setters and no logic, so each value is
 * returned exactly as it was set. Sizes are kept as long byte counts and image dimensions as ints,
 * while the date, extension and content type stay strings.
 */
package com.cylara.mobiaudit.dao;

/** An attachment of a survey as the server lists it. */
public class InboxAPIAttachment {
    private String surveyInstanceID;
    private String attachmentID;
    private String fileName;
    private String filePath;
    private String contentType;
    private String password;
    private String attachmentPosition;
    private String internalIDFull;
    private String protoQuestionID;
    /**
     * A long, so sizes above 2^31 - 1 bytes (about 2 GB) still fit.
     */
    private long fileSizeInBytes;
    private String fileExtension;
    /**
     * Kept as text; nothing here parses it, so its format is whatever the setter was given.
     */
    private String dateAttached;
    private int surveyImageWidth;
    /**
     * Both dimensions are zero until they are set.
     */
    private int surveyImageHeight;

    public String getAttachmentID() { return attachmentID; }
    public void setAttachmentID(String v) { attachmentID = v; }
    public String getSurveyInstanceID() { return surveyInstanceID; }
    public void setSurveyInstanceID(String v) { surveyInstanceID = v; }
    public String getFileName() { return fileName; }
    public void setFileName(String v) { fileName = v; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String v) { filePath = v; }
    public String getContentType() { return contentType; }
    public void setContentType(String v) { contentType = v; }
    public String getPassword() { return password; }
    public void setPassword(String v) { password = v; }
    public String getAttachmentPosition() { return attachmentPosition; }
    public void setAttachmentPosition(String v) { attachmentPosition = v; }
    public String getInternalIDFull() { return internalIDFull; }
    public void setInternalIDFull(String v) { internalIDFull = v; }
    public String getProtoQuestionID() { return protoQuestionID; }
    public void setProtoQuestionID(String v) { protoQuestionID = v; }
    public long getFileSizeInBytes() { return fileSizeInBytes; }
    public void setFileSizeInBytes(long v) { fileSizeInBytes = v; }
    public String getFileExtension() { return fileExtension; }
    public void setFileExtension(String v) { fileExtension = v; }
    public String getDateAttached() { return dateAttached; }
    public void setDateAttached(String v) { dateAttached = v; }
    public int getSurveyImageWidth() { return surveyImageWidth; }
    public void setSurveyImageWidth(int v) { surveyImageWidth = v; }
    public int getSurveyImageHeight() { return surveyImageHeight; }
    public void setSurveyImageHeight(int v) { surveyImageHeight = v; }
}
