/*
 * Lays out fake boxes with fixed content sizes through TableLayout, in line mode (1) and as a
 * table grid. Results are read from the bounds and scale each box records. Width comes back
 * through getOffset and height through getRatio. Unset keywords read as AUTO and unset lengths as
 * 0, so only the values a test sets affect the layout.
 */
package layout.table;

import static org.junit.Assert.assertEquals;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import box.Box;
import style.ComputedStyle;
import style.Keyword;
import style.Property;
import style.ValueType;

/** TableLayout's line flow (mode 1) and table grid (mode 0), on plain boxes with fixed sizes. */
public class TableLayoutTest {
    /** A box whose content is width wide and height tall; it records its bounds and scale. */
    private static final class FakeBox implements Box, ComputedStyle {
        /**
         * Lengths a test sets, such as BORDER_SPACING; any other length reads as 0.
         */
        final Map<Property, Float> lengths = new EnumMap<>(Property.class);
        final Map<Property, Keyword> keywords = new EnumMap<>(Property.class);
        /**
         * Attributes such as rowspan, which the grid reads.
         */
        final Map<String, String> attributes = new java.util.HashMap<>();
        final List<FakeBox> children;
        final float width;
        final float height;
        /**
         * The last setBounds call as x, y, width and height; null until laid out.
         */
        float[] bounds;
        /**
         * The last setScale pair; in the line test its first value is the line's x offset.
         */
        float[] scale;

        FakeBox(float width, float height, FakeBox... children) {
            this.width = width;
            this.height = height;
            this.children = List.of(children);
        }

        FakeBox with(Property property, Keyword keyword) {
            keywords.put(property, keyword);
            return this;
        }

        @Override public NodeList getChildren() {
            return new NodeList() {
                @Override public Node item(int i) { return children.get(i); }
                @Override public int getLength() { return children.size(); }
            };
        }
        @Override public ComputedStyle getComputedStyle() { return this; }
        @Override public String getAttribute(String name) { return attributes.get(name); }
        @Override public void setScale(float x, float y) { scale = new float[]{x, y}; }
        /**
         * The same content width comes back for every index and argument.
         */
        @Override public float getOffset(int i, float f) { return width; }
        @Override public float getRatio(float f) { return height; }
        @Override public void setBounds(float x, float y, float w, float h, float maxWidth) { bounds = new float[]{x, y, w, h}; }
        @Override public Keyword getKeyword(Property property) { return keywords.getOrDefault(property, Keyword.AUTO); }
        @Override public float getLength(Property property, float base) { return lengths.getOrDefault(property, 0f); }
        @Override public boolean hasValue(Property property) { return lengths.containsKey(property); }
        @Override public float getFloat(Property property, float base) { return getLength(property, base); }
        @Override public boolean hasProperty(Property property) { return lengths.containsKey(property); }
        @Override public String getString(Property property) { return null; }
        @Override public float getNumber(float base, Property property, ValueType unit) { return 0; }
    }

    @Test
    public void alignedLineBeforeABlockIsPlacedAtAnOffsetContainer() {
        // A 100-wide inline box with a block after it, both in a centred 300-wide container.
        FakeBox inline = new FakeBox(100, 20);
        FakeBox block = new FakeBox(50, 30).with(Property.DISPLAY, Keyword.BLOCK);
        FakeBox node = new FakeBox(300, 0, inline, block).with(Property.TEXT_ALIGN, Keyword.CENTER);

        // mapX places the container at x 40 and returns 50. The scale x is (300 − 100) / 2 = 100,
        // measured from the container's own start rather than from 40.
        assertEquals(50f, new TableLayout(1).mapX(node, 40, 0, 300, false), 0.001f);
        // The 100-wide line is centred in 300 whatever the container's x.
        assertEquals(100f, inline.scale[0], 0.001f);
    }

    @Test
    public void widestLineIsMeasuredPerLine() {
        FakeBox block = new FakeBox(50, 10).with(Property.DISPLAY, Keyword.BLOCK);
        // The block in the middle splits the inline boxes into two lines.
        FakeBox node = new FakeBox(0, 0, new FakeBox(100, 10), block, new FakeBox(80, 10));

        // The lines before and after the block are 100 and 80 wide, not 180 together.
        assertEquals(100f, new TableLayout(1).mapY(node, 2, 500), 0.001f);
    }

    @Test
    public void cellSpanningTwoRowsSharesItsHeightWithTheSpacing() {
        // rowspan 2 makes this cell cover both rows.
        FakeBox tall = new FakeBox(40, 100);
        tall.attributes.put("rowspan", "2");
        FakeBox first = new FakeBox(40, 30);
        FakeBox second = new FakeBox(40, 20);
        // Two rows: tall and first in the first row, second in the second.
        FakeBox table = new FakeBox(0, 0, new FakeBox(0, 0, tall, first), new FakeBox(0, 0, second));
        // 10 of spacing between rows, read through getLength.
        table.lengths.put(Property.BORDER_SPACING, 10f);

        // Rows of 30 and 60 with 10 between them hold the 100-tall cell exactly.
        assertEquals(100f, NodeList.DEFAULT.mapX(table, 0, 0, 300, false), 0.001f);
        // Row one is 30 high from first, and row two grows to 100 − 30 − 10 = 60. So second gets
        // height 60 and tall the full 100.
        assertEquals(100f, tall.bounds[3], 0.001f);
        assertEquals(60f, second.bounds[3], 0.001f);
    }
}
