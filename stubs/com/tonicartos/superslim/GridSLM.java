// Stands in for SuperSLiM's GridSLM (com.tonicartos.superslim, not served): a section laid out in columns.
package com.tonicartos.superslim;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * Marks a section whose items are laid out in LayoutParams.numColumns columns.
 */
public class GridSLM {

    /**
     * Only the ID and params are kept here; the library's GridSLM is itself a section layout
     * manager that places the items.
     */
    public static final int ID = 2;

    public static class LayoutParams extends LayoutManager.LayoutParams {

        private int numColumns = 1;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                numColumns = ((LayoutParams) source).numColumns;
            }
        }

        /**
         * A copy of the given params (sizes, margins and, from our own params, the section
         * fields); null gives full width and wrapped height.
         */
        public static LayoutParams from(ViewGroup.LayoutParams source) {
            if (source == null) {
                return new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            }
            return new LayoutParams(source);
        }

        public void setNumColumns(int numColumns) {
            this.numColumns = numColumns;
        }

        @Override
        int getColumns() {
            return getSlm() == LinearSLM.ID ? 1 : Math.max(1, numColumns);
        }
    }
}
