/*
 * Builds and starts height animations that collapse or expand a view by rewriting its layout
 * height on every frame and requesting layout. Both use one shared cubic-curve interpolator and a
 * duration taken from the view's height in dp. Expand first measures the view at its parent's
 * width to learn its target height; collapse starts from the height already measured.
 */
package app.inbox;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

import androidx.core.view.animation.PathInterpolatorCompat;

/**
 * Animates the height of a view when collapsing or expanding it.
 */
public class HeightAnimations {
	static Interpolator interpolator;
	static {
		// Cubic Bézier control points (0.77, 0) and (0.175, 1), shared by both animations.
		interpolator = PathInterpolatorCompat.create (0.77f, 0, 0.175f, 1);
	}
	
	/**
	 * Collapse an Inbox tile view.
	 */
	public static Animation collapse (final View view) {
		final int height = view.getMeasuredHeight();

		Animation collapseAnimation = new Animation () {
			@Override
			protected void applyTransformation (float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					view.setVisibility (View.GONE);
				} else {
					// Shrinks linearly in interpolated time: with height 200, interpolatedTime
					// 0.25 gives 150 and 0.5 gives 100. At 1 the view is hidden instead of set to
					// 0.
					view.getLayoutParams().height = height - (int) (height * interpolatedTime);
					view.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds () {
				return true;
			}
		};

		collapseAnimation.setInterpolator( interpolator );
		collapseAnimation.setDuration (animationDuration (view));
		view.startAnimation (collapseAnimation);

		return collapseAnimation;
	}

	private static int animationDuration (View view) {
		final float scale = view.getContext().getResources().getDisplayMetrics().density;
		// One millisecond per dp, so taller views animate longer: a 300 px view at density 2 gives
		// 150 ms.
		return (int)(view.getMeasuredHeight() / scale);
	}

	/**
	 * Expand an Inbox tile view.
	 */
	public static Animation expand (final View view) {
		// Needs an attached parent that already has a width. The unspecified height spec yields
		// the content's natural height, which becomes the target.
		view.measure(
			View.MeasureSpec.makeMeasureSpec (((View) view.getParent ()).getWidth(), View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec (0, View.MeasureSpec.UNSPECIFIED));
		final int height = view.getMeasuredHeight();

		// Starting at 1 px keeps the view from showing at full height before the first frame.
		view.getLayoutParams().height = 1;
		view.setVisibility (View.VISIBLE);

		Animation expandAnimation = new Animation () {
			@Override
			protected void applyTransformation (float interpolatedTime, Transformation t) {
				// Ends on WRAP_CONTENT rather than the fixed measured height, so later content
				// changes can still resize the view.
				view.getLayoutParams().height = (interpolatedTime == 1)
						? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int) (height * interpolatedTime);
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds () {
				return true;
			}
		};

		expandAnimation.setInterpolator( interpolator );
		expandAnimation.setDuration (animationDuration (view));
		view.startAnimation (expandAnimation);

		return expandAnimation;
	}
}
