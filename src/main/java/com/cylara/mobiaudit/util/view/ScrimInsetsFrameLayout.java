package com.cylara.mobiaudit.util.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.NEWmobiAudit.R;

import androidx.core.view.ViewCompat;

/**
 * A layout that draws its scrim drawable in the insets passed to {@link #fitSystemWindows(Rect)},
 * i.e. the area under system chrome such as the status and navigation bars.
 *
 * <p>Note that the insets are consumed here and are not passed on to children.</p>
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    /**
     * Set by fitSystemWindows. It stays null until insets arrive, and draw skips the scrim until
     * then.
     */
    private Rect insets;
    private Drawable scrimDrawable;
    private Rect bounds = new Rect(); // Temporary variable, reduce garbage collections

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsView, defStyle, 0);
        if (a == null) {
            return;
        }

        scrimDrawable = a.getDrawable(0);
        a.recycle();
        // Drawing stays off until fitSystemWindows delivers insets and confirms a scrim drawable
        // exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first so the scrim paints over them.
        super.draw(canvas);
        final int w = getWidth();
        final int h = getHeight();
        if (insets == null || scrimDrawable == null) {
            return;
        }

        int sc = canvas.save();
        // Offsetting by the scroll keeps the scrim on the visible edges when the content is
        // scrolled.
        canvas.translate(getScrollX(), getScrollY());

        // Top
        bounds.set(0, 0, w, insets.top);
        scrimDrawable.setBounds(bounds);
        scrimDrawable.draw(canvas);

        // Bottom
        bounds.set(0, h - insets.bottom, w, h);
        scrimDrawable.setBounds(bounds);
        scrimDrawable.draw(canvas);

        // Left
        bounds.set(0, insets.top, insets.left, h - insets.bottom);
        scrimDrawable.setBounds(bounds);
        scrimDrawable.draw(canvas);

        // Right
        bounds.set(w - insets.right, insets.top, w, h - insets.bottom);
        scrimDrawable.setBounds(bounds);
        scrimDrawable.draw(canvas);

        // Restore the canvas state
        canvas.restoreToCount(sc);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {

        // Copied so later changes to the caller's Rect do not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);

        // Consume the insets so they are not propagated further
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback is set only while attached, so drawable invalidations redraw this view
            // and no reference remains after detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public interface OnInsetsCallback {
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
    }

}
