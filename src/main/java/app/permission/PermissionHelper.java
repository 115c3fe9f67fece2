/*
 * Runs the runtime permission flow for one activity and a fixed set of permissions. The activity
 * must forward onRequestPermissionsResult, onActivityResult and onResume here; requestPermissions
 * starts the flow, the result handler picks one of three callbacks, and showMessage with
 * waitingForSettings carries it through a visit to the app settings screen.
 */
package app.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import localization.Localizer;

/**
 * Asks for a screen's runtime permissions. Granted: the granted callback. Refused: the denied
 * callback, or, when the system will not ask again, the closing callback, which usually shows a
 * message offering the app settings.
 */
public class PermissionHelper {
    /**
     * Request codes that let this helper tell its own permission request and settings visit apart
     * from the activity's other results.
     */
    static final int REQUEST_PERMISSIONS = 7101;
    static final int REQUEST_SETTINGS = 7102;

    private final Activity activity;
    private final String[] permissions;
    private PermissionCallback onGranted;
    private PermissionCallback onDenied;
    private PermissionCallback onClosed;
    /**
     * Set only when the settings screen is opened, so a return reports once and later resumes
     * report nothing.
     */
    private boolean waitingForSettings;

    public PermissionHelper(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    public void setOnGrantedListener(PermissionCallback cb) {
        onGranted = cb;
    }

    public void setOnDeniedListener(PermissionCallback cb) {
        onDenied = cb;
    }

    public void setOnClosingListener(PermissionCallback cb) {
        onClosed = cb;
    }

    /**
     * True only when every permission is granted; an empty array counts as granted.
     */
    public boolean isGranted() {
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Callbacks are optional; an unset one is skipped.
     */
    private static void call(PermissionCallback cb) {
        if (cb != null) {
            cb.onEvent();
        }
    }

    public void requestPermissions() {
        // Already granted calls onGranted at once, without the system dialog.
        if (isGranted()) {
            call(onGranted);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSIONS);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] asked, int[] results) {
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        // The live state is rechecked instead of the results array, so a partial grant still
        // counts as refused.
        if (isGranted()) {
            call(onGranted);
            return;
        }
        // A refused permission whose rationale the system will no longer show will not be asked
        // again, so onClosed is called instead of onDenied.
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
                call(onClosed);
                return;
            }
        }
        call(onDenied);
    }

    /** Explains why the permissions are needed and offers the app settings; closing it denies. */
    public void showMessage(String message) {
        Localizer l = Localizer.getInstance();
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(l.getString("button_settings"), (d, w) -> {
                    waitingForSettings = true;
                    // Opens this app's own details page; the return arrives through
                    // onActivityResult with REQUEST_SETTINGS.
                    activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null)), REQUEST_SETTINGS);
                })
                .setNegativeButton(l.getString("button_close"), (d, w) -> call(onDenied))
                .show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTINGS) {
            // Both ways back, the activity result and a resume, end here, and the flag keeps the
            // outcome from being reported twice.
            onResume();
        }
    }

    /** Back from the app settings: granted now, or denied. */
    public void onResume() {
        if (waitingForSettings) {
            waitingForSettings = false;
            call(isGranted() ? onGranted : onDenied);
        }
    }
}
