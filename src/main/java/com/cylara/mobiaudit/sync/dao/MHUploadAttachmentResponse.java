/*
 * Holds an attachment upload's answer as public fields with getters: a status, the stored
 * attachment's id, and an error whose source names why a file was refused.
 */
package com.cylara.mobiaudit.sync.dao;

/** The media upload service's answer to an attachment upload. */
public class MHUploadAttachmentResponse {

    /** Why the service refused a file, e.g. "file_type_not_supported" or "file_contains_a_virus". */
    public static class Error {
        public String source;

        public String getSource() {
            return source;
        }
    }

    public String status;
    public String attachmentID;
    public Error error;

    public String getStatus() {
        return status;
    }

    public String getAttachmentID() {
        return attachmentID;
    }

    public Error getError() {
        return error;
    }
}
