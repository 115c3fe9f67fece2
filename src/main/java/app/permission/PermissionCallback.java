/*
 * One no-argument callback type serves the granted, denied and closing outcomes of
 * PermissionHelper.
 */
package app.permission;

/** Told of a permission request's outcome. */
public interface PermissionCallback {
    void onEvent();
}
