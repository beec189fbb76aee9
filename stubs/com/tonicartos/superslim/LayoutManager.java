// Stands in for SuperSLiM's LayoutManager (com.tonicartos.superslim, not served): a vertical list of sections.
package com.tonicartos.superslim;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays items out top to bottom as their LayoutParams say: items sharing a first position form a
 * section, and a section fills rows of its number of columns (one for LinearSLM), each item one
 * column wide. Scrolls vertically. The layout is kept as the top row's first position and its
 * offset from the top, and is rebuilt from there on every layout and scroll.
 */
public class LayoutManager extends RecyclerView.LayoutManager {

    private int anchorPosition;
    private int anchorOffset;
    /**
     * Row start of every position laid out since the data last changed.
     */
    private final SparseIntArray rowStarts = new SparseIntArray();

    public LayoutManager(Context context) {
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new GridSLM.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return new GridSLM.LayoutParams(c, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return GridSLM.LayoutParams.from(lp);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return lp instanceof LayoutParams;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        fill(recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || dy == 0) {
            return 0;
        }
        anchorOffset -= dy;
        int shift = fill(recycler, state);
        return dy - shift;
    }

    /**
     * Adapter position of the last item at least partly on screen, or NO_POSITION.
     */
    public int findLastVisibleItemPosition() {
        int last = RecyclerView.NO_POSITION;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (getDecoratedBottom(child) > getPaddingTop()
                    && getDecoratedTop(child) < getHeight() - getPaddingBottom()) {
                last = Math.max(last, getPosition(child));
            }
        }
        return last;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return getChildCount() == 0 ? 0 : anchorPosition;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getChildCount();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return state.getItemCount();
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        rowStarts.clear();
        anchorPosition = 0;
        anchorOffset = 0;
    }

    @Override
    public void onItemsChanged(RecyclerView recyclerView) {
        rowStarts.clear();
    }

    @Override
    public void onItemsAdded(RecyclerView recyclerView, int positionStart, int itemCount) {
        rowStarts.clear();
    }

    @Override
    public void onItemsRemoved(RecyclerView recyclerView, int positionStart, int itemCount) {
        rowStarts.clear();
    }

    @Override
    public void onItemsUpdated(RecyclerView recyclerView, int positionStart, int itemCount) {
        rowStarts.clear();
    }

    @Override
    public void onItemsMoved(RecyclerView recyclerView, int from, int to, int itemCount) {
        rowStarts.clear();
    }

    /**
     * Lays out the rows on screen from the anchor, filling upwards while there is room above it,
     * and keeps the content within its ends. Returns how far the content was moved down to stay
     * within them.
     */
    private int fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int itemCount = state.getItemCount();
        if (itemCount == 0) {
            removeAndRecycleAllViews(recycler);
            anchorPosition = 0;
            anchorOffset = 0;
            return 0;
        }
        if (anchorPosition >= itemCount) {
            anchorPosition = itemCount - 1;
            anchorOffset = 0;
        }
        anchorPosition = rowStart(recycler, anchorPosition);

        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        List<int[]> rows = new ArrayList<>();

        // Downwards from the anchor, past rows that are wholly above the top.
        int position = anchorPosition;
        int y = top + anchorOffset;
        while (position < itemCount && y < bottom) {
            int[] row = layoutRow(recycler, state, position, y, false);
            rows.add(row);
            y = row[2];
            position = row[3];
        }
        int shift = 0;
        // The end is on screen with room below it: move the content down to close the gap.
        if (position >= itemCount && y < bottom) {
            shift = bottom - y;
        }
        // Upwards while the first row leaves room at the top.
        int firstTop = rows.isEmpty() ? y : rows.get(0)[1];
        int firstPosition = rows.isEmpty() ? position : rows.get(0)[0];
        while (firstPosition > 0 && firstTop + shift > top) {
            int start = rowStart(recycler, firstPosition - 1);
            int[] row = layoutRow(recycler, state, start, firstTop, true);
            rows.add(0, row);
            firstTop = row[1];
            firstPosition = start;
        }
        // Never below the top of the first item.
        if (firstPosition == 0 && firstTop + shift > top) {
            shift = top - firstTop;
            // Moved up, the rows no longer reach the bottom: lay them out again from the first.
            if (shift < 0) {
                anchorPosition = 0;
                anchorOffset = 0;
                return shift + fill(recycler, state);
            }
        }
        if (shift != 0) {
            offsetChildrenVertical(shift);
            for (int[] row : rows) {
                row[1] += shift;
                row[2] += shift;
            }
        }

        // The new anchor is the first row reaching below the top; rows off screen are recycled.
        anchorPosition = rows.isEmpty() ? 0 : rows.get(0)[0];
        anchorOffset = 0;
        boolean anchorFound = false;
        for (int[] row : rows) {
            if (!anchorFound && row[2] > top) {
                anchorPosition = row[0];
                anchorOffset = row[1] - top;
                anchorFound = true;
            }
        }
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (getDecoratedBottom(child) <= top || getDecoratedTop(child) >= bottom) {
                removeAndRecycleView(child, recycler);
            }
        }
        return shift;
    }

    /**
     * Lays out the row starting at the given position with its top at y, or its bottom at y when
     * above is set. Returns the row as {first position, top, bottom, position after the row}.
     */
    private int[] layoutRow(RecyclerView.Recycler recycler, RecyclerView.State state, int start, int y,
                            boolean above) {
        View first = recycler.getViewForPosition(start);
        LayoutParams lp = (LayoutParams) first.getLayoutParams();
        int columns = lp.getColumns();
        int column = column(start, lp);
        List<View> views = new ArrayList<>();
        views.add(first);
        int next = start + 1;
        while (column + views.size() < columns && next < state.getItemCount()) {
            View view = recycler.getViewForPosition(next);
            // Sections are told apart only by first position, and no item is treated as a header
            // here. SuperSLiM lays out each section's header apart from its items, in the way
            // headerDisplay sets, including sticky headers.
            if (((LayoutParams) view.getLayoutParams()).getFirstPosition() != lp.getFirstPosition()) {
                recycler.recycleView(view);
                break;
            }
            views.add(view);
            next++;
        }

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int columnWidth = width / columns;
        int height = 0;
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            // Rows above go in front, so children stay in adapter order.
            addView(view, above ? i : -1);
            measureChildWithMargins(view, width - columnWidth, 0);
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            height = Math.max(height, getDecoratedMeasuredHeight(view) + params.topMargin + params.bottomMargin);
        }
        if (above) {
            y -= height;
        }
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            LayoutParams params = (LayoutParams) view.getLayoutParams();
            int left = getPaddingLeft() + (column + i) * columnWidth;
            layoutDecoratedWithMargins(view, left, y,
                    left + getDecoratedMeasuredWidth(view) + params.leftMargin + params.rightMargin,
                    y + getDecoratedMeasuredHeight(view) + params.topMargin + params.bottomMargin);
            rowStarts.put(start + i, start);
        }
        return new int[]{start, y, y + height, next};
    }

    /**
     * First position of the row holding the given position.
     */
    private int rowStart(RecyclerView.Recycler recycler, int position) {
        int cached = rowStarts.get(position, -1);
        if (cached >= 0) {
            return cached;
        }
        View view = recycler.getViewForPosition(position);
        int start = position - column(position, (LayoutParams) view.getLayoutParams());
        recycler.recycleView(view);
        return start;
    }

    private static int column(int position, LayoutParams lp) {
        int column = (position - lp.getFirstPosition()) % lp.getColumns();
        return column < 0 ? 0 : column;
    }

    public static class LayoutParams extends RecyclerView.LayoutParams {

        public static final int HEADER_INLINE = 0x01;

        public int headerDisplay = HEADER_INLINE;
        /**
         * The layout never reads slm. SuperSLiM picks each section's layout manager (linear or
         * grid) by it, while here a row's width comes only from getColumns.
         */
        private int slm = LinearSLM.ID;
        private int firstPosition;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) source;
                setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
            }
            if (source instanceof LayoutParams) {
                LayoutParams other = (LayoutParams) source;
                headerDisplay = other.headerDisplay;
                slm = other.slm;
                firstPosition = other.firstPosition;
            }
        }

        public void setSlm(int slm) {
            this.slm = slm;
        }

        public int getSlm() {
            return slm;
        }

        public void setFirstPosition(int firstPosition) {
            this.firstPosition = firstPosition;
        }

        public int getFirstPosition() {
            return firstPosition;
        }

        int getColumns() {
            return 1;
        }
    }
}
