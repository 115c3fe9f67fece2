/*
 * The pinned header is not a real child of the list. It is measured in onMeasure with the list's
 * own specs, then laid out and drawn by hand over the rows in every dispatchDraw. An
 * AmazingAdapter must back the list: dispatchDraw asks it for the first visible row's section and
 * whether the next row starts another.
 */
package com.cylara.mobiaudit.common;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A list of sections whose current section header stays pinned at the top; the next section's
 * header pushes it up and fades it out.
 */
public class AmazingListView extends ListView {
    private View header;
    private int headerWidth;
    private int headerHeight;

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View view) {
        header = view;
        setFadingEdgeLength(0);
        // A new layout pass runs onMeasure again, so the new header has a size before it is drawn.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (header != null) {
            measureChild(header, widthMeasureSpec, heightMeasureSpec);
            headerWidth = header.getMeasuredWidth();
            headerHeight = header.getMeasuredHeight();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // With no header, another adapter or no rows, only the rows are drawn.
        if (header == null || !(getAdapter() instanceof AmazingAdapter) || getChildCount() == 0) {
            return;
        }
        AmazingAdapter adapter = (AmazingAdapter) getAdapter();
        int position = getFirstVisiblePosition();
        int top = 0;
        int alpha = 255;
        // On the last row of a section the next section's header pushes this one up.
        if (adapter.getPositionForSection(adapter.getSectionForPosition(position) + 1) == position + 1) {
            int bottom = getChildAt(0).getBottom();
            if (bottom < headerHeight) {
                // With headerHeight 40 and the first row's bottom at 10, top is -30 and alpha is
                // 255*10/40 = 63, so the header slides up and fades as that row leaves.
                top = bottom - headerHeight;
                alpha = 255 * bottom / headerHeight;
            }
        }
        adapter.configurePinnedHeader(header, position, alpha);
        header.layout(0, top, headerWidth, top + headerHeight);
        drawChild(canvas, header, getDrawingTime());
    }
}
