package views;

import android.view.View;

import androidx.core.view.ViewCompat;

/** View helpers. */
public final class ViewUtils {
    private ViewUtils() {}

    public static void invalidateOnAnimation(View view) {
        ViewCompat.postInvalidateOnAnimation(view);
    }
}
