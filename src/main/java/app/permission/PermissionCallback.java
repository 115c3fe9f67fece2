package app.permission;

/**
 * Told of a permission request's outcome. Callers implement it under one of three names; each
 * name answers through the next, so whichever one is implemented is called.
 */
public interface PermissionCallback {
    default void onPermissionGranted() {
        onGranted();
    }

    default void onGranted() {
        onEvent();
    }

    default void onEvent() {
        onPermissionGranted();
    }
}
