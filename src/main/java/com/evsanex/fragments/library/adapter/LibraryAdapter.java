/*
 * Joins several data sources into one RecyclerView list, each source taking a consecutive run of
 * rows, and each source's index in the list serves as its view type. sectionsBegins holds each
 * source's first row and itemCount holds the total. Both, plus one section title per row for the
 * SectionIndexer, are rebuilt by recalculateItemCount whenever a source is added or removed or
 * reports a change. Binding turns an absolute row back into a position within its source. It also
 * sets SuperSLiM layout params, so header sources show as full-width inline headers and the other
 * sources as grids, each source starting its own section.
 */
package com.evsanex.fragments.library.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.R;
import com.tonicartos.superslim.GridSLM;
import com.tonicartos.superslim.LinearSLM;

import java.util.ArrayList;
import java.util.List;

public class LibraryAdapter extends RecyclerView.Adapter<BaseViewHolder<?>> implements SectionIndexer {

    public static final String LOG_TAG = "LibraryAdapter";

    /**
     * Order matters: a source's index here is both its view type and the place of its rows on
     * screen, so removing one shifts the view types of all later sources.
     */
    private final List<DataSource<?, ? extends BaseViewHolder<?>>> dataSources = new ArrayList<>();
    private int columns;

    /**
     * Start row of each source: sectionsBegins[i] is the sum of the item counts of sources 0 to
     * i-1.
     */
    private int[] sectionsBegins = {0};
    /**
     * One title per row, so the SectionIndexer treats every row as its own section.
     */
    private String[] sectionTitles = {};
    private int itemCount;

    /**
     * Registered with each added source; each callback rebuilds the offsets before notifying the
     * RecyclerView, so the positions it asks for next are already valid.
     */
    private DataSource.DataSourceObserver dataSourceObserver = new DataSource.DataSourceObserver() {
        @Override
        public void onDataSetChanged() {
            recalculateItemCount();
            LibraryAdapter.this.notifyDataSetChanged();
        }

        @Override
        public void onDataInserted(int startPosition, int count) {
            // startPosition counts within the source that grew, the first one whose end moved;
            // the list is told the rows from that source's start.
            int[] oldBegins = sectionsBegins;
            recalculateItemCount();
            int source = 0;
            // Example: counts go from [2,3] to [4,3] after two rows are inserted at position 0 of
            // source 0; old starts [0,2] and new starts [0,4] differ at index 1, so the loop stops
            // at 0 and rows 0 to 1 are announced. If source 1 grows instead, both arrays stay
            // [0,2], the loop reaches 1 and the insert is announced from row 2 + startPosition.
            while (source < oldBegins.length - 1 && oldBegins[source + 1] == sectionsBegins[source + 1]) {
                source++;
            }
            LibraryAdapter.this.notifyItemRangeInserted(oldBegins[source] + startPosition, count);
        }
    };

    /**
     * Handed to the touch listener; both callbacks expect the touched view's tag to hold a
     * BannerViewHolder, and they ignore the position.
     */
    private GestureDelegate gestureDelegate = new GestureDelegate() {
        @Override
        public void onSwipe(View view, int position, boolean swipeLeft) {
            ((BannerViewHolder)view.getTag()).onSwipe(swipeLeft);
        }

        @Override
        public void onSingleTap(View view, int position) {
            ((BannerViewHolder)view.getTag()).onSingleTap();
        }
    };

    public LibraryAdapter(Context context) {
        // The column count for grid sections comes from a resource, so it can differ by screen
        // configuration; setColumns replaces it for binds made afterwards.
        columns = context.getResources().getInteger(R.integer.library_columns);
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public <D,VH extends BaseViewHolder<D>> void addDataSource(DataSource<D,VH> dataSource) {
        dataSources.add(dataSource);
        dataSource.registerDataSetObserver(dataSourceObserver);
        recalculateItemCount();
        // A full refresh is used because adding a source can move the start row of every source
        // after it.
        notifyDataSetChanged();
    }

    public void removeDataSource(DataSource dataSource) {
        dataSources.remove(dataSource);
        dataSource.unRegisterDataSetObserver(dataSourceObserver);
        recalculateItemCount();
        notifyDataSetChanged();
    }

    public void clearDataSources() {
        dataSources.clear();
        // Resets the offsets directly instead of through recalculateItemCount, and sends no
        // notification to the RecyclerView.
        sectionsBegins = new int[]{0};
        itemCount = 0;
    }

    @Override
    public BaseViewHolder<?> onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is the source index from getItemViewType, so each source creates its own
        // holders.
        return dataSources.get(viewType).onCreateViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        int itemViewType = holder.getItemViewType();
        DataSource source = dataSources.get(itemViewType);
        // The holder's view type picks the source, and subtracting that source's start row gives
        // the position within it; with starts [0,1], row 4 of type 1 binds position 3.
        source.onBindViewHolder(holder, convertAbsolutePositionToDataSource(itemViewType, position));

        View itemView = holder.itemView;
        GridSLM.LayoutParams lp = GridSLM.LayoutParams.from(itemView.getLayoutParams());
        boolean isHeader = source.isHeader();
        // Header sources get an inline header spanning the full width, laid out by LinearSLM in
        // one column; other sources use GridSLM with the configured column count.
        if (isHeader) {
            lp.headerDisplay = GridSLM.LayoutParams.HEADER_INLINE;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        lp.setSlm(isHeader ? LinearSLM.ID : GridSLM.ID);
        lp.setNumColumns(isHeader ? 1 : columns);
        // Every row of a source points to that source's first row, which makes each source one
        // SuperSLiM section.
        lp.setFirstPosition(sectionsBegins[itemViewType]);

        itemView.setLayoutParams(lp);
    }

    @Override
    public void onViewRecycled(BaseViewHolder<?> holder) {
        super.onViewRecycled(holder);
        holder.onViewRecycled();
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }


    @Override
    public int getItemViewType(int position) {
        // falls back to the last data source when no earlier one contains the position
        int itemViewType = 0;
        // Empty sources are skipped even when their range would match. Example: counts [1,0,5]
        // give starts [0,1,1]; row 0 maps to type 0, while row 1 fails both 1 < 1 tests and ends
        // on type 2, the last index.
        while (itemViewType < sectionsBegins.length - 1) {
            if (position < sectionsBegins[itemViewType + 1] && dataSources.get(itemViewType).getItemCount() > 0) {
                break;
            }
            itemViewType++;
        }
        return itemViewType;
    }

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    @Override
    public int getPositionForSection(int index) {
        // Sections and rows are one to one, so the section index is the row.
        return index;
    }

    @Override
    public int getSectionForPosition(int position) {
        // A position equal to the item count, one past the last row, maps to the last section.
        return position == getItemCount() ? position - 1 : position;
    }

    public boolean supportGestures(int position) {
        // Maps the row to its source and asks whether that source handles swipes and taps.
        return dataSources.get(getItemViewType(position)).supportGestures();
    }

    public GestureDelegate getGestureDelegate() {
        return gestureDelegate;
    }

    private int convertAbsolutePositionToDataSource(int dataSourceIndex, int absolutePosition) {
        // Assumes the row lies inside that source's range; no bounds check is made.
        return absolutePosition - sectionsBegins[dataSourceIndex];
    }

    private void recalculateItemCount() {
        // The first pass builds running offsets: counts [2,0,3] give starts [0,2,2] and an
        // itemCount of 5.
        itemCount = 0;
        sectionsBegins = new int[dataSources.size()];
        for (int i = 0; i < dataSources.size(); i++) {
            sectionsBegins[i] = itemCount;
            DataSource source = dataSources.get(i);
            itemCount += source.getItemCount();
        }

        // This pass must run after the first, because getItemViewType reads the new offsets; each
        // row's title comes from its source at the position within that source.
        sectionTitles = new String[itemCount];
        for (int position = 0; position < itemCount; position++) {
            int type = getItemViewType(position);
            DataSource source = dataSources.get(type);
            sectionTitles[position] = source.getSectionTitle(convertAbsolutePositionToDataSource(type, position));
        }
    }
}
