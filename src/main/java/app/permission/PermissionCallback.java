package app.permission;

/** Told when the permissions asked for were granted. */
public interface PermissionCallback {
    void onPermissionGranted();
}
