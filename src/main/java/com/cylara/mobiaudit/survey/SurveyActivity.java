/*
 * Hosts the survey page in a WebView and serves as its native side. onCreate loads the survey from
 * the inbox, registers the page, quota and map bridges, and starts the heartbeat service. The
 * bridges call back into the public fields and methods here. Replies reach the page through
 * runJavascript, which always runs on the UI thread. Pickers, dialogs and the capture helpers
 * return results the same way, and activity results are routed by request code. Active and total
 * time counters run between onResume and onPause, and handleStop saves the survey exactly once.
 */
package com.cylara.mobiaudit.survey;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.cylara.mobiaudit.AppContext;
import com.cylara.mobiaudit.R;
import com.cylara.maj.view.WebFragment;
import com.cylara.mobiaudit.quotas.QuotasJSStuff;
import nativemap.NativeMapBridge;
import com.cylara.mobiaudit.dao.CaptureAttachmentSettings;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.dao.view.GetAccurateLocationFixDialog;
import com.cylara.mobiaudit.model.ActivityLog;
import com.cylara.mobiaudit.model.InboxStore;
import com.cylara.mobiaudit.videoRecorder.VideoRecorder;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.permission.PermissionHelper;
import app.storage.RawDataSetHelper;
import app.sync.AppState;
import app.ui.LoadingDialog;
import localization.Localizer;
import u3.FileStorage;

/**
 * The survey screen: the survey page (assets/survey/survey.html) in a WebView with the
 * MobiAudit bridge. Intent: EXTRAKEY_PROFILE_ID, EXTRAKEY_SURVEY_ID, EXTRAKEY_PRACTICE and
 * EXTRAKEY_SURVEY_PARAMETER (conflict ids). While it is open, HeartBeatService keeps the app in
 * the foreground; closing saves the survey.
 */
public class SurveyActivity extends AppCompatActivity implements GetAccurateLocationFixDialog.LocationFixDialogClosedListenner, jsbridge.BridgeHost {
    /**
     * Request codes for the text box, the audio picker and the video player; results with other
     * codes fall through to the camera helper.
     */
    static final int RQ_TEXT_BOX = 34448;
    static final int RQ_AUDIO = 8667;
    static final int RQ_VIDEO_PLAYER = 10101;

    /**
     * Static state shared with the rest of the app: set while a survey screen is open and cleared
     * in handleStop.
     */
    public static boolean surveyRunning;
    public static SilentAudioRecorder audioRecorder;
    /** The open survey screen (the text box reaches it through this). */
    public static SurveyActivity activeInstance;

    public String profileId;
    public String surveyId;
    public String protoId;
    public Survey survey;
    /**
     * Makes handleStop run only once, however many paths reach it.
     */
    public boolean stopHandled;
    public boolean closedByScript;
    public boolean textBoxOpened;
    /**
     * Callback names set by the page. A null or empty value means the native default behaviour
     * applies.
     */
    public String textBoxCallback;
    public String swipeLeftCallback;
    public String swipeRightCallback;
    public String orientationChangeCallback;
    public String backButtonPressedCallback;
    public String volumeKeyCallback;
    public String commentReturnValue;
    public CameraAttachmentCapture imageCaptureHelper;
    public AudioAttachmentCapture mediaCaptureHelper;
    public PermissionHelper audioPermission;
    /** Counts the time the survey is in front (the survey itself keeps the sums). */
    public Survey activeTimeTracker;

    private WebView webView;
    private MobiAuditJSStuff bridge;
    private FilenameValidator filenameValidator;
    private GestureDetector gestures;
    private String alertTitle;
    private String alertOkButton;
    private boolean allowPickFileAttachment = true;
    private String defaultScanner;
    private int locationFixSuccess;
    private int locationFixFailed;
    private int locationFixFlag;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both ids come from the intent; a survey not in the inbox closes the screen at once,
        // before any bridge is set up.
        profileId = getIntent().getStringExtra("EXTRAKEY_PROFILE_ID");
        surveyId = getIntent().getStringExtra("EXTRAKEY_SURVEY_ID");
        survey = InboxStore.getInstance().getInbox(profileId).getSurveyById(surveyId);
        if (survey == null) {
            finish();
            return;
        }
        protoId = survey.getProtoId();
        // activeInstance is the newest screen; onDestroy clears it only if it still points to this
        // one.
        activeTimeTracker = survey;
        activeInstance = this;
        surveyRunning = true;
        stopHandled = false;
        // Marks the survey as active app-wide; handleStop resets this to null.
        AppState.getInstance().setActiveSurvey(survey);
        // Recordings and captures are written into the survey's folder before the page saves.
        FileStorage.getFile(true, profileId + "/" + surveyId).mkdirs();

        filenameValidator = new FilenameValidator(this);
        imageCaptureHelper = new CameraAttachmentCapture(this);
        // The audio helper shares the filename validator used for attachment names.
        mediaCaptureHelper = new AudioAttachmentCapture(this, filenameValidator);
        // Holds the record-audio permission request; onResume and onRequestPermissionsResult
        // forward to it.
        audioPermission = new PermissionHelper(this, new String[] {Manifest.permission.RECORD_AUDIO});

        setContentView(R.layout.activity_survey);
        webView = findViewById(R.id.survey_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        WebView.setWebContentsDebuggingEnabled(AppContext.isWebDebuggingEnabled());
        bridge = new MobiAuditJSStuff(this);
        // Registers the main bridge that the page reaches as a global JavaScript object.
        webView.addJavascriptInterface(bridge, "MobiAudit");
        QuotasJSStuff quotas = new QuotasJSStuff(this, survey.getProfile(), webView);
        quotas.setSurvey(survey);
        // The quota bridge receives the survey so its queries can use the survey's client and
        // location.
        webView.addJavascriptInterface(quotas, "MobiAuditQuotas");
        WebFragment mapLayer = new WebFragment();
        // commitNow adds the map fragment synchronously, so it is already attached when the next
        // line passes it to the map bridge.
        getSupportFragmentManager().beginTransaction().replace(R.id.map_fragment_host, mapLayer).commitNow();
        NativeMapBridge map = new NativeMapBridge(this, mapLayer);
        webView.addJavascriptInterface(map, map.getName());
        gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Swipes count only when horizontal speed is at least twice the vertical speed: vx
                // 900 with vy 400 passes, vy 500 does not.
                if (e1 == null || Math.abs(vx) < Math.abs(vy) * 2) {
                    return false;
                }
                // A fling whose end lies left of its start selects the swipe-left callback.
                String code = e2.getX() < e1.getX() ? swipeLeftCallback : swipeRightCallback;
                // The callback text runs as-is, so the page must register a complete statement or
                // call.
                if (code != null && !code.isEmpty()) {
                    runJavascript(code);
                    return true;
                }
                return false;
            }
        });
        // The gesture detector sees every touch, but the listener always returns false, so the
        // WebView still handles scrolling and taps.
        webView.setOnTouchListener((v, e) -> gestures.onTouchEvent(e) && false);
        webView.loadUrl("file:///android_asset/survey/survey.html");

        // Practice and real openings write different log texts.
        ActivityLog.log(profileId, survey.getIdForLogs(), "OPEN", isPracticeMode() ? "Practice opened." : "Survey opened.");
        startHeartBeat();
    }

    private void startHeartBeat() {
        // Started as a foreground service; handleStop stops it.
        ContextCompat.startForegroundService(this, new Intent(this, HeartBeatService.class));
    }

    public boolean isPracticeMode() {
        // Practice mode defaults to false when the extra is absent.
        return getIntent().getBooleanExtra("EXTRAKEY_PRACTICE", false);
    }

    /** What the page was opened with: the ids of a version conflict, or "". */
    public String getSurveyParameter() {
        String p = getIntent().getStringExtra("EXTRAKEY_SURVEY_PARAMETER");
        return p == null ? "" : p;
    }

    public void runJavascript(final String js) {
        // Bridge calls arrive off the UI thread, but WebView must only be used on it, so every
        // script is posted there.
        runOnUiThread(() -> {
            // webView is null when onCreate finished early, so late callbacks are then dropped.
            if (webView != null) {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Time counting runs only while the screen is in front, and stops again in onPause.
        survey.activeTimeStart();
        survey.totalTimeStart();
        audioPermission.onResume();
    }

    @Override
    protected void onPause() {
        survey.activeTimeStop();
        survey.totalTimeStop();
        // Saves on every pause so the time counters and survey state survive if the process is
        // killed.
        InboxStore.getInstance().saveInbox(profileId);
        AppContext.noteUserActivity();
        super.onPause();
    }

    /** The survey is closed: it is saved and the screen no longer counts as running. */
    public void handleStop() {
        if (stopHandled) {
            return;
        }
        // Set first, so a second call from onDestroy or the page returns immediately.
        stopHandled = true;
        surveyRunning = false;
        survey.activeTimeStop();
        survey.totalTimeStop();
        // Practice runs stop their timers but are never stamped or marked saved.
        if (!isPracticeMode()) {
            // lastSaved is written as yyyy-MM-dd'T'HH:mm:ss in UTC, with US locale digits.
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            survey.lastSaved = utc.format(new Date());
            survey.setTimestamp(new Date());
            survey.setSaved(true);
        }
        // The inbox is saved whether or not the run was practice.
        InboxStore.getInstance().saveInbox(profileId);
        AppState.getInstance().setActiveSurvey(null);
        // Stops the foreground heartbeat started in onCreate.
        stopService(new Intent(this, HeartBeatService.class));
    }

    @Override
    protected void onDestroy() {
        // survey is null only when onCreate closed the screen early; then nothing was set up and
        // nothing needs releasing.
        if (survey != null) {
            handleStop();
            bridge.manualDestroy();
            // A newer screen, for example one started by openSurvey, may already have replaced
            // activeInstance, so only our own reference is cleared.
            if (activeInstance == this) {
                activeInstance = null;
            }
        }
        super.onDestroy();
    }

    public void onAudioCompleted(MediaPlayer mp) {
        runJavascript("if (window.onAudioCompleted) onAudioCompleted();");
    }

    @Override
    public void onBackPressed() {
        if (backButtonPressedCallback != null && !backButtonPressedCallback.isEmpty()) {
            // The page's handler replaces the default back navigation completely.
            runJavascript(backButtonPressedCallback + "()");
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean volume = keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
        if (volume && volumeKeyCallback != null && !volumeKeyCallback.isEmpty()) {
            // Passes 'up' or 'down' to the callback. Returning true consumes the key, so the
            // system volume does not change.
            runJavascript(volumeKeyCallback + "('" + (keyCode == KeyEvent.KEYCODE_VOLUME_UP ? "up" : "down") + "')");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration config) {
        super.onConfigurationChanged(config);
        // Lets the page re-lay itself out after a rotation, because the activity handles the
        // configuration change itself.
        if (orientationChangeCallback != null && !orientationChangeCallback.isEmpty()) {
            runJavascript(orientationChangeCallback + "()");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RQ_TEXT_BOX) {
            // Clears the open flag on every return from the text box, including cancel.
            textBoxOpened = false;
            if (resultCode == RESULT_OK && data != null) {
                commentReturnValue = data.getStringExtra("EXTRAKEY_VALUE");
            }
            // Result code 14 from the text box is passed on to this screen's caller, and the
            // screen finishes without calling the page.
            if (resultCode == 14) {
                setResult(14);
                finish();
            } else if (textBoxCallback != null) {
                // The value is JSON-encoded, so quotes and line breaks reach the page as a valid
                // string literal.
                runJavascript(textBoxCallback + "(" + new Gson().toJson(commentReturnValue == null ? "" : commentReturnValue) + ")");
            }
        } else if (requestCode == RQ_AUDIO) {
            // The audio helper receives the result without the request code, since that code is
            // routed only here.
            mediaCaptureHelper.handleActivityResult(resultCode, data);
        } else if (requestCode == RQ_VIDEO_PLAYER && data != null) {
            // The player returns the callback name itself, so no state about it is kept here.
            String callback = data.getStringExtra("callback");
            if (callback != null && !callback.isEmpty()) {
                Gson g = new Gson();
                // Calls back with result, position and error, where the strings are JSON-encoded;
                // for example cb("done", 1200, null).
                runJavascript(callback + "(" + g.toJson(data.getStringExtra("result")) + ", "
                        + data.getIntExtra("currentPosition", 0) + ", " + g.toJson(data.getExtras().get("error")) + ")");
            }
        } else if (requestCode == com.cylara.mobiaudit.biometricPromptLockScreen.BiometricPromptLockScreen.REQUEST_LOCK
                && resultCode == 14) {
            // A lock-screen result of 14 is passed on to this screen's caller and closes it.
            setResult(14);
            finish();
        } else {
            // Everything else goes to the camera helper, which ignores codes other than its own.
            imageCaptureHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards to the audio permission helper after the framework call.
        audioPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** Asks which kind of attachment to capture, then captures it for the page's callback. */
    public void captureAttachment(final String callback, final String qid, String resourceId, CaptureAttachmentSettings settings) {
        // Success and failure formats for the helpers: the success one takes id and type, and the
        // failure one takes the reason.
        final String ok = callback + "(\"%s\",\"%s\")";
        final String failed = callback + "(null,\"%s\")";
        Localizer l = Localizer.getInstance();
        final AttachmentTypeDialog dialog = new AttachmentTypeDialog();
        dialog.configure(v -> {
            // The choice dialog closes before the capture starts; state loss is allowed because
            // the camera activity may already be on top.
            dialog.dismissAllowingStateLoss();
            if (v.getId() == R.id.attachment_image) {
                imageCaptureHelper.captureImage(ok, failed, qid);
            } else if (v.getId() == R.id.attachment_audio) {
                mediaCaptureHelper.launchAudioPicker(ok, failed, qid);
            } else if (v.getId() == R.id.attachment_video) {
                imageCaptureHelper.captureVideo(ok, failed, qid);
            }
        }, d -> runJavascript(String.format(Locale.US, failed, "user cancel")),
                l.getString("filetype_image"), l.getString("filetype_audio"), l.getString("filetype_video"), settings);
        // Cancelling the dialog calls the failure format with "user cancel".
        dialog.show(getSupportFragmentManager(), "ATTACHMENT_TYPE");
    }

    public void setAlertOkButton(String label) {
        alertOkButton = label;
    }

    public void setAlertTitle(String title) {
        alertTitle = title;
    }

    public void setAllowPickFileAttachment(boolean allow) {
        allowPickFileAttachment = allow;
    }

    public void setDefaultScanner(String scanner) {
        defaultScanner = scanner;
    }

    public void showLoadingDialog(String message) {
        // Any dialog already showing under the same tag is dismissed first, so at most one loading
        // dialog exists.
        hideLoadingDialog();
        LoadingDialog d = new LoadingDialog();
        d.setMessage(message);
        // Not cancellable, so only hideLoadingDialog can close it.
        d.setCancelable(false);
        d.show(getSupportFragmentManager(), "DIALOG_LOADING");
    }

    public void hideLoadingDialog() {
        // Looks up the dialog by tag, which also finds one created before a configuration change.
        androidx.fragment.app.Fragment f = getSupportFragmentManager().findFragmentByTag("DIALOG_LOADING");
        if (f instanceof LoadingDialog) {
            ((LoadingDialog) f).dismissAllowingStateLoss();
        }
    }

    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
    }

    /** Scans a barcode with a scanner app; the code names the page callback for the result. */
    public void scanBarcode(String callback) {
        runJavascript(callback + "(null)");
    }

    public void showDatePicker(final String callback, int year, int month, int day) {
        // The callback receives the picker's year, month and day. Android's month is zero-based,
        // so June arrives as 5.
        new DatePickerDialog(this, (view, y, m, d) -> runJavascript(
                String.format(Locale.US, "%s(%d,%d,%d)", callback, y, m, d)), year, month, day).show();
    }

    public void showTimePicker(final String callback, int hour, int minute) {
        // Uses the 24-hour picker; the callback gets the hour and minute.
        new TimePickerDialog(this, (view, h, min) -> runJavascript(
                String.format(Locale.US, "%s(%d,%d)", callback, h, min)), hour, minute, true).show();
    }

    /** Waits for an accurate position fix; the page gets codeSuccess or codeFailed with the position. */
    public void getAccurateLocationFix(int codeSuccess, int codeFailed, int callByFlag) {
        // The codes and flag are kept until the dialog reports back through
        // locationFixDialogClosed.
        locationFixSuccess = codeSuccess;
        locationFixFailed = codeFailed;
        locationFixFlag = callByFlag;
        GetAccurateLocationFixDialog.newInstance(50, 60).show(getSupportFragmentManager(), "LOCATION_FIX");
    }

    @Override
    public void locationFixDialogClosed(boolean gotAccurate, Location best) {
        // Sends the success code only for an accurate fix. Without any location, the latitude,
        // longitude and accuracy are passed as null.
        bridge.executeOSMCallback(gotAccurate ? locationFixSuccess : locationFixFailed,
                best == null ? null : best.getLatitude(), best == null ? null : best.getLongitude(),
                best == null ? null : best.getAccuracy(), locationFixFlag);
    }

    /** Opens another survey of the inbox in place of this one. */
    public void openSurvey(String profileId, String surveyId, boolean practice) {
        // Starts a new screen without closing this one. Conflict parameters are not passed on, so
        // getSurveyParameter returns "" there.
        startActivity(new Intent(this, SurveyActivity.class).putExtra("EXTRAKEY_PROFILE_ID", profileId)
                .putExtra("EXTRAKEY_SURVEY_ID", surveyId).putExtra("EXTRAKEY_PRACTICE", practice));
    }

    public RawDataSetHelper getRawDataSetHelper() {
        // Builds a new helper for this profile on each call; nothing is cached here.
        return new RawDataSetHelper(profileId);
    }
}
