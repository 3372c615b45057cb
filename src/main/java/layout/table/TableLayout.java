/*
 * Lays out a box's children and measures their width, choosing one of two algorithms by mode. With
 * mode 1, mapX flows children: block, table and list-item children stack vertically with collapsed
 * margins, other children pack into lines that wrap at maxWidth, and placeLine aligns each
 * finished line. With any other mode, children are rows of cells: measureColumns fills one
 * ChartState per column with widths and spanning needs, and mapX reuses that list to fit columns
 * and track rowspans while sizing rows and cells. mapY returns preferred widths, and as a NodeList
 * the layout is always empty.
 */
package layout.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import box.Box;
import app.chart.Axis;
import app.chart.ChartState;
import app.chart.PointMapper;
import style.ComputedStyle;
import style.Keyword;
import style.Property;
import app.util.math.AppUtilsKt;

public final class TableLayout implements NodeList, PointMapper {
    /**
     * Selects the flow algorithm when 1 and the table algorithm for any other value, in both mapX
     * and mapY.
     */
    public final int mode;

    // upper bounds the HTML table model places on the colspan and rowspan attributes
    private static final int MAX_COLSPAN = 1000;
    private static final int MAX_ROWSPAN = 65534;

    public TableLayout(int mode) {
        this.mode = mode;
    }

    /**
     * Aligns the children queued in {@code tasks}; every queued child takes two chars, its index and its height.
     */
    public static void placeLine(Axis axis, StringBuilder tasks, float lineWidth, float containerWidth, float totalLineHeight) {
        // mapX passes null here on a dry run, so nothing is queued and no child is moved.
        if (tasks == null) {
            return;
        }
        // The style that sets alignment is the container's, not the children's, so every child on
        // the line shares one horizontal offset.
        final ComputedStyle styleConfig = axis.getComputedStyle();
        final Keyword horizontalAlign = styleConfig.getKeyword(Property.TEXT_ALIGN);
        final Keyword verticalAlign = styleConfig.getKeyword(Property.VERTICAL_ALIGN);

        float alignmentOffset = 0;
        if (horizontalAlign == Keyword.CENTER) {
            alignmentOffset = (containerWidth - lineWidth) / 2;
        } else if (horizontalAlign == Keyword.RIGHT) {
            alignmentOffset = (containerWidth - lineWidth);
        }

        final float offsetX = alignmentOffset;
        for (int i = 0; i < tasks.length(); i += 2) {
            // Each pair holds a child index into axis's children and that child's height, which
            // mapX truncated to an int before storing it as a char.
            final int pos = tasks.charAt(i);
            final int lineHeight = tasks.charAt(i + 1);
            // ordinal 6 aligns the child to the bottom of the line, ordinal 56 to its top, anything else centres it
            final int verticalOrdinal = verticalAlign.ordinal();
            float finalYOffset;
            if (verticalOrdinal == 6) {
                finalYOffset = totalLineHeight - lineHeight;
            } else if (verticalOrdinal == 56) {
                finalYOffset = 0;
            } else {
                finalYOffset = (totalLineHeight - lineHeight) / 2;
            }
            ((Axis) axis.getChildren().item(pos)).setScale(offsetX, finalYOffset);
        }
        // Clearing lets mapX reuse the builder for the next line. Without it, children from
        // earlier lines would be shifted again with the next line's offsets.
        tasks.setLength(0);
    }

    /**
     * Parses the attribute as an integer after trimming it. A missing, empty or unparseable value
     * counts as 1, because parse exceptions are swallowed. The result is clamped to min..max, so
     * colspan "0" becomes 1, colspan "5000" becomes 1000, and rowspan "0" stays 0.
     */
    private static int spanAttribute(Axis cell, String name, int min, int max) {
        final String text = cell.getAttribute(name);
        int value = 1;
        if (text != null && !text.isEmpty()) {
            try {
                value = Integer.parseInt(text.trim());
            } catch (Exception ignored) {
            }
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Rows are node's children and cells are their children. stack gets one entry per column:
     * scale is the widest single-column cell, cache maps a colspan to the widest cell of that span
     * starting there, and count is the rows a rowspan still blocks. The list is cleared first and
     * returned filled, and the result is the column widths plus spacing between adjacent entries.
     */
    public static float measureColumns(Box node, int mode, float maxWidth, ArrayList < ChartState > stack) {
        final NodeList childNodes = node.getChildren();
        stack.clear();
        final float borderSpace = node.getComputedStyle().getLength(Property.BORDER_SPACING, maxWidth);
        // Mode 1 passes 1 to outerWidth and every other mode passes 2.
        final int usage = mode == 1 ? 1 : 2;
        // Holds the largest number of columns any row reached, not a width.
        int totalOuterWidth = 0;
        for (int k = 0; k < childNodes.getLength(); k += 1) {
            final NodeList children = childNodes.item(k).getChildren();
            int pos = 0;
            int i;
            for (i = 0; i < children.getLength(); i += 1) {
                final Axis child = (Axis) children.item(i);
                // Scans right from pos for a free column. Entries are created on demand, and
                // occupied columns are skipped while their count drops by one.
                while (true) {
                    if (stack.size() <= pos) {
                        stack.add(new ChartState());
                        // Retries the same pos now that an entry exists there.
                        continue;
                    } else {
                        final ChartState item = stack.get(pos);
                        // count holds the rows a cell from an earlier row still occupies in this column
                        if (item.count == 0) {
                            final float baseWidth = AppUtilsKt.outerWidth(child, usage, maxWidth);
                            final int colspan = spanAttribute(child, "colspan", 1, MAX_COLSPAN);

                            // A minimum of 0 lets rowspan 0 leave column counts untouched. Rowspan
                            // 1 sets them to 0, while rowspan 3 sets count 2 on every spanned
                            // column, so the next two rows skip those columns.
                            final int rowspan = spanAttribute(child, "rowspan", 0, MAX_ROWSPAN);

                            // Only single-column cells widen a column directly. Spanning cells are
                            // settled after every row is read, once all single-column widths are
                            // known.
                            if (colspan == 1) {
                                item.scale = Math.max(item.scale, baseWidth);
                            } else {
                                if (item.cache == null) {
                                    item.cache = new HashMap < > ();
                                }
                                Float existing = (Float) item.cache.get(colspan);
                                item.cache.put(colspan, existing != null ? Math.max(existing, baseWidth) : baseWidth);
                                // Entries must exist for every spanned column, because the second
                                // loop sums and adjusts them by index.
                                while (stack.size() < pos + colspan) {
                                    stack.add(new ChartState());
                                }
                            }

                            if (rowspan > 0) {
                                for (int x = 0; x < colspan; x += 1) {
                                    stack.get(pos + x).count = rowspan - 1;
                                }
                            }

                            // Moves past all spanned columns; break then moves on to the next
                            // cell.
                            pos += colspan;
                            break;
                        }
                        item.count -= 1;
                    }
                    pos += 1;
                }
            }
            totalOuterWidth = Math.max(totalOuterWidth, pos);
        }
        while (stack.size() <= totalOuterWidth) {
            stack.add(new ChartState());
        }
        float columnOffset = 0;
        // Columns are visited left to right, so width a span adds to later columns is counted in
        // columnOffset when those columns are reached.
        for (int column = 0; column < stack.size(); column += 1) {
            if (column != 0)
                columnOffset += borderSpace;
            final ChartState state = stack.get(column);
            // Resets the rowspan counters, so mapX, which reuses this list, starts with no column
            // blocked.
            state.count = 0;
            if (state.cache != null) {
                // spread the width a spanning cell needs over the columns it covers
                for (Map.Entry entry : (Set<Map.Entry>) state.cache.entrySet()) {
                    final int colspan = (Integer) entry.getKey();
                    final float requiredWidth = (Float) entry.getValue();
                    float currentSum = 0;
                    for (int x = column; x < column + colspan; x += 1) {
                        currentSum += stack.get(x).scale;
                    }
                    // A colspan-2 cell needing 100 over columns of 30 and 40 lacks 30, so each
                    // column gets 15 and they become 45 and 55. Spans already narrower than their
                    // columns change nothing.
                    if (currentSum < requiredWidth) {
                        final float adjustment = (requiredWidth - currentSum) / colspan;
                        for (int x = column; x < column + colspan; x += 1) {
                            stack.get(x).scale += adjustment;
                        }
                    }
                }
            }
            columnOffset += state.scale;
        }
        return columnOffset;
    }

    /**
     * Places node's children starting at x and nodeY within maxWidth and returns the height used.
     * A dry run measures only, setting no bounds or offsets.
     */
    @Override
    public float mapX(Box node, float x, float nodeY, float maxWidth, boolean dryRun) {
        switch (mode) {
            case 1: {
                float rowWidth = 0;
                float blockHeight = 0;
                float totalHeight = 0;
                float lastMarginBottom = 0;
                final NodeList pendingTasks = node.getChildren();
                // A null builder makes every placeLine call return at once during a dry run.
                final StringBuilder tasksStr = dryRun ? null : new StringBuilder();

                for (int i = 0; i < node.getChildren().getLength(); i += 1) {
                    final Axis axis = (Axis) pendingTasks.item(i);
                    final ComputedStyle styleConfig = axis.getComputedStyle();
                    final Keyword display = styleConfig.getKeyword(Property.DISPLAY);
                    // Children flagged by isHidden are left out of the flow. When not a dry run
                    // and display is not NONE, they still get a box of their own below.
                    boolean isSpecial = AppUtilsKt.isHidden(axis);

                    if (isSpecial && !dryRun && axis.getComputedStyle().getKeyword(Property.DISPLAY) != Keyword.NONE) {
                        final float wb = styleConfig.getLength(Property.BORDER_LEFT_WIDTH, maxWidth);
                        final float wp = styleConfig.getLength(Property.PADDING_LEFT, maxWidth);
                        final float optionsBox = wb + wp;

                        final float eb = styleConfig.getLength(Property.BORDER_RIGHT_WIDTH, maxWidth);
                        final float ep = styleConfig.getLength(Property.PADDING_RIGHT, maxWidth);
                        final float eptionsBox = eb + ep;

                        final float nb = styleConfig.getLength(Property.BORDER_TOP_WIDTH, maxWidth);
                        final float np = styleConfig.getLength(Property.PADDING_TOP, maxWidth);
                        final float neptionsBox = nb + np;

                        final float npb = styleConfig.getLength(Property.BORDER_BOTTOM_WIDTH, maxWidth);
                        final float npp = styleConfig.getLength(Property.PADDING_BOTTOM, maxWidth);
                        final float neptionsBox2 = npb + npp;

                        final float w = AppUtilsKt.contentWidth(axis, 1, maxWidth);
                        final float h = AppUtilsKt.contentHeight(axis, w, maxWidth);

                        final float cx = optionsBox + w + eptionsBox;
                        final float cy = neptionsBox + h + neptionsBox2;

                        // A LEFT value offsets from x, otherwise RIGHT offsets the box's right
                        // edge from x + maxWidth, otherwise x is used. For example x 0, maxWidth
                        // 500, box width 100 and RIGHT 20 give 380.
                        final float rx = styleConfig.hasValue(Property.LEFT) ? styleConfig.getLength(Property.LEFT, maxWidth) + x : styleConfig.hasValue(Property.RIGHT) ? ((x + maxWidth) - cx) - styleConfig.getLength(Property.RIGHT, maxWidth) : x;
                        final float ry = styleConfig.hasValue(Property.TOP) ? styleConfig.getLength(Property.TOP, maxWidth) + nodeY : nodeY;
                        axis.setBounds(rx, ry, cx, cy, maxWidth);
                        isSpecial = true;
                    }

                    if (!isSpecial) {
                        final float ml = styleConfig.getLength(Property.MARGIN_LEFT, maxWidth);
                        final float mr = styleConfig.getLength(Property.MARGIN_RIGHT, maxWidth);
                        // Block-level children end any open line and take a row of their own.
                        if (display == Keyword.BLOCK || display == Keyword.TABLE || display == Keyword.LIST_ITEM) {
                            if (rowWidth > 0) {
                                placeLine(node, tasksStr, rowWidth, maxWidth, blockHeight);
                                totalHeight += blockHeight;
                                rowWidth = 0;
                                blockHeight = 0;
                            }

                            final float mt = styleConfig.getLength(Property.MARGIN_TOP, maxWidth);
                            final float mb = styleConfig.getLength(Property.MARGIN_BOTTOM, maxWidth);
                            // Adjacent vertical margins collapse to the larger one: a previous
                            // bottom margin of 20 and a top margin of 12 add 20.
                            totalHeight += Math.max(lastMarginBottom, mt);
                            final float nw = AppUtilsKt.contentWidth(axis, 3, maxWidth);
                            final float nnw = AppUtilsKt.outerWidth(axis, 3, maxWidth);
                            final float nh = AppUtilsKt.outerHeight(axis, nw, maxWidth);

                            if (!dryRun) {
                                // The y is taken after the top margin is added but before the
                                // child's own height.
                                axis.setBounds(x + ml, totalHeight + nodeY, nnw, nh, maxWidth);
                            }

                            totalHeight += nh;
                            // The bottom margin is held back so it can collapse with the next
                            // block, or is added at a line start or the end.
                            lastMarginBottom = mb;
                        } else {
                            // A new line adds the held bottom margin in full; inline content does
                            // not collapse with it.
                            if (rowWidth == 0) {
                                totalHeight += lastMarginBottom;
                                lastMarginBottom = 0;
                            }

                            final float w = AppUtilsKt.contentWidth(axis, 2, maxWidth);
                            final float nnw = AppUtilsKt.outerWidth(axis, 2, maxWidth);
                            final float nw = ml + nnw + mr;
                            final float nh = AppUtilsKt.outerHeight(axis, w, maxWidth);

                            // Wraps only a non-empty line, so a child wider than maxWidth still
                            // sits alone on its own line. With maxWidth 300, a line at 250 and a
                            // child needing 80, 330 exceeds 300 and the line is flushed first.
                            if (rowWidth > 0 && rowWidth + nw > maxWidth) {
                                placeLine(node, tasksStr, rowWidth, maxWidth, blockHeight);
                                totalHeight += blockHeight;
                                rowWidth = 0;
                                blockHeight = 0;
                            }

                            if (!dryRun) {
                                // Bounds are set at the line's top-left edge. placeLine later
                                // offsets the child for alignment once the line's full width and
                                // height are known.
                                axis.setBounds(x + rowWidth + ml, nodeY + totalHeight, nnw, nh, maxWidth);
                                tasksStr.append((char) i);
                                tasksStr.append((char) ((int) nh));
                            }

                            blockHeight = Math.max(blockHeight, nh);
                            rowWidth += nw;
                        }

                        final Keyword position = styleConfig.getKeyword(Property.POSITION);
                        // Relative positioning shifts the child by LEFT minus RIGHT and TOP minus
                        // BOTTOM, and is skipped when both differences are 0.
                        if (position == Keyword.RELATIVE) {
                            final float px = styleConfig.getLength(Property.LEFT, maxWidth) - styleConfig.getLength(Property.RIGHT, maxWidth);
                            final float py = styleConfig.getLength(Property.TOP, maxWidth) - styleConfig.getLength(Property.BOTTOM, maxWidth);
                            if (px != 0 || py != 0) {
                                axis.setScale(px, py);
                            }
                        }
                    }
                }
                // Flushes the last open line, which no later child would close.
                if (rowWidth > 0) {
                    placeLine(node, tasksStr, rowWidth, maxWidth, blockHeight);
                    totalHeight += blockHeight;
                }
                return totalHeight + lastMarginBottom;
            }
            default: {
                final NodeList childNodes = node.getChildren();
                final ArrayList < ChartState > stack = new ArrayList < > ();
                // Fills stack with column widths. calculatedContent minus the spacing between
                // entries is the sum of the widths.
                final float calculatedContent = measureColumns(node, 2, maxWidth, stack);
                final float borderSpace = node.getComputedStyle().getLength(Property.BORDER_SPACING, maxWidth);
                final float spaceToContent = (stack.size() - 1) * borderSpace;
                final float settingsInfo = maxWidth - spaceToContent;
                // Columns are shrunk proportionally only when they overflow. With maxWidth 400,
                // three entries and spacing 10, 380 is left; widths summing to 570 are scaled by
                // 2/3, so 300 becomes 200.
                if (calculatedContent - spaceToContent > settingsInfo) {
                    for (final ChartState s: stack) {
                        s.scale = s.scale * settingsInfo / (calculatedContent - spaceToContent);
                    }
                }
                float columnOffset = 0;
                // cellHeight is the top y of the current row: previous row heights plus one
                // spacing after each.
                float cellHeight = 0;
                for (int i = 0; i < childNodes.getLength(); i += 1) {
                    final Axis row = (Axis) childNodes.item(i);
                    final NodeList cells = row.getChildren();
                    int maxPos = 0;
                    int k = 0;
                    for (int j = 0; j < cells.getLength(); j += 1) {
                        final Axis cell = (Axis) cells.item(j);
                        // Finds the first column not blocked by a rowspan, growing stack when the
                        // scan runs past its end.
                        while (true) {
                            if (stack.size() <= maxPos) {
                                stack.add(new ChartState());
                            } else {
                                final ChartState state = stack.get(maxPos);
                                if (state.count != 0) {
                                    maxPos += 1;
                                    continue;
                                }
                                final ComputedStyle styleConfig = cell.getComputedStyle();
                                final float cellTopPadding = styleConfig.getLength(Property.BORDER_TOP_WIDTH, maxWidth) + styleConfig.getLength(Property.PADDING_TOP, maxWidth);
                                final float cellBottomPadding = styleConfig.getLength(Property.BORDER_BOTTOM_WIDTH, maxWidth) + styleConfig.getLength(Property.PADDING_BOTTOM, maxWidth);
                                final float cellLeftPadding = styleConfig.getLength(Property.BORDER_LEFT_WIDTH, maxWidth) + styleConfig.getLength(Property.PADDING_LEFT, maxWidth);
                                final float cellRightPadding = styleConfig.getLength(Property.BORDER_RIGHT_WIDTH, maxWidth) + styleConfig.getLength(Property.PADDING_RIGHT, maxWidth);
                                final int colspan = spanAttribute(cell, "colspan", 1, MAX_COLSPAN);
                                while (stack.size() < maxPos + colspan) {
                                    stack.add(new ChartState());
                                }
                                // A cell's width spans its columns plus the spacing between them:
                                // columns 50 and 70 with spacing 10 give 130.
                                float cellWidth = 0;
                                for (int col = maxPos; col < maxPos + colspan; col += 1) {
                                    cellWidth += stack.get(col).scale;
                                    if (col > maxPos) {
                                        cellWidth += borderSpace;
                                    }
                                }
                                float contentExtraSize = cellWidth - cellLeftPadding - cellRightPadding;
                                float cellInnerHeight = AppUtilsKt.contentHeight(cell, contentExtraSize, maxWidth);
                                float cellOuterHeight = cellTopPadding + cellInnerHeight + cellBottomPadding;

                                final int rowspan = spanAttribute(cell, "rowspan", 0, MAX_ROWSPAN);
                                // The entry at the cell's first column records its remaining row
                                // count, its full height, the cell, its width and the row top
                                // where it began.
                                state.count = rowspan;
                                state.zoom = cellOuterHeight;
                                state.axis = cell;
                                state.offset = cellWidth;
                                state.padding = cellHeight;
                                k = maxPos + colspan;
                                maxPos = 0;
                                break;
                            }
                        }
                        // maxPos is always 0 after a placed cell, so the next cell's scan resumes
                        // right after this cell's span, held in k.
                        if (maxPos == 0) {
                            maxPos = k;
                            k = 0;
                        }
                    }
                    // Only cells whose span ends in this row (count 1) set the row height. Taller
                    // spanning cells keep their pending height for later rows.
                    float rowHeight = 0;
                    for (final ChartState state: stack) {
                        if (state.count == 1) {
                            rowHeight = Math.max(rowHeight, state.zoom);
                        }
                    }
                    if (!dryRun) {
                        row.setBounds(0, cellHeight, maxWidth, rowHeight, maxWidth);
                    }
                    columnOffset = 0;
                    for (final ChartState state: stack) {
                        if (state.count == 1) {
                            state.count = 0;
                            if (!dryRun) {
                                // A finished cell's height runs from the row where it began to
                                // this row's bottom. A cell begun at 0, with this row at 50 and 40
                                // high, gets 90.
                                state.axis.setBounds(columnOffset, 0, state.offset, cellHeight + rowHeight - state.padding, maxWidth);
                            }
                        } else if (state.count > 1) {
                            // A pending height of 100 after a row of 40 with spacing 10 becomes
                            // 50.
                            state.zoom -= rowHeight + borderSpace;
                            state.count -= 1;
                        }
                        columnOffset += borderSpace + state.scale;
                    }
                    // Advances to the next row's top, including one spacing.
                    cellHeight += rowHeight + borderSpace;
                }
                // Removes the spacing added after the last row.
                return cellHeight - borderSpace;
            }
        }
    }

    /**
     * Returns a preferred width without wrapping. Mode 1 takes the larger of the widest block
     * child and the longest run of inline children; other modes return the table's column total
     * with i as its mode.
     */
    @Override
    public float mapY(Box node, int i, float maxWidth) {
        switch (mode) {
            case 1: {
                float rowWidth = 0;
                float maxWidth2 = 0;
                final NodeList pendingTasks = node.getChildren();
                for (int j = 0; j < pendingTasks.getLength(); j += 1) {
                    final Axis axis = (Axis) node.getChildren().item(j);
                    final ComputedStyle styleConfig = axis.getComputedStyle();
                    final Keyword display = styleConfig.getKeyword(Property.DISPLAY);
                    if (AppUtilsKt.isHidden(axis)) {
                        continue;
                    }
                    final float ml = styleConfig.getLength(Property.MARGIN_LEFT, maxWidth);
                    final float mr = styleConfig.getLength(Property.MARGIN_RIGHT, maxWidth);
                    // When i is 1 every child counts as a block, giving the widest single child:
                    // inline children of 30 and 40 yield 40 instead of 70.
                    if (display == Keyword.BLOCK || display == Keyword.TABLE || display == Keyword.LIST_ITEM || i == 1) {
                        if (rowWidth > 0) {
                            maxWidth2 = Math.max(rowWidth, maxWidth2);
                            rowWidth = 0;
                        }
                        final float nnw = AppUtilsKt.outerWidth(axis, i, maxWidth);
                        maxWidth2 = Math.max(maxWidth2, ml + nnw + mr);
                    } else {
                        final float nnw = AppUtilsKt.outerWidth(axis, 2, maxWidth);
                        final float nw = ml + nnw + mr;
                        rowWidth += nw;
                    }
                }
                return Math.max(rowWidth, maxWidth2);
            }
            default:
                return measureColumns(node, i, maxWidth, new ArrayList < > ());
        }
    }

    /**
     * As a NodeList this layout has no items: item always returns null and getLength returns 0.
     */
    @Override
    public Node item(int i) {
        return null;
    }

    @Override
    public int getLength() {
        return 0;
    }
}
