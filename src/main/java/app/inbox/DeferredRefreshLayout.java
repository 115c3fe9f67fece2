/*
 * Subclass of the swipe-to-refresh layout that stores refresh requests made before its first
 * measure pass. It applies only the latest one once measuring happens, and after that passes calls
 * straight through.
 */
package app.inbox;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Holds back refresh state changes until the layout has been measured once.
 */
public class DeferredRefreshLayout extends SwipeRefreshLayout {
	private boolean measured = false;
	private boolean pendingRefresh = false;

	public DeferredRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure (widthMeasureSpec, heightMeasureSpec);
		if (! measured) {
			measured = true;
			// Replays the stored request. measured is already true here, so this call reaches the
			// superclass.
			setRefreshing (pendingRefresh);
		}
	}

	@Override
	public void setRefreshing (boolean refreshing) {
		if (measured) {
			super.setRefreshing (refreshing);
		} else {
			pendingRefresh = refreshing;
		}
	}
}
