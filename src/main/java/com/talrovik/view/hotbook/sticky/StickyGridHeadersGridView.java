package com.talrovik.view.hotbook.sticky;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView for a {@link StickyGridHeadersSimpleAdapter} or {@link StickyGridHeadersBaseAdapter}:
 * every section starts with a row holding its header (full row wide), followed by the section's
 * items, with the last row padded by empty cells. The header of the section at the top stays drawn
 * at the top of the grid while scrolling, until the next section's header pushes it out.
 */
public class StickyGridHeadersGridView extends GridView {

    /**
     * The requested column count, which may be AUTO_FIT; the grid's own getNumColumns() gives the
     * count it resolved at measure time.
     */
    private int numColumns;
    private SectionAdapter sectionAdapter;
    private View stickyHeader;

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        this.numColumns = numColumns;
        // Section sizes are whole rows of columns(), so a new column count moves every grid
        // position; re-notifying makes the grid ask again for count and views.
        if (sectionAdapter != null) {
            sectionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The cached sticky view came from the old adapter and would otherwise be handed to the
        // new one as convertView.
        stickyHeader = null;
        if (sectionAdapter != null) {
            // Unhooks the old delegate so its changes no longer reach a wrapper the grid has
            // dropped.
            sectionAdapter.delegate.unregisterDataSetObserver(sectionAdapter.observer);
        }
        // Only sticky adapters are wrapped; any other adapter shows as a plain grid, and
        // dispatchDraw pins nothing.
        if (adapter instanceof StickyGridHeadersSimpleAdapter || adapter instanceof StickyGridHeadersBaseAdapter) {
            sectionAdapter = new SectionAdapter(adapter);
            super.setAdapter(sectionAdapter);
        } else {
            sectionAdapter = null;
            super.setAdapter(adapter);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The header is drawn after the children so that it lies over them.
        super.dispatchDraw(canvas);
        // No rows are laid out, so there is nothing to pin and no child to read positions from.
        if (sectionAdapter == null || getChildCount() == 0) {
            return;
        }
        int first = getFirstVisiblePosition();
        // The first visible cell may be a header, an item or an empty cell; its section's header
        // is the one pinned.
        int section = sectionAdapter.locate(first)[0];
        // The previous sticky view is passed back as convertView, so the adapter can rebind it
        // instead of inflating a new one.
        stickyHeader = sectionAdapter.getHeaderView(section, stickyHeader, this);
        // An adapter can keep a section from being pinned by returning its header not VISIBLE.
        if (stickyHeader.getVisibility() != View.VISIBLE) {
            return;
        }
        // The header is never attached to a parent, so it is measured and laid out here by hand at
        // the padded width; the position comes from the translate below.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        stickyHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        stickyHeader.layout(0, 0, width, stickyHeader.getMeasuredHeight());

        int top = getPaddingTop();
        // The header row of the next section pushes the sticky header out
        int next = sectionAdapter.getSectionPosition(section + 1);
        // Past the last section getSectionPosition returns getCount(), which is never visible, so
        // the last header is never pushed.
        if (next <= getLastVisiblePosition()) {
            // Example: next header row top 30, sticky height 50 gives top -20, so the sticky
            // header is drawn 20 px above the padding and clipped.
            top = Math.min(top, getChildAt(next - first).getTop() - stickyHeader.getMeasuredHeight());
        }
        canvas.save();
        // Clipping to the padded area keeps a header that is pushed up from drawing over the top
        // padding.
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.translate(getPaddingLeft(), top);
        stickyHeader.draw(canvas);
        canvas.restore();
    }

    /** Wraps the sticky adapter into header rows, section items and empty cells. */
    private class SectionAdapter extends BaseAdapter {
        /**
         * Kept so setAdapter can unregister exactly this observer.
         */
        private ListAdapter delegate;
        private DataSetObserver observer;
        // Adapter position of the first item and number of items of each section
        private int[] sectionStarts;
        private int[] sectionCounts;
        /**
         * Empty cells copy the measured height of the view made just before them in the same row:
         * the header holder or the last item.
         */
        private View lastHeaderHolder;
        private View lastItemView;

        SectionAdapter(ListAdapter delegate) {
            this.delegate = delegate;
            // Delegate changes go through the overridden notify methods, so sections are
            // recomputed before the grid asks for the new count.
            delegate.registerDataSetObserver(observer = new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
            // This runs before super.setAdapter, which asks for getCount().
            computeSections();
        }

        /**
         * Base adapter: starts are running sums of the counts, e.g. counts 3,0,5 give starts
         * 0,3,3. A section with no items still gets its header row.
         */
        private void computeSections() {
            if (delegate instanceof StickyGridHeadersBaseAdapter) {
                StickyGridHeadersBaseAdapter base = (StickyGridHeadersBaseAdapter) delegate;
                sectionStarts = new int[base.getNumHeaders()];
                sectionCounts = new int[base.getNumHeaders()];
                int start = 0;
                for (int i = 0; i < sectionCounts.length; i++) {
                    sectionStarts[i] = start;
                    sectionCounts[i] = base.getCountForHeader(i);
                    start += sectionCounts[i];
                }
            } else {
                // Consecutive items with the same header id form a section
                StickyGridHeadersSimpleAdapter simple = (StickyGridHeadersSimpleAdapter) delegate;
                List<Integer> starts = new ArrayList<Integer>();
                for (int i = 0; i < simple.getCount(); i++) {
                    // Only adjacent equal ids join. Ids A,A,B,A give three sections with starts
                    // 0,2,3 and counts 2,1,1. An empty delegate gives no sections and a count of
                    // 0.
                    if (i == 0 || simple.getHeaderId(i) != simple.getHeaderId(i - 1)) {
                        starts.add(i);
                    }
                }
                sectionStarts = new int[starts.size()];
                sectionCounts = new int[starts.size()];
                for (int i = 0; i < starts.size(); i++) {
                    sectionStarts[i] = starts.get(i);
                    int end = i + 1 < starts.size() ? starts.get(i + 1) : simple.getCount();
                    sectionCounts[i] = end - starts.get(i);
                }
            }
        }

        /** Grid cells of a section: the header row plus the item rows. */
        private int getSectionSize(int section) {
            // Rounds up to whole rows and adds the header row. Example: 5 items in 3 columns make
            // 2 rows and 9 cells: 3 in the header row, 5 items, 1 empty.
            int rows = (sectionCounts[section] + columns() - 1) / columns();
            return (rows + 1) * columns();
        }

        /** Columns of the grid: the requested number, or the one auto-fit measured (1 before the first measure). */
        private int columns() {
            // The result is at least 1, so the divisions in getSectionSize never divide by zero.
            return numColumns != AUTO_FIT ? numColumns : Math.max(1, getNumColumns());
        }

        /** Grid position of the header of a section (getCount() past the last section). */
        int getSectionPosition(int section) {
            int position = 0;
            // This is linear in the number of sections and runs for every cell and every draw.
            for (int i = 0; i < section && i < sectionCounts.length; i++) {
                position += getSectionSize(i);
            }
            return position;
        }

        /** Returns {section, cell within the section} of a grid position. */
        int[] locate(int position) {
            int section = 0;
            // Example, 3 columns with section sizes 9 and 6: position 11 gives {1, 2}. Positions
            // past the end stay in the last section with an offset beyond its size.
            while (section < sectionCounts.length - 1 && position >= getSectionSize(section)) {
                position -= getSectionSize(section);
                section++;
            }
            return new int[]{section, position};
        }

        View getHeaderView(int section, View convertView, ViewGroup parent) {
            if (delegate instanceof StickyGridHeadersBaseAdapter) {
                return ((StickyGridHeadersBaseAdapter) delegate).getHeaderView(section, convertView, parent);
            }
            // The simple adapter is asked for the header by the position of the section's first
            // item.
            return ((StickyGridHeadersSimpleAdapter) delegate).getHeaderView(sectionStarts[section], convertView, parent);
        }

        /** Adapter position of the item at a grid position, -1 for header and empty cells. */
        private int getItemPosition(int position) {
            int[] location = locate(position);
            // Cells of the header row give a negative index, and the padding after the last item
            // gives an index of at least the count.
            int index = location[1] - columns();
            if (index < 0 || index >= sectionCounts[location[0]]) {
                return -1;
            }
            return sectionStarts[location[0]] + index;
        }

        @Override
        public void notifyDataSetChanged() {
            // Recomputing first means the grid reads the new count when it reacts to the
            // notification.
            computeSections();
            super.notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetInvalidated() {
            computeSections();
            super.notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            // The total is the header position one past the last section.
            return getSectionPosition(sectionCounts.length);
        }

        @Override
        public Object getItem(int position) {
            int itemPosition = getItemPosition(position);
            return itemPosition < 0 ? null : delegate.getItem(itemPosition);
        }

        @Override
        public long getItemId(int position) {
            int itemPosition = getItemPosition(position);
            return itemPosition < 0 ? -1 : delegate.getItemId(itemPosition);
        }

        @Override
        public int getViewTypeCount() {
            // The delegate's types, then the header holder and the empty cell
            return delegate.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            int[] location = locate(position);
            if (location[1] == 0) {
                // Header holders and empty cells have their own view types, so they are never
                // recycled into delegate views; the casts in getView and getFiller rely on this.
                return delegate.getViewTypeCount();
            }
            int itemPosition = getItemPosition(position);
            return itemPosition < 0 ? delegate.getViewTypeCount() + 1 : delegate.getItemViewType(itemPosition);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Header and empty cells are never enabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int itemPosition = getItemPosition(position);
            return itemPosition >= 0 && delegate.isEnabled(itemPosition);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int[] location = locate(position);
            if (location[1] == 0) {
                // The cast holds because header cells have their own view type.
                HeaderHolder holder = convertView != null ? (HeaderHolder) convertView : new HeaderHolder(getContext());
                // The held header goes back to the adapter as convertView, so a recycled holder
                // reuses its header.
                holder.setHeader(getHeaderView(location[0], holder.getHeader(), holder));
                lastHeaderHolder = holder;
                return holder;
            }
            // Cells 1 to columns()-1 of a section are the rest of its header row.
            if (location[1] < columns()) {
                // Rest of the header row, as high as the header
                return getFiller(convertView, lastHeaderHolder);
            }
            int itemPosition = getItemPosition(position);
            if (itemPosition < 0) {
                // Rest of the section's last row, as high as its items (the last cell sets the row height)
                return getFiller(convertView, lastItemView);
            }
            lastItemView = delegate.getView(itemPosition, convertView, parent);
            return lastItemView;
        }

        private View getFiller(View convertView, View measureTarget) {
            FillerView filler = convertView != null ? (FillerView) convertView : new FillerView(getContext());
            filler.measureTarget = measureTarget;
            // Forces a re-measure, so a recycled filler takes its new target's height even when
            // the measure specs are unchanged.
            filler.forceLayout();
            return filler;
        }
    }

    /** First cell of a header row; holds the header and is as wide as the whole row. */
    private class HeaderHolder extends FrameLayout {

        HeaderHolder(Context context) {
            super(context);
        }

        View getHeader() {
            return getChildCount() > 0 ? getChildAt(0) : null;
        }

        void setHeader(View header) {
            // The holder changes its child only when the adapter returns a different view; a view
            // returned again stays attached.
            if (header != getHeader()) {
                removeAllViews();
                addView(header);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int rowWidth = StickyGridHeadersGridView.this.getWidth() - StickyGridHeadersGridView.this.getPaddingLeft()
                    - StickyGridHeadersGridView.this.getPaddingRight();
            // Before the grid's first layout only the column width is known
            int width = Math.max(rowWidth, MeasureSpec.getSize(widthMeasureSpec));
            // Measured EXACTLY at the row width, the holder spans the whole header row over the
            // empty cells beside it.
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /** Empty cell as high as its measure target. */
    private static class FillerView extends View {
        private View measureTarget;

        FillerView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // A filler with no target yet gets height 0.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    measureTarget != null ? measureTarget.getMeasuredHeight() : 0);
        }
    }
}
