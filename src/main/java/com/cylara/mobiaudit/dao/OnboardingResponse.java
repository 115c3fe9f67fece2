/*
 * Public fields, with a getter for status only. Inbox.setInboxDetails keeps an older instance when
 * new details arrive without one.
 */
package com.cylara.mobiaudit.dao;

/** The server's onboarding and version check: status "onboarding", "versionWarning" or "versionError". */
public class OnboardingResponse {
    public String status;
    public String message;
    public String url;
    public String versionAtSync;

    public String getStatus() {
        return status;
    }
}
