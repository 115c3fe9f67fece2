package app.permission;

/** A permission callback for the denied and closing outcomes (the video recorder's name for it). */
public interface PermissionCallback2 extends PermissionCallback {
}
