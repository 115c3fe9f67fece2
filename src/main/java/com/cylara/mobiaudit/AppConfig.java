/*
 * Holds mutable class references for the start and next screens, and two shared capture-settings
 * objects. The static block fills only the defaults: it allows every capture kind and third-party
 * recorder, and does not capture to internal storage. The forced settings keep whatever their
 * constructor sets.
 */
package com.cylara.mobiaudit;

import com.cylara.mobiaudit.dao.CaptureAttachmentSettings;

/**
 * Build-wide settings: the screen the office chooser and notifications lead to, and the attachment
 * capture settings that a page's settings are laid over (defaults) and under (forced).
 */
public class AppConfig extends AppContext {
    public static Class<?> MAIN_ACTIVITY = MobiAudit.class;
    public static Class<?> NEXT_ACTIVITY = MobiAudit.class;
    public static final CaptureAttachmentSettings defaultCaptureSettings = new CaptureAttachmentSettings();
    public static final CaptureAttachmentSettings forcedCaptureSettings = new CaptureAttachmentSettings();

    static {
        CaptureAttachmentSettings d = defaultCaptureSettings;
        d.captureToInternal = false;
        d.allow3rdPartyImageCapture = true;
        d.allow3rdPartyAudioRecorders = true;
        d.allow3rdPartyVideoRecorders = true;
        d.allowPickingVideo = true;
        d.allowRecordingAudio = true;
        d.allowPickingAudio = true;
        d.allowImage = true;
        d.allowAudio = true;
        d.allowVideo = true;
    }
}
