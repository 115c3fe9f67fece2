/*
 * Captures video attachments with the audio capture's behaviour unchanged; the constructor only
 * passes its arguments up.
 */
package com.cylara.mobiaudit.survey;

/** Video attachments: captured like audio ones, with the same metadata of the recording. */
public class VideoAttachmentCapture extends AudioAttachmentCapture {
    public VideoAttachmentCapture(SurveyActivity activity, FilenameValidator refToSurveyFilenames) {
        super(activity, refToSurveyFilenames);
    }
}
