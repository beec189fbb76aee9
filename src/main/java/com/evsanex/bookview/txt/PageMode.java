package com.evsanex.bookview.txt;

/**
 * Description:
 * <p/>
 * This code contrlls locations of the book page and witch part of book content will shown
 * on each book page. It deals with the measurements of how TEXT will put on bitmap.
 *
 * @see SinglePageMode
 * @see DoublePageMode
 */
public interface PageMode {
    /**
     * Lines that fit in the container after a margin of offset on the top and bottom, using
     * integer division. Example: height 1000, margin 20, line height 32 gives 30 lines.
     */
    int calculatePageLinesCount(int containerHeight, int lineHeight, int offset);

    int calculateMaxLineWidth(int contentWidth, int offset);

    int calculateTotalHeight(int contentHeight, int offset);

    /**
     * @param currentLine is the index of line, not line drawn on one page. It is line drawn in linear.
     * @return The x location on the screen.
     */
    float calculateX(int currentLine, int PageLinesCount, int borderSize, int lineStart);

    /**
     * @param currentLine is the index of line, not line drawn on one page. It is line drawn in linear.
     * @return The y location on the screen.
     */
    float calculateY(int currentLine, int PageLinesCount, int lineHeight, int lineStart);

    /**
     * This mode constructs new page by MOVING to right line by line, if there is no more words in
     * line, it will move to beginning of next line, so on, if no more line on page, it will rise
     * up for next page. Example is single- page mode.
     *
     * when op mode, we write chars from left to right. When new line comes, move cursor to
     * the begin, then downward.
     */
    class SinglePageMode implements PageMode {

        public int calculatePageLinesCount(int containerHeight, int lineHeight, int lineStart) {
            // The margin is taken off twice, once above and once below, before dividing by the
            // line height.
            return (containerHeight - lineStart * 2) / lineHeight;
        }

        public int calculateMaxLineWidth(int contentWidth, int offset) {
            return contentWidth - offset * 2;
        }

        public int calculateTotalHeight(int contentHeight, int offset) {
            return contentHeight - offset * 2;

        }

        public float calculateX(int currentLine, int PageLinesCount, int borderSize, int offset) {
            return offset;
        }

        public float calculateY(int currentLine, int PageLinesCount, int lineHeight, int offset) {
            // The baseline of line n sits (n + 1) line heights below the margin, so line 0 is
            // drawn one full line below the top.
            return offset + (currentLine + 1) * lineHeight;
        }
    }

    /**
     * This mode constructs new page by either left column or right column.
     * The first half of the page lines goes into the left column, the second half
     * into the right column.
     * <p/>
     * page height is twice of elative page.
     * column width is half of containerWidth.
     */
    class DoublePageMode implements PageMode {

        public int calculateMaxLineWidth(int contentWidth, int offset) {
            // Each column is half the content width, with the margin taken off both of its sides.
            // Example: width 800, margin 20 gives 360.
            return contentWidth / 2 - offset * 2;
        }

        public float calculateX(int currentLine, int PageLinesCount, int borderSize, int offset) {
            // The right column starts after the left column's two margins, the border, and its own
            // left margin, which is where offset * 3 + borderSize comes from.
            return calculatePage(currentLine, PageLinesCount) == 0 ? offset : offset * 3 + borderSize;
        }

        public float calculateY(int currentLine, int PageLinesCount, int lineHeight, int offset) {
            // Lines in the right column are renumbered from 0 so that both columns start at the
            // same top.
            if (calculatePage(currentLine, PageLinesCount) != 0) currentLine = currentLine - PageLinesCount / 2;
            return offset + lineHeight * (currentLine + 1);
        }

        public int calculatePageLinesCount(int containerHeight, int lineHeight, int offset) {
            // Twice the lines of one column, because the text fills both columns. Example: 30
            // lines per column gives 60.
            return (containerHeight - offset * 2) / lineHeight * 2;

        }

        /**
         * the index will be [0, 1].
         */
        private int calculatePage(int currentLine, int PageLinesCount) {
            // With an odd count the split uses integer division, so the right column gets the
            // extra line.
            return currentLine < PageLinesCount / 2 ? 0 : 1;
        }

        public int calculateTotalHeight(int contentHeight, int offset) {
            // Both columns laid out end to end give twice the content height, less four margins.
            return 2 * contentHeight - offset * 4;
        }
    }
}
