/*
 * Subclasses supply the row views and the section mapping from SectionIndexer. The final getView
 * runs every row the list asks for through getAmazingView and then bindSectionHeader, so the
 * header decision can't be skipped. AmazingListView calls configurePinnedHeader on each draw.
 */
package com.cylara.mobiaudit.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

/**
 * An adapter of rows in sections for AmazingListView: each row is told whether it opens its
 * section (and so shows the section header), and the list's pinned header is configured for the
 * first visible row.
 */
public abstract class AmazingAdapter extends BaseAdapter implements SectionIndexer {

    public abstract View getAmazingView(int position, View convertView, ViewGroup parent);

    protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);

    /** Shows the section of the row at position in the pinned header, faded by alpha (0-255). */
    public abstract void configurePinnedHeader(View header, int position, int alpha);

    /** Paging hook for lists that load their rows in pages; these lists show every row at once. */
    protected abstract void onNextPageRequested(int page);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = getAmazingView(position, convertView, parent);
        // A row opens its section when its section's first position is the row itself: with
        // sections starting at 0 and 5, rows 0 and 5 get true and rows 1 to 4 get false.
        bindSectionHeader(view, position, getPositionForSection(getSectionForPosition(position)) == position);
        return view;
    }
}
