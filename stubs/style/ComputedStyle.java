// Stand-in for NativeHTML: the renderer's computed CSS style of an element. Only the members that
// TableLayout and AppUtilsKt call; the renderer that computes styles is not part of this app.
package style;

public interface ComputedStyle {
    Keyword getKeyword(Property property);

    /** The length in pixels; percentages are taken of base. */
    float getLength(Property property, float base);

    boolean hasValue(Property property);

    /** The length in pixels; percentages are taken of base. */
    float getFloat(Property property, float base);

    boolean hasProperty(Property property);

    String getString(Property property);

    /** The value in the given unit; percentages are taken of base. */
    float getNumber(float base, Property property, ValueType unit);
}
