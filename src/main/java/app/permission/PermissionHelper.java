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
    static final int REQUEST_PERMISSIONS = 7101;
    static final int REQUEST_SETTINGS = 7102;

    private final Activity activity;
    private final String[] permissions;
    private PermissionCallback onGranted;
    private PermissionCallback onDenied;
    private PermissionCallback onClosed;
    private boolean waitingForSettings;

    public PermissionHelper(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    public void setOnGrantedListener(PermissionCallback cb) {
        onGranted = cb;
    }

    public void setOnDenied(PermissionCallback cb) {
        onDenied = cb;
    }

    public void setOnDeniedListener(PermissionCallback cb) {
        setOnDenied(cb);
    }

    public void setOnClosed(PermissionCallback cb) {
        onClosed = cb;
    }

    public void setOnClosingListener(PermissionCallback cb) {
        setOnClosed(cb);
    }

    private boolean allGranted() {
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static void call(PermissionCallback cb) {
        if (cb != null) {
            cb.onEvent();
        }
    }

    public boolean isGranted() {
        return allGranted();
    }

    public void request() {
        requestPermissions();
    }

    public void requestPermissions() {
        if (allGranted()) {
            call(onGranted);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSIONS);
        }
    }

    public void handleRequestPermissionsResult(int requestCode, String[] asked, int[] results) {
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        if (allGranted()) {
            call(onGranted);
            return;
        }
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
                call(onClosed);
                return;
            }
        }
        call(onDenied);
    }

    public void onRequestPermissionsResult(int requestCode, String[] asked, int[] results) {
        handleRequestPermissionsResult(requestCode, asked, results);
    }

    /** Explains why the permissions are needed and offers the app settings; closing it denies. */
    public void showMessage(String message) {
        Localizer l = Localizer.getInstance();
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(l.getString("button_settings"), (d, w) -> {
                    waitingForSettings = true;
                    activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null)), REQUEST_SETTINGS);
                })
                .setNegativeButton(l.getString("button_close"), (d, w) -> call(onDenied))
                .show();
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTINGS) {
            resume();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        handleActivityResult(requestCode, resultCode, data);
    }

    /** Back from the app settings: granted now, or denied. */
    public void resume() {
        if (waitingForSettings) {
            waitingForSettings = false;
            call(allGranted() ? onGranted : onDenied);
        }
    }

    public void onResume() {
        resume();
    }
}
