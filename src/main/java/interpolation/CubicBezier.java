package interpolation;

import android.view.animation.Interpolator;

import androidx.core.view.animation.PathInterpolatorCompat;

/** A cubic Bézier easing curve from (0,0) to (1,1) through two control points. */
public final class CubicBezier {
    private CubicBezier() {}

    public static Interpolator create(float x1, float y1, float x2, float y2) {
        return PathInterpolatorCompat.create(x1, y1, x2, y2);
    }
}
