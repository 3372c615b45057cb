// Stand-in for NativeHTML: the CSS properties that TableLayout and AppUtilsKt read.
package style;

public enum Property {
    BORDER_BOTTOM_WIDTH,
    BORDER_LEFT_WIDTH,
    BORDER_RIGHT_WIDTH,
    BORDER_SPACING,
    BORDER_TOP_WIDTH,
    BOTTOM,
    DISPLAY,
    FONT_FAMILY,
    FONT_STYLE,
    FONT_WEIGHT,
    HEIGHT,
    LEFT,
    MARGIN_BOTTOM,
    MARGIN_LEFT,
    MARGIN_RIGHT,
    MARGIN_TOP,
    PADDING_BOTTOM,
    PADDING_LEFT,
    PADDING_RIGHT,
    PADDING_TOP,
    POSITION,
    RIGHT,
    TEXT_ALIGN,
    TOP,
    VERTICAL_ALIGN,
    WIDTH
}
